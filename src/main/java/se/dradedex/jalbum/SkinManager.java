package se.dradedex.jalbum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.IO;

/**
 * This class allows a skin to be installed into jAlbum.
 * It is done by looking at the root directories from a skin zip file
 * and copying these directories to the external skins directory.
 */
public class SkinManager {
	public static final String JALBUM_SKIN_TYPE = ".jaskin";

	private int initiallyIgnoredCount;
	
	/**
	 * The instance initializer also records how many built-in names the set holds, which is 2
	 * here. Any later growth of the set is then counted as skins the user deselected.
	 */
	private Set<String> ignoreDirs = new HashSet<String>() {{
		// Some directories that never should be installed as skins
		// if found on the top level.
		add("__MACOSX");
		add(".svn");

		// The number of elements added to ignoreDirs by adding elements above.
		initiallyIgnoredCount = size();
	}};

	private ProgressMonitor progressMonitor;
	
	/** Set the monitor that will be used to give progress indications. **/
	public void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	public void addIgnoreDir(String dir) {
		ignoreDirs.add(dir);
	}
	
	/**
	 * A path is skipped if any ignored name is one of its folders or names, not only its root. So
	 * "skin/.svn/x" is skipped too, but "Fancy/x" is not skipped for "Fan".
	 */
	private boolean isIgnored(String path) {
		for (Iterator it = ignoreDirs.iterator(); it.hasNext(); ) {
			String ignoreDir = (String)it.next();
			if (("/" + path + "/").contains("/" + ignoreDir + "/"))
				return true;
		}
		return false;
	}
	
	/**
	 * Do the installation.
	 * 
	 * @param skinFile	The zip file containing the skin to be installed.
	 * @param skinsDir	The directory to where the skin should be installed.
	 * @return	The name of the first root in the zip file.
	 * @throws ZipException
	 * @throws IOException
	 */
	String doInstallSkin(File skinFile, File skinsDir) throws ZipException, IOException {
		ZipFile zipFile = new ZipFile(skinFile);

		try {
			// The range runs from 1 to the entry count. The counter below starts at 1 and advances
			// for every entry, ignored ones included, so the bar ends at the maximum.
			if (progressMonitor != null) {
				progressMonitor.setMinimum(1);
				progressMonitor.setMaximum(zipFile.size());
			}
			
			File destDir = skinsDir;
			String currentPath = null;
			String skinName = null;
			int counter = 1;

			Set<File> visitedRoots = new HashSet<File>();
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				String path = pathOf(entry);
				
				// The whole name, so a deselected skin's root entry "skin/" is skipped too
				if (!isIgnored(entry.getName())) {
					// Canonical paths resolve ".." and links, so an entry such as "../x" that
					// would land outside skinsDir aborts the whole install.
					if (!isWithin(skinsDir, new File(skinsDir, entry.getName()))) {
						throw new IOException("Invalid zip entry: " + entry.getName());
					}
					// Entries of one directory normally arrive together, so destDir is only
					// recomputed when the parent path changes.
					if (!path.equals(currentPath)) {
						// Found a new path
						currentPath = path;
						String rootName = rootOf(entry);
						if (skinName == null)
							skinName = rootName;
						destDir = new File(skinsDir, currentPath);
						File skinDir = new File(skinsDir, rootName);
						if (!isWithin(skinsDir, skinDir)) {
							throw new IOException("Invalid zip entry: " + entry.getName());
						}
						// visitedRoots makes sure each root is handed to IO.recycle at most once.
						// A root whose entries are interleaved with another directory is therefore
						// not recycled again after some of its files were already written.
						if (!visitedRoots.contains(skinDir)) {
							if (skinDir.exists()) {
								IO.recycle(skinDir);
							}
							visitedRoots.add(skinDir);
						}
						
						// Make sure the destination directory exists
						destDir.mkdirs();
					}

					// For "skin/img/a.png", destDir is skinsDir/skin/img and the file name is
					// "a.png". For the root entry "skin/", the path is "", so destDir is skinsDir
					// itself.
					File destFile = new File(destDir, nameOf(entry));
	
					if (entry.isDirectory()) {
						if (!isIgnored(nameOf(entry)))
							destFile.mkdir();
					} else {
						BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
						BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destFile));
		
						try {
							while (true) {
								byte[] buffer = new byte[64*1024];
								int bytesRead = input.read(buffer);
								if (bytesRead == -1) {
									break;
								}
								output.write(buffer, 0, bytesRead);
							}
						} finally {
							input.close();
							output.close();
						}
					}
	
					// Only set the modification time if the entry has one
					if (entry.getTime() != -1) {
						destFile.setLastModified(entry.getTime());
					}
				} 
				
				if (progressMonitor != null) {
					progressMonitor.setProgress(counter);
					// When cancelled, the entries extracted so far stay on disk.
					if (progressMonitor.isCanceled()) {
						return skinName;
					}
				}
				counter++;
			}
			
			// This is null if every entry was ignored.
			return skinName;
		} finally {
			zipFile.close();
		}
	}
	
	public void installSkin(File skinFile) {			
		Config config = Config.getConfig();
		installSkin(skinFile, config.chainedSkinsDir.getDirectory());
	}
	
	/**
	 * Install a skin into jAlbum. Displays a progress bar displaying
	 * the progress. The number of zip entries is used to determine where the progress
	 * bar starts and stops.
	 * 
	 * @param skinFile  The new skin
	 * @param skinsDir  The directory to install the skin into
	 */
	public void installSkin(File skinFile, File skinsDir) {
		try {
			skinsDir.mkdirs();

			// Warn if any skin already installed
			final Set skins = listSkins(skinFile);
			final Object[] skinArray = skins.toArray();
			final JCheckBox selections[] = new JCheckBox[skinArray.length];
			ControlPanel skinPanel = new ControlPanel();
			((RiverLayout) skinPanel.getLayout()).setHgap(0);
			skinPanel.add(new JLabel(Msg.get("sm.skinInstallerInfo")));

			for (int i = 0; i < skinArray.length; i++) {
				String skinName = skinArray[i].toString();
				File skinDir = new File(skinsDir, skinName);
				selections[i] = new JCheckBox(skinName, true);
				skinPanel.add("br", selections[i]);
				if (skinDir.exists()) {
					JLabel label = new JLabel("(" + Msg.get("sm.alreadyInstalledWarning") + ")");
					skinPanel.add(label);
				}
			}
			int answer = JOptionPane.showConfirmDialog(null, skinPanel, Msg.get("sm.skinManagerTitle"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer != JOptionPane.OK_OPTION)
				return;
			// Deselected skins go into ignoreDirs on this instance, so doInstallSkin skips them.
			for (int i = 0; i < selections.length; i++) {
				if (!selections[i].isSelected())
					addIgnoreDir(selections[i].getText());
			}
			// Show the progress bar
			UIManager.put("ProgressMonitor.progressText", Msg.get("sm.skinManagerTitle"));
			// The 1..1 range is only initial, because doInstallSkin resets it to the entry count.
			final ProgressMonitor pm = new ProgressMonitor(null, Msg.get("sm.installingSkinInfo") + "...", null, 1, 1);
			setProgressMonitor(pm);
			
			// Extraction runs on its own thread. It is non-daemon so the JVM does not exit in the
			// middle of writing files.
			Thread installThread = new Thread("Skin install thread") {
				public void run() {
					try {
						String skinName = doInstallSkin(skinFile, skinsDir);
						// The difference is the number of deselected skins. For example, 3 skins
						// with 2 deselected give 4 - 2 = 2 < 3, so the message shows.
						if (!pm.isCanceled() && ignoreDirs.size() - initiallyIgnoredCount < skins.size()) {
							JOptionPane.showMessageDialog(null, Msg.get("sm.skinInstalledInfo"), Msg
									.get("sm.skinManagerTitle"), JOptionPane.INFORMATION_MESSAGE);
							// Update heading to reflect new skins and go to it, if using GUI
							JAlbumContext context = JAlbumContext.getInstance();
							if (context.getFrame() != null && skinName != null) {
								JAlbumFrame window = context.getFrame();
								window.mainSettingsPanel.scanSkins();
								window.mainSettingsPanel.skin.setSelectedItem(skinName);
							}
						}
					} catch (Exception ex) {
						pm.close(); // A failed install leaves the bar short of its end
						JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			installThread.setDaemon(false);
			installThread.start();
		} catch (NoValidSkinException ex) {
			JOptionPane.showMessageDialog(null, Msg.get("sm.notAValidSkinFileError"), Msg.get("sm.skinManagerTitle"),
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The appended separator stops "/skins2" from counting as within "/skins". The directory
	 * itself is not within, because its canonical path lacks the separator.
	 */
	private static boolean isWithin(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * "skin/img/a.png" gives "skin/img". Top-level entries such as "skin/" give "".
	 */
	private String pathOf(ZipEntry entry) {
		String name = entry.getName();
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		int slash = name.lastIndexOf('/');
		if (slash == -1)
			return "";
		return name.substring(0, slash);
	}

	/**
	 * "skin/img/" gives "img", and "a.png" gives "a.png".
	 */
	private String nameOf(ZipEntry entry) {
		String name = entry.getName();
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		int slash = name.lastIndexOf('/');
		if (slash == -1)
			return name;
		return name.substring(slash + 1);
	}

	/**
	 * Get a list of all skin names included in a skin zip file.
	 */
	public Set listSkins(File skinFile) throws NoValidSkinException, ZipException, IOException {
		ZipFile zipFile = new ZipFile(skinFile);
		try {
			Set names = new TreeSet();

			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String rootName = rootOf(entry);
				if (ignoreDirs.contains(rootName))
					continue;
				names.add(rootName);
			}

			if (names.isEmpty())
				throw new NoValidSkinException();
			else
				return names;
		} finally {
			zipFile.close();
		}
	}

	/**
	 * A plain file at top level of the zip makes it invalid, both here and in doInstallSkin. Only
	 * directory entries may form a root without a slash.
	 */
	private String rootOf(ZipEntry entry) throws NoValidSkinException {
		String name = entry.getName();
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		int slash = name.indexOf('/');
		if (slash == -1)
			if (entry.isDirectory())
				return name;
			else
				throw new NoValidSkinException();
		else
			return name.substring(0, slash);
	}
}
