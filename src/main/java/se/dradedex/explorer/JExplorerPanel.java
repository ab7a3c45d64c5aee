/*
 * Shows the album objects of one folder as a wrapping grid of thumbnail cells and lets the user
 * rearrange them or add files to them. setFolder, setThumbnailSize and setHideExcluded all end in
 * reload. reload rebuilds the list model from the folder's children, keeps the selection and
 * starts a background loader that fills the shared icon map, which the cell renderer reads on the
 * event thread. A generation counter makes older loaders stop once a newer reload has started.
 * Drags inside the list carry the selected objects to drop, which moves them and refreshes the
 * explorer. Dropped or pasted file lists go to handleFileAdd.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.JSmartTextField;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectImpl;
import se.dradedex.jalbum.JNewProjectDialog;
import se.dradedex.jalbum.Msg;
import se.dradedex.util.IO;

/**
 * The right side of the album explorer: the album objects of the current folder as thumbnails
 * with labels, filtered by the filter bar and, on request, without the excluded ones. Files
 * dropped or added here become part of the folder.
 */
public class JExplorerPanel extends JPanel {

    /**
     * Square bounds in pixels for the loaded thumbnails. setCellSize adds 24 to the width and 30
     * to the height of each cell, room for the margin and the label.
     */
    static final int SMALL_THUMBNAILS = 100;
    static final int LARGE_THUMBNAILS = 160;

    private final JAlbumExplorer albumExplorer;
    /**
     * Holds only the objects that passed the filters. A model index can therefore differ from the
     * same object's index in folder.getChildren(), and importData maps one to the other.
     */
    final DefaultListModel<AlbumObject> model = new DefaultListModel<AlbumObject>();
    final JList<AlbumObject> list = new JList<AlbumObject>(model) {
        /**
         * Called before the popup menu shows: a right click acts on the object under the mouse.
         */
        public Point getPopupLocation(MouseEvent e) {
            // locationToIndex gives the nearest cell even when the point lies past the last one,
            // so the next line also checks that the point is inside that cell's bounds.
            int i = e != null ? locationToIndex(e.getPoint()) : -1;
            // A click on a cell that is already selected leaves a multi-selection as it is, so the
            // popup acts on every selected object. Returning null lets the popup open at its usual
            // place.
            if (i >= 0 && getCellBounds(i, i).contains(e.getPoint()) && !isSelectedIndex(i)) {
                setSelectedIndex(i);
            }
            return null;
        }
    };
    final JTextField filterField = new JSmartTextField(20);
    final JPanel filterBar = new JPanel(new BorderLayout());
    /**
     * Album objects dragged within the program.
     */
    static final DataFlavor ALBUM_OBJECTS = new DataFlavor(List.class, "Album objects");
    /**
     * Written by the loader thread and read by the renderer on the event thread, hence the
     * concurrent map. An object with no entry is drawn with its label only.
     */
    private final Map<AlbumObject, Icon> icons = new ConcurrentHashMap<AlbumObject, Icon>();
    /**
     * Raised by each loadIcons call. A running loader compares its own copy with this value before
     * each object and returns once they differ.
     */
    private volatile int generation;
    private AlbumObject folder;
    private int thumbnailSize = SMALL_THUMBNAILS;
    private boolean hideExcluded;
    /**
     * "name", "title" or "comment": what the label under each thumbnail shows.
     */
    private String labelType = "name";

    JExplorerPanel(JAlbumExplorer albumExplorer) {
        super(new BorderLayout());
        this.albumExplorer = albumExplorer;
        // HORIZONTAL_WRAP together with a visible row count of -1 lays cells out left to right and
        // wraps them at the viewport width, using as many rows as needed.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focus) {
                AlbumObject ao = (AlbumObject) value;
                // The label text is passed to super in place of the object, so the default
                // renderer sets the text and the selection colours, and only the icon and layout
                // are changed afterwards.
                super.getListCellRendererComponent(l, getLabel(ao), index, selected, focus);
                Icon icon = icons.get(ao);
                setIcon(icon);
                // Excluded objects are drawn disabled, that is, greyed out.
                setEnabled(ao.isIncluded());
                setToolTipText(ao.getName());
                setHorizontalAlignment(JLabel.CENTER);
                setHorizontalTextPosition(JLabel.CENTER);
                setVerticalTextPosition(JLabel.BOTTOM);
                return this;
            }
        });
        list.setDragEnabled(true);
        list.setDropMode(DropMode.ON_OR_INSERT);
        list.setTransferHandler(new TransferHandler() {
            public int getSourceActions(JComponent c) {
                // Dragging out of the list offers only MOVE.
                return MOVE;
            }

            protected Transferable createTransferable(JComponent c) {
                // The selection is taken when the drag starts, so the dropped objects are those
                // under the drag, not what is selected at drop time.
                final List<AlbumObject> selected = list.getSelectedValuesList();
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {ALBUM_OBJECTS};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return ALBUM_OBJECTS.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        // Returns the captured list whatever flavor is asked for, since
                        // isDataFlavorSupported admits only ALBUM_OBJECTS.
                        return selected;
                    }
                };
            }

            public boolean canImport(TransferSupport support) {
                // File lists are accepted by drop and by paste. Album objects are accepted only by
                // drop, because importData reads a drop location for them.
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDrop() && support.isDataFlavorSupported(ALBUM_OBJECTS);
            }

            public boolean importData(TransferSupport support) {
                if (support.isDataFlavorSupported(ALBUM_OBJECTS)) {
                    JList.DropLocation location = (JList.DropLocation) support.getDropLocation();
                    int i = location.getIndex();
                    // on is the object dropped onto, as opposed to a drop between cells. A drop
                    // onto a sub-folder cell moves the objects to the end of that folder (-1). Any
                    // other drop goes into the current folder at the children index of model cell
                    // i. An insert after the last cell (i == model.size()) gives -1, the end.
                    AlbumObject on = !location.isInsert() && i >= 0 ? model.get(i) : null;
                    return on != null && on.isFolder() ? drop(support.getTransferable(), on, -1)
                        : drop(support.getTransferable(), folder, i >= 0 && i < model.size()
                            ? folder.getChildren().indexOf(model.get(i)) : -1);
                }
                try {
                    List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    // A paste has no drop action and is treated as a copy.
                    handleFileAdd(files, support.isDrop() ? support.getDropAction() : DnDConstants.ACTION_COPY);
                    return true;
                } catch (Exception ex) {
                    // Any failure, such as a transfer without a file list or a read error, refuses
                    // the import.
                    return false;
                }
            }
        });
        // Every edit of the filter text, whether insert, removal or attribute change, lists the
        // folder again.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                reload();
            }

            public void removeUpdate(DocumentEvent e) {
                reload();
            }

            public void changedUpdate(DocumentEvent e) {
                reload();
            }
        });
        filterBar.add(filterField, BorderLayout.CENTER);
        // Hidden at first. While the bar is hidden, reload ignores the text in the field.
        filterBar.setVisible(false);
        JScrollPane scrollPane = new JScrollPane(list);
        add(filterBar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // Gives the cells their size for the initial SMALL_THUMBNAILS.
        setCellSize();
    }

    private String getLabel(AlbumObject ao) {
        try {
            // Titles exist only on AlbumObjectImpl. Any other label type, and title on other
            // objects, falls through to the name.
            if ("title".equals(labelType) && ao instanceof AlbumObjectImpl) {
                return ((AlbumObjectImpl) ao).getTitle();
            } else if ("comment".equals(labelType)) {
                return ao.getComment();
            }
        } catch (RuntimeException ex) {
            // Unreadable metadata: show the name
        }
        return ao.getName();
    }

    private void setCellSize() {
        // With 100 the cells are 124 by 130 pixels. Fixed sizes give every cell the same box
        // whatever the label length.
        list.setFixedCellWidth(thumbnailSize + 24);
        list.setFixedCellHeight(thumbnailSize + 30);
    }

    void setThumbnailSize(int size) {
        thumbnailSize = size;
        setCellSize();
        // The icons of the old size are dropped, because loadIcons skips any object that already
        // has an icon and would otherwise keep them.
        icons.clear();
        reload();
    }

    void setHideExcluded(boolean hideExcluded) {
        this.hideExcluded = hideExcluded;
        reload();
    }

    void setLabelType(String labelType) {
        this.labelType = labelType;
        // Labels are worked out by the renderer at paint time, so a repaint is enough and no
        // reload is needed.
        list.repaint();
    }

    String getLabelType() {
        return labelType;
    }

    /**
     * Shows the objects of this folder.
     */
    void setFolder(AlbumObject folder) {
        this.folder = folder;
        // Icons of the previous folder are dropped, so the map holds only what this folder needs.
        icons.clear();
        reload();
    }

    /**
     * Lists the folder's children again, keeping the selection, and loads the missing thumbnails
     * in the background.
     */
    void reload() {
        // Taken before model.clear(), which empties the selection.
        List<AlbumObject> selected = list.getSelectedValuesList();
        model.clear();
        List<AlbumObject> shown = new ArrayList<AlbumObject>();
        // With no folder, or a folder without children, the loop runs over the empty shown list
        // and the model stays empty.
        List<AlbumObject> children = folder != null ? folder.getChildren() : null;
        // The filter is a case-insensitive substring of the name. For example, "ca" shows
        // "Cat.jpg" and "vacation". An empty filter matches every name.
        String filter = filterBar.isVisible() ? filterField.getText().trim().toLowerCase() : "";
        // The loop iterates over a copy of the children.
        for (AlbumObject ao : children != null ? new ArrayList<AlbumObject>(children) : shown) {
            if ((!hideExcluded || ao.isIncluded()) && ao.getName().toLowerCase().contains(filter)) {
                shown.add(ao);
                model.addElement(ao);
            }
        }
        // Selected objects that are still shown are selected again, found by equality through
        // indexOf.
        for (AlbumObject ao : selected) {
            int i = model.indexOf(ao);
            if (i >= 0) {
                list.addSelectionInterval(i, i);
            }
        }
        // Only the shown objects get thumbnails, so filtered or hidden ones cost no loading.
        loadIcons(shown);
    }

    private void loadIcons(final List<AlbumObject> aos) {
        // Runs on the event thread before the loader starts. Loaders from earlier reloads see the
        // new value at their next object and stop, while the icons they already stored stay in the
        // map.
        final int gen = ++generation;
        final Dimension size = new Dimension(thumbnailSize, thumbnailSize);
        Thread loader = new Thread("Thumbnail loader") {
            public void run() {
                for (AlbumObject ao : aos) {
                    if (gen != generation) {
                        return;
                    }
                    // Objects that already have an icon are skipped, so a reload after a filter
                    // change loads only what is new.
                    if (!icons.containsKey(ao)) {
                        try {
                            ImageIcon icon = ao.getRepresentingIcon(size, false);
                            if (icon != null) {
                                icons.put(ao, icon);
                            }
                        } catch (Exception ex) {
                            // No thumbnail: the label alone is shown
                        }
                        // Swing components are repainted on the event thread. The repaint is
                        // queued for each object tried, whether or not it got an icon.
                        SwingUtilities.invokeLater(list::repaint);
                    }
                }
            }
        };
        // As a daemon thread, the loader does not keep the program running at exit.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Puts the dragged album objects at this index of the target folder's children (-1: at the
     * end), moving those of other folders into it. Returns false when nothing was done.
     */
    boolean drop(Transferable t, AlbumObject target, int index) {
        try {
            List<AlbumObject> objects = (List<AlbumObject>) t.getTransferData(ALBUM_OBJECTS);
            // Refused when nothing is dragged, when the target is among the dragged objects (a
            // folder dropped onto itself), or when the target is not an AlbumObjectImpl. Returning
            // false tells the transfer handler nothing was done.
            if (objects.isEmpty() || objects.contains(target) || !(target instanceof AlbumObjectImpl)) {
                return false;
            }
            for (AlbumObject ao : objects) {
                // Objects already in the target are not moved, only reordered. The add that
                // follows takes the objects in drag order, without duplicates, at index, or at the
                // end when index is -1.
                if (!target.equals(ao.getParent())) {
                    ((AlbumObjectImpl) ao).moveTo(target);
                }
            }
            ((AlbumObjectImpl) target).add(index >= 0 ? index : target.getChildren().size(),
                new LinkedHashSet<AlbumObject>(objects));
        } catch (IOException | UnsupportedFlavorException ex) {
            // The error is shown. The refresh below still runs and true is still returned, so
            // whatever moved before the error is shown.
            JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.get("add"), JOptionPane.ERROR_MESSAGE);
        }
        // The explorer is told about the move, with the folder that received the objects.
        albumExplorer.refreshAfterMove(target);
        return true;
    }

    public AlbumObject[] getSelectedAlbumObjects() {
        return list.getSelectedValuesList().toArray(new AlbumObject[0]);
    }

    /**
     * Adds the files to the current folder as links, leaving them where they are.
     */
    public void handleFileAdd(List<File> files) {
        // ACTION_LINK leaves the files where they are.
        handleFileAdd(files, DnDConstants.ACTION_LINK);
    }

    /**
     * Adds the files to the current folder: a link action links them, a move action moves them
     * into the folder and any other action copies them there.
     */
    public void handleFileAdd(List files, int dropAction) {
        // The target is the explorer's current folder, not this panel's folder field.
        AlbumObject target = albumExplorer.getCurrentFolder();
        // With no folder to add to, a new-project dialog takes the files and the action. It is
        // opened through invokeLater, after the current event (such as the drop) has finished.
        if (target == null || !target.isFolder()) {
            // No project is open: it is made first, and the files are added to it then
            if (albumExplorer.window != null) {
                SwingUtilities.invokeLater(() -> {
                    JNewProjectDialog dialog = new JNewProjectDialog(albumExplorer.window);
                    dialog.setFiles(files, dropAction);
                    albumExplorer.window.show(dialog);
                });
            }
            // Returns without a refresh, since nothing was added.
            return;
        }
        try {
            if (dropAction == DnDConstants.ACTION_LINK) {
                ((AlbumObjectImpl) target).add((List<File>) files);
            } else {
                for (Object o : files) {
                    File f = (File) o;
                    File dest = new File(target.getFile(), f.getName());
                    // A name clash on disk or among the folder's objects stops the whole add with
                    // an error. Files earlier in the list have already been copied or moved by
                    // then.
                    if (dest.exists() || target.containsName(f.getName())) {
                        throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
                    }
                    // A move first tries a rename. If the rename fails, for example across
                    // volumes, the file is copied and the source deleted. Any action other than
                    // link or move copies.
                    if (dropAction != DnDConstants.ACTION_MOVE || !f.renameTo(dest)) {
                        copy(f.toPath(), dest.toPath());
                        if (dropAction == DnDConstants.ACTION_MOVE) {
                            IO.delete(f);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.get("add"), JOptionPane.ERROR_MESSAGE);
        }
        // Refreshes the explorer after success and after an error.
        albumExplorer.refreshAction.actionPerformed(null);
    }

    private static void copy(Path src, Path dest) throws IOException {
        // Files.copy on a directory creates only an empty directory at dest, hence the recursion
        // into its entries. It fails when dest already exists.
        Files.copy(src, dest);
        if (Files.isDirectory(src)) {
            // try-with-resources closes the directory stream, even when a copy throws.
            try (Stream<Path> children = Files.list(src)) {
                // The stream is turned into an Iterable so that the loop can let an IOException
                // from copy pass out.
                for (Path child : (Iterable<Path>) children::iterator) {
                    copy(child, dest.resolve(child.getFileName().toString()));
                }
            }
        }
    }
}
