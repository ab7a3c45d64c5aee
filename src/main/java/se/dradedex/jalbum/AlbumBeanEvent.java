package se.dradedex.jalbum;

import java.util.EventObject;

/**
 * Progress of one image. imageNum of imageSum counts within the folder being made,
 * processedFiles of totalFiles within the whole album. A listener stops the run with
 * abortProcessing().
 */
public class AlbumBeanEvent extends EventObject {

    /** The folder being made */
    public String directory;
    /** The file being made */
    public String msg;
    public int imageNum;
    public int imageSum;
    public int processedFiles;
    public int totalFiles;
    private volatile boolean aborted;

    public AlbumBeanEvent(Object source, String directory, String msg, int imageNum, int imageSum,
                          int processedFiles, int totalFiles) {
        super(source);
        this.directory = directory;
        this.msg = msg;
        this.imageNum = imageNum;
        this.imageSum = imageSum;
        this.processedFiles = processedFiles;
        this.totalFiles = totalFiles;
    }

    public void abortProcessing() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }
}
