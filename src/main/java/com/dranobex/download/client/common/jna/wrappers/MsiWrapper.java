/*
 * Queries Windows Installer through JNA to find the installed version of a product and the product
 * code linked to an upgrade code. Each call returns an empty string when the installer call fails.
 */
package com.dranobex.download.client.common.jna.wrappers;

import com.dranobex.download.client.conditions.domain.ClientConditionConstants;
import com.dranobex.download.client.support.ApplicationConstants;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.springframework.stereotype.Component;

@Component
public class MsiWrapper {

  public String getInstalledVersion(String productCode) {
    // The size passed in holds the buffer's capacity in characters.
    final char[] valueBuffer = new char[256];
    IntByReference valueBufferSize = new IntByReference(valueBuffer.length);
    int result =
        Msi.INSTANCE.MsiGetProductInfoW(productCode, ClientConditionConstants.PRODUCT_ATTRIBUTE_VERSION, valueBuffer, valueBufferSize);
    // trim strips the trailing NUL characters left in the unused part of the buffer.
    return result == WinError.ERROR_SUCCESS ? new String(valueBuffer).trim() : "";
  }

  public String getProductCodeForUpgradeCode(String upgradeCode) {
    // 39 characters fit a braced GUID string of 38 characters plus its terminating NUL.
    final char[] productCodeBuffer = new char[39];
    // Index 0 asks for the first related product only, so when several are installed just one code
    // is returned.
    int result = Msi.INSTANCE.MsiEnumRelatedProductsW(upgradeCode, 0, 0, productCodeBuffer);
    return result == WinError.ERROR_SUCCESS ? new String(productCodeBuffer).trim() : "";
  }

  private interface Msi extends StdCallLibrary {

    /**
     * The msi library is loaded once, when this nested interface is first used.
     */
    Msi INSTANCE = Native.load("msi", Msi.class, W32APIOptions.DEFAULT_OPTIONS);

    int MsiGetProductInfoW(String productCode, String property, char[] valueBuffer,
        IntByReference valueBufferSize);

    int MsiEnumRelatedProductsW(String upgradeCode, int reserved, int index, char[] productCodeBuffer);
  }
}
