package com.dranobex.download.client.ui.event;

import com.dranobex.download.client.ui.model.Screen;

/**
 * Event to fire a switch to another screen
 * 
 * @param source The event source
 * @param screen Screen to show
 */
public record ScreenChangeEvent(Object source, Screen screen) {}
