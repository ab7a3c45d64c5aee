// Stand-in for info.cqs.remotefs.RemoteFSDelegate of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

/**
 * A session with a remote file system. Relative paths are resolved against the current
 * directory, which starts at the login directory. IOException means the connection failed,
 * RemoteFSException that the server refused the request.
 */
public interface RemoteFSDelegate {

    void addDiskSpaceListener(DiskSpaceListener l);

    /** true selects SFTP, false plain FTP. Applies from the next connect. */
    void setSecure(boolean secure);

    void setProgressMonitor(RemoteFSProgressMonitor monitor);

    void setForceUTF8(boolean force);

    void setPassiveMode(boolean passive);

    void setPort(int port);

    void connect(String host, String user, String password) throws IOException, RemoteFSException;

    /** Logs in and out on a separate connection; the current session is left alone. */
    void testConnection(String host, String user, String password) throws IOException, RemoteFSException;

    boolean isConnected() throws RemoteFSException;

    void disconnect() throws RemoteFSException;

    /** Connects again with the last host and user, keeping the current directory. */
    void reconnect() throws IOException, RemoteFSException;

    /** The absolute current directory. */
    String getDirectory() throws IOException, RemoteFSException;

    void setDirectory(String path) throws IOException, RemoteFSException;

    void toParentDirectory() throws IOException, RemoteFSException;

    RemoteFile[] getFiles() throws IOException, RemoteFSException;

    RemoteFile[] getFiles(Predicate<RemoteFile> filter) throws IOException, RemoteFSException;

    RemoteFile[] getFiles(String path) throws IOException, RemoteFSException;

    boolean exists(String path) throws IOException, RemoteFSException;

    void createDirectory(String path) throws IOException, RemoteFSException;

    /** Removes an empty directory. */
    void removeDirectory(String path) throws IOException, RemoteFSException;

    void removeFile(String path) throws IOException, RemoteFSException;

    /** Stores the stream under name, which may hold a folder, such as "hi-res/x.jpg". */
    void put(InputStream in, String name) throws IOException, RemoteFSException;

    void putFile(File file, String name) throws IOException, RemoteFSException;

    void get(String name, OutputStream out) throws IOException, RemoteFSException;

    /** As get, without telling the progress monitor. */
    void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException;
}
