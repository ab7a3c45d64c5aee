package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;

/**
 * The album explorer's edit mode: one album object shown large, with its title and description
 * (comment), which are saved when a field loses focus or another object is edited.
 */
public class EditPanel extends JPanel {

    private AlbumObject ao;
    private final JLabel preview = new JLabel("", JLabel.CENTER);
    private final JLabel titleLabel = new JLabel();
    private final JTextField title = new JSmartTextField(40);
    private final JLabel commentLabel = new JLabel();
    private final JTextArea comment = new JSmartTextArea(3, 40);

    public EditPanel() {
        super(new BorderLayout());
        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        FocusAdapter saver = new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                save();
            }
        };
        title.addFocusListener(saver);
        comment.addFocusListener(saver);
        ControlPanel fields = new ControlPanel();
        fields.add(titleLabel);
        fields.add("tab hfill", title);
        fields.add("br vtop", commentLabel);
        fields.add("tab hfill", new JScrollPane(comment));
        add(preview, BorderLayout.CENTER);
        add(fields, BorderLayout.SOUTH);
        setTexts();
    }

    public void setTexts() {
        titleLabel.setText(Msg.get("edit.albumTitle"));
        commentLabel.setText(Msg.get("edit.albumDescription"));
    }

    public AlbumObject getAO() {
        return ao;
    }

    /**
     * Saves the edits of the object shown so far, then shows this one; its image is loaded in the
     * background.
     */
    public void setAO(final AlbumObject ao) {
        save();
        this.ao = ao;
        title.setText(getTitle(ao));
        title.setEnabled(ao instanceof AlbumObjectImpl);
        comment.setText(ao.getComment());
        preview.setIcon(null);
        preview.setText(ao.getName());
        // The room above the fields; before the panel is laid out, 640x480
        final Dimension bounds = new Dimension(getWidth() > 0 ? getWidth() : 640, getHeight() > 240 ? getHeight() - 120 : 480);
        Thread loader = new Thread("Edit panel image loader") {
            public void run() {
                final Icon icon = loadPreview(ao, bounds);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (EditPanel.this.ao == ao && icon != null) {
                            preview.setIcon(icon);
                            preview.setText(null);
                        }
                    }
                });
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Writes the title and description of the object shown, where they were changed.
     */
    public void save() {
        if (ao == null) {
            return;
        }
        try {
            if (ao instanceof AlbumObjectImpl && !title.getText().equals(getTitle(ao))) {
                ((AlbumObjectImpl) ao).setTitle(title.getText());
            }
            if (!comment.getText().equals(ao.getComment())) {
                ao.setComment(comment.getText());
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * The object's title, or "" when it has none or its metadata cannot be read.
     */
    private static String getTitle(AlbumObject ao) {
        try {
            return ao instanceof AlbumObjectImpl ? ((AlbumObjectImpl) ao).getTitle() : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }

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
