/*
 * Shows albums and a lazily read folder tree on the left, and on the right a card panel that
 * switches between the current folder's list and the EditPanel. Selecting a tree node calls
 * viewFolder, which sets currentFolder, lists it in the explorer and selects the matching node
 * again under the selectingInTree guard. The actions work on currentFolder and the explorer's
 * selection. Changes on disk go through AlbumObjectImpl, and then refreshAction reads the folder
 * and its tree node anew. Menus filled by the populate methods record message keys in itemKeys so
 * setTexts can retitle them.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.component.JNotification;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectImpl;
import se.dradedex.jalbum.EditPanel;
import se.dradedex.jalbum.FileNameDocument;
import se.dradedex.jalbum.Icons;
import se.dradedex.jalbum.JAlbumFrame;
import se.dradedex.jalbum.JAlbumSite;
import se.dradedex.jalbum.Msg;
import se.dradedex.util.annotations.Text;

/**
 * The album explorer, the main window's centre: the album projects and the folder tree on the
 * left, and on the right the current folder's album objects (or, in edit mode, one object in the
 * EditPanel). Its actions act on the current folder and the selected objects through the album
 * model.
 */
public class JAlbumExplorer extends JPanel {

    /**
     * The orderings FileCollection knows; "" keeps the order the user gave.
     */
    private static final String[] ORDERINGS = {"", "name", "date", "size", "type"};

    /**
     * showEditor and showExplorer skip the title update when this is null.
     */
    final JAlbumFrame window;
    private AlbumObject rootFolder;
    /**
     * The folder listed on the right. It is null after setRootFolder until viewFolder runs. Most
     * actions do nothing while it is null or not an AlbumObjectImpl.
     */
    private AlbumObject currentFolder;
    /**
     * True while viewFolder itself selects a tree path, so the tree selection listener does not
     * call viewFolder a second time.
     */
    private boolean selectingInTree;
    /**
     * The notification shown above the cards, or null. setNotification swaps it.
     */
    private JComponent notification;
    /**
     * Menu items whose text is set from a message key in setTexts.
     */
    private final Map<AbstractButton, String> itemKeys = new HashMap<AbstractButton, String>();

    /**
     * A folder of the tree. Its sub-folders are read when the tree first asks for them.
     */
    private static class FolderNode extends DefaultMutableTreeNode {
        /**
         * Set on the first query for children; reset clears it so the next query reads the folder
         * again.
         */
        private boolean loaded;

        FolderNode(AlbumObject folder) {
            super(folder);
        }

        AlbumObject getFolder() {
            return (AlbumObject) getUserObject();
        }

        private void load() {
            if (!loaded) {
                // Set before adding, because DefaultMutableTreeNode.add asks getChildCount, which
                // would otherwise call load again for every child.
                loaded = true;
                List<AlbumObject> children = getFolder().getChildren();
                // A null child list is treated as empty. Only folders become nodes, so files never
                // appear in the tree.
                for (AlbumObject ao : children != null ? children : new ArrayList<AlbumObject>()) {
                    if (ao.isFolder()) {
                        add(new FolderNode(ao));
                    }
                }
            }
        }

        /**
         * Callers follow this with nodeStructureChanged so the tree asks again and the node
         * rereads its sub-folders.
         */
        void reset() {
            removeAllChildren();
            loaded = false;
        }

        /**
         * JTree finds children through these two methods, so overriding both reads the sub-folders
         * at the first expansion or lookup.
         */
        public int getChildCount() {
            load();
            return super.getChildCount();
        }

        public javax.swing.tree.TreeNode getChildAt(int index) {
            load();
            return super.getChildAt(index);
        }

        /**
         * The tree renderer shows a node by its toString, so each node is labelled with its
         * folder's name.
         */
        public String toString() {
            return getFolder().getName();
        }
    }

    public final JPanel leftPanel = new JPanel(new BorderLayout());
    public final JPanel rightPanel = new JPanel(new BorderLayout());
    public final JAlbumManager albumManager;
    public final JExplorerPanel explorer = new JExplorerPanel(this);
    public final EditPanel editor = new EditPanel();
    /**
     * Empty until setRootFolder gives it a FolderNode root.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(null);
    private final JTree tree = new JTree(treeModel);
    private final JPanel notificationHolder = new JPanel(new BorderLayout());
    /**
     * Switches cardPanel between the "explorer" and "editor" cards.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);

    /**
     * An action that runs the listener, with the given icon (or none).
     */
    private static Action newAction(Icon icon, ActionListener listener) {
        // Wraps a listener so a lambda can serve as an Action. A null icon leaves the action
        // without one.
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                listener.actionPerformed(e);
            }
        };
        action.putValue(Action.SMALL_ICON, icon);
        return action;
    }

    private static Action newAction(ActionListener listener) {
        return newAction(null, listener);
    }

    /**
     * Holds the filter bar's shown state in SELECTED_KEY; a selectable menu item bound to it
     * toggles that value, and showFilterBar reads it.
     */
    @Text("explorer.filterBar")
    public Action filterBarAction = newAction(e -> showFilterBar());

    @Text("explorer.filterBar")
    public Action toggleFilterBarAction = newAction(Icons.getIcon("toolbar.filter"), e -> {
        // Flips the shared state, for example FALSE to TRUE, so that a toolbar button and the menu
        // item stay in step.
        filterBarAction.putValue(Action.SELECTED_KEY, !Boolean.TRUE.equals(filterBarAction.getValue(Action.SELECTED_KEY)));
        showFilterBar();
    });

    /**
     * The check box item has already toggled when its action runs, so its state picks the
     * thumbnail size.
     */
    @Text("explorer.largeThumbnails")
    public Action largeThumbnailsAction = newAction(e -> explorer.setThumbnailSize(this.largeThumbnailsMenuItem.isSelected()
        ? JExplorerPanel.LARGE_THUMBNAILS : JExplorerPanel.SMALL_THUMBNAILS));

    @Text("explorer.hideExcluded")
    public Action hideExcludedAction = newAction(e -> explorer.setHideExcluded(this.hideExcludedMenuItem.isSelected()));

    /**
     * Opens the photo book service's page; offered only when the site names one.
     */
    @Text(value = "explorer.photobook", postfix = "...")
    public Action photobookAction = newAction(e -> {
        try {
            BrowserLauncher.openURL(JAlbumSite.getInstance().getUploaderCodeUrl());
        } catch (IOException ex) {
            showError(ex);
        }
    });

    /**
     * Forwards the same event to photobookAction.
     */
    @Text("explorer.photobook")
    public Action photobookAliasAction = newAction(e -> photobookAction.actionPerformed(e));

    /**
     * Copies the files on the clipboard into the current folder.
     */
    @Text("explorer.paste")
    public Action pasteAction = newAction(e -> {
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // Only file lists are taken; other clipboard content is ignored. Any failure,
            // including an unsupported flavour, is shown as an error.
            if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                explorer.handleFileAdd((List) t.getTransferData(DataFlavor.javaFileListFlavor), DnDConstants.ACTION_COPY);
            }
        } catch (Exception ex) {
            showError(ex);
        }
    });

    @Text("explorer.selectAll")
    public Action selectAllAction = newAction(e -> {
        // Skipped on an empty list, where the interval would end at -1.
        if (explorer.model.size() > 0) {
            explorer.list.setSelectionInterval(0, explorer.model.size() - 1);
        }
    });

    @Text("explorer.invertSelection")
    public Action invertSelectionAction = newAction(e -> {
        // Flips each index on its own. Example: a selection of 0 and 2 among four objects becomes
        // 1 and 3.
        for (int i = 0; i < explorer.model.size(); i++) {
            if (explorer.list.isSelectedIndex(i)) {
                explorer.list.removeSelectionInterval(i, i);
            } else {
                explorer.list.addSelectionInterval(i, i);
            }
        }
    });

    @Text("explorer.parentFolder")
    public Action parentFolderAction = newAction(Icons.getIcon("toolbar.folder-up"), e -> {
        // viewFolder ignores the null parent of a root, and viewFolder disables this action there.
        if (currentFolder != null) {
            viewFolder(currentFolder.getParent());
        }
    });

    /**
     * Makes a sub-folder of the current folder, numbered when the name is taken.
     */
    @Text("explorer.newFolder")
    public Action newFolderAction = newAction(e -> {
        if (currentFolder instanceof AlbumObjectImpl) {
            try {
                currentFolder.getChildren();
                ((AlbumObjectImpl) currentFolder).createFolder(Msg.get("explorer.newFolder"));
                // Refreshing lists the new folder and rereads the current folder's tree node.
                this.refreshAction.actionPerformed(e);
            } catch (IOException ex) {
                showError(ex);
            }
        }
    });

    @Text("explorer.rotateLeft")
    public Action rotateLeftAction = newAction(e -> rotateSelected(true));

    @Text("explorer.rotateRight")
    public Action rotateRightAction = newAction(e -> rotateSelected(false));

    @Text("explorer.exclude")
    public Action excludeSelectedAction = newAction(e -> excludeSelected());

    /**
     * Renames the selected object; a name that is empty or taken is refused.
     */
    @Text(value = "explorer.rename", postfix = "...")
    public Action renameAction = newAction(e -> {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        // Works only on a single selected object that can be renamed.
        if (selected.length == 1 && selected[0] instanceof AlbumObjectImpl) {
            // The name can't hold a path, so the object stays in its folder
            JTextField field = new JTextField(new FileNameDocument(), selected[0].getName(), 20);
            JOptionPane pane = new JOptionPane(new Object[] {Msg.get("explorer.newName"), field},
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
                // Runs as the dialog opens: selects the whole old name and puts the caret in the
                // field.
                public void selectInitialValue() {
                    super.selectInitialValue();
                    field.selectAll();
                    field.requestFocusInWindow();
                }
            };
            pane.createDialog(this, Msg.get("explorer.rename")).setVisible(true);
            // The value is OK_OPTION only when OK was pressed. Cancel or closing the dialog gives
            // a null name, and nothing is renamed.
            String name = Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getText() : null;
            if (name != null && !((AlbumObjectImpl) selected[0]).setName(name)) {
                showError(Msg.get("explorer.nameRefused", name));
            }
            // Runs after a cancel too, so the list is read again either way.
            this.refreshAction.actionPerformed(e);
        }
    });

    /**
     * Deletes the selected objects after a confirmation: to the trash where the desktop has one.
     */
    @Text(value = "explorer.delete", postfix = "...")
    public Action deleteAction = newAction(e -> {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        if (selected.length > 0 && JOptionPane.showConfirmDialog(this, Msg.get("explorer.deleteQuestion", selected.length),
                Msg.get("explorer.delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Each failure shows its own error, and the loop goes on with the remaining objects
            // before the single refresh.
            for (AlbumObject ao : selected) {
                try {
                    ((AlbumObjectImpl) ao).delete();
                } catch (IOException ex) {
                    showError(ex);
                }
            }
            this.refreshAction.actionPerformed(e);
        }
    });

    /**
     * Makes the selected image the thumbnail of its folder.
     */
    @Text("explorer.useAsFolderThumbnail")
    public Action folderThumbnailAction = newAction(e -> {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        // Needs exactly one selected file whose parent folder can store the choice.
        if (selected.length == 1 && !selected[0].isFolder() && selected[0].getParent() instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) selected[0].getParent()).setRepresentingAlbumObject(selected[0]);
        }
    });

    /**
     * Edits the selected object, or the current folder when nothing is selected.
     */
    @Text("explorer.properties")
    public Action propertiesAction = newAction(e -> {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        if (selected.length > 0 || currentFolder != null) {
            // The first selected object wins when several are selected.
            showEditor(selected.length > 0 ? selected[0] : currentFolder);
        }
    });

    /**
     * Edits the selected object, or the first file of the folder.
     */
    @Text("explorer.editMode")
    public Action editModeAction = newAction(e -> {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        AlbumObject ao = selected.length > 0 ? selected[0] : null;
        // The loop stops at the first non-folder, because the condition ends once ao is set.
        for (int i = 0; ao == null && i < explorer.model.size(); i++) {
            if (!explorer.model.get(i).isFolder()) {
                ao = explorer.model.get(i);
            }
        }
        if (ao != null) {
            showEditor(ao);
        } else {
            // With nothing to edit, the explorer-mode toggle is selected again and the view stays
            // in explorer mode.
            selectToggle(this.explorerAction);
        }
    });

    @Text("explorer.explorerMode")
    public Action explorerAction = newAction(e -> showExplorer());

    /**
     * Reads the current folder again from disk.
     */
    public Action refreshAction = newAction(e -> {
        // invalidate lets the next listing read the folder from disk. The tree node is then reset
        // so new or removed sub-folders show. With no current folder, nothing is listed.
        if (currentFolder instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) currentFolder).invalidate();
        }
        FolderNode node = findNode(currentFolder);
        if (node != null) {
            node.reset();
            treeModel.nodeStructureChanged(node);
        }
        viewFolder(currentFolder);
    });

    public Action slideShowAction = newAction(e -> runSlideShow());

    /**
     * These items' selection states are what the thumbnail and hide-excluded actions read when
     * they run.
     */
    public final JCheckBoxMenuItem largeThumbnailsMenuItem = new JCheckBoxMenuItem(largeThumbnailsAction);
    public final JCheckBoxMenuItem hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);


    public JAlbumExplorer(JAlbumFrame window) {
        super(new BorderLayout());
        this.window = window;
        // Made before setTexts runs, which retitles the album manager too.
        albumManager = new JAlbumManager(this, window);
        // A check box menu item keeps this state in step with its own
        filterBarAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        Msg.maintainTranslated(this);

        DefaultTreeCellRenderer folderRenderer = new DefaultTreeCellRenderer();
        // Every node is a folder, so one without sub-folders still shows a folder icon.
        folderRenderer.setLeafIcon(folderRenderer.getClosedIcon());
        tree.setCellRenderer(folderRenderer);
        tree.addTreeSelectionListener(e -> {
            TreePath path = tree.getSelectionPath();
            // Ignored while viewFolder itself is selecting, and when the selection was cleared.
            if (!selectingInTree && path != null) {
                viewFolder(((FolderNode) path.getLastPathComponent()).getFolder());
            }
        });
        explorer.list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                AlbumObject ao = explorer.list.getSelectedValue();
                // A double click opens a folder in the list or opens a file in the editor.
                if (e.getClickCount() == 2 && ao != null) {
                    if (ao.isFolder()) {
                        viewFolder(ao);
                    } else {
                        showEditor(ao);
                    }
                }
            }
        });

        JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, albumManager, new JScrollPane(tree));
        // The album manager gets 30% of any extra height, and the tree gets the rest.
        leftSplit.setResizeWeight(0.3);
        leftPanel.add(leftSplit, BorderLayout.CENTER);
        cardPanel.add(explorer, "explorer");
        cardPanel.add(editor, "editor");
        JPanel center = new JPanel(new BorderLayout());
        center.add(notificationHolder, BorderLayout.NORTH);
        center.add(cardPanel, BorderLayout.CENTER);
        rightPanel.add(center, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);

        JPopupMenu popup = new JPopupMenu();
        popup.add(propertiesAction);
        popup.add(rotateLeftAction);
        popup.add(rotateRightAction);
        popup.add(excludeSelectedAction);
        popup.add(renameAction);
        popup.add(deleteAction);
        popup.add(folderThumbnailAction);
        popup.addSeparator();
        popup.add(newFolderAction);
        popup.add(pasteAction);
        popup.addSeparator();
        popup.add(largeThumbnailsMenuItem);
        popup.add(hideExcludedMenuItem);
        popup.addSeparator();
        popup.add(refreshAction);
        setComponentPopupMenu(popup);
        explorer.list.setComponentPopupMenu(popup);
        renameAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        // The accelerators only label the menu items. These bindings make F2 and Delete work while
        // the list has focus, with each action as its own key.
        for (Action action : new Action[] {renameAction, deleteAction}) {
            explorer.list.getInputMap().put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action);
            explorer.list.getActionMap().put(action, action);
        }
        tree.setDropMode(DropMode.ON);
        tree.setTransferHandler(new TransferHandler() {
            public boolean canImport(TransferSupport support) {
                // Only album objects dragged from the explorer are accepted, not files from
                // outside.
                return support.isDataFlavorSupported(JExplorerPanel.ALBUM_OBJECTS);
            }

            public boolean importData(TransferSupport support) {
                TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
                // Drops land on a node, which names the target folder. A drop off any node gives a
                // null path and is refused.
                return path != null && explorer.drop(support.getTransferable(), ((FolderNode) path.getLastPathComponent()).getFolder(), -1);
            }
        });
        setTexts();
    }

    public void setTexts() {
        refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
        slideShowAction.putValue(Action.NAME, Msg.get("edit.runSlideshow"));
        albumManager.setTexts();
        editor.setTexts();
        for (Map.Entry<AbstractButton, String> e : itemKeys.entrySet()) {
            e.getKey().setText(Msg.get(e.getValue()));
        }
    }

    /**
     * Returns the one replaced, so a caller can restore it. A null argument only removes it.
     */
    public JComponent setNotification(JNotification notification) {
        JComponent old = this.notification;
        if (old != null) {
            notificationHolder.remove(old);
        }
        this.notification = notification;
        if (notification != null) {
            notificationHolder.add(notification, BorderLayout.CENTER);
        }
        notificationHolder.revalidate();
        return old;
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    public AlbumObject getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Makes this folder the root of the folder tree.
     */
    public void setRootFolder(AlbumObject root) {
        // Lists nothing yet; selectRootFolderInTreeView then selects the root, and the tree
        // listener lists it.
        rootFolder = root;
        currentFolder = null;
        treeModel.setRoot(root != null ? new FolderNode(root) : null);
    }

    public void selectRootFolderInTreeView() {
        // Row 0 is the root. Selecting it fires the tree listener, which calls viewFolder because
        // selectingInTree is false.
        tree.setSelectionRow(0);
    }

    /**
     * Lists this folder on the right and selects it in the tree.
     */
    public void viewFolder(AlbumObject folder) {
        if (folder == null) {
            return;
        }
        // Leaving the editor saves its edits before the folder changes.
        if (editor.isVisible()) {
            showExplorer();
        }
        currentFolder = folder;
        explorer.setFolder(folder);
        // A root folder has no parent, so the up action is disabled there.
        parentFolderAction.setEnabled(folder.getParent() != null);
        FolderNode node = findNode(folder);
        // A folder outside the tree has no node; it is still listed, and the tree selection stays
        // as it was.
        if (node != null) {
            selectingInTree = true;
            try {
                TreePath path = new TreePath(node.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            } finally {
                selectingInTree = false;
            }
        }
    }

    /**
     * The tree node of a folder, found by its files from the root down, or null.
     */
    private FolderNode findNode(AlbumObject folder) {
        // Collects the files from the root's child down to the folder, then walks down the tree
        // matching one file per level. Example: root R and folder R/a/b give the chain a, b.
        FolderNode node = (FolderNode) treeModel.getRoot();
        if (node == null || folder == null) {
            return null;
        }
        List<File> chain = new ArrayList<File>();
        AlbumObject top = folder;
        for (; top.getParent() != null; top = top.getParent()) {
            chain.add(0, top.getFile());
        }
        // The folder must hang below the same root file as the tree's root node.
        if (!top.getFile().equals(node.getFolder().getFile())) {
            return null;
        }
        for (File f : chain) {
            FolderNode next = null;
            // getChildCount and getChildAt read sub-folders as needed, so the walk works on parts
            // of the tree not yet expanded.
            for (int i = 0; next == null && i < node.getChildCount(); i++) {
                FolderNode child = (FolderNode) node.getChildAt(i);
                if (child.getFolder().getFile().equals(f)) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    public void populateLabelTypeSubMenu(JMenu menu) {
        ButtonGroup group = new ButtonGroup();
        String[] types = {"name", "title", "comment"};
        for (final String type : types) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem();
            // The item for the explorer's current label type starts selected, and the button group
            // keeps one selected.
            item.setSelected(type.equals(explorer.getLabelType()));
            item.addActionListener(e -> explorer.setLabelType(type));
            group.add(item);
            menu.add(item);
            // Keys are "explorer.name", "explorer.title" and "explorer.comment"; setTexts fills
            // them in.
            itemKeys.put(item, "explorer." + type);
        }
        setTexts();
    }

    public void populateOrderingSubMenu(JMenu menu) {
        populateOrdering(menu, false);
    }

    public void populateFolderOrderingSubMenu(JMenu menu) {
        populateOrdering(menu, true);
    }

    /**
     * Lets a menu lambda throw IOException, which changeFolder catches and shows.
     */
    private interface FolderSetting {
        void apply(AlbumObjectImpl folder) throws IOException;
    }

    /**
     * Fills a menu with the orderings of the current folder's files, or of its sub-folders (which
     * apply when folders come first), and keeps the menu in step with the folder it acts on.
     */
    private void populateOrdering(JMenu menu, final boolean folders) {
        // Made for both menus, but added only to the folder-ordering menu. menuSelected sets its
        // state either way.
        final JCheckBoxMenuItem foldersFirst = new JCheckBoxMenuItem();
        final JCheckBoxMenuItem reverse = new JCheckBoxMenuItem();
        final List<JRadioButtonMenuItem> items = new ArrayList<JRadioButtonMenuItem>();
        ButtonGroup group = new ButtonGroup();
        if (folders) {
            foldersFirst.addActionListener(e -> changeFolder(f -> f.setFoldersFirst(foldersFirst.isSelected())));
            menu.add(foldersFirst);
            menu.addSeparator();
            itemKeys.put(foldersFirst, "explorer.foldersFirst");
        }
        for (int i = 0; i < ORDERINGS.length; i++) {
            final String ordering = ORDERINGS[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem();
            item.addActionListener(e -> changeFolder(f -> {
                if (folders) {
                    f.setFolderOrdering(ordering);
                } else {
                    f.setOrdering(ordering);
                }
            }));
            group.add(item);
            items.add(item);
            menu.add(item);
            // Item i matches ORDERINGS[i], an order that menuSelected relies on. The "" ordering
            // uses the key "explorer.custom".
            itemKeys.put(item, "explorer." + (ordering.length() > 0 ? ordering : "custom"));
        }
        menu.addSeparator();
        reverse.addActionListener(e -> changeFolder(f -> {
            if (folders) {
                f.setReverseFolderOrdering(reverse.isSelected());
            } else {
                f.setReverseOrdering(reverse.isSelected());
            }
        }));
        menu.add(reverse);
        itemKeys.put(reverse, "explorer.reverse");
        menu.addMenuListener(new MenuListener() {
            // The current folder may have changed since the menu was built, so the checks are read
            // from it each time the menu opens. Otherwise they keep their last state.
            public void menuSelected(MenuEvent e) {
                if (currentFolder instanceof AlbumObjectImpl) {
                    AlbumObjectImpl f = (AlbumObjectImpl) currentFolder;
                    String ordering = folders ? f.getFolderOrdering() : f.getOrdering();
                    for (int i = 0; i < ORDERINGS.length; i++) {
                        items.get(i).setSelected(ORDERINGS[i].equals(ordering));
                    }
                    foldersFirst.setSelected(f.isFoldersFirst());
                    reverse.setSelected(folders ? f.isReverseFolderOrdering() : f.isReverseOrdering());
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        setTexts();
    }

    /**
     * Applies a setting to the current folder and lists the folder again.
     */
    private void changeFolder(FolderSetting setting) {
        if (currentFolder instanceof AlbumObjectImpl) {
            try {
                setting.apply((AlbumObjectImpl) currentFolder);
            } catch (IOException ex) {
                showError(ex);
            }
            // Relisting runs after a failure as well, with a null event, which refreshAction does
            // not read.
            refreshAction.actionPerformed(null);
        }
    }

    private void showFilterBar() {
        // A missing value counts as hidden. The list is reloaded after the change, and the filter
        // field asks for focus.
        explorer.filterBar.setVisible(Boolean.TRUE.equals(filterBarAction.getValue(Action.SELECTED_KEY)));
        explorer.revalidate();
        explorer.reload();
        explorer.filterField.requestFocusInWindow();
    }

    /**
     * Excludes the selected objects from the album, or includes them again when all of them are
     * excluded already. The choice is saved in the folder's albumfiles.txt.
     */
    private void excludeSelected() {
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        if (selected.length == 0 || currentFolder == null) {
            return;
        }
        boolean include = true;
        for (AlbumObject ao : selected) {
            // Include ends up true only if every selected object is excluded. Example: one
            // included and one excluded give false, so both get excluded.
            include &= !ao.isIncluded();
        }
        for (AlbumObject ao : selected) {
            ao.setIncluded(include);
        }
        try {
            // Writes the folder's own child list back, so the changed flags are stored.
            currentFolder.setChildren(currentFolder.getChildren());
        } catch (IOException ex) {
            showError(ex);
        }
        explorer.reload();
    }

    private void rotateSelected(boolean left) {
        for (AlbumObject ao : explorer.getSelectedAlbumObjects()) {
            // Only displayable images are rotated. Folders and other files are skipped quietly.
            if (ao instanceof AlbumObjectImpl && !ao.isFolder() && ao.isDisplayableImage()) {
                try {
                    ao.getMetadata();
                    if (left) {
                        ((AlbumObjectImpl) ao).rotateLeft();
                    } else {
                        ((AlbumObjectImpl) ao).rotateRight();
                    }
                } catch (IOException | RuntimeException ex) {
                    // A failure on one image shows an error, and the loop goes on with the rest.
                    showError(ex);
                }
            }
        }
        // Relists the folder so the thumbnails show the rotation.
        explorer.setFolder(currentFolder);
    }

    private void showEditor(AlbumObject ao) {
        editor.setAO(ao);
        // The list is not saved or reloaded here. showExplorer reloads it when the editor is left.
        cards.show(cardPanel, "editor");
        selectToggle(editModeAction);
        if (window != null) {
            window.setTitle();
        }
    }

    private void showExplorer() {
        // Saves the editor's changes before its card is hidden, then reloads the list so they
        // show.
        editor.save();
        cards.show(cardPanel, "explorer");
        selectToggle(explorerAction);
        explorer.reload();
        if (window != null) {
            window.setTitle();
        }
    }

    /**
     * Selects the toggle button the main window stored in the action as "toggleButton".
     */
    private static void selectToggle(Action action) {
        Object button = action.getValue("toggleButton");
        // A missing value or one that is not a button is ignored.
        if (button instanceof AbstractButton) {
            ((AbstractButton) button).setSelected(true);
        }
    }

    private void showError(Exception ex) {
        // Some exceptions have no message, so their toString is shown instead.
        showError(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, Msg.get("ui.edit"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Lists the current folder again after objects moved into this folder, whose tree node is
     * read anew.
     */
    void refreshAfterMove(AlbumObject target) {
        // Relists the current folder, which the objects left, then rereads the target's tree node
        // so moved sub-folders show there.
        refreshAction.actionPerformed(null);
        FolderNode node = findNode(target);
        if (node != null) {
            node.reset();
            treeModel.nodeStructureChanged(node);
        }
    }

    private void runSlideShow() {
        final List<AlbumObject> images = new ArrayList<AlbumObject>();
        AlbumObject[] selected = explorer.getSelectedAlbumObjects();
        int start = 0;
        for (int i = 0; i < explorer.model.size(); i++) {
            AlbumObject ao = explorer.model.get(i);
            // Takes included, displayable image files in list order. Example: a folder, a, b
            // (excluded) and c, with c selected, give images a and c and a start of 1.
            if (ao instanceof AlbumObjectImpl && !ao.isFolder() && ao.isIncluded() && ao.isDisplayableImage()) {
                // When the selected object is not among the images, the show starts at the first
                // one.
                if (selected.length > 0 && ao.equals(selected[0])) {
                    start = images.size();
                }
                images.add(ao);
            }
        }
        if (images.isEmpty()) {
            return;
        }
        // A modal dialog with no frame, sized to the screen's usable bounds. Images are scaled to
        // fit that size.
        final JDialog show = new JDialog(window, true);
        show.setUndecorated(true);
        show.getContentPane().setBackground(Color.BLACK);
        final JLabel label = new JLabel("", JLabel.CENTER);
        show.add(label);
        show.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        final Dimension bounds = show.getSize();
        // Held in an array so the lambdas can advance it.
        final int[] index = {start};
        // Each image stays 3000 ms; the listener below steps to the next one.
        final Timer timer = new Timer(3000, null);
        Runnable showImage = () -> {
            try {
                Image image = ((AlbumObjectImpl) images.get(index[0])).loadImage();
                label.setIcon(AlbumObjectImpl.scaleToFit(new ImageIcon(image), bounds, false));
            } catch (Exception ex) {
                // An image that fails to load shows as an empty black screen for its turn.
                label.setIcon(null);
            }
        };
        timer.addActionListener(e -> {
            // After the last image, the dialog closes rather than wrapping around.
            if (++index[0] < images.size()) {
                showImage.run();
            } else {
                show.setVisible(false);
            }
        });
        show.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Any key or a click on the image ends the show.
                show.setVisible(false);
            }
        });
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                show.setVisible(false);
            }
        });
        // The first image is shown before the timer starts, so it is there when the dialog opens,
        // and the first step comes after 3000 ms.
        showImage.run();
        timer.start();
        // Blocks here until the dialog is hidden, because it is modal. The timer is then stopped
        // and the dialog disposed.
        show.setVisible(true);
        timer.stop();
        show.dispose();
    }
}
