/*
 * Carries what parseHexFile returns: the segment range map, the byte image and the pass flag, with
 * Lombok generating getters for the first two.
 */
package com.dranobex.davie.bss.IntelHexConverter;

import java.util.Map;

import lombok.Getter;

public class Result {

    @Getter
    private final Map<String, String> metaInfo;
    @Getter
    private final byte[] binfile;
    private final boolean pass;

    public Result(Map<String, String> metaInfo, byte[] binfile, boolean pass) {
        this.binfile = binfile;
        this.metaInfo = metaInfo;
        this.pass = pass;
    }

    public boolean getPassed() {
        return pass;
    }
}
