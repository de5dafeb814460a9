/*
 * Controller contract: access to its model and view, plus a view reload.
 */
package com.dranobex.download.client.ui.mvc;

public interface Controller
{
    Model getModel();

    View getView();

    void reloadView();
}
