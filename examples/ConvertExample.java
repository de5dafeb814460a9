/*
 * Dispatches on the first command-line argument to one of three actions and prints what comes
 * back. The actions are an Intel HEX file parsed into an image with segment metadata, a HEX file
 * split into several binary files, or a seed turned into a key through the security library's
 * key-id lookup and seed-to-key call. Any other first argument prints the usage line, but with no
 * arguments at all args[0] throws before the switch can choose.
 */
import com.dranobex.davie.bss.IntelHexConverter.IhxConverter;
import com.dranobex.davie.bss.MultiBinConverter.MultiBinConverter;
import com.dranobex.davie.toolset.sreudssec.StoneridgeUDSSec;

import java.util.HexFormat;

/**
 * Example: runs a converter, or the seed-to-key binding, on the command line's input and prints the
 * result. Start it with stubs/run (see README).
 */
public class ConvertExample {

    public static void main(String[] args) throws Throwable {
        switch (args[0]) {
            case "ihx" -> {
                com.dranobex.davie.bss.IntelHexConverter.Result result = new IhxConverter(args[1]).parseHexFile();
                System.out.println("passed: " + result.getPassed());
                System.out.println("metadata: " + result.getMetaInfo());
                System.out.println("image: " + HexFormat.of().formatHex(result.getBinfile()));
            }
            case "multibin" -> {
                com.dranobex.davie.bss.MultiBinConverter.Result result = new MultiBinConverter(false).run(args[1]);
                System.out.println("files: " + result.getNrOfFiles() + " " + result.getNameOfBinFiles());
                System.out.println("start addresses: " + result.getAdressStart());
                System.out.println("lengths: " + result.getLengthSegments());
            }
            case "seed2key" -> {
                // Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal, so access
                // level 0x11 and 17 give the same key id.
                int keyId = StoneridgeUDSSec.INSTANCE.SrUdsSec_GetKeyId(Integer.decode(args[1]));
                byte[] seed = HexFormat.of().parseHex(args[2]);
                // The key buffer is sized to the seed, so a 4-byte seed yields a 4-byte key; the
                // call fills it in place and its return value is not read.
                byte[] key = new byte[seed.length];
                StoneridgeUDSSec.INSTANCE.SrUdsSec_Seed2Key(keyId, seed, key, key.length);
                System.out.println("key id: " + keyId + ", key: " + HexFormat.of().formatHex(key));
            }
            default -> System.out.println("usage: ihx <file.hex> | multibin <file.hex> | seed2key <access level> <seed hex>");
        }
    }
}
