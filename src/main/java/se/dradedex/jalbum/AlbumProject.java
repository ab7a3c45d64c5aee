/*
 * Wraps a project file. Its properties are read lazily, and the "directory" entry names the image
 * folder that the factory turns into the root album object. Equality and hash code depend only on
 * the project file, so two instances for the same file are equal whatever their root. Display
 * names come from the folders above the project file.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;

import se.dradedex.util.IO;

/**
 * This class represents a project file.
 *
 */
public class AlbumProject {
    private File projectFile;
    private Properties props;
    private AlbumObject root;
    Icon icon;


    public AlbumProject(File projectFile) throws IOException {
        this(projectFile, JAlbumContext.getInstance().getAlbumObjectfactory());
    }

    /**
     * Reads the properties at once, so a missing "directory" entry fails construction with an
     * IOException.
     */
    public AlbumProject(File projectFile, AlbumObjectFactory factory) throws IOException {
        this.projectFile = projectFile;
        String directory = getProperties().getProperty("directory");
        if (directory == null) {
            throw new IOException("Project file " + projectFile + " doesn't point to a valid jAlbum project");
        }
        File imageDir = new File(directory);
        root = factory.createInstance(imageDir);
    }

    /**
     * A null file falls back to JAlbumFrame.defaultProjectFile, and if that is null too the given
     * root is dropped.
     */
    public AlbumProject(File projectFile, AlbumObject root) {
        if (projectFile == null)
            projectFile = JAlbumFrame.defaultProjectFile;
        this.projectFile = projectFile;
        this.root = projectFile != null ? root : null;
    }

    /**
     * Cached after the first read, so later edits to the file are not seen.
     */
    Properties getProperties() throws IOException {
        if (props == null) props = IO.readPropertyFile(projectFile);
        return props;
    }

    public AlbumObject getRootFolder() {
        return root;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AlbumProject other = (AlbumProject) obj;
        if (this.projectFile != other.projectFile &&
                (this.projectFile == null || !this.projectFile.equals(other.projectFile)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Usual 3/29 hash mixing over the only field that equals compares.
        hash = 29 * hash + (this.projectFile != null ? this.projectFile.hashCode() : 0);
        return hash;
    }

    public String getName() {
        if (projectFile == null)
            return "New project";
        return projectFile.getParentFile().getName();
    }
    
    /**
     * Example: /home/ann/trip/jalbum-settings.jap gives "ann/trip", and /home/ann/trip/other.jap
     * gives "ann/trip/other.jap", using the platform separator. A parent at the file system root
     * contributes only its own name.
     */
    public String getLongName() {
        if (projectFile == null)
            return "New project";
        File parent = projectFile.getParentFile();
        String longName = "";
        String projectFileName = "";
        if (! projectFile.getName().equals("jalbum-settings.jap"))
            projectFileName = File.separatorChar + projectFile.getName();
        if (parent.getParentFile() == null)
            longName += parent.getName() + projectFileName;
        else
            longName += 
                parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName;

        return longName;
    }
    

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public void setRootFolder(AlbumObject root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return "Album project {" + (projectFile != null ? projectFile.getAbsolutePath() : null) + "}";
    }
}
