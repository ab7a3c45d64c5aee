// Stand-in for info.cqs.remotefs.RemoteFSBean of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.commons.net.ftp.FTP;

/**
 * The remote file system: FTP, or SFTP when secure. The current directory is kept here and every
 * path is sent to the server as an absolute one, so a reconnect only needs to restore it.
 */
public class RemoteFSBean implements RemoteFSDelegate {

    /** Drops the "." and ".." entries of a listing. */
    public static final Predicate<RemoteFile> noDotDotDotFileFilter =
            f -> !f.getName().equals(".") && !f.getName().equals("..");

    private final List<DiskSpaceListener> diskSpaceListeners = new CopyOnWriteArrayList<DiskSpaceListener>();
    private volatile RemoteFSProgressMonitor monitor;
    private boolean secure, forceUTF8, passiveMode = true;
    private int port;
    private String host, user, password;
    private volatile Connection connection;
    private volatile String directory = "/";
    private boolean changed;

    public static RemoteFSDelegate createInstance() {
        return new RemoteFSBean();
    }

    public void addDiskSpaceListener(DiskSpaceListener l) {
        diskSpaceListeners.add(l);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public void setForceUTF8(boolean force) {
        forceUTF8 = force;
    }

    public void setPassiveMode(boolean passive) {
        passiveMode = passive;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Opens a new session. A port of 0 or less means the protocol's default port.
     */
    private Connection open(String host, String user, String password) throws IOException, RemoteFSException {
        Connection c = secure ? new SftpConnection() : new FtpConnection(passiveMode, forceUTF8);
        directory = c.open(host, port > 0 ? port : secure ? 22 : FTP.DEFAULT_PORT, user, password);
        return c;
    }

    public void connect(String host, String user, String password) throws IOException, RemoteFSException {
        disconnect();
        connection = open(host, user, password);
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public void testConnection(String host, String user, String password) throws IOException, RemoteFSException {
        String dir = directory;
        open(host, user, password).close();
        directory = dir;
    }

    public boolean isConnected() throws RemoteFSException {
        return connection != null && connection.isOpen();
    }

    /**
     * Listeners hear of a session that stored or removed anything when it ends.
     */
    public void disconnect() throws RemoteFSException {
        if (connection == null) {
            return;
        }
        connection.close();
        connection = null;
        if (changed) {
            changed = false;
            for (DiskSpaceListener l : diskSpaceListeners) {
                l.diskSpaceAffected(new DiskSpaceEvent(this, host));
            }
        }
    }

    public void reconnect() throws IOException, RemoteFSException {
        if (host == null) {
            throw new RemoteFSException("Never connected");
        }
        String dir = directory;
        connect(host, user, password);
        directory = dir;
    }

    public String getDirectory() throws IOException, RemoteFSException {
        session();
        return directory;
    }

    public void setDirectory(String path) throws IOException, RemoteFSException {
        String dir = resolve(path);
        RemoteFile f = session().stat(dir);
        if (f == null || !f.isDirectory()) {
            throw new RemoteFSException("No such directory: " + dir);
        }
        directory = dir;
    }

    public void toParentDirectory() throws IOException, RemoteFSException {
        session();
        directory = resolve("..");
    }

    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getFiles(".");
    }

    public RemoteFile[] getFiles(Predicate<RemoteFile> filter) throws IOException, RemoteFSException {
        List<RemoteFile> files = new ArrayList<RemoteFile>();
        for (RemoteFile f : getFiles(".")) {
            if (filter.test(f)) {
                files.add(f);
            }
        }
        return files.toArray(new RemoteFile[0]);
    }

    public RemoteFile[] getFiles(String path) throws IOException, RemoteFSException {
        return session().list(resolve(path)).toArray(new RemoteFile[0]);
    }

    public boolean exists(String path) throws IOException, RemoteFSException {
        return session().stat(resolve(path)) != null;
    }

    public void createDirectory(String path) throws IOException, RemoteFSException {
        session().mkdir(resolve(path));
        changed = true;
    }

    public void removeDirectory(String path) throws IOException, RemoteFSException {
        session().rmdir(resolve(path));
        changed = true;
    }

    public void removeFile(String path) throws IOException, RemoteFSException {
        session().rm(resolve(path));
        changed = true;
    }

    public void put(InputStream in, String name) throws IOException, RemoteFSException {
        final RemoteFSProgressMonitor m = monitor;
        if (m != null) {
            in = new FilterInputStream(in) {
                private long count;

                public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) {
                        m.bytesTransferred(++count);
                    }
                    return b;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        m.bytesTransferred(count += n);
                    }
                    return n;
                }
            };
        }
        changed = true;
        session().put(in, resolve(name));
    }

    public void putFile(File file, String name) throws IOException, RemoteFSException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            put(in, name);
        } finally {
            in.close();
        }
    }

    public void get(String name, OutputStream out) throws IOException, RemoteFSException {
        final RemoteFSProgressMonitor m = monitor;
        if (m != null) {
            out = new FilterOutputStream(out) {
                private long count;

                public void write(int b) throws IOException {
                    out.write(b);
                    m.bytesTransferred(++count);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    m.bytesTransferred(count += len);
                }
            };
        }
        getUnmonitored(name, out);
        out.flush();
    }

    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        session().get(resolve(path), out);
    }

    private Connection session() throws RemoteFSException {
        if (connection == null) {
            throw new RemoteFSException("Not connected");
        }
        return connection;
    }

    /**
     * Makes path absolute against the current directory and folds "." and ".." segments. For
     * example, "../b/./c" in "/www/a" gives "/www/b/c".
     */
    private String resolve(String path) {
        Deque<String> segments = new ArrayDeque<String>();
        for (String s : ((path.startsWith("/") ? "" : directory + "/") + path).split("/")) {
            if (s.equals("..")) {
                segments.pollLast();
            } else if (s.length() > 0 && !s.equals(".")) {
                segments.addLast(s);
            }
        }
        return "/" + String.join("/", segments);
    }

    /**
     * A listing entry, equal to and ordered with other remote files by full path.
     */
    static class Entry implements RemoteFile {
        private final String fullPath;
        private final long size;
        private final long modified;
        private final boolean directory;

        Entry(String fullPath, long size, long modified, boolean directory) {
            this.fullPath = fullPath;
            this.size = size;
            this.modified = modified;
            this.directory = directory;
        }

        public String getName() {
            return fullPath.substring(fullPath.lastIndexOf('/') + 1);
        }

        public String getFullPath() {
            return fullPath;
        }

        public long size() {
            return size;
        }

        public Date getModificationDate() {
            return new Date(modified);
        }

        public boolean isDirectory() {
            return directory;
        }

        public int compareTo(RemoteFile o) {
            return fullPath.compareTo(o.getFullPath());
        }

        public boolean equals(Object o) {
            return o instanceof RemoteFile && fullPath.equals(((RemoteFile) o).getFullPath());
        }

        public int hashCode() {
            return fullPath.hashCode();
        }

        public String toString() {
            return fullPath;
        }
    }
}
