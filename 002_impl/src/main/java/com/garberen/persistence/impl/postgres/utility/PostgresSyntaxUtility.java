package com.garberen.persistence.impl.postgres.utility;

public class PostgresSyntaxUtility {
    /**
     * An SQL string literal: single quotes, with each quote inside doubled.
     */
    public static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
