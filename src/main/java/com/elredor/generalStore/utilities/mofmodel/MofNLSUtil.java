package com.elredor.generalStore.utilities.mofmodel;

/**
 * Helpers for the national language support of MOF model names.
 */
public final class MofNLSUtil {

    private MofNLSUtil() {
    }

    /**
     * Turns an enumeration literal into a Java identifier, as used for its keys in message
     * bundles: every character that may not stand in an identifier becomes '_', and a leading
     * character that may not start one gets a '_' before it. For example "1st level" gives
     * "_1st_level".
     */
    public static String convertEnumLiteralCharactersToJavaIdentifiers(String literal) {
        if (literal == null || literal.isEmpty()) {
            return literal;
        }
        StringBuilder identifier = new StringBuilder(literal.length() + 1);
        if (!Character.isJavaIdentifierStart(literal.charAt(0))) {
            identifier.append('_');
        }
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            identifier.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return identifier.toString();
    }
}
