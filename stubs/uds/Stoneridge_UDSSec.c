/*
 * Stand-in for the vendor's native seed-to-key library Stoneridge_UDSSec, with the two functions
 * that com.dranobex.davie.toolset.sreudssec.StoneridgeUDSSec declares.
 * The key ids follow the rule StoneridgeUDSSecTest states: access level 3 -> 0, 0x83 -> 1,
 * 0x93 -> 2, every other level -> 3.
 * The vendor's seed-to-key algorithm is not known here: this computes a plain key of keyLength
 * bytes from the seed and the key id. Its keys are not the vendor's keys.
 */
int SrUdsSec_GetKeyId(int accessLevel)
{
    switch (accessLevel) {
    case 0x03: return 0;
    case 0x83: return 1;
    case 0x93: return 2;
    default: return 3;
    }
}

void SrUdsSec_Seed2Key(int keyId, const unsigned char *seed, unsigned char *key, int keyLength)
{
    for (int i = 0; i < keyLength; i++) {
        key[i] = (unsigned char) ((seed[i] ^ (0x5A + 0x11 * keyId)) + i);
    }
}
