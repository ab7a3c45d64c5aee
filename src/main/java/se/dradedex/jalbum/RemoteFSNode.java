package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFile;

import javax.swing.tree.DefaultMutableTreeNode;

import se.dradedex.util.IO;

/**
 * A node of a tree of remote files. The user object is the node's name, which a tree editor may
 * change; the remote file keeps the path the node was read from. A root node has the absolute
 * path of its folder as full path.
 */
public class RemoteFSNode extends DefaultMutableTreeNode {
    private final RemoteFile file;

    public RemoteFSNode(RemoteFile file, String name) {
        super(name, file.isDirectory());
        this.file = file;
    }

    public String getRemoteName() {
        return String.valueOf(getUserObject());
    }

    /**
     * The path under the node's current names.
     */
    public String remotePath() {
        RemoteFSNode parent = (RemoteFSNode) getParent();
        return parent == null ? file.getFullPath() : IO.combinePaths(parent.remotePath(), getRemoteName());
    }

    /**
     * The path the node was read from.
     */
    public String oldRemotePath() {
        return file.getFullPath();
    }

    public long getSize() {
        return file.size();
    }
}
