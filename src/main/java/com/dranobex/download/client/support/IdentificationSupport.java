/*
 * Issues process-wide IDs made of a three-digit random instance prefix, picked once per class
 * load, plus a ten-digit counter. Both methods are synchronized on the class.
 */
package com.dranobex.download.client.support;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class IdentificationSupport {
    private static final SecureRandom random = new SecureRandom();
    private static int NUMBER_DIGITS = 10;
    private static BigInteger sequence = BigInteger.ZERO;
    private static String instance = String.valueOf(random.nextInt(100));

    public static synchronized String getId() {
        sequence = sequence.add(BigInteger.ONE);
        // Past ten digits the counter restarts at zero, so with prefix 7 the IDs run from
        // 007_0000000001 up to 007_9999999999, then 007_0000000000.
        if (sequence.toString().length() > NUMBER_DIGITS) {
            sequence = BigInteger.ZERO;
        }
        String id = sequence.toString();
        return StringUtils.leftPad(instance, 3, '0') + "_" + StringUtils.leftPad(id, NUMBER_DIGITS, '0');
    }

    public static synchronized String getEventId() {
        return StringUtils.leftPad(instance, 3, '0') + "_EVT";
    }
}
