// Stand-in for info.cqs.remotefs.RemoteFSException of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

/**
 * A refusal by the remote server, such as a missing file or folder. Lost connections are reported
 * as IOException instead.
 */
public class RemoteFSException extends Exception {

    public RemoteFSException(String message) {
        super(message);
    }

    public RemoteFSException(String message, Throwable cause) {
        super(message, cause);
    }
}
