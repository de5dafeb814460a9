/*
 * String keys for the flat map built by CdnFileMetadata.toMap; the last two are not among the keys
 * toMap writes. Changing a value renames that key for every reader of the map.
 */
package com.dranobex.download.client.update.domain;

public class CdnFileMetadataConstants
{
    public static final String HREF = "href";
    public static final String SIGNATURE_TYPE = "signatureType";
    public static final String SIGNATURE_VALUE = "signatureValue";
    public static final String KEY_TYPE = "keyType";
    public static final String PUBLIC_KEY_VALUE = "publicKeyValue";
    public static final String HASH_TYPE = "hashType";
    public static final String HASH_VALUE = "hashValue";
    public static final String FILE_SIZE_BYTES = "fileSizeBytes";
    public static final String FILE_EXPIRATION_DATE_TIME_UTC = "fileExpirationDateTimeUtc";
    public static final String FILE_MODIFIED_DATE_TIME_UTC = "fileModifiedDateTimeUtc";
    public static final String TARGET_FILE = "TargetFile";
	public static final String ECU_SOFTWARE_DOWNLOAD_URL = "ecuSoftwareDownloadUrl";

}
