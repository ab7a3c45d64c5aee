package se.dradedex.util;

/**
 * A dotted version such as "10.2.1", ordered part by part as numbers, so "10.2" comes after
 * "9.12". Missing parts count as zero; text after the digits of a part, as in "2b", is compared
 * as text.
 */
public class VersionNumber implements Comparable<VersionNumber> {

    private final String[] parts;

    public VersionNumber(String version) {
        parts = version.trim().split("\\.");
    }

    public int compareTo(VersionNumber other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            String a = i < parts.length ? parts[i] : "0";
            String b = i < other.parts.length ? other.parts[i] : "0";
            int c = Long.compare(number(a), number(b));
            if (c == 0) {
                c = a.substring(digits(a)).compareTo(b.substring(digits(b)));
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int digits(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static long number(String s) {
        int n = digits(s);
        return n == 0 ? 0 : Long.parseLong(s.substring(0, Math.min(n, 18)));
    }

    public String toString() {
        return String.join(".", parts);
    }
}
