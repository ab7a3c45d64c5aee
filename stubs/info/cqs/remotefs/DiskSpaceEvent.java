// Stand-in for info.cqs.remotefs.DiskSpaceEvent of the remote-file-system library (FTP/SFTP access).
package info.cqs.remotefs;

import java.util.EventObject;

/**
 * Names the server whose used disk space may have changed.
 */
public class DiskSpaceEvent extends EventObject {
    public final String serverName;

    public DiskSpaceEvent(Object source, String serverName) {
        super(source);
        this.serverName = serverName;
    }
}
