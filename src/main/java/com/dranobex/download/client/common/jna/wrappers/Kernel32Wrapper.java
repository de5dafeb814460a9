/*
 * Reads facts about the running Windows system through JNA's Kernel32 binding: whether this
 * process runs under WOW64, whether the OS is 64-bit, and the OS version as a dotted string.
 */
package com.dranobex.download.client.common.jna.wrappers;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import org.springframework.stereotype.Component;

@Component
public class Kernel32Wrapper {

  public boolean isWow64Process() {
    IntByReference isWow64Process = new IntByReference();
    Kernel32.INSTANCE.IsWow64Process(Kernel32.INSTANCE.GetCurrentProcess(), isWow64Process);
    // The return code of IsWow64Process is ignored, so a failed call leaves the reference at its
    // default 0 and yields false.
    return isWow64Process.getValue() == 1;
  }

  /**
   * A 32-bit process under WOW64, or a 64-bit process, runs on 64-bit Windows.
   */
  public boolean is64BitWindows() {
    // os.arch gives the JVM's own bitness, such as "amd64", which ends in 64, or "x86", which does
    // not.
    return isWow64Process() || System.getProperty("os.arch").endsWith("64");
  }

  public String getWindowsVersion(int nrOfVersionComponents) {
    WinNT.OSVERSIONINFOEX osVersionInfo = new WinNT.OSVERSIONINFOEX();
    Kernel32.INSTANCE.GetVersionEx(osVersionInfo);
    // With major 10, minor 0 and build 1234, a count of 1 or less gives "10", 2 gives "10.0" and 3
    // or more gives "10.0.1234".
    StringBuilder sb = new StringBuilder().append(osVersionInfo.getMajor());
    if (nrOfVersionComponents >= 2) {
      sb.append(".").append(osVersionInfo.getMinor());
    }
    if (nrOfVersionComponents >= 3) {
      sb.append(".").append(osVersionInfo.getBuildNumber());
    }
    return sb.toString();
  }
}
