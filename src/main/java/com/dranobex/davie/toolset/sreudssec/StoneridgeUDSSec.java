package com.dranobex.davie.toolset.sreudssec;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface StoneridgeUDSSec extends Library {
	/**
	 * The native library is loaded once, when the interface is first used; if it is missing, every
	 * call fails with UnsatisfiedLinkError.
	 */
	StoneridgeUDSSec INSTANCE = Native.loadLibrary("Stoneridge_UDSSec", StoneridgeUDSSec.class);
	
	int SrUdsSec_GetKeyId(int accessLevel);
	void SrUdsSec_Seed2Key(int keyId, byte[] seed, byte[] key, int keyLength);

	static int _SrUdsSec_GetKeyId(int accessLevel) {
		return INSTANCE.SrUdsSec_GetKeyId(accessLevel);
	}

	/**
	 * The caller allocates key with at least keyLength bytes, and the native call fills it in.
	 */
	static void _SrUdsSec_Seed2Key(int keyId, byte[] seed, byte[] key, int keyLength) {
		INSTANCE.SrUdsSec_Seed2Key(keyId, seed, key, keyLength);
	}
	
}
