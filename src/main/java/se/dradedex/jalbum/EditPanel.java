/*
 * Shows one album object as a large preview above fields for its title, description, rating and
 * flag, and switches its CardLayout to a general-settings panel when the object is the root,
 * meaning it has no parent. setAO first calls save for the object shown so far, then fills the
 * fields and starts a daemon thread that loads the preview. The thread's result is applied on the
 * event thread only if that object is still the one shown. Losing focus in any of the four fields
 * also calls save. Title, rating and flag can be edited only for AlbumObjectImpl objects.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;

/**
 * The album explorer's edit mode: one album object shown large, with its title, description
 * (comment), rating and flag, which are saved when a field loses focus or another object is
 * edited. The root folder shows the album's general settings instead.
 */
public class EditPanel extends JPanel {

    /**
     * The object being edited. It is null until the first setAO, and save does nothing while it is
     * null; the loader's callback compares against it to drop stale images.
     */
    private AlbumObject ao;
    private final JLabel preview = new JLabel("", JLabel.CENTER);
    private final JLabel titleLabel = new JLabel();
    private final JTextField title = new JSmartTextField(40);
    private final JLabel commentLabel = new JLabel();
    private final JTextArea comment = new JSmartTextArea(3, 40);
    private final JLabel ratingLabel = new JLabel();
    /**
     * Index and value coincide, so index 3 is rating 3.
     */
    private final JComboBox<Integer> rating = new JComboBox<Integer>(new Integer[] {0, 1, 2, 3, 4, 5});
    private final JLabel flagLabel = new JLabel();
    private final JComboBox<Flag> flag = new JComboBox<Flag>(Flag.values());
    /**
     * Card for the root folder; it saves its own fields, so save skips the root.
     */
    private final JGeneralSettingsPanel rootPanel = new JGeneralSettingsPanel();
    private final CardLayout cards = new CardLayout();
    private final JPanel objectPanel = new JPanel(new BorderLayout());

    public EditPanel() {
        setLayout(cards);
        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        // One listener serves all four fields, so leaving any of them writes every changed value
        // through save.
        FocusAdapter saver = new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                save();
            }
        };
        title.addFocusListener(saver);
        comment.addFocusListener(saver);
        rating.addFocusListener(saver);
        flag.addFocusListener(saver);
        // Shows each flag through the Msg key "edit.flag" plus the constant's name, so Red is
        // looked up as "edit.flagRed"; a null value shows as empty.
        flag.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focus) {
                return super.getListCellRendererComponent(list, value != null ? Msg.get("edit.flag" + value) : "",
                    index, selected, focus);
            }
        });
        ControlPanel fields = new ControlPanel();
        fields.add(titleLabel);
        fields.add("tab hfill", title);
        fields.add("br vtop", commentLabel);
        fields.add("tab hfill", new JScrollPane(comment));
        fields.add("br", ratingLabel);
        fields.add("tab", rating);
        fields.add(flagLabel);
        fields.add(flag);
        objectPanel.add(preview, BorderLayout.CENTER);
        objectPanel.add(fields, BorderLayout.SOUTH);
        // These card names must match the ones passed to cards.show in setAO.
        add(objectPanel, "object");
        add(rootPanel, "root");
        setTexts();
    }

    public void setTexts() {
        titleLabel.setText(Msg.get("edit.albumTitle"));
        commentLabel.setText(Msg.get("edit.albumDescription"));
        ratingLabel.setText(Msg.get("edit.rating"));
        flagLabel.setText(Msg.get("edit.flag"));
        rootPanel.setTexts();
    }

    public AlbumObject getAO() {
        return ao;
    }

    /**
     * Saves the edits of the object shown so far, then shows this one; its image is loaded in the
     * background.
     */
    public void setAO(final AlbumObject ao) {
        // This must run before this.ao is replaced; otherwise the old object's edits would be
        // written to the new object.
        save();
        this.ao = ao;
        title.setText(getTitle(ao));
        // Objects other than AlbumObjectImpl get an empty title, rating 0 and NoFlag, all
        // disabled, so only the description can be edited for them.
        title.setEnabled(ao instanceof AlbumObjectImpl);
        comment.setText(ao.getComment());
        rating.setEnabled(ao instanceof AlbumObjectImpl);
        flag.setEnabled(ao instanceof AlbumObjectImpl);
        // A rating outside 0-5 selects nothing and is kept
        rating.setSelectedIndex(-1);
        // After the reset above, a value such as 7 matches no item and the selection stays null;
        // save reads null as "keep the stored rating".
        rating.setSelectedItem(ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getRating() : 0);
        flag.setSelectedItem(ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getFlag() : Flag.NoFlag);
        // Only the root is handed to the settings panel; other objects use this panel's own
        // fields.
        if (ao.getParent() == null) {
            rootPanel.setAlbumObject(ao);
        }
        cards.show(this, ao.getParent() == null ? "root" : "object");
        // Clearing the icon keeps the previous object's image from showing; the name stands in
        // until the new icon arrives.
        preview.setIcon(null);
        preview.setText(ao.getName());
        // The room above the fields; before the panel is laid out, 640x480
        final Dimension bounds = new Dimension(getWidth() > 0 ? getWidth() : 640, getHeight() > 240 ? getHeight() - 120 : 480);
        Thread loader = new Thread("Edit panel image loader") {
            public void run() {
                final Icon icon = loadPreview(ao, bounds);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // If another object was shown while this one loaded, the icon is dropped.
                        // A null icon, from a failed load, leaves the name text in place.
                        if (EditPanel.this.ao == ao && icon != null) {
                            preview.setIcon(icon);
                            preview.setText(null);
                        }
                    }
                });
            }
        };
        // Daemon, so a load that is still running does not keep the JVM alive.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Writes the title, description, rating and flag of the object shown, where they were changed.
     * The root's settings panel saves its own fields.
     */
    public void save() {
        // A null object means nothing has been shown yet; the root's fields belong to rootPanel.
        if (ao == null || ao.getParent() == null) {
            return;
        }
        try {
            // Written only when changed. If the metadata cannot be read, getTitle returns "", so a
            // field left empty writes nothing.
            if (ao instanceof AlbumObjectImpl && !title.getText().equals(getTitle(ao))) {
                ((AlbumObjectImpl) ao).setTitle(title.getText());
            }
            if (!comment.getText().equals(ao.getComment())) {
                ao.setComment(comment.getText());
            }
            // Unlike title and description, rating and flag are written on every save, even when
            // unchanged.
            if (ao instanceof AlbumObjectImpl) {
                // A null selection means the stored rating lies outside 0-5 (see setAO), so it is
                // left as it is.
                if (rating.getSelectedItem() != null) {
                    ((AlbumObjectImpl) ao).setRating((Integer) rating.getSelectedItem());
                }
                ((AlbumObjectImpl) ao).setFlag((Flag) flag.getSelectedItem());
            }
        } catch (IOException ex) {
            // An IOException from any setter skips the writes after it; it is only printed.
            ex.printStackTrace(System.err);
        }
    }

    /**
     * The object's title, or "" when it has none or its metadata cannot be read.
     */
    private static String getTitle(AlbumObject ao) {
        try {
            // A RuntimeException while reading the title is reported as "" instead of spreading to
            // setAO or save.
            return ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getTitle() : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * Runs on the loader thread. A displayable image that is not a folder is loaded in full and
     * scaled to fit bounds; anything else, or a null image, falls back to the object's
     * representing icon. Any exception yields null, which setAO's callback treats as "keep the
     * name".
     */
    private static Icon loadPreview(AlbumObject ao, Dimension bounds) {
        try {
            if (ao instanceof AlbumObjectImpl && !ao.isFolder() && ao.isDisplayableImage()) {
                Image image = ((AlbumObjectImpl) ao).loadImage();
                if (image != null) {
                    return AlbumObjectImpl.scaleToFit(new ImageIcon(image), bounds, false);
                }
            }
            return ao.getRepresentingIcon(bounds, false);
        } catch (Exception ex) {
            return null;
        }
    }
}
