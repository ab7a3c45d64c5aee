/*
 * A panel for editing the album root's thumbnail, title and description. setAlbumObject hands the
 * root to the thumbnail chooser, which then holds the object every other method edits. It fills
 * the fields and adds a listener that refreshes them when the root's comment or properties change
 * later. Edits flow back on focus loss: the title is stored in the object's properties and saved,
 * and the description goes through setComment. A RiverLayout puts the thumbnail column on the left
 * and the title and description on the right.
 */
package se.dradedex.jalbum;

import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;

public class JGeneralSettingsPanel extends ControlPanel
{
    JLabel albumThumbnailLabel = new JLabel();
    JThumbnailChooser albumThumbnail = new JThumbnailChooser();
    JLabel albumTitleLabel = new JLabel();
    JBackgroundTextField albumTitle = new JBackgroundTextField(20);
    JLabel albumDescriptionLabel = new JLabel();
    JTextArea albumDescription = new JSmartTextArea(8, 20);
    /**
     * Refers to the listener added to the current root; it is rebuilt on each setAlbumObject call
     * with a usable root.
     */
    private PropertyChangeListener changeListener;
    
    public JGeneralSettingsPanel()
    {
        init();
    }
    
    public AlbumObject getAlbumObject()
    {
        return albumThumbnail.getAlbumObject();
    }
    
    public void setAlbumObject(final AlbumObject root)
    {
        changeListener = null;
        albumThumbnail.setAlbumObject(root);
        // Only a non-null object with a non-null children list is edited; otherwise the panel is
        // disabled and its fields are cleared.
        boolean okRoot = root != null && root.getChildren() != null;
        setEnabled(okRoot);
        if (okRoot)
        {
            // The object's name is set as the title field's background text, and the explicit
            // title property fills the field itself.
            albumTitle.setBackgroundText(root.getName());
            albumTitle.setText((String) root.getProperties().get("title"));
            albumDescription.setText(root.getComment());
            changeListener = new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        // The listener reads through getAlbumObject, the object held by the
                        // thumbnail chooser, not through the captured root.
                        if (evt.getPropertyName().equals("comment"))
                        {
                            albumDescription.setText(getAlbumObject().getComment());
                            albumDescription.repaint();
                        }
                        else if (evt.getPropertyName().equals("properties"))
                        {
                            albumTitle.setText((String) getAlbumObject().getProperties().get("title"));
                        }
                    }
                };
            root.addPropertyChangeListener(changeListener);
        }
        else
        {
            albumTitle.setText("");
            albumTitle.setBackgroundText("");
            albumDescription.setText("");
        }
    }
    
    private void init()
    {
        setLayout(new RiverLayout(0, 0));
        
        // Setting the traversal key sets to null makes the area inherit its ancestors' keys, so
        // Tab and Shift+Tab move focus rather than insert text.
        albumDescription.setFocusTraversalKeys(
            KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        albumDescription.setFocusTraversalKeys(
            KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);
        
        albumTitle.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    // Runs on every focus loss and saves the title even when it has not changed.
                    AlbumObjectProperties props = getAlbumObject().getProperties();
                    props.put("title", albumTitle.getText());
                    props.save();
                }
            });
        
        albumDescription.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    try
                    {
                        // setComment can fail with an IOException, which appears in an error
                        // dialog while the text stays in the field.
                        getAlbumObject().setComment(albumDescription.getText());
                    }
                    catch (IOException ex)
                    {
                        Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                    }
                }
            });
        
        // Labels and tooltips come from Msg before layout, and setTexts can be run again to
        // refresh them.
        setTexts();
        ControlPanel leftPanel = new ControlPanel();
        leftPanel.add(albumThumbnailLabel);
        // RiverLayout constraints: "br" starts a new line, "p" starts a new paragraph, "hfill"
        // stretches horizontally and "vtop" aligns to the top.
        leftPanel.add("br", albumThumbnail);
        add("vtop", leftPanel);
        ControlPanel rightPanel = new ControlPanel();
        rightPanel.add(albumTitleLabel);
        rightPanel.add("br hfill", albumTitle);
        rightPanel.add("p", albumDescriptionLabel);
        JScrollPane scrollPane = new JScrollPane(albumDescription);
        rightPanel.add("br hfill", scrollPane);
        add("hfill", rightPanel);
    }
    
    void setTexts()
    {
        albumThumbnailLabel.setText(Msg.get("edit.albumThumbnail"));
        albumTitleLabel.setText(Msg.get("edit.albumTitle"));
        albumTitleLabel.setToolTipText(Msg.get("edit.titleToolTip"));
        albumTitle.setToolTipText(Msg.get("edit.titleToolTip"));
        albumDescriptionLabel.setText(Msg.get("edit.albumDescription"));
    }
}
