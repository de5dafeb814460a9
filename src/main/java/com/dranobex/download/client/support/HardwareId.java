/*
 * Derives a machine fingerprint once, at construction, and keeps it in three forms: raw MD5 bytes,
 * a dash-grouped hex string and a GUID-shaped string. The constructor order matters, because the
 * string is built from the bytes and the GUID from the string; the getters only return these
 * stored values.
 */
package com.dranobex.download.client.support;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

@Component
public class HardwareId {

    private byte[] hardwareIdBytes;
    private String hardwareIdString;
    private String hardwareIdGuid;

    @Autowired
    public HardwareId() {
        generateHardwareId();
        generateHardwareIdString();
        generateHardwareIdGuid();
    }

    private void generateHardwareId() {
        MessageDigest md = DigestUtils.getMd5Digest();
        HardwareAbstractionLayer hal = new SystemInfo().getHardware();
        String cpuId = hal.getProcessor().getProcessorIdentifier().getProcessorID();
        String mbId = hal.getComputerSystem().getBaseboard().getSerialNumber();
        String biosId = hal.getComputerSystem().getSerialNumber();
        // Processor ID, baseboard serial and system serial are hashed in this order, so the same
        // three values yield the same 16 bytes.
        md.update(cpuId.getBytes());
        md.update(mbId.getBytes());
        md.update(biosId.getBytes());
        hardwareIdBytes = md.digest();
    }

    private void generateHardwareIdString() {
        hardwareIdString = "0000-0000-0000-0000-0000-0000-0000-0000";
        if (hardwareIdBytes != null){
            StringBuilder sb = new StringBuilder(Hex.encodeHexString(hardwareIdBytes, false));
            // The 32 uppercase hex digits are split into eight groups of four; inserting from
            // index 28 downward keeps earlier indices from shifting.
            for (var i = 28; i > 0; i -= 4) {
                sb.insert(i, "-");
            }
            hardwareIdString = sb.toString();
        }
    }

    private void generateHardwareIdGuid() {
        hardwareIdGuid = "00000000-0000-0000-0000-000000000000";
        if (hardwareIdString != null) {
            String hardwareId = hardwareIdString.replaceFirst("-", "");
            StringBuilder sb = new StringBuilder(hardwareId);
            // Dropping the first dash and then the last two turns 4-4-4-4-4-4-4-4 into 8-4-4-4-12,
            // the GUID layout.
            for (int i = 0; i < 2; i++) {
                sb.deleteCharAt(sb.lastIndexOf("-"));
            }
            hardwareIdGuid = sb.toString();
        }
    }

    public byte[] getHardwareIdBytes() {
        return hardwareIdBytes;
    }

    public String getHardwareIdString() {
        return hardwareIdString;
    }

    public String getHardwareIdGuid() {
        return hardwareIdGuid;
    }
}
