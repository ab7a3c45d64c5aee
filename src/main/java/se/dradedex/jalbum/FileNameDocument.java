package se.dradedex.jalbum;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document for text that becomes a folder name. Characters that a folder name cannot hold on
 * common file systems (\ / : * ? " < > | and control characters) are left out, with a beep.
 */
public class FileNameDocument extends PlainDocument {

    private static final String ILLEGAL = "\\/:*?\"<>|";

    public FileNameDocument() {
    }

    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        if (text == null) {
            return;
        }
        StringBuilder allowed = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= ' ' && ILLEGAL.indexOf(c) < 0) {
                allowed.append(c);
            }
        }
        if (allowed.length() < text.length()) {
            UIManager.getLookAndFeel().provideErrorFeedback(null);
        }
        super.insertString(offset, allowed.toString(), attributes);
    }
}
