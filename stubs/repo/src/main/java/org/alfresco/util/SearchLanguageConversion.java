// Stand-in for the repository host: query string escaping.
package org.alfresco.util;

public final class SearchLanguageConversion {

    private static final String LUCENE_SPECIAL = "+-&|!(){}[]^\"~*?:\\/";

    private SearchLanguageConversion() {
    }

    public static String escapeLuceneQuery(String query) {
        StringBuilder out = new StringBuilder();
        for (char c : query.toCharArray()) {
            if (LUCENE_SPECIAL.indexOf(c) >= 0) {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }
}
