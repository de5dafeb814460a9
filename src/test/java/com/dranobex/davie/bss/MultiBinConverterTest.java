/*
 * Tests the multi-binary splitter on HEX samples copied into a temporary folder, because the
 * converter writes its .bin and .txt outputs next to its input. The checks cover the two output
 * files per sample with their '#'-joined names, start addresses and lengths. They also cover a
 * file without the expected header, an input name without an extension, and an output path that
 * cannot be written.
 */
package com.dranobex.davie.bss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.davie.bss.MultiBinConverter.MultiBinConverter;
import com.dranobex.davie.bss.MultiBinConverter.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MultiBinConverterTest {

    @TempDir
    Path folder;

    private Path copySample(String name) throws Exception {
        // Copying from the resource location puts the outputs in the per-test temporary folder
        // rather than among the resources.
        return Files.copy(Path.of(IhxConverterTest.sample(name)), folder.resolve(name));
    }

    @ParameterizedTest
    @ValueSource(strings = { "multibin-be", "multibin-le" })
    void splitsBlocksOfTheIndexTableInEitherByteOrder(String name) throws Exception {
        Path hex = copySample(name + ".hex");

        Result result = new MultiBinConverter(false).run(hex.toString());

        String base = folder.resolve(name).toString();
        assertEquals(2, result.getNrOfFiles());
        assertEquals(base + "a.bin#" + base + "b.bin", result.getNameOfBinFiles());
        assertEquals("300#400", result.getAdressStart());
        assertEquals("8#4", result.getLengthSegments());
        assertArrayEquals(HexFormat.of().parseHex("a0a1a2a3a4a5a6a7"), Files.readAllBytes(Path.of(base + "a.bin")));
        assertArrayEquals(HexFormat.of().parseHex("b0b1b2b3"), Files.readAllBytes(Path.of(base + "b.bin")));
        // The b.txt range runs from the start address to start plus length, 400 + 4 = 404, with
        // CRLF line ends.
        assertEquals("[ECU addresses]\r\nMin=400\r\nMax=404", Files.readString(Path.of(base + "b.txt")));
    }

    @Test
    void fileWithoutHeaderFails() throws Exception {
        Result result = new MultiBinConverter(false).run(copySample("segments.hex").toString());

        // A missing header is reported as -1 files with an empty name list, unlike the 0 of a
        // failed write below.
        assertEquals(-1, result.getNrOfFiles());
        assertEquals("", result.getNameOfBinFiles());
    }

    @Test
    void inputWithoutExtensionNamesItsFilesAfterTheWholeName() throws Exception {
        // Renamed to drop .hex, so the output names are the whole input path with a.bin and b.bin
        // appended.
        Path hex = Files.move(copySample("multibin-be.hex"), folder.resolve("multibin"));

        Result result = new MultiBinConverter(false).run(hex.toString());

        assertEquals(hex + "a.bin#" + hex + "b.bin", result.getNameOfBinFiles());
        assertTrue(Files.exists(Path.of(hex + "b.txt")));
    }

    @Test
    void binFileThatCannotBeWrittenIsNotReported() throws Exception {
        Path hex = copySample("multibin-be.hex");
        // A directory in place of the first output file makes its write fail, and the result then
        // reports no files at all, not only the failed one.
        Files.createDirectory(folder.resolve("multibin-bea.bin"));

        Result result = new MultiBinConverter(false).run(hex.toString());

        assertEquals(0, result.getNrOfFiles());
        assertEquals("", result.getNameOfBinFiles());
    }
}
