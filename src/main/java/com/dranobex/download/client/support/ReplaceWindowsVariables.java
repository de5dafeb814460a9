/*
 * Expands Windows-style %NAME% references in a string from the process environment, then strips
 * every double quote; findAllEnvVariables supplies the names to look up.
 */
package com.dranobex.download.client.support;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ReplaceWindowsVariables {

    private ReplaceWindowsVariables() {
    }

    public static String replaceWindowsVariables(String input) {
        List<String> variablesToReplace = findAllEnvVariables(input);
        for (String variableName : variablesToReplace) {
            String variableValue = System.getenv(variableName);
            // Unset or blank variables are left in place as %NAME%. Repeated names are harmless
            // because replace already swapped every occurrence the first time the name was seen.
            if (StringUtils.isNotBlank(variableValue)) {
                input = input.replace("%" + variableName + "%", variableValue);
            }
        }

        return clean(input);
    }

    private static String clean(String input) {
        return input.replace("\"", "");
    }

    public static List<String> findAllEnvVariables(String input) {
        List<String> variablesToReplace = new ArrayList<>();
        // Names may hold letters, digits, underscores and parentheses, so %ProgramFiles(x86)%
        // matches while %MY-VAR% does not.
        Pattern pattern = Pattern.compile("\\%([a-zA-Z0-9_()]+)\\%");
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            String variableName = matcher.group(1);
            variablesToReplace.add(variableName);
        }
        return variablesToReplace;
    }

}
