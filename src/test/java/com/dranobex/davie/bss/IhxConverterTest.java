/*
 * Tests the Intel HEX converter on sample files from the test resources: the binary image it
 * builds, the metadata map of segment checksums and offset, and how main behaves without
 * arguments. sample resolves a resource name to a filesystem path and is also used by
 * MultiBinConverterTest.
 */
package com.dranobex.davie.bss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.davie.bss.IntelHexConverter.IhxConverter;
import com.dranobex.davie.bss.IntelHexConverter.Result;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IhxConverterTest {

    static String sample(String name) throws Exception {
        // toURI turns the classpath URL into a path the converter can open; a missing resource
        // makes getResource return null and this line throw.
        return Path.of(IhxConverterTest.class.getResource("/hex/" + name).toURI()).toString();
    }

    @Test
    void imageFillsGapsWithFFAndMetadataHoldsSumsAndOffset() throws Throwable {
        Result result = new IhxConverter(sample("segments.hex")).parseHexFile();

        // The checksum 0xAA is 0x01+0x02+0x03+0x04 = 0x0A plus 0x10+0x20+0x30+0x40 = 0xA0; the
        // four FF gap bytes are not summed.
        assertTrue(result.getPassed());
        // Data at 0x0010 and 0x0018 of linear segment 0x0800; the image starts at the segment base.
        assertArrayEquals(HexFormat.of().parseHex("ffffffffffffffffffffffffffffffff" + "01020304" + "ffffffff" + "10203040"),
                result.getBinfile());
        // One segment starting at 0x08000010, 8 data bytes summing to 0xAA.
        assertEquals(Map.of("offset", "8000000", "8000010#000008", "00AA"), result.getMetaInfo());
    }

    @Test
    void fileWithoutExtendedAddressRecordStartsAtAddressZero() throws Throwable {
        Result result = new IhxConverter(sample("no-extended.hex")).parseHexFile();

        assertTrue(result.getPassed());
        assertArrayEquals(HexFormat.of().parseHex("ffffffffffffffffffffffffffffffff" + "01020304"), result.getBinfile());
        // With no extended address record the offset is zero; data 01 02 03 04 at 0x10 sums to
        // 0x0A, and the 16 bytes before it are FF fill.
        assertEquals(Map.of("offset", "000000", "000010#000004", "000A"), result.getMetaInfo());
    }

    @Test
    void mainReportsAMissingFileAndReturns() {
        // With no arguments main has no file to open; the test only checks that it returns instead
        // of throwing.
        assertDoesNotThrow(() -> IhxConverter.main(new String[0]));
    }
}
