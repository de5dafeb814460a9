/*
 * Checksum or signature algorithms, each mapped from a numeric backoffice id.
 */
package com.dranobex.download.client.update.domain;

public enum SignatureType {
    NONE,
    SHA1,
    SHA256,
    AZURE_MD5,
    MD5;

    /**
     * Only ids 2 to 5 map to an algorithm; 0, 1, negative numbers and anything above 5 all give
     * NONE.
     */
    public static SignatureType getSignatureTypeForId(int id) {
        return switch (id) {
            case 2 -> SHA1;
            case 3 -> SHA256;
            case 4 -> AZURE_MD5;
            case 5 -> MD5;
            default -> NONE;
        };
    }
}
