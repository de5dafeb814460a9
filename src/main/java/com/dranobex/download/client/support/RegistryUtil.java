/*
 * Reads one value from the Windows registry by running the reg query command and parsing its
 * console output. getProductVersion supplies the key location from ConfigurationService.
 * readRegistry starts the process, drains its standard output on a StreamReader thread while
 * waiting for it to exit, then cuts the value out of the captured text. It returns an empty string
 * when the output is empty or lacks the key name, and null when starting the process or parsing
 * its output throws.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.service.ConfigurationService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RegistryUtil {

    public static final String UNDEFINED = "Undefined";

    private static final Logger logger = LoggerFactory.getLogger(RegistryUtil.class);

    private ConfigurationService configurationService;

    public RegistryUtil(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Looks up keyName under the location from getDavie4RegistryPath, so the result is the "",
     * null or parsed value produced by readRegistry.
     */
    public String getProductVersion(String keyName) {
        return readRegistry(configurationService.getDavie4RegistryPath(), keyName);
    }

    private final String readRegistry(String location, String key) {

        try {
            String command = "reg query \"" + location + "\" /v \"" + key + "\"";
            Process process = Runtime.getRuntime().exec(command);
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(process.getInputStream())) {
                String result = "";
                // Output is read on a separate thread started before waitFor, because an unread
                // pipe can fill up and keep the process from exiting; join after waitFor makes
                // sure all output has been captured before it is parsed.
                StreamReader reader = new StreamReader(bufferedInputStream);
                reader.start();
                process.waitFor();
                reader.join();
                String output = reader.getResult();
                if (!output.isEmpty() && output.contains(key)) {
                    // For a line like "    Version    REG_SZ    1.2.3\r\n", the text from "REG_"
                    // on is "REG_SZ    1.2.3\r\n", and the span from its first space up to "\r"
                    // trims to "1.2.3". If no "\r" follows, substring throws and the generic catch
                    // returns null.
                    output = output.substring(output.indexOf("REG_"));
                    result = output.substring(output.indexOf(" "), output.indexOf("\r")).trim();
                }
                logger.debug("Reading registry with command: {}, result: {}", command, result);
                return result;
            }
        } catch (InterruptedException e) {
            logger.error("RegistryUtil thread interrupted");
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("Error on readRegistry: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Copies each byte of the stream into a StringWriter as one char until end of stream, so
     * getResult holds the full output only after the thread has finished.
     */
    class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        public StreamReader(InputStream is) {
            this.sw = new StringWriter();
            this.is = is;
        }

        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            } catch (IOException e) {
                logger.error("Error on readRegistry:StreamReader:run " + e.getMessage(), e);
            }
        }

        public String getResult() {
            return sw.toString();
        }
    }

}
