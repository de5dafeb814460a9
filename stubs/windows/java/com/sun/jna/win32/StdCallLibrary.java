package com.sun.jna.win32;

import com.sun.jna.Callback;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;

/**
 * Stand-in for JNA's StdCallLibrary, placed before the JNA jar: the same constants and nested type,
 * but without the StdCall (alternative calling convention) marker, which JNA refuses off Windows.
 * Libraries then bind with the C convention, as on 64-bit Windows.
 */
public interface StdCallLibrary extends Library {

    int STDCALL_CONVENTION = 63;

    FunctionMapper FUNCTION_MAPPER = new StdCallFunctionMapper();

    interface StdCallCallback extends Callback {
    }
}
