package se.dradedex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces several strings in one pass. Text put in by a replacement is not searched again, and
 * where two strings match at the same place, the longer one wins.
 */
public class Replacer {

    private final Map<String, String> replacements = new LinkedHashMap<String, String>();

    public Replacer() {
    }

    public void add(String from, String to) {
        replacements.put(from, to);
    }

    public String replace(String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String match = null;
            for (String from : replacements.keySet()) {
                if (from.length() > 0 && text.startsWith(from, i)
                        && (match == null || from.length() > match.length())) {
                    match = from;
                }
            }
            if (match != null) {
                sb.append(replacements.get(match));
                i += match.length();
            } else {
                sb.append(text.charAt(i++));
            }
        }
        return sb.toString();
    }
}
