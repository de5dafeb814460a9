/*
 * A view that also supplies a Swing component to embed elsewhere.
 */
package com.dranobex.download.client.ui.mvc;

import javax.swing.JComponent;

public interface PartialView extends View
{
    JComponent getComponent();
}
