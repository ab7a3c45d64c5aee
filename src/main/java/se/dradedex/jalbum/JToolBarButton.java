/*
 * Toolbar button that can hide its label, keeping the text as a tooltip instead. It can also draw
 * its border and background only while the mouse is over it. On Mac it uses a textured segmented
 * look with an 11-point plain font, and elsewhere it gets tight margins.
 */
package se.dradedex.jalbum;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;

import se.dradedex.util.Platform;

class JToolBarButton extends JButton {
    private boolean showLabel=true;
    private Action action;
    private boolean hoverStyle = false;
    private MouseListener myMouseListener;

    public JToolBarButton() {
        init();
    }

    public JToolBarButton(Action action) {
        super(action);
        this.action=action;
        init();
    }

    public JToolBarButton(Action action, boolean showLabel) {
        super(action);
        this.action=action;
        this.showLabel=showLabel;
        init();
    }

    public boolean isHoverStyle() {
        return hoverStyle;
    }

    /**
     * Removing before adding keeps at most one copy of the listener registered when this is called
     * with true more than once.
     */
    public void setHoverStyle(boolean hoverStyle) {
        this.hoverStyle = hoverStyle;
        setBorderPainted(!hoverStyle);
        setContentAreaFilled(!hoverStyle);
        if(hoverStyle) {
            removeMouseListener(myMouseListener);
            addMouseListener(myMouseListener);
        }
        else {
            removeMouseListener(myMouseListener);
        }
    }

    private void init() {
        if(Platform.isMac()) {
            setFocusable(false);
            putClientProperty("JComponent.sizeVariant", "regular"); //NOI18N
            putClientProperty("JButton.buttonType", "segmentedTextured"); //NOI18N
            putClientProperty("JButton.segmentPosition", "only"); //NOI18N
            setFont(getFont().deriveFont(java.awt.Font.PLAIN, 11f));
            
        }
        else {
            setMargin(new Insets(1,2,1,3));
        }
        // super(action) sets the text before this class's fields are initialized, so showLabel was
        // still false then and the name went to the tooltip. Setting it again here applies the
        // real showLabel value.
        if(action!=null) {
            setText((String)action.getValue(Action.NAME));
        }
        myMouseListener = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                setBorderPainted(true);
                setContentAreaFilled(true);
            }

            public void mouseExited(MouseEvent e) {
                setBorderPainted(false);
                setContentAreaFilled(false);
            }
        };
        // Applies the default style once the hover listener exists.
        setHoverStyle(hoverStyle);
    }

    public void setText(String text) {
        if (showLabel) {
            super.setText(text);
        }
        else {
            setToolTipText(text);
        }
    }
}
