/*
 * Publishes a locally generated album directory to a remote file system through a
 * RemoteFSDelegate, and downloads remote trees back to disk. An album upload first builds the set
 * of files already on the server, taken from a stored manifest, else a ":filetree" listing, else a
 * recursive directory walk. It then deletes remote files that no longer exist locally, skips files
 * whose timestamps show them unchanged, and sends the rest either one at a time with retries or as
 * a single zip stream piped to a background putter thread. Progress flows through the shared
 * fields processedBytes, totalBytes and eventObject, which bytesTransferred combines and passes to
 * TransferListeners. Account properties must be set and connect() called before any transfer, and
 * uploadAlbum must run before uploadHiresFiles because it caches remoteAlbumPath.
 */
package se.dradedex.jalbum;

import info.cqs.remotefs.DiskSpaceEvent;
import info.cqs.remotefs.DiskSpaceListener;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import se.dradedex.jalbum.event.ByteProgressEvent;
import se.dradedex.jalbum.event.FileProgressEvent;
import se.dradedex.jalbum.event.ProgressEvent;
import se.dradedex.jalbum.event.TransferListener;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Replacer;
import se.dradedex.util.Stopwatch;

/**
 * Registered with the delegate as its progress monitor, so byte counts from every put and get come
 * back through bytesTransferred.
 */
public class UploadBean implements RemoteFSProgressMonitor {
	/**
	 * Name of the subdirectory, inside each album folder, that receives scaled copies of the
	 * images; the same name is used to keep those files out of the deletion set.
	 */
	private static final String HI_RES_NAME = "hi-res";
	/**
	 * Name of the scratch file that calcTimeDifference uploads, lists and removes again.
	 */
	private static final String TIME_DIFF_TEST_NAME = "timedifftester";
	/**
	 * Files with this extension carry a zip stream; hasZipstreamingSupport judges the server able
	 * to handle them when an entry of such an archive can later be removed as a file of its own.
	 */
	private static final String AUTOUNZIP_EXTENSION = "zipstream";
	private static final String ZIPPED_ALBUM_NAME = "album." + AUTOUNZIP_EXTENSION;
	private static final String ZIPPED_TEST_NAME = "test." + AUTOUNZIP_EXTENSION;
	/**
	 * Listing file that getFileTree downloads from the album directory and parses line by line.
	 */
	private static final String FILETREE_NAME = ":filetree";
	/**
	 * Name under which uploadLifeboat stores the recovery archive in the album's remote directory.
	 */
	private static final String LIFEBOAT_NAME = "lifeboat.zip";

	/**
	 * Copy-on-write listener list: add and remove install a modified clone, so a fire method can
	 * walk the vector it read without locking.
	 */
	private transient Vector uploadListeners;
	private transient Vector albumBeanListeners;
	/**
	 * All remote operations go through this single delegate; connect() pushes the bean's settings
	 * into it.
	 */
	private RemoteFSDelegate remoteFSBean = RemoteFSBean.createInstance();
	/**
	 * processedBytes counts bytes of files already finished in the current operation;
	 * bytesTransferred adds the in-flight count of the current file to it.
	 */
	private long processedBytes, totalBytes;
	/**
	 * File counters used only by the hi-res upload, which reports progress per image rather than
	 * per byte.
	 */
	private int processedFiles, totalFiles;
	/**
	 * Remaining quota in bytes during a hi-res upload; null turns the quota check off.
	 */
	private Long spaceLeft;
	/**
	 * The event currently reported to listeners; each transfer step replaces it, and
	 * bytesTransferred updates its processed field.
	 */
	private ProgressEvent eventObject;
	/**
	 * Set by uploadAlbum and uploadLifeboat; ImagePreparer reads it when scaling and encoding
	 * images.
	 */
	private AlbumBean engine;
	//We only deal with one album at a time. Cache its absolute remote path.
	private String remoteAlbumPath;
	/**
	 * Directory the server placed the connection in right after connect(); toAbsolute and
	 * toRelative resolve paths against it.
	 */
	private String baseDirectory = "";

	//These are bean properties, normally set through setAccountProperties(AccountProfile)
	private String ftpServer = "";
	private String ftpUser = "";
	private String ftpPassword = "";
	private boolean myjalbum;
	private boolean ftpForceUTF8 = false;
	private boolean secureFtp = false;
	private boolean passiveMode = true;
	/**
	 * Port 21 is the standard FTP control port.
	 */
	private int ftpPort = 21;


	/**
	 * Written by putter threads as well as the calling thread, and read by bytesTransferred.
	 */
	private boolean fireProgressEvents = true; //turned off during background transfers
	/**
	 * Milliseconds by which the server clock runs ahead of the local one; subtracted from remote
	 * modification times so they compare with local ones.
	 */
	private long timeDifference = 0;
	/**
	 * A non-null account makes album.rss go through processRSSFile; disconnect() clears it.
	 */
	private AccountProfile account;
	/**
	 * Value substituted for the "$absoluteURL" token in album.rss.
	 */
	private String absoluteURL = null;
	public String getAbsoluteURL() {
		return absoluteURL;
	}

	public void setAbsoluteURL(String absoluteURL) {
		this.absoluteURL = absoluteURL;
	}

	/**
	 * Listens for disk-space changes on the delegate and, when the affected server is the one used
	 * by the signed-in user's account, triggers the account status panel's update action.
	 */
	public UploadBean() {
		remoteFSBean.addDiskSpaceListener(new DiskSpaceListener() {
			public void diskSpaceAffected(DiskSpaceEvent e) {
				try {
					// Events arriving while no user is signed in are ignored.
					if (SignInManager.getInstance().isSignedIn()) {
						String userName = SignInManager.getInstance()
								.getUserName();
						AccountProfile account = AccountManager.getInstance()
								.findJAlbumAccountByUserName(userName);
						// Events from any other server leave the status panel alone;
						// RuntimeExceptions thrown while looking this up are swallowed so the
						// transfer that raised the event carries on.
						if (account != null
								&& account.getFtpServer().equals(e.serverName)) {
							JAlbumContext
									.getInstance()
									.getFrame()
									.accountStatusPanel.updateAction
									.actionPerformed(null);
						}
					}
				} catch (RuntimeException ex) {
					//do nothing for now;
				}
			}
		});
	}
	
	/**
	 * Shows a modal error dialog whose text prefers the cause's message over the exception's own.
	 */
	public static void showErrorDialog(Component owner, RemoteFSException ex,
			String messagePrefix, String title) {
		// With prefix "Upload failed" and a cause saying "Connection refused", the dialog reads
		// "Upload failed: Connection refused"; a null prefix leaves only the message.
		String message = messagePrefix != null ? messagePrefix + ": " : "";
		message = message + (ex.getCause() != null ?
				ex.getCause().getMessage() : ex.getMessage());
		JOptionPane.showMessageDialog(owner, message, title,
				JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Closes a still-open connection when the bean is finalized; finalization may never run, so
	 * disconnect() is the dependable way to end a session.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (remoteFSBean.isConnected()) {
			remoteFSBean.disconnect();
		}
		//Do not call superclass
	}
	
	public RemoteFSDelegate getRemoteFS() {
		return remoteFSBean;
	}

	/**
	 * Changes into remotePath, deletes every entry depth first, then moves to the parent and
	 * removes the now empty directory. Each entry is bracketed by image-processing events, and a
	 * listener that aborts stops the walk with OperationAbortedException, leaving the tree partly
	 * deleted.
	 */
	private void deleteDirectoryRecursively(String remotePath) throws RemoteFSException, IOException {
		remoteFSBean.setDirectory(remotePath);
		// Listeners receive the path relative to the base directory where possible.
		final String relativeRemotePath = toRelative(remotePath);
		RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
		
		//Remove all contents first.
		for (int i=0; i<files.length; i++) {
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, files[i].getName(), 0, 1, 0, 1);
			fireImageProcessingStarted(eventObject);
			if (eventObject.isAborted()) {
				throw new OperationAbortedException();
			}

			String fullPath = IO.combinePaths(remotePath, files[i].getName());
			if (files[i].isDirectory()) {
				// The recursive call ends with toParentDirectory, which brings the current
				// directory back to remotePath before the next sibling is handled.
				deleteDirectoryRecursively(fullPath);
			} else {
				remoteFSBean.removeFile(fullPath);
			}
			fireImageProcessingFinished(eventObject);
		}
		// The directory is left before it is removed by its absolute path.
		remoteFSBean.toParentDirectory();
		remoteFSBean.removeDirectory(remotePath);
	}

	/**
	 * Tries a plain removeDirectory first; any RemoteFSException, such as one caused by a
	 * directory that still has contents, falls back to deleting the contents recursively.
	 */
	public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException, IOException {
		// An empty name is refused before any remote call is made.
		if (remoteDir.length() == 0) {
			throw new ParameterException("Cannot delete ftp root (security)");
		}
		String remotePath = toAbsolute(remoteDir);
		try {
			remoteFSBean.removeDirectory(remotePath);
		} catch (RemoteFSException ex) {
			deleteDirectoryRecursively(remotePath);
		}
	}
	//
	// ftpServer attribute
	//
	public void setFtpServer(String newFtpServer) {
		ftpServer = newFtpServer.trim();
		int colonIndex = ftpServer.indexOf("://");
		if (colonIndex != -1) {
			ftpServer = ftpServer.substring(colonIndex+3);
		}
	}
	public String getFtpServer() {
		return ftpServer;
	}
	//
	// ftpPort attribute
	//
	public void setFtpPort(int newFtpPort) throws RemoteFSException {
		ftpPort = newFtpPort;
	}
	
	public int getFtpPort() throws RemoteFSException {
		return ftpPort;
	} 

	//
	// ftpUser attribute
	//
	public void setFtpUser(String newFtpUser) {
		ftpUser = newFtpUser.trim();
	}
	public String getFtpUser() {
		return ftpUser;
	}
	//
	// ftpPassword attribute
	//
	public void setFtpPassword(String newFtpPassword) {
		// Trimming also removes leading or trailing spaces from the password itself.
		ftpPassword = newFtpPassword.trim();
	}
	public String getFtpPassword() {
		return ftpPassword;
	}

	public boolean isMyjalbum() {
		return myjalbum;
	}

	public void setMyjalbum(boolean myjalbum) {
		this.myjalbum = myjalbum;
	}

	public boolean isFtpForceUTF8() throws RemoteFSException {
		return ftpForceUTF8;
	}

	public void setFtpForceUTF8(boolean force) throws RemoteFSException {
		ftpForceUTF8 = force;
	}

	public void setSecureFtp(boolean newSecureFtp) {
		secureFtp = newSecureFtp;
	}
	public boolean isSecureFtp() {
		return secureFtp;
	}

	public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException {
		passiveMode = newPassiveMode;
	}
	public boolean isPassiveMode() throws RemoteFSException {
		return passiveMode;
	}
	

	/**
	 * BeanBinder reads the profile's properties and applies them to this bean's matching setters,
	 * which is how server, user, password and the connection flags are normally filled in; any
	 * failure reading the profile is rethrown unchecked. Call this before connect().
	 */
	public void setAccountProperties(AccountProfile account) {
		Properties props;
		try {
			props = BeanBinder.getProperties(account);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		BeanBinder.setProperties(this, props);
		this.account = account;
	}

	/**
	 * The delegate must receive the security, encoding, passive-mode and port settings before
	 * connect is called, because they shape the session that connect opens.
	 */
	public void connect() throws RemoteFSException, IOException {
		remoteFSBean.setSecure(isSecureFtp());
		remoteFSBean.setProgressMonitor(this);
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());
		// Recording the starting directory here is what gives relative remote paths their meaning
		// for the rest of the session.
		baseDirectory = remoteFSBean.getDirectory();
	}

	/**
	 * Account and URL are cleared only when the delegate's disconnect returns normally; any
	 * exception is ignored.
	 */
	public void disconnect() {
		try {
			remoteFSBean.disconnect();
			account = null;
			absoluteURL = null;
		} catch (Exception ex) {
			//Ignore
		}
	}

	/**
	 * A RemoteFSException from the delegate counts as not connected.
	 */
	public boolean isConnected() {
		try {
			return remoteFSBean.isConnected();
		} catch (RemoteFSException ex) {
			return false;
		}
	}

	//
	// Methods
	//
	public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
		// Uses only server, user and password; port and the other flags are not passed to this
		// test.
		remoteFSBean.testConnection( getFtpServer(), getFtpUser(), getFtpPassword() );
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Deletes each given file from the server and from the manifest, firing file events so
	 * listeners can show progress or abort. The current directory is changed only when a file lies
	 * in a different directory from the previous one.
	 */
	private void deleteFiles(Set<RemoteFile> toDelete, AlbumManifest manifest) throws IOException, RemoteFSException {
		String lastPath = "";
		int fileNum = 1;
		for (RemoteFile rf :toDelete) {
			String newPath = IO.combinePaths(remoteAlbumPath, rf.getFullPath());
			// Cutting at the last slash gives the directory holding the file:
			// ".../album/slides/a.jpg" becomes ".../album/slides".
			int slashIndex = newPath.lastIndexOf('/');
			if (slashIndex >= 0) {
				newPath = newPath.substring(0, slashIndex);
			}
			if (!newPath.equals(lastPath)) {
				remoteFSBean.setDirectory(newPath);
				lastPath = newPath;
			}

			// Event path is the file's directory relative to the album; a top-level name such as
			// "index.html" has no slash past position 0 and is used whole.
			String path = rf.getFullPath();
			int i = path.lastIndexOf('/');
			if (i > 0) path = path.substring(0,i);

			FileProgressEvent eventObject = new FileProgressEvent(this, path, Msg.get("upload.deletingUnusedFiles"), fileNum, toDelete.size());
			fireFileProcessingStarted(eventObject);
			if (eventObject.isAborted()) {
				throw new OperationAbortedException();
			}

			// A failed removal is ignored, and the file is still dropped from the manifest below.
			try {
				remoteFSBean.removeFile(rf.getName());
			} catch (RemoteFSException ex) {
				//Ignore
			}
			manifest.removeFile(rf);
			fireFileProcessingFinished(eventObject);
			fileNum++;
		}
	}

	/**
	 * Rounds each file up to whole clusters before summing: 5000 bytes with clusterSize 4096 gives
	 * (5000+4095)/4096 = 2 clusters, 8192 bytes. A cluster size of 1 yields the exact total; 0
	 * throws ArithmeticException.
	 */
	public static long getTotalSize(Set<RemoteFile> files, int clusterSize) {
		long total = 0;
		for (RemoteFile rf :files) {
			total += ((rf.size() + clusterSize - 1) / clusterSize) * clusterSize;
		}
		return total;
	}

	/**
	 * Reads the RSS file as text, replaces the "$absoluteURL" token when a URL is set, and returns
	 * the result as UTF-8 bytes from memory.
	 */
	private InputStream processRSSFile(File f) throws IOException {
		String content = IO.readTextFile(f);
		if (absoluteURL != null) {
			Replacer r = new Replacer();
			r.add("$absoluteURL", absoluteURL);
			content = r.replace(content);
		}
		return new ByteArrayInputStream(content.getBytes("UTF-8"));
	}

	/**
	 * Paths starting with "/" are already absolute; others are joined to the base directory, so
	 * with base "/home/u" the path "www/a" becomes "/home/u/www/a".
	 */
	private String toAbsolute(String path) {
		if (path.startsWith("/")) {
			return path;
		}
		return IO.combinePaths(baseDirectory, path);
	}

	/**
	 * With base "/home/u", "/home/u/www" becomes "www", while "/tmp/x" lies outside the base (its
	 * relative form starts with "..") and stays absolute.
	 */
	private String toRelative(String path) {
		if (!path.startsWith("/")) {
			return path;
		}
		String rel = IO.relativePath(path, baseDirectory);
		if (rel.startsWith("..")) {
			return path;
		}
		return rel;
	}

	/**
	 * Tries three sources in order and returns the first that works: the album manifest on the
	 * server, then the ":filetree" listing, then a recursive walk of the directory. eventObject is
	 * set first so byte callbacks during the lookup report a "comparing files" step.
	 */
	public Set<RemoteFile> getExistingAlbumFiles(String remoteDirectory) throws IOException, RemoteFSException {
		remoteFSBean.setProgressMonitor(this);
		eventObject = new FileProgressEvent(this, "", Msg.get("upload.comparingFilesInfo"),
				0, 1);
		String remoteDir = toAbsolute(remoteDirectory);
		try {
			AlbumManifest manifest = new AlbumManifest(remoteFSBean, remoteDir);
			return(manifest.getContent());
		} catch (RemoteFSException ex) {
			//continue
		} catch (IOException ex) {
			//continue
		}
		try {
			// The clock offset must be known before parsing because getFileTree subtracts it, and
			// the walk below reuses the same value. Measuring it also creates the remote directory
			// when it is missing.
			timeDifference = calcTimeDifference(remoteDir);
			return getFileTree(remoteDir);
		} catch (ParseException ex) {
			ex.printStackTrace(System.err);
			//continue
		} catch (RemoteFSException ex) {
			//continue
		}
		// Last resort; it also creates the album directory when it cannot be entered.
		return collectExistingFiles(remoteDir);
	}

	/**
	 * Downloads the listing into memory without progress reporting and parses each line as
	 * whitespace-separated fields: permissions, three ignored fields, size, a yyyyMMddHHmmss
	 * timestamp, two ignored fields, then the path from the server root. Lines whose permissions
	 * start with 'd' are directories and are skipped.
	 */
	private Set<RemoteFile> getFileTree(String remoteDir) throws IOException, RemoteFSException, ParseException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		remoteFSBean.getUnmonitored(IO.combinePaths(remoteDir, FILETREE_NAME), bos);
		bos.flush();
		bos.close();
		String content = new String(bos.toByteArray(), "UTF-8");
		Set<RemoteFile> files = new TreeSet<RemoteFile>();
		//We're specifying the pattern explicitly so that parsing
		//does not depend on the default Locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Scanner sc = new Scanner(content);
		// Each listed path must begin with remoteDir plus one separator: with remoteDir
		// "/www/album", "/www/album/slides/a.jpg" becomes "slides/a.jpg".
		int pathStart = remoteDir.length() + 1;
		while (sc.hasNextLine()) {
			String rights = sc.next();
			if (rights.charAt(0) == 'd') {
				sc.nextLine();
				continue;
			}
			sc.next();
			sc.next();
			sc.next();
			long size = sc.nextLong();
			Date date = dateFormatter.parse(sc.next());
			sc.next();
			sc.next();
			// nextLine returns the rest of the line starting with the separating space, which
			// substring(1) drops, so paths containing spaces survive intact.
			String pathFromRoot = sc.nextLine().substring(1);
			// Listing times are shifted by the clock offset to the local clock.
			files.add(new RemoteFileImpl(pathFromRoot.substring(pathStart), size, date.getTime() - timeDifference));
		}
		return files;
	}

	//
	// uploadAlbum
	//
	public AlbumManifest uploadAlbum(JAlbumContext context, boolean fullUpdate) throws RemoteFSException, IOException {
		// Looks up what is already on the server, then runs the full upload against that set.
		engine = context.getEngine();
		return uploadAlbum(context, fullUpdate, getExistingAlbumFiles(engine.getRemoteDirectory()));
	}
	/*
						Removes remote files that no longer exist locally,
						then uploads new and modified files (every file in a full update).
	 */
	public AlbumManifest uploadAlbum(JAlbumContext context, boolean fullUpdate, Set<RemoteFile> existing) throws RemoteFSException, IOException, OperationAbortedException {
		// Ordered steps: compute and perform deletions, save the manifest, decide which files to
		// skip, total the bytes to send, then upload. Every failure path writes the manifest again
		// before rethrowing, so the server keeps a record of what was already transferred.
		engine = context.getEngine();
		File dir = engine.getInterpretedOutputDirectory();
		// The generated output directory must exist locally before anything remote is touched.
		if (!dir.isDirectory()) {
			throw new IOException(Msg.get("publish.invalidOutputDirectoryError"));
		}

		//Measurements
		processedBytes = 0;
		eventObject = new FileProgressEvent(this, dir.getName(), Msg.get("upload.comparingFilesInfo"),
				0, 1);

		// Cached for deleteFiles, the manifest writes and a later uploadHiresFiles call.
		remoteAlbumPath = toAbsolute(engine.getRemoteDirectory());
		Set<RemoteFile> localFiles = getAllLocalFiles(new File[]{dir}, dir);
		// The manifest starts as the remote file set and is edited as files are deleted and
		// uploaded.
		AlbumManifest manifest = new AlbumManifest(existing);
		// Files present remotely but absent locally, as RemoteFile equality defines it.
		Set<RemoteFile> toDelete = new TreeSet();
		toDelete.addAll(existing);
		toDelete.removeAll(localFiles); //files not used anymore
		// Hi-res files are encoded from the source images by uploadHiresFiles rather than taken
		// from the output directory, so their expected paths are withheld from deletion.
		if (engine.isIncludeHiResImages()) {
			//handle existing hi-res files in a different way
			AlbumObject root = context.getAlbumObjectfactory().createInstance(new File(engine.getDirectory()));
			toDelete.removeAll(getVirtualHiresFiles(root));
		}
		// Deletions happen before any upload, and the manifest is saved right away so it matches
		// the server even if the upload later fails.
		deleteFiles(toDelete, manifest);
		manifest.write(remoteFSBean, remoteAlbumPath); //maybe somewhat excessive
		Set<File> skipFiles = new TreeSet<File>();
		// Only in an incremental update can a local file be skipped, and only when the server
		// already has a file with the same relative path.
		for (Iterator it = existing.iterator(); it.hasNext(); ) {
			RemoteFile rf = (RemoteFile) it.next();
			if (!fullUpdate && localFiles.contains(rf)) {
				File local = new File(dir, rf.getFullPath());
				// Both times are truncated to whole seconds: local 12:00:05.900 and remote
				// 12:00:05.000 both become 12:00:05, so the file is kept. album.rss is always sent
				// again.
				if ((local.lastModified() / 1000) * 1000 <= rf.getModificationDate().getTime() / 1000 * 1000L && !local.getName().equals("album.rss")) { //keep file
					//local file kept.
					skipFiles.add(local);
				}
			}
		}
		// Byte total excludes skipped files, so progress runs against exactly what will be sent.
		totalBytes = getTotalFileSize(dir.listFiles(new UploadFileFilter()), skipFiles);
		remoteFSBean.setProgressMonitor(this);
		Stopwatch uploadWatch = new Stopwatch("Album upload");
		uploadWatch.start();
		try {
			// Zip streaming needs both the configuration flag and a successful server test, and
			// that test itself uploads a small archive. In the zipped branch the manifest travels
			// inside the archive; the plain branch writes it afterwards.
			if (Config.getConfig().isZipstreaming() && hasZipstreamingSupport()) {
				//zip streaming support detected.
				System.out.println("Zip stream support detected");
				uploadFilesZipped(toFileSet(dir.listFiles(new UploadFileFilter())), dir, skipFiles, remoteAlbumPath, manifest);
			} else {
				uploadFiles(toFileSet(dir.listFiles(new UploadFileFilter())), skipFiles, remoteAlbumPath, manifest);
				manifest.write(remoteFSBean, remoteAlbumPath);
			}
			System.out.println(uploadWatch);
			return manifest;
		} catch (IOException ex) {
			// After an I/O error the connection is rebuilt so the manifest, covering files already
			// sent, can still be written.
			if (remoteFSBean.isConnected()) {
				remoteFSBean.disconnect();
			}
			remoteFSBean.reconnect();
			manifest.write(remoteFSBean, remoteAlbumPath);
			throw ex;
		} catch (RemoteFSException ex) {
			// Other failures and aborts also save the manifest before rethrowing.
			manifest.write(remoteFSBean, remoteAlbumPath);
			throw ex;
		} catch (OperationAbortedException ex) {
			manifest.write(remoteFSBean, remoteAlbumPath);
			throw ex;
		}
	}

	/**
	 * Uploads arbitrary local files and directories to remotePath without skip rules and without a
	 * manifest.
	 */
	public void uploadFiles(File[] filesDirs, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
		//Measurements
		processedBytes = 0;
		totalBytes = getTotalFileSize(filesDirs, null);
		//Actually upload!
		remoteFSBean.setProgressMonitor(this);
		uploadFiles(toFileSet(filesDirs), null, toAbsolute(remotePath), null);
	}

	/**
	 * A TreeSet orders files by pathname, so uploads run alphabetically and duplicates collapse.
	 */
	private Set<File> toFileSet(File[] files) {
		TreeSet<File> set = new TreeSet<File>();
		for (File f : files) set.add(f);
		return set;
	}

	//
	//downloadFile
	//
	public void downloadFile(RemoteFSNode node, File destination) throws RemoteFSException, IOException, OperationAbortedException {
		//Measurements
		processedBytes = 0;
		// Progress for a single download runs from 0 to this file's size.
		totalBytes = node.getSize();

		//Inform about progress
		eventObject = new ByteProgressEvent(this, node.oldRemotePath(), node.getRemoteName(), 0, totalBytes);

		// Fetches by bare name, so the current remote directory must first be the node's parent.
		remoteFSBean.setDirectory(((RemoteFSNode)node.getParent()).remotePath());
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(destination));
		try {
			remoteFSBean.get(node.getRemoteName(), os);
		} finally {
			os.close();
		}

		// Only a finished event is fired; progress in between comes from bytesTransferred against
		// the event created above.
		processedBytes += node.getSize();
		fireFileProcessingFinished(eventObject);

	}

	//
	// downloadFiles
	//
	public void downloadFiles( String remotePath, File destination ) throws RemoteFSException, IOException, OperationAbortedException {
		//Measurements
		processedBytes = 0;
		// Listing the remote files gives the byte total; a cluster size of 1 makes it the exact
		// sum. This listing can create the remote directory and briefly upload the clock-test
		// file.
		Set<RemoteFile> existingFiles = getExistingAlbumFiles(toAbsolute(remotePath));
		totalBytes = getTotalSize(existingFiles, 1);

		//Inform about progress
		eventObject = new FileProgressEvent(this, remotePath, "", 0, 0);
		// A start event with zero counts lets listeners abort before any file is fetched.
		fireFileProcessingStarted(eventObject);
		if (eventObject.isAborted()) {
			throw new OperationAbortedException();
		}
		remoteFSBean.setProgressMonitor(this);
		doDownloadFiles(toAbsolute(remotePath), destination);
	}

	/**
	 * Plain files are fetched before subdirectories because get uses bare names relative to the
	 * current directory, and each recursive call moves that directory elsewhere.
	 */
	private void doDownloadFiles(String remotePath, File destination) throws RemoteFSException, IOException, OperationAbortedException {
		remoteFSBean.setDirectory(remotePath);
		destination.mkdirs();

		// Every name goes through localFileFor, which refuses names that would resolve outside the
		// destination.
		RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);

		//Download normal files first
		for (RemoteFile rf : files) {
			if (!rf.isDirectory()) {
				File f = localFileFor(destination, rf.getName());

				//Inform about progress
				eventObject = new ByteProgressEvent(this, remotePath, rf.getName(), processedBytes, totalBytes );
				fireFileProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
				try {
					remoteFSBean.get(rf.getName(), os);
				} finally {
					os.close();
				}

				// The finished file's size is added after the transfer, so the next event starts
				// from the new total.
				processedBytes += rf.size();
				fireFileProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
			}
		}

		//Then, go through directories
		for (RemoteFile rf : files) {
			if (rf.isDirectory()) {
				doDownloadFiles(IO.combinePaths(remotePath, rf.getName()), localFileFor(destination, rf.getName()));
			}
		}
	}

	/**
	 * Resolves name under destination and throws unless its canonical path stays inside: with
	 * destination "/tmp/d", "../x" resolves to "/tmp/x" and is rejected.
	 */
	private static File localFileFor(File destination, String name) throws IOException {
		File f = new File(destination, name);
		String base = destination.getCanonicalPath();
		// The trailing separator stops a sibling such as "/tmp/dx" from passing the prefix test
		// for "/tmp/d".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid remote file name: " + name);
		}
		return f;
	}

	/**
	 * Streams the recovery archive that RecoveryTool writes into a put of lifeboat.zip in the
	 * album's remote directory, using a pipe so nothing is staged on disk. The put runs on its own
	 * thread; its failure is kept and rethrown here after the join, an IOException taking
	 * precedence.
	 */
	void uploadLifeboat(JAlbumContext context, AlbumObject root)
	throws IOException, RemoteFSException
	{
		engine = context.getEngine();
		remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		// A one-element array lets the anonymous thread hand an exception back, since it can only
		// capture effectively final locals; it is read only after join.
		final Exception[] putFailure = new Exception[1];
		//The upload runs in a separate thread since the piped
		//streams need the reading and the writing side
		//(RecoveryTool.createLifeboat()) in different threads.
		Thread putterThread = new Thread("putter thread") {
			@Override
			public void run() {
				try {
					// Byte callbacks from this put are not reported as progress.
					fireProgressEvents = false;
					remoteFSBean.put(in, LIFEBOAT_NAME);
				} catch (IOException ex) {
					putFailure[0] = ex;
				} catch (RemoteFSException ex) {
					putFailure[0] = ex;
				} finally {
					fireProgressEvents = true;
					// Closing the reading side means a writer blocked on a full pipe gets an
					// IOException instead of waiting forever once the put has stopped.
					try { in.close(); } catch (IOException ex) { /* ignore */ }
				}
			}
		};
		putterThread.start();
		try {
			RecoveryTool.createLifeboat(context, root, out);
		} finally {
			try {
				// Waits for the putter so putFailure holds its final value; an interrupt skips the
				// wait.
				putterThread.join();
			} catch (InterruptedException ex) {}
		}
		// Only IOException and RemoteFSException are stored, so any other non-null value is a
		// RemoteFSException.
		if (putFailure[0] instanceof IOException) {
			throw (IOException) putFailure[0];
		} else if (putFailure[0] != null) {
			throw (RemoteFSException) putFailure[0];
		}
	}

	/*
	 * Create each missing directory along the given path. A trailing slash is appended
	 * so that the loop also handles the last path segment.
	 */
	private void createDirectories(String path) throws IOException, RemoteFSException {
		if (!path.endsWith("/")) {
			path = path + '/';
		}
		boolean newPath = false;
		// With "/www/a/b" the loop checks "/www", "/www/a" and "/www/a/b"; the empty prefix before
		// a leading slash is skipped.
		for (int i = 0, fromIndex = 0; (i = path.indexOf('/', fromIndex)) != -1; fromIndex = i + 1) {
			String p = path.substring(0, i);
			if (p.length() == 0) {
				continue; //skip initial '/'
			}
			// Once one level was missing, deeper levels are created without asking the server
			// whether they exist.
			if (newPath || !remoteFSBean.exists(p)) {
				remoteFSBean.createDirectory(p);
				newPath = true; //once we've found one nonexisting directory, all later directories in that path will be new
			}
		}
	}

	/**
	 * Uploads a small file, lists the directory and compares the modification time the server gave
	 * it with the local clock: a server time of 10:00:30 against local 10:00:00 gives +30000 ms.
	 * Any failure is printed and the offset stays 0.
	 */
	private long calcTimeDifference(String remoteDir) {
		long diff = 0;
		try {
			try {
				remoteFSBean.setDirectory(remoteDir);
			} catch (RemoteFSException ex) {
				//Create directories if they dont exist
				createDirectories(remoteDir);
			}
			String s = "The purpose of this file is to synchronize the clock of the server with jAlbum. It can be safely removed";
			byte[] bytes = s.getBytes("ISO-8859-1");
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);

			// The local time is taken after the put returns and compared with the time the server
			// stamped on the file.
			remoteFSBean.put(in, TIME_DIFF_TEST_NAME);
			in.close();
			Date localTime = new Date();
			RemoteFile[] files = remoteFSBean.getFiles();
			// The file is removed straight away; the listing taken just before already holds its
			// date.
			remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
					diff = files[i].getModificationDate().getTime() - localTime.getTime();
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		} catch (RemoteFSException ex) {
			ex.printStackTrace(System.err);
		}
		return diff;
	}
	//
	// uploadFiles helper method
	//
	private void uploadFiles(Set<File> filesDirs, Set<File> skipFiles, String remotePath, AlbumManifest manifest ) throws RemoteFSException, IOException, OperationAbortedException {

		// Skipped files are removed at every level, including from each directory's children
		// below.
		if (skipFiles != null)
			filesDirs.removeAll(skipFiles);
		// Callers recurse only with non-empty sets and step back with toParentDirectory
		// afterwards, so entering a directory here and leaving it there stay paired.
		if (filesDirs.size() > 0) {
			remoteFSBean.setDirectory(remotePath);
		}
		for (Iterator it = filesDirs.iterator(); it.hasNext();) {
			File f = (File) it.next();
			String newPath = IO.combinePaths(remotePath, f.getName());
			if (f.isDirectory()) {
				File[] content = f.listFiles(new UploadFileFilter());
				if (content == null) {
					System.err.println("Null content for directory at " + f);
					continue;
				}
				Set<File> children = toFileSet(content);
				if (skipFiles != null)
					children.removeAll(skipFiles);
				try {
					// Created by bare name inside the current directory; a failure is taken to
					// mean it already exists.
					remoteFSBean.createDirectory(f.getName());
				} catch (RemoteFSException ex) {
					//Assume exception is directory already exists
				}
				// The recursive call enters newPath, and toParentDirectory returns here for the
				// next sibling; with no children nothing is entered or left.
				if (children.size() > 0) {
					uploadFiles(children, skipFiles, newPath, manifest);
					remoteFSBean.toParentDirectory();
				}
			} else {
				//Inform about progress
				//
				eventObject = new ByteProgressEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
				fireFileProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				//Do actual upload
				//
				int attempt = 0;
				// An IOException triggers a reconnect and a wait of attempt squared seconds (1, 4,
				// 9, 16, 25, 36 s); the seventh failure is rethrown. RemoteFSException is not
				// retried.
				while(true) {
					try {
						if (attempt > 0) {
							if (remoteFSBean.isConnected()) {
								remoteFSBean.disconnect();
							}
							remoteFSBean.reconnect();
						}
						// With an account, album.rss is sent from its substituted in-memory copy
						// and is not added to the manifest.
						if (f.getName().equals("album.rss") && account != null) {
							InputStream in = processRSSFile(f);
							remoteFSBean.put(in, f.getName());
							in.close();
						} else {
							remoteFSBean.putFile(f, f.getName());
							if (manifest != null) {
								// The manifest stores the local modification time, which the skip
								// test in uploadAlbum compares on the next run.
								manifest.putFile(new RemoteFileImpl(IO.relativePath(newPath, remoteAlbumPath), f.length(), f.lastModified()));
							}
						}

						break;
					} catch (IOException ex) {
						attempt++;
						if (attempt > 6)
							throw ex;
						System.err.println("Caught " + ex.toString() + " while uploading "+f+". Attempt "+attempt);
						try {
							Thread.sleep(1000 * attempt * attempt);
						} catch (InterruptedException ex2) { /*Ignore*/};
					}
				}
				fireFileProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				// Added after the file completes; during the put, bytesTransferred adds the
				// in-flight count to the previous total.
				processedBytes += f.length();
			}
		}
	}
	
	/**
	 * Counts the images doUploadHiresFiles would send: included displayable images, searched
	 * through included subfolders, whose hi-res entry is missing or older to the second. The
	 * result sets totalFiles.
	 */
	private int countHiresImages(AlbumObject folder, Map<String, RemoteFile> content) {
		int counter = 0;
		for (AlbumObject ao: folder.getChildren()) {
			if (!ao.isIncluded()) {
				continue;
			}
			if (ao.isFolder()) {
				counter += countHiresImages(ao, content);
				continue;
			}
			if (ao.isDisplayableImage()) {
				// Map keys are album-relative paths such as "trips/hi-res/a.jpg".
				String path = IO.combinePaths(folder.getPathFromRoot(), HI_RES_NAME + "/" + ao.getName());
				RemoteFile test = content.get(path);
				if (test == null || 
					test.getModificationDate().getTime() / 1000 * 1000 < ao.getLastModified() / 1000 * 1000) {
					counter++;
				}
			}
		}
		return counter;
	}

	//
	//uploadHiresFiles
	//
	public void uploadHiresFiles(final AlbumObject root, AlbumManifest manifest, Long spaceLeft)
	throws RemoteFSException, IOException, OperationAbortedException {
		// Byte callbacks are switched off so progress is reported per image through processedFiles
		// and totalFiles. The manifest is written in finally, so images sent before a failure or
		// abort stay recorded. remoteAlbumPath must come from an earlier uploadAlbum call.
		processedBytes = 0;
		processedFiles = 0;
		this.spaceLeft = spaceLeft;
		remoteFSBean.setProgressMonitor(this);
		try {
			fireProgressEvents = false;
			// Indexes the manifest by relative path for quick lookups.
			Map<String, RemoteFile> content = new HashMap<String, RemoteFile>();
			for (RemoteFile rf :manifest.getContent()) {
				content.put(rf.getFullPath(), rf);
			}
			totalFiles = countHiresImages(root, content);
			doUploadHiresFiles(root, remoteAlbumPath, manifest, content);
		} finally {
			manifest.write(remoteFSBean, remoteAlbumPath);
			fireProgressEvents = true;
		}
	}
	//
	// uploadHiresFiles helper method
	///
	private void doUploadHiresFiles(AlbumObject folder, String remotePath, AlbumManifest manifest,
		Map<String, RemoteFile> content)
	throws RemoteFSException, IOException, OperationAbortedException {

		//Scaled copies of the images are stored in a 'hi-res' subdirectory.
		//Only images whose remote copy is missing or older are uploaded.
		List<AlbumObject> albumObjects = new ArrayList<AlbumObject>();
		// Collects this folder's images whose hi-res copy is missing or older, judged at
		// whole-second precision.
		for (AlbumObject ao:folder.getChildren()) {
			if (!ao.isIncluded() || !ao.isDisplayableImage()) {
				continue;
			}
			String fullPath = IO.combinePaths(remotePath, HI_RES_NAME + "/" + ao.getName());
			// Manifest keys are relative to the album root, so the absolute path is converted
			// first.
			RemoteFile test = content.get(IO.relativePath(fullPath, remoteAlbumPath));
			if (test == null || 
				test.getModificationDate().getTime() / 1000 * 1000 < ao.getLastModified() / 1000 * 1000) {
				albumObjects.add(ao);

			}
		}
		if (albumObjects.size() > 0) {
			try {
				// A folder that cannot be entered is skipped together with all its subfolders.
				remoteFSBean.setDirectory(remotePath);
			} catch (RemoteFSException ex) {
				return;
			}
			try {
				remoteFSBean.createDirectory(HI_RES_NAME);
			} catch (RemoteFSException ex) {
				//Assume exception is directory already exists
			}
			// Scales and encodes the next image on a background thread while the current one
			// uploads.
			ImagePreparer preparer = new ImagePreparer(albumObjects);
			try {
				AlbumObject ao;
				// next() returns null once every image has been prepared.
				while((ao = preparer.next()) != null) {
					eventObject = new FileProgressEvent(this, remotePath, ao.getName(), processedFiles, totalFiles);
					fireFileProcessingStarted(eventObject);
					if (eventObject.isAborted()) {
						preparer.interrupt();
						throw new OperationAbortedException();
					}
	
					String fullPath = IO.combinePaths(remotePath, HI_RES_NAME + '/' + ao.getName());
					String relPath = IO.relativePath(fullPath, remoteAlbumPath);
					// Replacing a file credits its old size back first: spaceLeft 1000, old 300
					// and new 500 give 1000 + 300 - 500 = 800. A negative result fails before the
					// upload.
					if (spaceLeft != null) {
						RemoteFile existingFile = content.get(relPath);
						if (existingFile != null) {
							spaceLeft = spaceLeft + existingFile.size();
						}
						spaceLeft = spaceLeft - preparer.getEncodedJPEG().length;
						if (spaceLeft < 0) {
							throw new RemoteFSException("Your quota has been exceeded");
						}
					}
					InputStream is = new ByteArrayInputStream(preparer.getEncodedJPEG());
					remoteFSBean.put(is, HI_RES_NAME + '/' + ao.getName());
					is.close();
					// Recorded with the source image's modification time, which the selection
					// above compares against.
					manifest.putFile(new RemoteFileImpl(relPath, preparer.getEncodedJPEG().length, ao.getLastModified()));
					processedBytes += preparer.getEncodedJPEG().length;
					processedFiles++;
					fireFileProcessingFinished(eventObject);
					if (eventObject.isAborted()) {
						preparer.interrupt();
						throw new OperationAbortedException();
					}
				}
			} finally {
				// Interrupting ends the worker's wait when the loop leaves early, so the thread
				// does not linger.
				if (preparer != null) {
					preparer.interrupt();
				}
			}
		}

		// Subfolders are handled after this folder's images; each recursive call sets its own
		// remote directory.
		for (AlbumObject ao: folder.getChildren()) {
			if (!ao.isIncluded() || !ao.isFolder()) {
				continue;
			}
			doUploadHiresFiles(ao, IO.combinePaths(remotePath, ao.getName()), manifest, content);
		}
	}

	/**
	 * Copies the stream into a new zip entry in 32 KB chunks, reporting processed as
	 * processedBytes plus bytes written so far when fireEvents is set. The input is closed whether
	 * or not the copy succeeds.
	 */
	private void uploadZipEntry(String path, InputStream in, ZipOutputStream out, boolean fireEvents) throws IOException {
			ZipEntry ze = new ZipEntry(path);
			try {
				out.putNextEntry( ze );
				byte[] b = new byte[32*1024];
				int bytesRead = 0;
				eventObject.processed = processedBytes;
				while (bytesRead >= 0 ) {
					bytesRead = in.read(b);
					if (bytesRead > 0) {
						out.write( b, 0, bytesRead );
						if (fireEvents) {
							eventObject.processed += bytesRead;
							fireFileProcessingProgress(eventObject);
						}
					}
				}
				out.closeEntry();
			} finally {
				in.close();
			}
	}

	//
	//uploadFilesZipped helper method
	//
	private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, ZipOutputStream out, AlbumManifest manifest) throws RemoteFSException, IOException {

		if (skipFiles != null)
			filesDirs.removeAll(skipFiles);
		for (Iterator it = filesDirs.iterator(); it.hasNext();) {
			File f = (File) it.next();
			if (f.isDirectory()) {
				Set<File> children = toFileSet(f.listFiles(new UploadFileFilter()));
				if (skipFiles != null)
					children.removeAll(skipFiles);
				// Directory entries carry a trailing slash, for example "slides/"; the next
				// putNextEntry closes this entry.
				out.putNextEntry( new ZipEntry(IO.relativePath(f, root) + '/'));
				if (children.size() > 0) {
					uploadFilesZipped(children, root, skipFiles, out, manifest);
				}
			} else {
				//Inform about progress
				//
				eventObject = new ByteProgressEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
				fireFileProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				//Do actual upload
				//
				String path = IO.relativePath(f, root);
				// With an account, album.rss goes in its substituted form and is not added to the
				// manifest.
				if (f.getName().equals("album.rss") && account != null) {
					uploadZipEntry(path, processRSSFile(f), out, true);
				} else {
					uploadZipEntry(path, new FileInputStream(f), out, true);
					if (manifest != null) {
						// Manifest paths are relative to the output root and use the local
						// modification time.
						manifest.putFile(new RemoteFileImpl(IO.relativePath(f, root), f.length(), f.lastModified()));
					}
				}
				fireFileProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
	
				// Advanced after each file so the next file's events start from the running total.
				processedBytes += f.length();
			}
		}
	}

	//
	//uploadFilesZipped
	//
	private void uploadFilesZipped(final Set<File> filesDirs, final File root, Set<File> skipFiles, String remotePath, AlbumManifest manifest ) throws RemoteFSException, IOException, OperationAbortedException {
		// Pipes a zip of the files, followed by the manifest as a final "manifest.jmf" entry, into
		// a single put of album.zipstream. The putter's byte callbacks are silenced; progress
		// comes from uploadZipEntry counting uncompressed bytes, which matches the uncompressed
		// totalBytes.
		remoteFSBean.setDirectory(remotePath);
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		final Exception[] putFailure = new Exception[1];
		Thread putterThread = new Thread("putter thread") {
			@Override
			public void run() {
				try {
					fireProgressEvents = false;
					remoteFSBean.put(in, ZIPPED_ALBUM_NAME);
				} catch (IOException ex) {
					putFailure[0] = ex;
				} catch (RemoteFSException ex) {
					putFailure[0] = ex;
				} finally {
					fireProgressEvents = true;
					try { in.close(); } catch (IOException ex) { /* ignore */ }
				}
			}
		};
		putterThread.start();
		ZipOutputStream zout = new ZipOutputStream(out);
		// Fastest compression level, keeping the CPU cost of zipping low while the upload runs.
		zout.setLevel(Deflater.BEST_SPEED);
		try {
			uploadFilesZipped(filesDirs, root, skipFiles, zout, manifest);
			// Added last so it lists every file written into the archive above.
			uploadZipEntry("manifest.jmf", new ByteArrayInputStream(manifest.getBytes()), zout, false);
			zout.finish();
		} finally {
			// Closing the zip closes the pipe, so the putter thread reaches end of stream and its
			// upload can complete. join() then waits for that upload, whose failure is thrown
			// below.
			zout.close();
			try {
				putterThread.join();
			} catch (InterruptedException ex) { /* ignore */}
		}
		if (putFailure[0] instanceof IOException) {
			throw (IOException) putFailure[0];
		} else if (putFailure[0] != null) {
			throw (RemoteFSException) putFailure[0];
		}
	}

	/**
	 * Uploads a test archive holding one empty entry named "<current millis>.tmp". Support is
	 * assumed when a file of that entry's name can then be removed; otherwise the test archive is
	 * removed and false returned. Put failures are only printed.
	 */
	private boolean hasZipstreamingSupport() throws IOException, RemoteFSException {
		String testFileName = "" + new Date().getTime() + ".tmp";
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		Thread putterThread = new Thread("putter thread") {
			@Override
			public void run() {
				try {
					remoteFSBean.put(in, ZIPPED_TEST_NAME);
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
				} catch (RemoteFSException ex) {
					ex.printStackTrace(System.err);
				}
			}
		};
		putterThread.start();
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(Deflater.BEST_SPEED);
		try {
			zout.putNextEntry(new ZipEntry(testFileName));
			zout.closeEntry();
			zout.finish();
		} finally {
			zout.close();
			try {
				putterThread.join();
			} catch (InterruptedException ex) { /* ignore */}
		}

		try {
			// Success here means the entry appeared on the server as a file of its own.
			remoteFSBean.removeFile(testFileName);
			return true;
		} catch (RemoteFSException ex) {
			remoteFSBean.removeFile(ZIPPED_TEST_NAME);
			return false;
		}
	}

	/**
	 * Walks the remote tree; a directory that cannot be entered is created instead and yields an
	 * empty set.
	 */
	private Set<RemoteFile> collectExistingFiles(String remotePath) throws RemoteFSException, IOException {
		return collectExistingFiles(remotePath, remotePath, new TreeSet());
	}

	private Set<RemoteFile> collectExistingFiles(final String root, String remotePath, Set<RemoteFile> existing) throws RemoteFSException, IOException {
		try {
			remoteFSBean.setDirectory(remotePath);
		} catch (RemoteFSException ex) {
			// Creates only this one directory, by its full path.
			remoteFSBean.createDirectory(remotePath);
			return existing;
		}
		RemoteFile[] rFiles = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
		for (RemoteFile remoteFile : rFiles) {
			String fullPath = IO.combinePaths(remotePath, remoteFile.getName());
			if (remoteFile.isDirectory()) {
				collectExistingFiles(root, fullPath, existing);
			} else {
				// Paths become relative to the walk's root and times are shifted by the clock
				// offset.
				existing.add(new RemoteFileImpl(IO.relativePath(fullPath, root), remoteFile.size(), remoteFile.getModificationDate().getTime() - timeDifference));
			}
		}
		return existing;
	}

	/**
	 * Sums file sizes recursively, leaving out skipped files; a null array, as listFiles returns
	 * on failure, counts as zero.
	 */
	private long getTotalFileSize(File[] filesDirs, Set<File> skipFiles) {
		long size = 0;
		if (filesDirs == null) {
			return 0;
		}
		for (File f : filesDirs) {
			if (f.isDirectory()) {
				size += getTotalFileSize(f.listFiles(new UploadFileFilter()), skipFiles);
			} else {
				if (skipFiles == null || !skipFiles.contains(f) ) {
					size += f.length();
				}
			}
		}
		return size;
	}

	/**
	 * Builds the expected hi-res path of every included displayable image, relative to the album
	 * root and without size or date, for subtracting from the deletion set.
	 */
	private Set<RemoteFile> getVirtualHiresFiles(AlbumObject root) {
		return getVirtualHiresFiles(root, new TreeSet<RemoteFile>());
	}

	private Set<RemoteFile> getVirtualHiresFiles(AlbumObject folder, TreeSet<RemoteFile> remoteFiles) {
		String pathFromRoot = folder.getPathFromRoot();
		final List<AlbumObject> children = folder.getChildren();
		for (AlbumObject ao: children) {
			if (!ao.isIncluded()) {
				continue;
			}
			if (ao.isFolder()) {
				getVirtualHiresFiles(ao, remoteFiles);
				continue;
			}
			if (ao.isDisplayableImage()) {
				final String fullPath = IO.combinePaths(pathFromRoot, HI_RES_NAME + '/' + ao.getName());
				remoteFiles.add(new RemoteFileImpl(fullPath));
			}
		}

		return remoteFiles;
	}

	/**
	 * Every file below root, directories excluded, as RemoteFile entries relative to root.
	 */
	private Set<RemoteFile> getAllLocalFiles(File[] filesDirs, File root) {
		return getAllFiles(filesDirs, new TreeSet<RemoteFile>(), root);
	}

	private Set<RemoteFile> getAllFiles(File[] filesDirs, Set<RemoteFile> allFiles, File root) {
		for (File f : filesDirs) {
			if (f.isDirectory()) {
				getAllFiles(f.listFiles(new UploadFileFilter()), allFiles, root);
			} else {
				allFiles.add(new RemoteFileImpl(f, root));
			}
		}
		return allFiles;
	}
	

	//
	// identical
	//
	private boolean identical(File local, RemoteFile remote) {
		// Sizes must match and the adjusted remote time must be strictly later than the local one.
		long adjustedRemoteTime = remote.getModificationDate().getTime() - timeDifference;
		return (local.length() == remote.size() && // compare size
				adjustedRemoteTime > local.lastModified()); // remote file must be newer
	}
	//
	// myAssert
	//
	private void myAssert(boolean test, String msg) throws ParameterException {
		// Throws ParameterException carrying msg when the test is false.
		if (!test)
			throw new ParameterException(msg);
	}
	
	/**
	 * Adds a TransferListener to this bean.
	 */
	public synchronized void addTransferListener(TransferListener l) {
		// Copy-on-write add; a listener already present, by equals, is not added again.
		@SuppressWarnings("rawtypes")
		Vector v = uploadListeners == null ? new Vector(2) : (Vector) uploadListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			uploadListeners = v;
		}
	}
	/**
	 * Removes a TransferListener from this bean.
	 */
	public synchronized void removeTransferListener(TransferListener l) {
		// Copy-on-write removal; unknown listeners are ignored.
		if (uploadListeners != null && uploadListeners.contains(l)) {
			@SuppressWarnings("rawtypes")
			Vector v = (Vector) uploadListeners.clone();
			v.removeElement(l);
			uploadListeners = v;
		}
	}

	//
	// Event firing
	//

	protected void fireFileProcessingStarted(ProgressEvent e) {
		// Walks the vector held at call time; listeners added or removed meanwhile take effect
		// from the next event.
		if ( uploadListeners != null ) {
			@SuppressWarnings("rawtypes")
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((TransferListener)listeners.elementAt(i)).fileProcessingStarted(e);
			}
		}
	}

	/**
	 * Same snapshot walk, reporting progress within the current transfer.
	 */
	protected void fireFileProcessingProgress(ProgressEvent e) {
		if ( uploadListeners != null ) {
			@SuppressWarnings("rawtypes")
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((TransferListener)listeners.elementAt(i)).fileProcessingProgress(e);
			}
		}
	}

	/**
	 * Same snapshot walk; a listener can set the event's aborted flag here, which callers check
	 * afterwards.
	 */
	protected void fireFileProcessingFinished(ProgressEvent e) {
		if (uploadListeners != null) {
			@SuppressWarnings("rawtypes")
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((TransferListener)listeners.elementAt(i)).fileProcessingFinished(e);
			}
		}
	}
	/**
	 * Adds an AlbumBeanListener to this bean.
	 */
	public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
		// Copy-on-write add for listeners of the delete events.
		@SuppressWarnings("rawtypes")
		Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			albumBeanListeners = v;
		}
	}
	/**
	 * Removes an AlbumBeanListener from this bean.
	 */
	public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
		// Copy-on-write removal; unknown listeners are ignored.
		if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
			@SuppressWarnings("rawtypes")
			Vector v = (Vector) albumBeanListeners.clone();
			v.removeElement(l);
			albumBeanListeners = v;
		}
	}

	/**
	 * Used by deleteDirectoryRecursively; listeners can abort through the event.
	 */
	protected void fireImageProcessingStarted(final AlbumBeanEvent e) {
		if ( albumBeanListeners != null) {
			@SuppressWarnings("rawtypes")
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener)listeners.elementAt(i)).imageProcessingStarted(e);
			}
		}
	}

	protected void fireImageProcessingFinished(final AlbumBeanEvent e) {
		if ( albumBeanListeners != null) {
			@SuppressWarnings("rawtypes")
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener)listeners.elementAt(i)).imageProcessingFinished(e);
			}
		}
	}

	/**
	 * Passes an exception and its file to every transfer listener.
	 */
	protected void fireErrorOccured(Exception ex, File file) {
		if ( uploadListeners != null) {
			@SuppressWarnings("rawtypes")
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((TransferListener)listeners.elementAt(i)).errorOccured(ex, file);
			}
		}
	}
	//Implementation of RemoteFSProgressMonitor

	public void bytesTransferred(long bytes) {
		//Only fire if progress events are enabled and an event is active
		if (fireProgressEvents && eventObject != null) {
			// bytes is treated as the running count for the current transfer: processedBytes 4000
			// plus 1500 reports 5500.
			eventObject.processed = processedBytes + bytes;
			fireFileProcessingProgress(eventObject);
		}
	}

	/**
	 * Don't upload or download the jalbum project files nor .DS_Store
	 */
	static class UploadFileFilter implements FileFilter {
		private Pattern pattern;

		public UploadFileFilter( String ignorePattern ) {
			// The pattern must match the whole file name, since accept uses matches().
			pattern = Pattern.compile(ignorePattern);
		}

		/**
		 * The empty pattern matches only an empty name, so only the fixed exclusions apply.
		 */
		public UploadFileFilter() {
			//Don't ignore anything by default
			pattern = Pattern.compile("");
		}
		
		public boolean accept(File file) {
			String name = file.getName();
			Matcher m = pattern.matcher(name);
			// Also rejects names ending in ".jap" and the ".DS_Store" and ".jalbum" entries.
			return (!m.matches() && !name.endsWith(".jap") && !name.equals(".DS_Store") && !name.equals(".jalbum"));
		}

	}

	/**
	 * Resolution happens at construction, so the bean must already be connected.
	 */
	public PathFinder getPathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
		return new PathFinder(account, engine);
	}
	
	/**
	 * Works out the web root, the album's remote directory and the public album URL for an account
	 * and project.
	 */
	public class PathFinder {
		String resolvedWebRootDirectory;
		String resolvedRemoteDirectory;
		String resolvedAlbumURL;
		AccountProfile account;
		AlbumBean engine;
		
		/**
		 * Directories are resolved before the URL because the URL is derived from them.
		 */
		private PathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
			this.account = account;
			this.engine = engine;
			if (!isConnected()) {
				throw new RuntimeException("Not connected");
			}
			resolveDirectories();
			resolveAlbumURL();
		}
		
		private void resolveDirectories() throws IOException, RemoteFSException {
			//tries to find out the following directories:
			//Web root, e.g. /var/yadda or /home/me/public_html
			String webRootDirectory = account.getFtpWebRootDirectory();
			// "VALUE_UNSET" means detect: the first directory in the base directory's listing that
			// has one of the usual web-root names wins; with none, the web root is left as "".
			if (webRootDirectory.equals("VALUE_UNSET") ) {
				resolvedWebRootDirectory = "";
				RemoteFile[] files = remoteFSBean.getFiles(toAbsolute(getBaseDirectory()) );
				//If we fail to match, it stays at the ftp base directory
				Set<String> webRootNames = new HashSet<String>();
				webRootNames.add("public_html");
				webRootNames.add("htdocs");
				webRootNames.add("wwwroot");
				webRootNames.add("httpdocs");
				webRootNames.add("www");
				
				for (RemoteFile f :files) {
					if (f.isDirectory() && webRootNames.contains(f.getName())) {
						resolvedWebRootDirectory = f.getName();
						break;
					}
				}
			} else {
				resolvedWebRootDirectory = webRootDirectory; 
			}
			
			//Album directory, e.g. /public_html/mypics/greece
			final String remoteDirectory = engine.getRemoteDirectory();
			// A configured remote directory that already exists is kept as given; otherwise the
			// album goes under the web root with the local project folder's name, for example
			// "public_html" and "greece" giving "public_html/greece".
			if (remoteDirectory.length() > 0 && remoteFSBean.exists(toAbsolute(remoteDirectory))) {
				resolvedRemoteDirectory = remoteDirectory;
				return;
			}
			final String projectName = new File(engine.getDirectory()).getName();
			resolvedRemoteDirectory = IO.combinePaths(resolvedWebRootDirectory, projectName);
		}
		
		/**
		 * Leaves the URL null when the album directory is not below the web root. The default page
		 * "index" yields a directory URL ending in a slash; any other name is appended with the
		 * page extension, such as "greece/start.html".
		 */
		private void resolveAlbumURL() {
			String uri = IO.relativePath(resolvedRemoteDirectory, resolvedWebRootDirectory);
			if (uri.startsWith("..")) {
				return;
			}
			// The album sits directly in the web root, so the path part is empty.
			if (uri.equals(".")) {
				uri = "";
			}
			if (!"index".equals(engine.getIndexPageName()) ) {
				uri = IO.combinePaths(uri, engine.getIndexPageName() + engine.getPageExtension());
			} else {
				uri = IO.combinePaths(uri, "/");
			}
			resolvedAlbumURL = IO.combinePaths(account.getWebRootURL(), uri);
		}
		
		public String getResolvedWebRootDirectory() {
			return resolvedWebRootDirectory;
		}
		public String getResolvedRemoteDirectory() {
			return resolvedRemoteDirectory;
		}
		public String getResolvedAlbumURL() {
			return resolvedAlbumURL;
		}
		
		/**
		 * Prefers exists(); when the delegate throws there, a successful listing of the directory
		 * counts as proof that it exists.
		 */
		public boolean albumExists() throws IOException, RemoteFSException {
			try {
				return remoteFSBean.exists(toAbsolute(resolvedRemoteDirectory));
			} catch (RemoteFSException ex) {
				//continue trying on implementations that does not support remoteFSBean.exists(String).
			}

			try {
				remoteFSBean.getFiles(toAbsolute(resolvedRemoteDirectory));
				return true;
			}
			catch (RemoteFSException ex) {
				return false;
			}
		}
	}
	
	/**
	 * Background thread that prepares one image ahead, handing each over through this object's
	 * monitor.
	 */
	class ImagePreparer extends Thread {
		private Iterator<AlbumObject> it;
		private AlbumObject ao;
		private byte[] encodedJPEG;
		private byte[] encodedJPEGToReturn;
		private IOException exception;
		

		/**
		 * The constructor starts the thread and waits inside the monitor. run() notifies at once
		 * but holds the monitor until it waits after preparing the first image, so the first image
		 * is ready when construction returns.
		 */
		public ImagePreparer(List<AlbumObject> albumObjects) {
			super("Image preparer");
			it = albumObjects.iterator();
			synchronized(this) {
				start();
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		@Override
		public void run() {
			synchronized(this) {
				notify();
				try {
					// Each pass prepares one image, then waits until next() has taken it.
					while(it.hasNext()) {
						ao = it.next();
						AlbumImage ai = new AlbumImage(ao.getFile(), engine);
						// Scaled to fit within 2048 by 2048 pixels.
						ai = ai.scaleToFit(new Dimension(2048, 2048), 0);
						//Encode the scaled image as JPEG
						encodedJPEG = FileFilters.saveJPEG(ai.getBufferedImage(), null, engine, null, 0.9f);
						// Waiting releases the monitor so next() can collect the prepared image.
						wait();
					}
				} catch (InterruptedException ex) {} catch (IOException ex) {
					//Save this exception and expose to caller
					exception = ex;
				}
				// Reached when the list is exhausted or the thread is interrupted; the nulls make
				// the following next() return null.
				ao = null;
				encodedJPEG = null;
			}
		}
		
		/**
		 * Returns the prepared image and keeps its bytes for getEncodedJPEG, then wakes the
		 * worker, which starts the next image once this method releases the monitor; the caller's
		 * upload thus overlaps the next encoding. An IOException from the worker is rethrown here.
		 */
		synchronized AlbumObject next() throws IOException {
			if (exception != null) {
				throw exception;
			}
			AlbumObject ret = ao;
			encodedJPEGToReturn = encodedJPEG;
			notify();
			return ret;
		}
		
		/**
		 * Returns the bytes captured by the last next(), which stay the same while the worker
		 * encodes the following image.
		 */
		byte[] getEncodedJPEG() throws IOException {
			return encodedJPEGToReturn;
		}
	}
}
