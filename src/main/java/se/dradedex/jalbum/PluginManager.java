/*
 * Finds extension classes by file name, creates instances of those that implement JAlbumPlugin,
 * registers those that implement JAlbumImageFilter with FilterPluginList, and then drives the
 * plugins' lifecycle. loadPlugins walks the plugins directory as a package tree, then each jar,
 * zip or .jaext archive in the extension directory in sorted order. Entries ending in
 * "Plugin.class" are turned into class names and loaded through Main.getJAlbumClassLoader. All
 * instances go into one static list shared by loading, registerPlugin, initPlugins and onExit, so
 * loadPlugins has to run before initPlugins. installPlugin only copies an archive into the
 * extension directory after the user confirms.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import net.jalbum.filterManager.JAlbumImageFilter;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;

public class PluginManager {
	
	/**
	 * Only files whose names end with this suffix are looked at; a class that implements
	 * JAlbumPlugin under any other name is never loaded.
	 */
	private static final String PLUGIN_POSTFIX = "Plugin.class";
	public static final String JALBUM_PLUGIN_TYPE = ".jaext"; 

	/**
	 * createPlugin adds instances without a duplicate check, so the contains check in
	 * registerPlugin is what stops a plugin that registers itself during init from being listed
	 * twice.
	 */
	private static List<JAlbumPlugin> plugins = new ArrayList<JAlbumPlugin>();
	
	static void loadPlugins() {
		// The empty package name makes the top-level files of the plugins directory resolve to
		// classes in the default package.
		loadPlugins(Config.getConfig().pluginsDir, "");
		File[] jars = buildFileList(Config.getConfig().chainedExtDir);
		for(File jar : jars) {
			loadPlugins(jar);
		}
		// Sorting waits until every source has added its filter classes.
		FilterPluginList.getInstance().sort();
	}
	
	private static File[] buildFileList(File dir) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				String s = f.getName().toLowerCase();
				return s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(JALBUM_PLUGIN_TYPE);
			};
		});
		// listFiles returns null when the directory is missing or unreadable; the empty array
		// makes the archive loop run zero times.
		if(files == null)
			files = new File[0];
		Arrays.sort(files);
		return files;
	}
	
	/**
	 * Called by plugins during the {@link JAlbumPlugin#init(se.dradedex.jalbum.PluginContext)} method to register themselves so that the {@link JAlbumPlugin#onExit()} method gets called at the appropriate time.
	 * 
	 * @param plugin
	 */
	public static void registerPlugin(JAlbumPlugin plugin) {
		if(!plugins.contains(plugin))
			plugins.add(plugin);
	}
	
	private static void loadPlugins(File jarFile) {
		try {
			// Archive classes whose name is set to true under the "disabledPlugins" system
			// preferences node are skipped, and missing keys mean enabled; classes from the
			// plugins directory are not checked this way.
			Preferences disabledPlugins = Preferences.systemNodeForPackage(PluginManager.class).node("disabledPlugins");
			ZipFile zf = new ZipFile(jarFile);
			Enumeration files = zf.entries();
			while(files.hasMoreElements()) {
				ZipEntry e = (ZipEntry)files.nextElement();
				if(e.getName().endsWith(PLUGIN_POSTFIX)) {
					String s = e.getName();
					// Drops ".class" (6 characters) and turns the entry path into a class name,
					// e.g. "com/acme/FooPlugin.class" becomes "com.acme.FooPlugin".
					String className = s.substring(0, s.length() - 6).replace('/', '.');
					if(!disabledPlugins.getBoolean(className, false))
						createPlugin(className);
				}
			}
			zf.close();
		} catch(ZipException ex) {
			ex.printStackTrace(System.err);
		} catch(IOException ex) {
			ex.printStackTrace(System.err);
		}
		
	}
	
	/**
	 * Each subdirectory level adds its name to the package, so plugins/com/acme/FooPlugin.class
	 * gives com.acme.FooPlugin.
	 */
	private static void loadPlugins(File dir, String javaPackage) {
		for(File f : dir.listFiles()) {
			if(f.isDirectory())
				loadPlugins(f, javaPackage.length() == 0 ? f.getName() : javaPackage + "." + f.getName());
			else if(f.getName().endsWith(PLUGIN_POSTFIX)) {
				String className = javaPackage.length() == 0 ? IO.baseName(f) : javaPackage + "." + IO.baseName(f);
				createPlugin(className);
			}
				
		}
	}

	private static void createPlugin(String className) {
		ClassLoader cl = Main.getJAlbumClassLoader();
		try {
			Class c = cl.loadClass(className);
			if(isPlugin(c)) {
				// newInstance needs an accessible no-argument constructor; any failure lands in
				// the Throwable branch, so one broken class does not stop the others. A class can
				// be both a plugin and a filter.
				plugins.add((JAlbumPlugin)c.newInstance());
			}
			if(isImageFilter(c)) {
				FilterPluginList.getInstance().addFilterClass(className);
			}
		} catch(ClassNotFoundException ex) {
			ex.printStackTrace(System.err);
		} catch(Throwable t) {
			t.printStackTrace(System.err);
		}
	}
	/**
	 * Checks only the interfaces declared directly on the class and its superclasses, not
	 * interfaces that extend JAlbumPlugin.
	 */
	private static boolean isPlugin(Class c) {
		while(c != null) {
			for(Class in : c.getInterfaces()) {
				if(in.equals(JAlbumPlugin.class))
					return true;
			}
			c = c.getSuperclass();
		}
		return false;
	}
	private static boolean isImageFilter(Class c) {
		while(c != null) {
			for(Class in : c.getInterfaces()) {
				if(in.equals(JAlbumImageFilter.class))
					return true;
			}
			c = c.getSuperclass();
		}
		return false;
	}
	
	public static void initPlugins() {
		// A copy, since plugins may register themselves while this runs
		for(JAlbumPlugin plugin : new ArrayList<JAlbumPlugin>(plugins)) {
			try {
				// Every plugin gets the same PluginContext, and an exception from one plugin's
				// init is printed without skipping the rest.
				plugin.init(JAlbumContext.getInstance().getPluginContext());
			} catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
	}
	
	public static void installPlugin(File file) {
		try {
			ChainedDirectory chainedExtDir = Config.getConfig().chainedExtDir;
			chainedExtDir.mkdir();
			int answer = JOptionPane.showConfirmDialog(null, Msg.get("em.extensionInstallerInfo", IO.baseName(file)), Msg.get("em.extensionManagerTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			// Cancel or closing the dialog returns before anything is copied.
			if(answer != JOptionPane.OK_OPTION)
				return;
			IO.copyFile(file, chainedExtDir);
			JOptionPane.showMessageDialog(null, Msg.get("em.extensionInstalledInfo", chainedExtDir.getAbsolutePath()), Msg.get("em.extensionManagerTitle"), JOptionPane.INFORMATION_MESSAGE);
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("em.extensionManagerTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * 
	 * @return true if exit should be allowed, else false
	 */
	public static boolean onExit() {
		boolean okToExit = true;
		// Every plugin is asked even after one refuses; a plugin that throws counts as allowing
		// exit.
		for(JAlbumPlugin plugin : plugins) {
			try {
				boolean ok = plugin.onExit();
				if(!ok)
					okToExit = false;
			} catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		return okToExit;
	}
}
