/*
 * Shows, in a bordered label, the icon that represents an album object, and lets a click replace
 * it. setAlbumObject stores the object and redraws the icon. A click opens a dialog that lists the
 * object's included displayable images with small icons, and OK with a selection makes that image
 * the representing object and redraws. An object that is not an AlbumObjectImpl or has no child
 * list can't be changed, and a disabled label ignores clicks.
 */
package se.dradedex.jalbum;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows the thumbnail that represents a folder. A click lets the user choose another of the
 * folder's images as its thumbnail.
 */
public class JThumbnailChooser extends JLabel {

    private static final Dimension THUMB_SIZE = new Dimension(120, 120);
    private static final Dimension CHOICE_SIZE = new Dimension(64, 64);

    private AlbumObject albumObject;

    public JThumbnailChooser() {
        setHorizontalAlignment(CENTER);
        // Leaves 8 pixels beyond the 120 by 120 thumbnail for the etched border.
        setPreferredSize(new Dimension(THUMB_SIZE.width + 8, THUMB_SIZE.height + 8));
        setBorder(BorderFactory.createEtchedBorder());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                chooseThumbnail();
            }
        });
    }

    public AlbumObject getAlbumObject() {
        return albumObject;
    }

    public void setAlbumObject(AlbumObject albumObject) {
        this.albumObject = albumObject;
        updateIcon();
    }

    private void updateIcon() {
        setIcon(iconOf(albumObject, THUMB_SIZE));
    }

    private static Icon iconOf(AlbumObject ao, Dimension size) {
        try {
            // A null object and an unreadable icon both give null, so the label then shows no
            // icon.
            return ao != null ? ao.getRepresentingIcon(size, false) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Lists the folder's included images and makes the chosen one the folder's thumbnail.
     */
    private void chooseThumbnail() {
        // Only AlbumObjectImpl offers setRepresentingAlbumObject, and a null child list leaves
        // nothing to choose from.
        if (!isEnabled() || !(albumObject instanceof AlbumObjectImpl) || albumObject.getChildren() == null) {
            return;
        }
        List<AlbumObject> images = new ArrayList<AlbumObject>();
        for (AlbumObject child : albumObject.getChildren()) {
            if (child.isDisplayableImage() && child.isIncluded()) {
                images.add(child);
            }
        }
        // The renderer runs each time a cell is painted, so each 64 by 64 icon is made once per
        // dialog; containsKey keeps even a null result from being made again.
        final Map<AlbumObject, Icon> icons = new HashMap<AlbumObject, Icon>();
        JList list = new JList(images.toArray());
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected,
                    boolean focused) {
                // Passes the name as the value, so the cell's text is the image's name.
                super.getListCellRendererComponent(l, ((AlbumObject) value).getName(), index, selected, focused);
                if (!icons.containsKey(value)) {
                    icons.put((AlbumObject) value, iconOf((AlbumObject) value, CHOICE_SIZE));
                }
                setIcon(icons.get(value));
                return this;
            }
        });
        list.setVisibleRowCount(6);
        int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(list), Msg.get("edit.albumThumbnail"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, closing the dialog, or OK with nothing selected leaves the thumbnail as it was.
        if (answer == JOptionPane.OK_OPTION && list.getSelectedValue() != null) {
            ((AlbumObjectImpl) albumObject).setRepresentingAlbumObject((AlbumObject) list.getSelectedValue());
            updateIcon();
        }
    }
}
