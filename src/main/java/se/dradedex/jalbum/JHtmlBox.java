package se.dradedex.jalbum;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * A read-only box of HTML text in the label font. Clicked links open in the browser. Its hash code
 * is that of the HTML it was made with, so boxes with the same content share one hash code.
 */
public class JHtmlBox extends JEditorPane {

    private final String html;

    public JHtmlBox(String html) {
        super("text/html", html);
        this.html = html;
        setEditable(false);
        setOpaque(false);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    try {
                        BrowserLauncher.openURL(e.getURL().toExternalForm());
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        });
    }

    public int hashCode() {
        return html == null ? 0 : html.hashCode();
    }
}
