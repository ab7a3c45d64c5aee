package se.dradedex.jalbum;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Routes macOS application menu and Finder events to jAlbum through com.apple.eawt.
 */
public class SpecialMacHandler implements ApplicationListener {
	
	private static int counter = 1;
	
	public SpecialMacHandler() {
		setSystemProperties();
		registerAsApplicationListener(this);
	}	
	
	private static void registerAsApplicationListener(ApplicationListener l) {
        Application app = Application.getApplication();
        app.addApplicationListener(l);
        app.addPreferencesMenuItem();
        app.setEnabledAboutMenu(true);
        app.setEnabledPreferencesMenu(true);
	}
	
	private static void setSystemProperties() {
        // These properties have effect only if set before the first window is created, so this
        // handler must be built early.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "jAlbum");
        // Use graphics optimizations available in OS X
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.interpolation", "bilinear");
        System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
        System.setProperty("apple.awt.graphics.UseQuartz", "true");
        System.setProperty("apple.awt.draggableWindowBackground", "false");
    }
    
	public void handleOpenApplication(ApplicationEvent applicationEvent) {
	}

	/**
	 * Shows a hidden main window and restores a minimized one on dock reopen; a maximized one stays
	 * maximized.
	 */
	public void handleReOpenApplication(ApplicationEvent applicationEvent) {
	    JFrame f = JAlbum.mainFrame;
	    if (f == null)
	    	return; // Nothing to do, really
	    if (!f.isVisible())
	    	f.setVisible(true);
	    if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
	    	f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
	}

	private FileQueue fileQueue;

	public void handleOpenFile(ApplicationEvent applicationEvent) {
		System.out.println("handleOpenFile");
		// The queue is created lazily. The caller then blocks until the queue thread holds its
		// monitor and has set synch, so addFile runs only while that thread waits.
		if (fileQueue == null) {
			fileQueue = new FileQueue();
		    fileQueue.start();
		    // Wait for fileQueue to go alive
		    synchronized(fileQueue) {
		    	while (true) {
		    		try {
		    			if (!fileQueue.synch)
		    				fileQueue.wait();
		    			break; // Went alive
		    		} catch (InterruptedException ex) {
		    			// Try again
		    		}
		    	}
		    }
		}
		fileQueue.addFile(new File(applicationEvent.getFilename()));
		applicationEvent.setHandled(true);
	}

	public void handleAbout(ApplicationEvent applicationEvent) {
		applicationEvent.setHandled(true);
		// Simply show About box
		JAlbum.mainFrame.showAboutBox();
	}
    
	public void handlePreferences(ApplicationEvent applicationEvent) {
		applicationEvent.setHandled(true);
		// Simply show Settings window
		JAlbum.mainFrame.actions.showPreferencesWindowAction.actionPerformed(null);
	}
    
	public void handlePrintFile(ApplicationEvent applicationEvent) {
		System.out.println("handlePrintFile");
	}
	
	/**
	 * With the main window hidden, the app exits directly once PluginManager.onExit() agrees.
	 * Otherwise the frame's own exit path runs.
	 */
	public void handleQuit(ApplicationEvent applicationEvent) {
    	if (!JAlbum.mainFrame.isVisible() && PluginManager.onExit()) {
    		System.exit(0);
    	} else {
    		JAlbum.mainFrame.doExit();
    	}
	}
	
	private void handleFileOpen(final List<File> files) {
		Thread t = new Thread() {
			public void run() {
				// Wait for GUI to start
				ensureGuiStarted();
				// Insert into event queue
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						openFiles(files);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Hands opened files on, on the event thread; JAlbum hands on those given on the command line
	 * the same way.
	 */
	static void openFiles(List<File> files) {
		// Only the first file decides the type. A project, skin or extension opens or installs
		// just that one file, and any others in the batch are dropped.
		if (files.get(0).getName().endsWith(JAlbumFrame.PROJECT_EXTENSION))
			JAlbumContext.getInstance().getFrame().loadProject(files.get(0));
		else if (files.get(0).getName().endsWith(SkinManager.JALBUM_SKIN_TYPE))
			new SkinManager().installSkin(files.get(0));
		else if (files.get(0).getName().endsWith(PluginManager.JALBUM_PLUGIN_TYPE))
			PluginManager.installPlugin(files.get(0));
		else
			JAlbumContext.getInstance().getFrame().addFiles(files);
	}

	/**
	 * Polls every 100 ms until JAlbum.initialized is set.
	 */
	private void ensureGuiStarted() {
		while (!JAlbum.initialized) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Batches files opened close together. Each addFile interrupts the 100 ms wait and restarts
	 * it, so files 50 ms apart end up in one batch. After 100 ms without a new file, the batch is
	 * handed on and fileQueue is cleared so the next event starts a new queue.
	 */
	class FileQueue extends Thread {

		LinkedList<File> files = new LinkedList<File>();
		boolean synch = false;
		public void run() {
			synchronized(this) {
				synch = true;
				notify();
				// Collect files until no new file arrives within the wait time
				while (true) {
					try {
						wait(100);
						handleFileOpen(files);
						break;
					} catch (InterruptedException ex) {
						// A new file was added, wait again
					} 
				}
			}
			fileQueue = null;
		}
		
		public synchronized void addFile(File f) {
			files.add(f);
			interrupt();
		}
		
	}

}
