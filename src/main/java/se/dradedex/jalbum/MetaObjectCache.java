/*
 * Map view of one JPEG file's metadata, read lazily and cached in a single static slot that every
 * instance shares. Each Map call goes through load. That returns the cached map if it belongs to
 * this instance's file; otherwise it rereads the file and replaces the cache, so alternating
 * between two instances rereads on each switch.
 */
package se.dradedex.jalbum;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetaObjectCache implements Map, Serializable {
	private static Map meta;
	private static File currentFile;

	private File thisFile;
	
	/**
	 * Seeds the shared cache with the given map for this file; a null map makes the first call
	 * read the file.
	 */
	public MetaObjectCache(File imageFile, Map meta) {
		synchronized(MetaObjectCache.class) {
			thisFile = imageFile;
			MetaObjectCache.meta = meta;
			currentFile = thisFile;
		}
	}
	
	private Map load() {
		// The cache is static, so its lock is the class, not the instance
		synchronized(MetaObjectCache.class) {
			if(meta!=null) {
				if(thisFile.equals(currentFile)) {
					return meta;
				}
			}
			try {
				Metadata imageInfo = JpegMetadataReader.readMetadata(thisFile);
				// A file without readable metadata is an empty map to the callers below.
				if(imageInfo==null) {
					// Missing metadata, like a read failure, returns a fresh empty map and leaves
					// the cache unchanged, so later calls try the file again.
					return new HashMap();
				}
				meta = AlbumBean.getMetaObjectContent(imageInfo);
				currentFile = thisFile;
				return meta;
			} catch (JpegProcessingException | IOException ex) {
				System.err.println(ex);
				return new HashMap();
			}
		}
	}

	public int size() {
		Map m = load();
		return m.size();
	}

	public boolean isEmpty() {
		Map m = load();
		return m.isEmpty();
	}

	public boolean containsKey(Object key) {
		Map m = load();
		return m.containsKey(key);
	}

	public boolean containsValue(Object value) {
		Map m = load();
		return m.containsValue(value);
	}

	public Object get(Object key) {
		Map m = load();
		return m.get(key);
	}

	/**
	 * Writes go into the shared map and are lost once another file's metadata replaces it.
	 */
	public Object put(Object key, Object value) {
		Map m = load();
		return m.put(key, value);
	}

	public Object remove(Object key) {
		Map m = load();
		return m.remove(key);
	}

	public void putAll(Map t) {
		Map m = load();
		m.putAll(t);
	}

	public void clear() {
		Map m = load();
		m.clear();
	}

	public Set keySet() {
		Map m = load();
		return m.keySet();
	}

	public Collection values() {
		Map m = load();
		return m.values();
	}

	public Set entrySet() {
		Map m = load();
		return m.entrySet();
	}

	public boolean equals(Object o) {
		Map m = load();
		return m.equals(o);
	}

	public int hashCode() {
		Map m = load();
		return m.hashCode();
	}

	public String toString() {
		Map m = load();
		return m.toString();
	}

}
