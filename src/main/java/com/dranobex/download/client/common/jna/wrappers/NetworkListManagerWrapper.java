/*
 * Creates a COM object through Ole32 when the bean is built and calls one of its methods by vtable
 * index to report internet connectivity. The constructor initialises COM on the thread that builds
 * the bean and stores the interface pointer that later calls use; dispose uninitialises COM when
 * the bean is destroyed.
 */
package com.dranobex.download.client.common.jna.wrappers;

import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.OaIdl;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkListManagerWrapper extends Unknown {

  /**
   * Class id passed to CoCreateInstance.
   */
  private static final Guid.GUID CLSID =
      new Guid.GUID("{DCB00C01-570F-4A9B-8D69-199FDBA5723B}");

  /**
   * Interface id requested from the created object; the vtable index used below depends on this
   * interface.
   */
  private static final Guid.GUID IID =
      new Guid.GUID("{DCB00000-570F-4A9B-8D69-199FDBA5723B}");

  @Autowired
  public NetworkListManagerWrapper() {
    // Flag 0 asks for the multithreaded apartment; the returned HRESULT is not checked.
    Ole32.INSTANCE.CoInitializeEx(null, 0);

    PointerByReference pNetworkListManager = new PointerByReference();

    WinNT.HRESULT hr = Ole32.INSTANCE.CoCreateInstance(
        CLSID,
        null,
        WTypes.CLSCTX_INPROC_SERVER | WTypes.CLSCTX_LOCAL_SERVER | WTypes.CLSCTX_INPROC_HANDLER,
        IID,
        pNetworkListManager);

    // checkRC throws on a failing HRESULT, so a failed creation stops the bean from being built.
    COMUtils.checkRC(hr);
    // Unknown's vtable calls use this pointer, so it must be set before isConnectedToInternet
    // runs.
    setPointer(pNetworkListManager.getValue());
  }

  @PreDestroy
  public void dispose() {
    // CoUninitialize runs on whatever thread destroys the bean, which may differ from the one that
    // called CoInitializeEx.
    Ole32.INSTANCE.CoUninitialize();
  }

  public boolean isConnectedToInternet() {
    OaIdl.VARIANT_BOOLByReference pbIsConnected = new OaIdl.VARIANT_BOOLByReference();

    // vtable index of INetworkListManager::get_IsConnectedToInternet
    int hr = _invokeNativeInt(11, new Object[] { this.getPointer(), pbIsConnected });
    // A failed call yields false without reading the output value.
    return COMUtils.SUCCEEDED(hr) && pbIsConnected.getValue().booleanValue();
  }
}
