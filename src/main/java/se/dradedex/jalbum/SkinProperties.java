/*
 * Loads the key/value pairs of a skin directory's skin.properties file into a map when the object
 * is created, serves and changes them in memory, and writes the whole map back to that same file
 * only when save() is called. The string constants are the known keys; any other key can be stored
 * too.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

public class SkinProperties {
	public static final String TITLE = "title";
	public static final String AUTHOR = "author";
	public static final String USERNAME = "username";
	public static final String COMPANY = "company";
	public static final String VERSION = "version";
	public static final String CREATION_DATE = "creationDate";
	public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
	public static final String DESCRIPTION = "description";
	public static final String HOME_PAGE = "homePage";
	public static final String SUPPORT_FORUM = "supportForum";
	
	public static final String REQUIRED_JALBUM_VERSION = "requiredJalbumVersion";
	public static final String REQUIRED_JAVA_VERSION = "requiredJavaVersion";
	
	public static final String AUTO_WIDGET_INJECTION = "autoWidgetInjection";
	
	public static final String TRUE_ORIGINAL_PATH = "trueOriginalPath";
	
	private Map<String,String> theMap = new HashMap<String,String>();
	private File file;

	/**
	 * A missing file or a failed read leaves the map empty, and the error is only printed. A later
	 * save() still writes to the same path, creating the file.
	 */
	public SkinProperties(File skinDir) {
		file = new File(skinDir, "skin.properties");
		if (file.exists()) {
			try {
				theMap = IO.readMapFile(file);
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}
	
	public void save() throws IOException {
		IO.writeMapFile(theMap, file);
	}
	
	public String getProperty(String key) {
		return theMap.get(key);
	}
	
	public String getProperty(String key, String def) {
		String value = theMap.get(key);
		return value != null ? value : def;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it are written by save().
	 */
	public Map<String,String> getProperties() {
		return theMap;
	}

	public void setProperty(String key, String value) {
		theMap.put(key, value);
	}

	/**
	 * On by default: a missing key or any value other than exactly "false" gives true.
	 */
	public boolean isAutoWidgetInjection() {
		String s = theMap.get(AUTO_WIDGET_INJECTION);
		if ("false".equals(s))
			return false;
		else
			return true;
	}
	
	/**
	 * Off by default: only the exact value "true" gives true, so "TRUE" or "yes" give false.
	 */
	public boolean isTrueOriginalPath() {
		String s = theMap.get(TRUE_ORIGINAL_PATH);
		return "true".equals(s);
	}
}
