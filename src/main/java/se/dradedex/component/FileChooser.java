/*
 * Gives callers one type for whichever chooser ChooserFactory returns. Both JSwingFileChooser and
 * JXFileChooser extend JFileChooser, whose public methods of these signatures implement every
 * member here.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A file chooser, whichever implementation the platform gets. The members are those of
 * JFileChooser.
 */
public interface FileChooser {

    /**
     * The show methods return a JFileChooser option constant; getSelectedFile holds the choice
     * when that constant is APPROVE_OPTION.
     */
    int showOpenDialog(Component parent);

    int showSaveDialog(Component parent);

    int showDialog(Component parent, String approveButtonText);

    File getSelectedFile();

    void setSelectedFile(File file);

    File[] getSelectedFiles();

    void setCurrentDirectory(File dir);

    void setFileFilter(FileFilter filter);

    void setDialogTitle(String title);

    void setDialogType(int type);

    void setMultiSelectionEnabled(boolean b);

    void setFileSelectionMode(int mode);

    void setFileView(FileView fileView);

    void addActionListener(ActionListener l);
}
