// Stand-in for the repository host: ISO 9075 encoding of names used in paths.
package org.alfresco.util;

public final class ISO9075 {

    private ISO9075() {
    }

    public static String encode(String name) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = i == 0 ? isNameStart(c) : isNameChar(c);
            if (c == '_' && i + 1 < name.length() && name.charAt(i + 1) == 'x') {
                valid = false;
            }
            if (valid) {
                out.append(c);
            } else {
                out.append(String.format("_x%04X_", (int) c));
            }
        }
        return out.toString();
    }

    public static String decode(String name) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            if (name.startsWith("_x", i) && i + 6 < name.length() && name.charAt(i + 6) == '_') {
                try {
                    out.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 7;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape
                }
            }
            out.append(name.charAt(i));
            i++;
        }
        return out.toString();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }
}
