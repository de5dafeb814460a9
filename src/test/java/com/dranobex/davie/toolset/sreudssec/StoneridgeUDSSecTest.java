package com.dranobex.davie.toolset.sreudssec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StoneridgeUDSSecTest {
	static final byte[] testSeed1 = {'M', 'r', 'r' , (byte) 0x97 , 0x1e, (byte) 0xe5, 'f' , (byte) 0xef};
	static final byte[] testKey1 = {(byte) 0xC6 , 'Q' , (byte) 0xC9,  0x08 , (byte) 0xA8, (byte) 0xc5,
	        (byte) 0xd7 , (byte) 0xa2 };
			
	static final byte[] testKey1_new = {(byte) 0x80,  0x7b ,  (byte) 0x85 , (byte) 0xfb,  (byte) 0xc3 , 0x07 , 0x3f , 0x08 };
	static final byte[] testKey1_new2 = {(byte) 0x91,  0x5a ,  0x53 , (byte) 0xc9,  (byte) 0xfe , (byte) 0xf6 , (byte) 0xaf , (byte) 0xb4 };

	static final byte[] testSeed2 = {'`' , 'l' , (byte) 0x96,  0x37 , (byte) 0xd6,  'R' , 'P', (byte) 0x88 };
	static final byte[] testKey2 = {(byte) 0xa5,  (byte) 0xd8 , (byte) 0x9c , (byte) 0xed,  (byte) 0x8a,  (byte) 0xcc,  '^',  '!'};

	static final byte[] testKey2_new = {'F', (byte) 0x84, (byte) 0xb9,  0X7b , (byte) 0xbc, (byte) 0xd5 , 0x0e , 0x77};
	static final byte[] testKey2_new2 = {(byte) 0x92 , 'f' , '@' , 'b', (byte) 0x7d , (byte) 0xd3 , (byte) 0xf6, 'D'};

	@Test
	void testSrUdsSec_GetKeyId() {
		// Only levels 3, 0x83 and 0x93 map to their own ids (0, 1, 2); every other level tested
		// falls back to 3.
		assertEquals(3, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(0));
		assertEquals(3, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(1));
		assertEquals(3, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(2));
		assertEquals(0, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(3));
		assertEquals(1, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(0x83));
		assertEquals(2, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(0x93));
		assertEquals(3, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(4));
		assertEquals(3, StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(5));
	}

	@Test
	void testSrUdsSec_Seed2Key() {
		int cutId = 0x83;
		int keyId = StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(cutId);
		// The key buffer and keyLength both follow the seed length, so the key is always as long
		// as its seed.
		byte[] key = new byte[testSeed1.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed1, key, testSeed1.length);
		assertArrayEquals(testKey1, key);
	
		// A fresh buffer per call keeps a stale key from the previous call from passing the
		// assert.
		key = new byte[testSeed2.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed2, key, testSeed2.length);
		assertArrayEquals(testKey2, key);
		
		// Level 3 maps to id 0, whose results are the *_new2 arrays.
		cutId = 3;

		keyId = StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(cutId);
		key = new byte[testSeed1.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed1, key, testSeed1.length);
		assertArrayEquals(testKey1_new2, key);
	
		key = new byte[testSeed2.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed2, key, testSeed2.length);
		assertArrayEquals(testKey2_new2, key);


		// Level 0x93 maps to id 2, whose results are the *_new arrays.
		cutId = 0x93;
		keyId = StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(cutId);
		key = new byte[testSeed1.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed1, key, testSeed1.length);
		assertArrayEquals(testKey1_new, key);
	
		key = new byte[testSeed2.length];
		StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, testSeed2, key, testSeed2.length);
		assertArrayEquals(testKey2_new, key);
	}

}
