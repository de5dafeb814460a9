/*
 * Callback receiving a ScreenChangeEvent; extending EventListener fits it into standard listener
 * lists.
 */
package com.dranobex.download.client.ui.mvc;

import com.dranobex.download.client.ui.event.ScreenChangeEvent;

import java.util.EventListener;

public interface ScreenChangedEventListener extends EventListener
{
    void onScreenChangeEvent( ScreenChangeEvent screenChangeEvent );
}
