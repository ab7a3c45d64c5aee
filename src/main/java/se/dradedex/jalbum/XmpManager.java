/*
 * Loads the XMP packet of an album object's image into one in-memory XMPMeta, then exposes Dublin
 * Core, xap and xapRights properties through typed getters and setters. init prefers XMP already
 * parsed into the object's Metadata; otherwise it reads the packet from the file with Sanselan, or
 * creates an empty one, and then fills gaps from IPTC values. Setters change only the in-memory
 * model; nothing reaches disk until save() serializes the model and rewrites the JPEG's XMP
 * segment while keeping the file's modification time.
 */
package se.dradedex.jalbum;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.util.IO;

public class XmpManager {

    /**
     * Namespace URIs passed as the schema argument to every property read and write below.
     */
    public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
    public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";
    public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
    public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private AlbumObject ao;
    /**
     * The single model every accessor reads and writes; assigned once during construction by init.
     */
    private XMPMeta meta;
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();

    public XmpManager(AlbumObject ao) throws XMPException, IOException {
        this.ao = ao;
        init();
    }

    /**
     * If the Metadata already holds a non-null XMPMeta, it returns early and no IPTC import takes
     * place; IPTC defaults are applied only to XMP read through Sanselan or newly created.
     */
    private void init() throws XMPException, IOException {
        try {
            Metadata m = ao.getMetadata().getMetadata();
            if (m.containsDirectory(XmpDirectory.class)) {
                XmpDirectory xmpDir = m.getDirectory(XmpDirectory.class);
                meta = xmpDir.getXMPMeta();
                if (meta != null) {
                    return;
                }
            }

            // True only when the file had no XMP packet, so IPTC values are then copied without
            // checking for existing XMP values.
            boolean xmpIsEmpty = false;
            String xml = Sanselan.getXmpXml(ao.getFile());
            if (xml != null)
                meta = XMPMetaFactory.parseFromString(xml);
            else {
                meta = XMPMetaFactory.create();
                xmpIsEmpty = true;
            }

            if (m.containsDirectory(IptcDirectory.class)) {
                importIPTCDefaults(m.getDirectory(IptcDirectory.class), xmpIsEmpty);
            }
        } catch (ImageReadException ex) {
            // Wrapped so that constructor callers only have to handle XMPException and
            // IOException.
            throw new IOException(ex);
        }
    }

    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * A serialization failure is rethrown as IOException before the file is touched.
     */
    public void save() throws IOException {
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }

        long lastModified = ao.getFile().lastModified();

        // The whole file must be read before the FileOutputStream is opened on the next line,
        // because opening it truncates the file; the rewriter copies these bytes with the new XMP
        // segment spliced in.
        byte[] fileBytes = IO.readBytes(ao.getFile());

        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(ao.getFile()));
        try {
            rewriter.updateXmpXml(fileBytes, os, newXml);

            IO.close(os);
        } catch (Exception ex) {
            IO.close(os);

            // Writes the original bytes back after a failed rewrite; a failure of this restore is
            // ignored, and the first exception is rethrown wrapped.
            try {
                IO.writeBytes(fileBytes, ao.getFile());
            } catch (IOException ex2) {
            }

            throw new IOException(ex);
        } finally {
            // Resets the timestamp captured before writing, on both the success and the failure
            // path.
            ao.getFile().setLastModified(lastModified);
        }
    }

    /**
     * Uses the same read-before-truncate order as save(), but the rewriter strips the XMP segment
     * instead of replacing it.
     */
    private void removeXmp() throws IOException, ImageReadException, ImageWriteException {
        byte[] fileBytes = IO.readBytes(ao.getFile());

        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(ao.getFile()));

        rewriter.removeXmpXml(fileBytes, os);

        IO.close(os);
    }

    /**
     * Reads the x-default alternative of dc:description; null means either the property is absent
     * or the read threw an XMPException.
     */
    public String getDescription() {
        try {
            XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");

            return desc != null ? desc.getValue().toString() : null;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setDescription(String description) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
    }

    /**
     * Any XMPException from the lookup is turned into null rather than propagated.
     */
    public Integer getRating() {
        try {
            return meta.getPropertyInteger(xap_NS, "Rating");
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setRating(Integer rating) throws XMPException {
        meta.setPropertyInteger(xap_NS, "Rating", rating);
    }

    public String getTitle() {
        try {
            XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");

            return title != null ? title.getValue().toString() : null;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setTitle(String title) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    }

    /**
     * XMP arrays are 1-based, so this is the first creator; unlike getTitle, exceptions propagate
     * to the caller.
     */
    public String getCreator() throws XMPException {
        XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
        return p != null ? p.getValue().toString() : null;
    }

    /**
     * Replaces item 1 when it exists; when that fails, as with no dc:creator array yet, it creates
     * an ordered array and appends the name as its first item.
     */
    public void setCreator(String creator) throws XMPException {
        try {
            meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
        } catch (XMPException ex) {
            meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
        }
    }

    public String getRights() throws XMPException {
        XMPProperty p;

        p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");

        return p != null ? p.getValue().toString() : null;
    }

    public void setRights(String rights) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
    }

    public String getRightsURL() throws XMPException {
        return meta.getPropertyString(xapRights_NS, "WebStatement");
    }

    public void setRightsURL(String rightsURL) throws XMPException {
        meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
    }
    
    /**
     * Walks dc:subject from index 1 until getArrayItem returns null, trimming, skipping blanks and
     * lowercasing, so "Cat" and " cat " collapse into one entry.
     */
    public Set<String> getKeywordSet() throws XMPException {
        Set<String> keywords = new HashSet<String>();
        
        XMPProperty p;
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            String keyword = p.getValue().toString().trim();
            if (keyword.length() > 0)
                keywords.add(keyword.toLowerCase());
        }
        
        return keywords;
    }

    /**
     * Joins the trimmed items with ", ", so items "a" and "b" give "a, b"; i stays 1 when there
     * are no items, which yields null instead of an empty string.
     */
    public String getKeywords() throws XMPException {
        StringBuilder buf = new StringBuilder();

        int i;
        XMPProperty p;
        for (i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            if (buf.length() > 0) {
                buf.append(", ");
            }

            buf.append(p.getValue().toString().trim());
        }

        return i > 1 ? buf.toString() : null;
    }

    /**
     * Splits on commas or semicolons, so "a; b,,c" stores a, b and c; keywords must not be null.
     * The new items go into an unordered array, while dc:creator uses an ordered one.
     */
    public void setKeywords(String keywords) throws XMPException {
        String[] keyArray = keywords.split(",|;");

        int count = meta.countArrayItems(dc_NS, "dc:subject");

        // Deleting from the last index down keeps the lower indices valid; deleting upward would
        // shift items into already-visited positions.
        for (int i = count; i >= 1; i--) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }

        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keyArray) {
            keyword = keyword.trim();

            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    /**
     * Maps the xap Label string to a Flag constant by its exact name; an absent or unrecognised
     * label yields NoFlag.
     */
    public Flag getFlag() throws XMPException {
        String s = meta.getPropertyString(xap_NS, "Label");

        if (s == null)
            return Flag.NoFlag;

        try {
            return Flag.valueOf(s);
        } catch (IllegalArgumentException ex) {
            if (Config.getConfig().isDebugMode())
                System.err.println("Unknown Flag (Label) for " + ao.getFile() + ": " + s);

            return Flag.NoFlag;
        }
    }

    /**
     * NoFlag removes the Label property instead of storing its name, so getFlag returns NoFlag for
     * it through the absent-label path.
     */
    public void setFlag(Flag flag) throws XMPException {
        if (flag == Flag.NoFlag)
            meta.deleteProperty(xap_NS, "Label");
        else
            meta.setProperty(xap_NS, "Label", flag.name());
    }

    /**
     * Each IPTC value fills its XMP field only when the XMP was empty or that field is null.
     * By-line falls back to caption writer, and object name falls back to headline. Keywords are
     * joined with "," and split again by setKeywords, so an IPTC keyword that contains a comma or
     * a semicolon becomes several keywords.
     */
    private void importIPTCDefaults(IptcDirectory dir, boolean xmpIsEmpty) throws XMPException {
        String s = dir.getString(IptcDirectory.TAG_BY_LINE);
	if (s == null)
	    s = dir.getString(IptcDirectory.TAG_CAPTION_WRITER);
        if (s != null && (xmpIsEmpty || getCreator() == null)) {
            setCreator(s);
        }
        
        s = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
	if (s == null)
	    s = dir.getString(IptcDirectory.TAG_HEADLINE);
        if (s != null && (xmpIsEmpty || getTitle() == null)) {
            setTitle(s);
        }

        String[] keywords = dir.getStringArray(IptcDirectory.TAG_KEYWORDS); // One value per keyword
        s = keywords != null ? String.join(",", keywords) : null;
        if (s != null && (xmpIsEmpty || getKeywords() == null)) { // replaces existing keywords if empty
            setKeywords(s);
        }

        s = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
        if (s != null && (xmpIsEmpty || getRights() == null)) { // replaces copyright if empty
            setRights(s);
        }
    }
}
