/*
 * View contract: holds its controller and does its setup when init is called.
 */
package com.dranobex.download.client.ui.mvc;

public interface View
{
    Controller getController();
    void setController( Controller controller );
    void init();
}
