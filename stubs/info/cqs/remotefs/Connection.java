// Part of the stand-in for the remote-file-system library (info.cqs.remotefs): one protocol's session.
package info.cqs.remotefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One logged-in session of a protocol. Every path is absolute.
 */
interface Connection {

    /** Logs in and returns the login directory. */
    String open(String host, int port, String user, String password) throws IOException, RemoteFSException;

    void close();

    boolean isOpen();

    List<RemoteFile> list(String dir) throws IOException, RemoteFSException;

    /** Returns null when nothing exists at path. */
    RemoteFile stat(String path) throws IOException, RemoteFSException;

    void mkdir(String path) throws IOException, RemoteFSException;

    void rmdir(String path) throws IOException, RemoteFSException;

    void rm(String path) throws IOException, RemoteFSException;

    void put(InputStream in, String path) throws IOException, RemoteFSException;

    void get(String path, OutputStream out) throws IOException, RemoteFSException;
}
