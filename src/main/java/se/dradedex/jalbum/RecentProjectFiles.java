/*
 * Keeps a most-recent-first list of project files, stored as one absolute path per line in a UTF-8
 * text file in the config directory. A single, lazily created instance loads the list when it is
 * built. The first time, it moves an old properties file from the home directory into the new
 * format, and it adds a shutdown hook that writes the list back. addFile, removeFile and clear
 * change only memory and notify listeners; replaceFile saves at once. Listeners sit in a Vector
 * that is replaced on each change, so firing walks a fixed copy.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

import se.dradedex.util.IO;

public class RecentProjectFiles {

	
	private static RecentProjectFiles theInstance;
	
	public static RecentProjectFiles getInstance() {
		if(theInstance == null) {
			theInstance = new RecentProjectFiles(convertConfigFile("recent-projects.txt", ".jalbum-recent-projects.properties"));
		}
		return theInstance;
	}
	
	private File storeFile;
	private ArrayList<File> files;
	/**
	 * Upper bound kept by addFile.
	 */
	private int maxFiles = 15;

	private transient Vector<Listener> listeners;
	/**
	 * Stays 0 if the store file could not be read; an empty ArrayList hashes to 1, so even an
	 * empty list differs and is written.
	 */
	private int loadedHashCode;

	private RecentProjectFiles(File storeFile) {
		this.storeFile = storeFile;
		init();
	}
	private static File convertConfigFile(String newName, String oldName) {
		File oldFile = new File(System.getProperty("user.home"), oldName);
		File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);
		MiniConfig.getMiniConfig().configDir.mkdir();
		// Old entries File1, File2, … are read up to the first missing number, so File1, File2,
		// File4 keeps only two; an IOException falls through without writing the new file.
		if(!newFile.exists() && oldFile.exists()) {
			try {
				ArrayList<File> files = new ArrayList<File>();
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(oldFile);
				props.load(fis);
				fis.close();
				int i = 1;
				while(true) {
					String name = props.getProperty("File" + i);
					if(name == null) {
						save(files, newFile);
						return newFile;
					}
					files.add(new File(name));
					i++;
				}
			} catch(IOException ex) {
			}
		}
		return newFile;
	}

	public List<File> getFiles() {
		return files;
	}
	private void init() {
		files = new ArrayList<File>();
		try {
			Scanner sc = new Scanner(storeFile, "UTF-8");
			while(sc.hasNextLine()) {
				files.add(new File(sc.nextLine()));
			}
			sc.close();
			loadedHashCode = files.hashCode();
		} catch(IOException ex) { }
		// init runs only from the constructor, so there is one hook per instance, and it saves
		// whatever the list holds at JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				save();
			}
		});
	}
	public void replaceFile(File oldFile, File newFile) {
		for(int i=0;i<files.size();i++) {
			File f = files.get(i);
			// Only the first match is replaced, yet listeners are told and the file is saved even
			// when nothing matched.
			if(f.equals(oldFile)) {
				files.set(i, newFile);
				break;
			}
		}
		fireProjectFileRenamed(oldFile, newFile);
		save();
	}
	public boolean save() {
		// Only the hash is compared; loadedHashCode is not updated after writing, so later calls
		// write again while the list differs from the loaded one.
		if(files.hashCode() == loadedHashCode)
			return false;
		save(files, storeFile);
		return true;
	}
	private static void save(ArrayList<File> files, File dest) {
		StringBuilder buf = new StringBuilder();
		try {
			for(File f : files) {
				buf.append(f.getAbsolutePath());
				// Scanner.nextLine strips these CRLF endings on reload.
				buf.append("\r\n");
			}
			IO.writeTextFile(buf.toString(), dest, "UTF-8");
		} catch(IOException ex) {
			System.err.println(ex);
		}
	}
	public void addFile(File file) {
		// Removing first moves an existing entry to the top instead of duplicating it; with 16
		// entries, index 15, the oldest, is dropped.
		files.remove(file);
		files.add(0, file);
		if(files.size() > maxFiles)
			files.remove(maxFiles);
		fireStructureChanged();
	}
	public void removeFile(File file) {
		files.remove(file);
		fireStructureChanged();
	}
	public void clear() {
		files.clear();
		fireStructureChanged();
	}

	public interface Listener {
		
		public void structureChanged(RecentProjectFiles projectFiles);
		public void projectFileRenamed(RecentProjectFiles projectFiles, File oldName, File newName);
	}
	public synchronized void removeListener(Listener l) {
		if(listeners != null && listeners.contains(l)) {
			Vector v = (Vector)listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}
	public synchronized void addListener(Listener l) {
		// Copy-on-write: a new Vector replaces the field, so a fire loop already running keeps its
		// old Vector.
		Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();
		if(!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}
	protected void fireStructureChanged() {
		if(listeners != null) {
			for(Listener l : listeners) {
				l.structureChanged(this);
			}
		}
	}
	protected void fireProjectFileRenamed(File oldName, File newName) {
		if(listeners != null) {
			for(Listener l : listeners) {
				l.projectFileRenamed(this, oldName, newName);
			}
		}
	}


}
