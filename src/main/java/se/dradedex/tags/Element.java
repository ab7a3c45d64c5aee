/*
 * Tree node for a parsed tag, made of a name, string-valued attributes and optional child
 * Elements. It also carries surrounding text, content, a post index and two scriptlet flags, which
 * have package access and no setters in this class. toString renders the tree recursively as
 * indented XML-like markup.
 */
package se.dradedex.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Element {
    String name;
    boolean evalScriptlet = false;
    boolean definitionScriptlet = false;
    String preElement;
    String content;
    String postElement;
    int postIndex;
    /**
     * Starts empty, but setAttributes can replace it with null; setAttribute recreates the map
     * lazily, while getAttribute and toString require it to be non-null.
     */
    Map attributes = new HashMap();
    /**
     * Stays null until addContentElement or setContentElements, so getContentElements can return
     * null.
     */
    List contentElements;

    public Element() {
    }
    public Element(String name) {
	this.name = name;
    }
    public String getName() {
	return name;
    }
    public String getPreElement() {
	return preElement;
    }
    public String getPostElement() {
	return postElement;
    }
    public int getPostIndex() {
	return postIndex;
    }
    public String getContent() {
	return content;
    }
    public List getContentElements() {
	return contentElements;
    }
    public void setContentElements(List contentElements) {
	this.contentElements = contentElements;
    }
    public void addContentElement(Element el) {
	if(contentElements==null) {
	    contentElements = new LinkedList();
	}
	contentElements.add(el);
    }
    public Map getAttributes() {
	return attributes;
    }
    public void setAttributes(Map attr) {
	this.attributes = attr;
    }
    public void setAttribute(String name, String value) {
	if(attributes==null) {
	    attributes = new HashMap();
	}
	attributes.put(name, value);
    }
    /**
     * Stored as its string form "true" or "false", which getBooleanAttribute reads back.
     */
    public void setAttribute(String name, boolean value) {
	setAttribute(name, ""+value);
    }
    public void setAttribute(String name, int value) {
	setAttribute(name, ""+value);
    }
    public String getAttribute(String attr) {
	return (String)attributes.get(attr);
    }
    /**
     * True only for the exact string "true"; "TRUE" or a missing attribute gives false.
     */
    public boolean getBooleanAttribute(String attr) {
	return "true".equals(getAttribute(attr));
    }
    /**
     * The default applies only when the attribute is absent, that is when the map has no value for
     * it.
     */
    public String getAttribute(String attr, String def) {
	String val = getAttribute(attr);
	return val!=null?val:def;
    }
    public boolean isEvalScriptlet() {
	return evalScriptlet;
    }
    public boolean isDefinitionScriptlet() {
	return definitionScriptlet;
    }

    @Override
    public String toString() {
	return toString(0);
    }

    /**
     * Pre/post text and content are not rendered, and attributes follow HashMap order. For
     * example, "a" with x=1 and one child "b" gives `<a x="1">`, then `  <b/>`, then `</a>`, each
     * on its own line. An element with no children is written self-closed.
     */
    public String toString(int indent) {
	StringBuilder buf = new StringBuilder();
	buf.append(spaces(indent)).append("<").append(name);
	for(Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
	    Map.Entry e = (Map.Entry) it.next();
	    buf.append(" ").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
	}
	if(contentElements!=null&&contentElements.size()>0) {
	    buf.append(">\n");
	    for(Iterator it = contentElements.iterator(); it.hasNext();) {
		Element el = (Element) it.next();
		buf.append(el.toString(indent+2));
	    }
	    buf.append(spaces(indent)).append("</").append(name).append(">\n");
	} else {
	    buf.append("/>\n");
	}
	return buf.toString();
    }
    /**
     * A count of zero or less yields an empty string.
     */
    private String spaces(int count) {
	StringBuilder buf = new StringBuilder();
	for(int i=0; i<count; i++) {
	    buf.append(' ');
	}
	return buf.toString();
    }
}
