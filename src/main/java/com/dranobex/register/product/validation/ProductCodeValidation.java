/*
 * Checks whether a string is a brace-wrapped GUID whose digits are hex in either case.
 */
package com.dranobex.register.product.validation;

/**
 * Class responsible to validate product code
 */
public abstract class ProductCodeValidation {

    public static boolean isProductCode(String code) {
        // 38 is the 36 GUID characters plus two braces; a null code throws here instead of
        // returning false.
        if(code.length() != 38 || !code.startsWith("{") || !code.endsWith("}")) {
            return false;
        }

        for (int i = 1; i < code.length() - 1; i++) {
            char c = code.charAt(i);

            // Indexes count the opening brace, so the hyphens fall after groups of 8, 4, 4 and 4
            // hex digits.
            if(i == 9 || i == 14 || i == 19 || i == 24) {
                if(c != '-') {
                    return false;
                }
            } else if((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
                return false;
            }
        }

        return true;
    }
}
