/*
 * Makes a blue, underlined label with a hand cursor whose mouse listener opens the stored URL with
 * BrowserLauncher. The URL comes from a constructor or setURL. Without one, a click does nothing.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import edu.stanford.ejalbert.BrowserLauncher;
import se.dradedex.jalbum.Msg;

/**
 * A label drawn as a link. A click opens its URL in the browser.
 */
public class JLinkLabel extends JLabel {

    private String url;

    public JLinkLabel(String text) {
        super(text);
        setForeground(Color.BLUE);
        // deriveFont with the one-entry attribute map adds the underline and keeps the label's
        // family and size.
        setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A label made with text alone has no URL until setURL is called.
                if (url == null) {
                    return;
                }
                try {
                    BrowserLauncher.openURL(url);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(JLinkLabel.this, ex.getMessage(), Msg.get("wiz.openFailed"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    public JLinkLabel(String url, String text) {
        this(text);
        this.url = url;
    }

    public JLinkLabel(String url, String text, String toolTip) {
        this(url, text);
        setToolTipText(toolTip);
    }

    public void setURL(String url) {
        this.url = url;
    }
}
