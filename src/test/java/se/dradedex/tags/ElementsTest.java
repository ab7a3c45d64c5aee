/*
 * Checks Elements' string-based tag lookup. getElementByName returns an Element that splits the
 * input into the text before the match, the inner content and the text after it, while
 * contentOfElement returns just the inner text. The cases cover nested tags of the same name,
 * self-closing tags with mixed quoting, and walking siblings by feeding each match's trailing text
 * back in.
 */
package se.dradedex.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ElementsTest {

    @Test
    void nestedElementOfSameNameIsClosedByItsOwnEndTag() throws ElementException {
        // The inner div and the self-closing div must not end the outer match early. Only the last
        // </div> closes it, leaving "a" before and "b" after.
        Element el = Elements.getElementByName("div", "a<div id='o'>x<div>y</div><div/>z</div>b", false);
        assertEquals("x<div>y</div><div/>z", el.getContent());
        assertEquals("a", el.getPreElement());
        assertEquals("b", el.getPostElement());
    }

    @Test
    void selfClosingElementCarriesItsAttributes() throws ElementException {
        // The three attributes use double quotes, single quotes and no quotes. A self-closing tag
        // has empty content, and the text after it starts right after "/>".
        String doc = "<reply><result>ok</result><account ftpServer=\"ftp.local\" port='21' userName=u/></reply>";
        Element account = Elements.getElementByName("account", doc, false);
        assertEquals("", account.getContent());
        assertEquals("ftp.local", account.getAttribute("ftpServer"));
        assertEquals("21", account.getAttribute("port"));
        assertEquals("u", account.getAttribute("userName"));
        assertEquals("</reply>", account.getPostElement());
    }

    @Test
    void postElementLetsCallerLoopOverSiblings() throws ElementException {
        // stripComments removes the commented-out type, so its "no" extension is never found.
        // <types/> must not match as "type", since the names differ.
        String doc = Elements.stripComments("<filetypes><!-- <type name=\"x\"><ext>no</ext></type> -->"
                + "<type name=\"Audio file\"><ext>mp3</ext><ext>wav</ext></type><types/><type name=\"v\"><ext>avi</ext></type></filetypes>");
        List<String> found = new ArrayList<>();
        Element type;
        String rest = doc;
        // Each pass searches only the text after the previous match, and the loop ends when the
        // lookup returns null.
        while ((type = Elements.getElementByName("type", rest, false)) != null) {
            Element ext;
            String extRest = type.getContent();
            while ((ext = Elements.getElementByName("ext", extRest, false)) != null) {
                found.add(type.getAttribute("name") + ":" + ext.getContent());
                extRest = ext.getPostElement();
            }
            rest = type.getPostElement();
        }
        assertEquals(List.of("Audio file:mp3", "Audio file:wav", "v:avi"), found);
    }

    @Test
    void contentOfElementGivesInnerTextOrNull() throws ElementException {
        String doc = "<reply><result>fail</result><message>No such user</message></reply>";
        assertEquals("fail", Elements.contentOfElement("result", doc));
        assertEquals("No such user", Elements.contentOfElement("message", doc));
        // A missing element gives null rather than an exception.
        assertNull(Elements.contentOfElement("htmlMessage", doc));
    }
}
