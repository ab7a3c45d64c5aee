/*
 * Scans the text once with a single index: a key runs up to whitespace or '=', and an optional
 * value follows, quoted or bare. Each pair goes into a Properties, so a repeated key keeps its
 * last value.
 */
package se.dradedex.tags;

import java.util.Properties;

/**
 * Splits attribute text such as <code>key="value" other='x' plain=y flag</code> into properties.
 * Values may be double quoted, single quoted or bare; a key without a value maps to "".
 */
public class AttributeTokenizer {

    private AttributeTokenizer() {
    }

    public static Properties getProperties(String text) {
        Properties props = new Properties();
        int n = text.length();
        int i = skipSpace(text, 0);
        while (i < n) {
            int start = i;
            // Stopping at '=' splits a=b without spaces; whitespace may also sit around the '='.
            while (i < n && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '=') {
                i++;
            }
            String key = text.substring(start, i);
            String value = "";
            i = skipSpace(text, i);
            if (i < n && text.charAt(i) == '=') {
                i = skipSpace(text, i + 1);
                if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    // Only the matching quote closes the value, so "it's" keeps its apostrophe; an
                    // unclosed quote runs to the end, as in a='x giving x.
                    int end = text.indexOf(text.charAt(i), i + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = text.substring(i + 1, end);
                    // Stays at n when the quote was unclosed and end was set to n.
                    i = Math.min(end + 1, n);
                } else {
                    start = i;
                    while (i < n && !Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    value = text.substring(start, i);
                }
            }
            // Text starting with '=', as in =x, gives an empty key, and that pair is dropped.
            if (key.length() > 0) {
                props.setProperty(key, value);
            }
            i = skipSpace(text, i);
        }
        return props;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }
}
