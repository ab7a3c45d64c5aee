package se.dradedex.tags;

/**
 * Finds named elements in XML-like text. An element is located by its start tag; nested elements
 * of the same name are matched to their own end tags, and <code>&lt;name .../&gt;</code> is a
 * complete element with empty content. The returned Element holds the attributes, the inner text,
 * the text before it and the text after it, so a caller can loop over siblings by searching
 * again in getPostElement().
 */
public class Elements {

    private Elements() {
    }

    /**
     * Returns the first element called name in doc, or null if there is none.
     * @param caseSensitive if false, tag names match regardless of case
     * @throws ElementException if the start tag is unterminated or the end tag is missing
     */
    public static Element getElementByName(String name, String doc, boolean caseSensitive) throws ElementException {
        int start = findStartTag(name, doc, 0, caseSensitive);
        if (start < 0) {
            return null;
        }
        int tagEnd = endOfTag(name, doc, start);
        boolean selfClosing = doc.charAt(tagEnd - 1) == '/';
        int nameEnd = start + 1 + name.length();
        Element el = new Element(doc.substring(start + 1, nameEnd));
        el.attributes.putAll(AttributeTokenizer.getProperties(doc.substring(nameEnd, selfClosing ? tagEnd - 1 : tagEnd)));
        el.preElement = doc.substring(0, start);
        int end;
        if (selfClosing) {
            el.content = "";
            end = tagEnd + 1;
        } else {
            int depth = 1;
            int pos = tagEnd + 1;
            while (true) {
                int open = findStartTag(name, doc, pos, caseSensitive);
                int close = findEndTag(name, doc, pos, caseSensitive);
                if (close < 0) {
                    throw new ElementException("Missing </" + name + "> for element <" + name + ">");
                }
                if (open >= 0 && open < close) {
                    int openEnd = endOfTag(name, doc, open);
                    if (doc.charAt(openEnd - 1) != '/') {
                        depth++;
                    }
                    pos = openEnd + 1;
                } else {
                    pos = doc.indexOf('>', close) + 1;
                    if (--depth == 0) {
                        el.content = doc.substring(tagEnd + 1, close);
                        break;
                    }
                }
            }
            end = pos;
        }
        el.postElement = doc.substring(end);
        el.postIndex = end;
        return el;
    }

    /**
     * Returns the inner text of the first element called name, or null if there is none.
     */
    public static String contentOfElement(String name, String doc) throws ElementException {
        Element el = getElementByName(name, doc, false);
        return el != null ? el.getContent() : null;
    }

    /**
     * Removes every <code>&lt;!-- ... --&gt;</code> comment. An unclosed comment runs to the end.
     */
    public static String stripComments(String doc) {
        StringBuilder buf = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = doc.indexOf("<!--", pos)) >= 0) {
            buf.append(doc, pos, start);
            int end = doc.indexOf("-->", start + 4);
            pos = end < 0 ? doc.length() : end + 3;
        }
        return buf.append(doc.substring(pos)).toString();
    }

    private static int findStartTag(String name, String doc, int from, boolean caseSensitive) {
        for (int i = doc.indexOf('<', from); i >= 0; i = doc.indexOf('<', i + 1)) {
            if (doc.regionMatches(!caseSensitive, i + 1, name, 0, name.length())
                    && endsName(doc, i + 1 + name.length(), true)) {
                return i;
            }
        }
        return -1;
    }

    private static int findEndTag(String name, String doc, int from, boolean caseSensitive) {
        for (int i = doc.indexOf("</", from); i >= 0; i = doc.indexOf("</", i + 2)) {
            if (doc.regionMatches(!caseSensitive, i + 2, name, 0, name.length())
                    && endsName(doc, i + 2 + name.length(), false)) {
                return i;
            }
        }
        return -1;
    }

    /** True if the tag name ends at index: a space, '>' or (in a start tag) '/' follows. */
    private static boolean endsName(String doc, int index, boolean startTag) {
        if (index >= doc.length()) {
            return false;
        }
        char c = doc.charAt(index);
        return Character.isWhitespace(c) || c == '>' || (startTag && c == '/');
    }

    /** Index of the '>' that closes the tag starting at start; quoted values may contain '>'. */
    private static int endOfTag(String name, String doc, int start) throws ElementException {
        char quote = 0;
        for (int i = start + 1; i < doc.length(); i++) {
            char c = doc.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        throw new ElementException("Unterminated start tag <" + name);
    }
}
