package com.garberen.persistence.impl.utility;

import java.util.regex.Pattern;

public class IdentifierSupport {
    private static final Pattern PLAIN = Pattern.compile("[a-z_][a-z0-9_$]*");

    /**
     * null, plain lower-case names and names already in double quotes stay as they are; others,
     * such as user-setting, are double-quoted.
     */
    public static String quoteIdentifierIfNecessary(String identifier) {
        if ( null == identifier || PLAIN.matcher(identifier).matches()
             || (identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"")) ) {
            return identifier;
        }
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
