/*
 * Shows a borderless window, centered on the screen, holding the splash image. A res/splash.png
 * file in the program directory replaces the built-in image; with that file present, no version
 * text, progress animation or click handler is added. For see-through edges the window is made
 * non-opaque; where that call fails, a screen capture taken behind the window is painted first
 * instead. An Alt-click on the default splash saves a dump of every thread's stack.
 */
package se.dradedex.jalbum;

import com.sun.awt.AWTUtilities;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

class SplashScreen extends Window {
    private ImageIcon icon;
    private Image background;
    private ImageIcon animation;
    
    /**
     * Tested both in init() and on every paint, so whether this file exists decides the image, the
     * overlays and the mouse handling.
     */
    private File customSplash = new File(Config.getConfig().progDir, "res/splash.png");
    
    
    public SplashScreen () {
    	super(new Frame());
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls paint directly, without first clearing the area, so a non-opaque window is not wiped
     * before drawing.
     */
    @Override
	public void update(Graphics g) {
		paint(g);
	}
    
    @Override
	public void paint(Graphics graphics) {
    	Graphics2D g2 = (Graphics2D)graphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (background != null) {
			g2.drawImage(background, 0, 0, null);
		}
		// Drawn after the capture so the image sits on top of it; passing this as the image
		// observer lets the window repaint as the image loads.
		g2.drawImage(icon.getImage(), 0, 0, this);
    	
    	if (!customSplash.exists()) {
    		g2.setFont(new Font("SansSerif", Font.BOLD, 11));
    		String versionText = AlbumBean.getInternalVersion();
    		g2.drawString(versionText, 182, 58);
    		
	        if (animation != null) {
	        	// Centered horizontally at a fixed height. For example, a 400 pixel wide window
	        	// and a 100 pixel wide animation put it at x = 150, y = 120.
	        	g2.drawImage(animation.getImage(), (getWidth()-animation.getIconWidth())/2, 120, this);
	        }
    	}
    }

    /**
     * Initialize the SplashScreen
     */
    private void init() throws Exception {
    	// An alpha of 0 gives a fully transparent background, so only the image shows where the
    	// window is non-opaque.
    	setBackground(new Color(255, 255, 255, 0));
        if (customSplash.exists()) {
            icon = new ImageIcon(customSplash.getAbsolutePath());
        } else {
            icon = new ImageIcon(getClass().getResource("images/splash.png"));
            // Only show animation on default splash screen
            animation = new ImageIcon(getClass().getResource("images/splashprogress.gif"));
        }
        Dimension iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        
        setSize(iconSize);

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();

        Dimension frameSize = getSize();

        // For example, a 1920x1080 screen and a 400x300 image place the window at (760, 390).
        setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
        // The whole Throwable is caught, because this class may be missing or unsupported at run
        // time.
        try {
        	AWTUtilities.setWindowOpaque(this, false);
        } catch (Throwable t) {
        	// Fall back to painting a capture of the screen behind the window
        	if (!"Mac OS X".equals(System.getProperty("os.name"))) {
                // The location must be set first, because getBounds() decides which part of the
                // screen is captured. The capture is taken only once, so later changes behind the
                // window do not show.
                Robot robot = new Robot();
    	        background = robot.createScreenCapture(getBounds());
        	}
        }

        if (!customSplash.exists()) {
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.isAltDown()) {
                        try {
                            File logFile = new File(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
                            // The file is overwritten on each Alt-click. It lists each thread,
                            // then its stack frames, then a blank line.
                            PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
                            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                            for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                                log.println(threadEntry.getKey());
                                for (StackTraceElement el : threadEntry.getValue())
                                    log.println(el);
                                log.println("");
                            }
                            log.close();
                            JOptionPane.showMessageDialog(SplashScreen.this, "Full thread dump saved to thread-dump.txt");
                            BrowserLauncher.showInFileSystem(logFile);
                        } catch (IOException ex) {
                            // Do nothing
                        }
                    } else {
                        new Frog().ribbit();
                    }
                }
            });
        }
    }
}
