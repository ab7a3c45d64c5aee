// Part of the stand-in for the remote-file-system library (info.cqs.remotefs): SFTP through jsch.
package info.cqs.remotefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * An SFTP session with password login. The server's host key is accepted without a check.
 */
class SftpConnection implements Connection {
    private Session session;
    private ChannelSftp sftp;

    public String open(String host, int port, String user, String password) throws IOException, RemoteFSException {
        try {
            session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(30000);
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(30000);
            return sftp.pwd();
        } catch (JSchException ex) {
            close();
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            throw new RemoteFSException(ex.getMessage(), ex);
        } catch (SftpException ex) {
            close();
            throw new RemoteFSException(ex.getMessage(), ex);
        }
    }

    public void close() {
        if (sftp != null) {
            sftp.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public boolean isOpen() {
        return sftp != null && sftp.isConnected() && session.isConnected();
    }

    public List<RemoteFile> list(String dir) throws IOException, RemoteFSException {
        try {
            List<RemoteFile> result = new ArrayList<RemoteFile>();
            for (ChannelSftp.LsEntry e : sftp.ls(dir)) {
                result.add(entry(dir.endsWith("/") ? dir + e.getFilename() : dir + "/" + e.getFilename(), e.getAttrs()));
            }
            return result;
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    public RemoteFile stat(String path) throws IOException, RemoteFSException {
        try {
            return entry(path, sftp.stat(path));
        } catch (SftpException ex) {
            if (ex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw fail(ex);
        }
    }

    public void mkdir(String path) throws IOException, RemoteFSException {
        try {
            sftp.mkdir(path);
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    public void rmdir(String path) throws IOException, RemoteFSException {
        try {
            sftp.rmdir(path);
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    public void rm(String path) throws IOException, RemoteFSException {
        try {
            sftp.rm(path);
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        try {
            sftp.put(in, path);
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
            sftp.get(path, out);
        } catch (SftpException ex) {
            throw fail(ex);
        }
    }

    private static RemoteFile entry(String path, SftpATTRS attrs) {
        return new RemoteFSBean.Entry(path, attrs.getSize(), attrs.getMTime() * 1000L, attrs.isDir());
    }

    /**
     * A failure on a lost connection, or one caused by a local stream, is an IOException; anything
     * else the server refused.
     */
    private RemoteFSException fail(SftpException ex) throws IOException {
        if (!isOpen() || ex.getCause() instanceof IOException) {
            throw new IOException(ex.getMessage(), ex);
        }
        return new RemoteFSException(ex.getMessage(), ex);
    }
}
