/*
 * Maps one CdnFile XML element onto Java objects through JAXB and flattens it into a string map.
 * JAXB fills the fields directly: the href attribute, an AuthToken text element, and four child
 * elements held in the nested FileInfo, Hash, PublicKey and Signature classes. Hash, PublicKey and
 * Signature each pair a type attribute with the element's text. toMap copies each non-null value
 * into a HashMap under the keys in CdnFileMetadataConstants, turning the two timestamps back into
 * text with the same UtcDateTimeAdapter the XML binding uses; the auth token stays out of that map
 * and is masked in toString.
 */
package com.dranobex.download.client.update.domain;

import com.dranobex.download.client.support.UtcDateTimeAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * FIELD access makes JAXB read and write the private fields directly, so the getters and setters
 * can change without altering the XML mapping.
 */
@XmlRootElement(name = "CdnFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class CdnFileMetadata
{
    /**
     * Read from an attribute of CdnFile itself, not from a child element.
     */
    @XmlAttribute(name = "href")
    private String href;
    @XmlElement(name = "FileInfo", type = FileInfo.class)
    private FileInfo fileInfo;
    @XmlElement(name = "Hash", type = Hash.class)
    private Hash hash;
    @XmlElement(name = "PublicKey", type = PublicKey.class)
    private PublicKey publicKey;
    @XmlElement(name = "Signature", type = Signature.class)
    private Signature signature;
    /**
     * Plain text of the AuthToken element; toMap does not copy it.
     */
    @XmlElement(name = "AuthToken")
    private String authToken;

    public String getHref()
    {
        return this.href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }

    public FileInfo getFileInfo()
    {
        return this.fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo)
    {
        this.fileInfo = fileInfo;
    }

    public Hash getHash()
    {
        return this.hash;
    }

    public void setHash(Hash hash)
    {
        this.hash = hash;
    }

    public PublicKey getPublicKey()
    {
        return this.publicKey;
    }

    public void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public Signature getSignature()
    {
        return this.signature;
    }

    public void setSignature(Signature signature)
    {
        this.signature = signature;
    }

    public String getAuthToken()
    {
        return this.authToken;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    /**
     * Builds a fresh map on each call and adds an entry only for values that are present, so a
     * missing element or attribute leaves its key out rather than mapping it to null. For example,
     * an object holding only an href and a Hash with both type and value set yields exactly three
     * entries: href, hashType and hashValue.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        if (getHref() != null) {
            map.put(CdnFileMetadataConstants.HREF, getHref());
        }
        // The helpers write disjoint keys, so their order does not change the result.
        addFileInfoToMap(map);
        addHashToMap(map);
        addPublicKeyToMap(map);
        addSignatureToMap(map);
        return map;
    }
    
    /**
     * Skips both signature keys when there is no Signature, and each key on its own when only that
     * part is null; the public key and hash helpers below follow the same pattern.
     */
    private void addSignatureToMap(Map<String, String> map) {
        Signature signature = getSignature();
        if (signature != null) {
            if (signature.getSignatureType() != null) {
                map.put(CdnFileMetadataConstants.SIGNATURE_TYPE, signature.getSignatureType());
            }
            if (signature.getValue() != null) {
                map.put(CdnFileMetadataConstants.SIGNATURE_VALUE, signature.getValue());
            }
        }
    }
    
    private void addPublicKeyToMap(Map<String, String> map) {
        PublicKey publicKey = getPublicKey();
        if (publicKey != null) {
            if (publicKey.getKeyType() != null) {
                map.put(CdnFileMetadataConstants.KEY_TYPE, publicKey.getKeyType());
            }
            if (publicKey.getValue() != null) {
                map.put(CdnFileMetadataConstants.PUBLIC_KEY_VALUE, publicKey.getValue());
            }
        }
    }

    private void addHashToMap(Map<String, String> map) {
        Hash hash = getHash();
        if (hash != null) {
            if (hash.getHashType() != null) {
                map.put(CdnFileMetadataConstants.HASH_TYPE, hash.getHashType());
            }
            if (hash.getValue() != null) {
                map.put(CdnFileMetadataConstants.HASH_VALUE, hash.getValue());
            }
        }
    }
    
    private void addFileInfoToMap(Map<String, String> map) {
        // Created on every call, even when fileInfo is null, and used for both timestamps so they
        // are rendered as the XML binding would write them.
        UtcDateTimeAdapter utcDateTimeAdapter = new UtcDateTimeAdapter();
        FileInfo fileInfo = getFileInfo();
        if (fileInfo != null) {
            // Written whenever FileInfo exists, with no null check since the field is a primitive
            // long: a FileInfo without a FileSizeBytes attribute gives the entry "0".
            map.put(CdnFileMetadataConstants.FILE_SIZE_BYTES, String.valueOf(fileInfo.getFileSizeBytes()));
            // Each timestamp is added only when set, so a FileInfo carrying only the modified time
            // yields fileSizeBytes and fileModifiedDateTimeUtc but no expiration key.
            if (fileInfo.getFileExpirationDateTimeUtc() != null) {
                map.put(CdnFileMetadataConstants.FILE_EXPIRATION_DATE_TIME_UTC, 
                        utcDateTimeAdapter.marshal(fileInfo.getFileExpirationDateTimeUtc()));
            }
            if (fileInfo.getFileModifiedDateTimeUtc() != null) {
                map.put(CdnFileMetadataConstants.FILE_MODIFIED_DATE_TIME_UTC, 
                        utcDateTimeAdapter.marshal(fileInfo.getFileModifiedDateTimeUtc()));
            }
        }
    }

    @Override
    public String toString()
    {
        // Nested objects print through their own toString methods, while the auth token is
        // replaced by HIDDEN so it never appears in logs of this object.
        return "CdnFileMetadata [href=" + this.href + ", fileInfo=" + this.fileInfo + ", hash=" + this.hash + ", publicKey=" + this.publicKey
                + ", signature=" + this.signature + ", authToken=HIDDEN]";
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FileInfo
    {
        /**
         * A primitive, so an absent attribute reads as 0 and cannot be told apart from an explicit
         * zero.
         */
        @XmlAttribute(name = "FileSizeBytes")
        private long fileSizeBytes;
        /**
         * The adapter turns the attribute text into a ZonedDateTime on unmarshal and back into
         * text on marshal; toMap reuses its marshal method.
         */
        @XmlAttribute(name = "FileExpirationDateTimeUtc")
        @XmlJavaTypeAdapter(type = ZonedDateTime.class,
                value = UtcDateTimeAdapter.class)
        private ZonedDateTime fileExpirationDateTimeUtc;
        @XmlAttribute(name = "FileModifiedDateTimeUtc")
        @XmlJavaTypeAdapter(type = ZonedDateTime.class,
                value = UtcDateTimeAdapter.class)
        private ZonedDateTime fileModifiedDateTimeUtc;

        public long getFileSizeBytes()
        {
            return this.fileSizeBytes;
        }

        public void setFileSizeBytes(long fileSizeBytes)
        {
            this.fileSizeBytes = fileSizeBytes;
        }

        public ZonedDateTime getFileExpirationDateTimeUtc()
        {
            return this.fileExpirationDateTimeUtc;
        }

        public void setFileExpirationDateTimeUtc(ZonedDateTime fileExpirationDateTimeUtc)
        {
            this.fileExpirationDateTimeUtc = fileExpirationDateTimeUtc;
        }
        
        public ZonedDateTime getFileModifiedDateTimeUtc()
        {
            return this.fileModifiedDateTimeUtc;
        }

        public void setFileModifiedDateTimeUtc(ZonedDateTime fileModifiedDateTimeUtc)
        {
            this.fileModifiedDateTimeUtc = fileModifiedDateTimeUtc;
        }

        @Override
        public String toString()
        {
            return "FileInfo [fileSizeBytes=" + this.fileSizeBytes + ", fileExpirationDateTimeUtc=" + this.fileExpirationDateTimeUtc + ", fileModifiedDateTimeUtc=" + this.fileModifiedDateTimeUtc + "]";
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Hash
    {
        /**
         * The hash kind comes from the HashType attribute, while the value field below takes the
         * element's whole text content.
         */
        @XmlAttribute(name = "HashType")
        private String hashType;
        @XmlValue
        private String value;

        public String getHashType()
        {
            return this.hashType;
        }

        public void setHashType(String hashType)
        {
            this.hashType = hashType;
        }

        public String getValue()
        {
            return this.value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return "Hash [hashType=" + this.hashType + ", value=" + this.value + "]";
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PublicKey
    {
        /**
         * Same shape as Hash: the kind in the KeyType attribute and the key itself as element
         * text.
         */
        @XmlAttribute(name = "KeyType")
        private String keyType;
        @XmlValue
        private String value;

        public String getKeyType()
        {
            return this.keyType;
        }

        public void setKeyType(String keyType)
        {
            this.keyType = keyType;
        }

        public String getValue()
        {
            return this.value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return "PublicKey [keyType=" + keyType + ", value=" + value + "]";
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Signature
    {
        /**
         * Same shape as Hash: the kind in the SignatureType attribute and the signature itself as
         * element text.
         */
        @XmlAttribute(name = "SignatureType")
        private String signatureType;
        @XmlValue
        private String value;

        public String getSignatureType()
        {
            return this.signatureType;
        }

        public void setSignatureType(String signatureType)
        {
            this.signatureType = signatureType;
        }

        public String getValue()
        {
            return this.value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return "Signature [signatureType=" + this.signatureType + ", value=" + this.value + "]";
        }
    }
}
