package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.JSmartDialog;

/**
 * A slow operation to be run in the background with
 * a dialogue illustrating the progress of the operation
 * containing a label (if an icon is set on the label,
 * it will blink) and an abort action
 */
public abstract class SlowOperation extends Thread {

	private JLabel label;
	private Icon icon,altIcon;	
	private String title;
	private volatile boolean alive = true,aborted = false;
	private Object result;
	
	private Throwable throwable;
	
	protected JSmartDialog dialog;
	
	/**
	 * aborted is set before abort() runs, so launch returns false and never rethrows a failure
	 * caused by the abort.
	 */
	protected Action abortAction = new AbstractAction(Msg.getString("abort")) {
        public void actionPerformed(ActionEvent e) {
			aborted = true;
        	abort();
        }
    };
	
    /**
     * Daemon, so an operation still running cannot keep the JVM alive.
     */
    public SlowOperation() {
		setDaemon(true);	
    }
    
    public boolean launch(Dialog parent,
    					  JLabel label,
    					  String title) throws Throwable {
    	return launch(parent, label, null, title);
    }
    
    public boolean launch(Dialog parent,
			  			  JLabel label,
			  			  Icon altIcon,
			  			  String title) throws Throwable {
	    this.label = label;
	    this.altIcon = altIcon;
	    this.title = title;
        // The dialog is modal, so setVisible blocks until run() hides it. It must exist before
        // start(), because run() hides and disposes it. An operation that has already ended
        // shows no dialog, as nothing would hide it.
        dialog = new JSlowOperationDialog(parent);
        start();
        dialog.pack();
        if (alive) dialog.setVisible(true);
        // A failure from operation() is rethrown on the launching thread unless the user aborted.
        if (throwable != null && !aborted) {
        	throw throwable;
        }
        return !aborted;
	}

    public boolean launch(Frame parent,
			  			  JLabel label,
			  			  Icon altIcon,
			  			  String title) throws Throwable {
	    this.label = label;
	    this.altIcon = altIcon;
	    this.title = title;
        dialog = new JSlowOperationDialog(parent);
        start();
        dialog.pack();
        if (alive) dialog.setVisible(true);
        if (throwable != null && !aborted) {
        	throw throwable;
        }
        return !aborted;
	}

    public JLabel getMessageLabel() {
    	return label;
    }
    
    public Throwable getThrowable() {
    	return throwable;
    }

    public void setResult(Object result) {
    	this.result = result;
    }

    public Object getResult() {
    	return result;
    }

	/**
	 * Any Throwable is kept for launch to rethrow. Clearing alive ends the blink loop at its next
	 * check.
	 */
	public void run() {
		try {
			operation();
		} catch(Throwable t) {
			throwable = t;
		}
		alive = false;
		dialog.setVisible(false);
		dialog.dispose();
    }
        
    public abstract void operation() throws Throwable;
    
    public abstract void abort();

	/**
	 * The icon alternates every 500 ms, giving one full blink per second, until alive is false.
	 */
	private void startBlinker() {
		Thread blinkerThread = new Thread("Blinker thread") {
			public void run() {
				try {
					while (alive) {
						sleep(500);
						label.setIcon(altIcon);
						sleep(500);
						label.setIcon(icon);
					}
				} catch (InterruptedException ex) {
				}
			}
		};
		blinkerThread.setDaemon(true);
		blinkerThread.start();
    }
    
	/**
	 * A modal dialog showing the label and bound to abortAction. The label must be set before it
	 * is constructed.
	 */
	class JSlowOperationDialog extends JSmartDialog {
		public JSlowOperationDialog(Dialog d) {
			super(d, true);
	        setTitle(title);
	        JComponent c = (JComponent)getContentPane();
	        c.setLayout(new BorderLayout());
	        c.setBorder(new EmptyBorder(20,20,14,20));
	        c.add(label,"Center");
	        registerActions(abortAction);
	        
	        // Start blinking, if icon supplied
	        icon = label.getIcon();
	        if (icon != null) {
	        	// A blank ARGB image of the icon's size keeps the label's layout unchanged while
	        	// blinking.
	        	if (altIcon == null) {
	        		// Create a 'transparent' icon
	        		BufferedImage bi = new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
	        		altIcon = new ImageIcon(bi);	        		
	        	}
	        	startBlinker();
	        }
		}

		public JSlowOperationDialog(Frame f) {
			super(f, true);
	        setTitle(title);
	        JComponent c = (JComponent)getContentPane();
	        c.setLayout(new BorderLayout());
	        c.setBorder(new EmptyBorder(20,20,14,20));
	        c.add(label,"Center");
	        registerActions(abortAction);
	        
	        // Start blinking, if icon supplied
	        icon = label.getIcon();
	        if (icon != null) {
	        	if (altIcon == null) {
	        		// Create a 'transparent' icon
	        		BufferedImage bi = new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
	        		altIcon = new ImageIcon(bi);	        		
	        	}
	        	startBlinker();
	        }
		}
	}
}
