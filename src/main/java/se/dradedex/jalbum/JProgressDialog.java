/*
 * Shows album-generation progress and lets the user pause or abort, and once the run is done view,
 * open or publish the result. A processing thread drives it through the AlbumBeanListener
 * callbacks. Each callback checks the shared abort and finished flags on that thread, may block in
 * wait() while the pause toggle is selected, and posts label, bar and time-estimate updates to the
 * Swing event thread. The pause, abort, Escape and window-closing handlers run on the event
 * thread, share the dialog's monitor and call notifyAll to release a waiting processor. When the
 * processed count reaches the total the dialog switches to a finished state, and
 * updateStateAndSetVisible resets it before the next run.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Text;

public class JProgressDialog extends JDialog implements AlbumBeanListener {
    
    private JPanel thePanel = new JPanel();
    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel directory = new JLabel();
    /**
     * The width is fixed at 280 pixels and the look and feel keeps the height, so the bar has one
     * width whatever text it paints.
     */
    private JProgressBar progressBar = new JProgressBar() {
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            dim.width=280;
            return dim;
        }
    };
    /**
     * Selected means paused; initComponents gives it play icons and a continue tooltip for the
     * selected state.
     */
    private JPlainToggleButton pauseButton = new JPlainToggleButton(
            Icons.getIcon("small.pause"),
            Icons.getIcon("small.pause1"));
    private JButton abortButton = new JPlainButton(
            Icons.getIcon("small.abort"),
            Icons.getIcon("small.abort1"));
    private JButton viewAlbumButton = new JButton();
    private JButton publishButton;
    private JButton openFolderButton;
    private JLabel file = new JLabel();
    private JLabel timeInfo = new JLabel();
    private Stopwatch timer = new Stopwatch();
    /**
     * Set by abort, Escape or window closing; the next callback passes it on through
     * e.abortProcessing(). It is package-visible and cleared when the dialog is shown again.
     */
    boolean abort = false;
    /**
     * Once true, both callbacks return at once and the abort and Escape handlers only hide the
     * dialog.
     */
    private boolean finished = false;
    private Window parent;

    public JProgressDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent=parent;
        init();
    }
    
    public JProgressDialog(Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
        this.parent=parent;
        init();
    }

    /**
     * abortOnly leaves out the pause toggle and the view, open-folder and publish buttons, so only
     * the progress line and the abort control show.
     */
    public JProgressDialog(Dialog parent, String title, boolean modal, boolean abortOnly) {
        super(parent, title, modal);
        this.parent=parent;

        try {
            initComponents(abortOnly);
            setResizable(false);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The two full constructors share this setup. Setup failures are printed, not thrown, so a
     * dialog object is still returned.
     */
    protected void init() {
        try {
            initComponents(false);
            setResizable(false);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initComponents(boolean abortOnly) throws Exception {
        Msg.maintainTranslated(this);
        thePanel.setLayout(new BorderLayout());

        // Both buttons are built even in abort-only mode, because setDialogToFinishedState and
        // updateStateAndSetVisible enable and disable them without checking.
        publishButton = new JButton(getFrame().actions.publishAction);
        publishButton.setIcon(Icons.getIcon("big.publish"));
        
        // openFolderAction is set by an instance field initializer, which runs before any
        // constructor body, so it already exists here.
        openFolderButton = new JButton(openFolderAction);
                
        if (!abortOnly) {
            viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
            // Publishing from a finished dialog also closes it; during processing the click only
            // runs the shared publish action.
            publishButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    if(finished) {
                        dispose();
                    }
                }
            });
            // Enter triggers the view-album action.
            getRootPane().setDefaultButton(viewAlbumButton);
            pauseButton.setSelectedIcon(Icons.getIcon("small.play"));
            pauseButton.setRolloverSelectedIcon(Icons.getIcon("small.play1"));
            pauseButton.setToolTipText(Msg.get("progress.pause"));
            pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
            pauseButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pauseButton_actionPerformed(e);
                }
            });
        }
        abortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                abortPerformed(e);
            }
        });
        abortButton.setToolTipText(Msg.get("abort"));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        mainPanel.setLayout(new RiverLayout());
        directory.setText(Msg.get("progress.processingInfo"));
        file.setText(Msg.get("progress.fileInfo"));
        timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo"));
        // The close box raises the same abort as the abort button, through this_windowClosing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                this_windowClosing(e);
            }
        });
        getContentPane().add(thePanel);
        thePanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(directory, null);
        mainPanel.add("br", file);
        mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(progressBar, BorderLayout.CENTER);
        JPanel progressControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        progressControls.add(Box.createRigidArea(new Dimension(4,4)));
        if(!abortOnly) {
            progressControls.add(pauseButton);
        }
        progressControls.add(abortButton);
        progressPanel.add(progressControls, BorderLayout.EAST);
        mainPanel.add("br hfill", progressPanel);
        mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
        mainPanel.add("br", timeInfo);
        thePanel.add(buttonPanel, BorderLayout.SOUTH);
        if(!abortOnly) {
            buttonPanel.add(viewAlbumButton);
            buttonPanel.add(openFolderButton);
            buttonPanel.add(publishButton);
        }
        // Escape anywhere in the window acts like the abort button, through a binding on the
        // layered pane.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        Action closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                abortPerformed(null);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Packing before setLocationRelativeTo lets the centering use the final size.
        pack();
        
        setLocationRelativeTo(parent);
    }

    /**
     * For non-negative x below 100 this gives exactly two digits, e.g. 5 becomes "05" and 42 stays
     * "42".
     */
    private static String twoDigits(int x) {
        if(x<10) {
            return "0"+x;
        }
        else {
            return ""+x;
        }
    }

    /**
     * Formats seconds as h:mm:ss with unpadded hours. For example, 3725 gives hours 1, minutes
     * 125/60 = 2 and seconds 5, so "1:02:05".
     */
    private static String timerFormat(int secs) {
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        int seconds = secs % 60;
        return ""+hours+":"+twoDigits(minutes)+":"+twoDigits(seconds);
    }
    /**
     * Runs on the processing thread before each image. It is synchronized so that wait() can hand
     * the monitor to the event-thread handlers that resume or abort.
     */
    public synchronized void imageProcessingStarted(final AlbumBeanEvent e) {
        if(finished) {
            return;
        }
        // Blocks until pauseButton_actionPerformed, abortPerformed or this_windowClosing calls
        // notifyAll; an interrupt also ends the wait.
        if(pauseButton.isSelected()) { //paused?
            try {
                wait();
            }
            catch(InterruptedException ex) {
            }
        }
        // The first event of a run shows the dialog. The reset Runnable queued there runs before
        // the update queued below, because invokeLater keeps its order.
        if(!isVisible() && !abort) {
            updateStateAndSetVisible(true);
        }
        // The abort reaches the engine through the event, and the label update below is still
        // posted.
        if(abort) {
            e.abortProcessing();
        }
        //update content
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Showing resets the timer, so on the first event of a run it isn't running yet.
                // That event starts it and sets up the labels and the bar's range.
                if(!timer.isRunning()) { //first time
                    timer.start();
                    directory.setText(Msg.get("progress.processingInfo"));
                    directory.setVisible(true);
                    file.setText(e.msg);
                    file.setVisible(true);
                    // In indeterminate mode the value, maximum and count text are left alone.
                    if(!progressBar.isIndeterminate()) {
                        progressBar.setValue(e.processedFiles);
                        progressBar.setMaximum(e.totalFiles);
                        progressBar.setStringPainted(true);
                        progressBar.setString(Msg.get("progress.processingInfo2", 
                                e.processedFiles, e.totalFiles));
                     }
                }
                // This runs on every event, so the labels follow the current directory and
                // message.
                directory.setText(Msg.get("progress.processingInfo")+" "+e.directory);
                file.setText(e.msg);
            }
        });
    }
    
    /**
     * Runs on the processing thread after each image. It posts the progress and estimate update,
     * and on the last image the switch to the finished state.
     */
    public synchronized void imageProcessingFinished(final AlbumBeanEvent e) {
        if(finished) {
            return;
        }
        if(abort) {
            e.abortProcessing();
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int processedImages = e.processedFiles;
                // Only forward progress is applied, so a repeated or stale count changes nothing.
                // This also keeps processedImages at 1 or more for the division below.
                if(progressBar.getValue()<processedImages) {
                    if(!progressBar.isIndeterminate()) {
                        progressBar.setValue(processedImages);
                        progressBar.setMaximum(e.totalFiles);
                        progressBar.setStringPainted(true);
                        progressBar.setString(Msg.get("progress.processingInfo2",
                                processedImages,e.totalFiles));
                    }
                    if(processedImages<e.totalFiles) {
                        long elapsed = timer.getMillis();
                        // Extrapolates linearly from the average time per image. With 100 files,
                        // 25 of them done in 50000 ms, the total is 200000 ms and 150000 ms
                        // remain; the difference is cast to int before dividing, giving 150 s,
                        // shown as 0:02:30.
                        long totalMillis=e.totalFiles*elapsed/processedImages;
                        int secsLeft=(int)(totalMillis-elapsed)/1000;
                        timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo")+" "+timerFormat(secsLeft));
                    }
                    else {
                        // Reached once processedImages equals or exceeds the total.
                        setDialogToFinishedState();
                    }
                }
            }
        });
        
        
    }

    /**
     * The work is deferred to the event thread and guarded there by the finished flag, so repeated
     * calls switch the dialog only once.
     */
    void setDialogToFinishedState() {
        final JDialog theDialog = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(finished) {
                    return;
                }
                finished=true;
                progressBar.setIndeterminate(false);
                // Fills the bar even when it was indeterminate and its value was never updated.
                progressBar.setValue(progressBar.getMaximum());
                pauseButton.setEnabled(false);
                // Re-applies the view action and re-enables the publish and open-folder buttons
                // that updateStateAndSetVisible disabled at the start of the run.
                viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
                publishButton.setEnabled(true);
                openFolderButton.setEnabled(true);
                directory.setText(" ");
                file.setText(Msg.get("ui.albumGenerationDone"));
                // Stopping the timer before reading it makes the elapsed time shown here final.
                timer.stop();
                long secsElapsed=timer.getMillis()/1000;
                timeInfo.setText(Msg.get("progress.timeElapsedInfo")+" "+
                        timerFormat((int)secsElapsed));
                if(Platform.isMac()) {
                    // Re-show the dialog to regain focus
                    if(!theDialog.isFocused()) {
                        theDialog.setVisible(false);
                        theDialog.setVisible(true);
                    }
                }
                else {
                    theDialog.toFront();
                    theDialog.requestFocusInWindow();
                }
            }
        });
    }
    public void errorOccured(Throwable t, File f) {
    }
    
    /**
     * Hides the dialog at once. Before the run is finished it also raises the abort flag and
     * deselects pause, so a worker waiting in imageProcessingStarted wakes and aborts. Deselecting
     * programmatically fires no action event, which is why notifyAll is called here; after the
     * run, abort and Escape just hide the dialog.
     */
    synchronized void abortPerformed(ActionEvent e) {
        updateStateAndSetVisible(false);
        if(!finished) {
            abort=true;
            pauseButton.setSelected(false);
            notifyAll();
        }
    }

    /**
     * Selecting pauses: the timer stops and the next imageProcessingStarted waits. Deselecting
     * restarts the timer and wakes the waiting worker; the method is synchronized because
     * notifyAll needs the monitor.
     */
    synchronized void pauseButton_actionPerformed(ActionEvent e) {
        if(pauseButton.isSelected()) {
            timer.stop();
        }
        else {
            timer.start();
            notifyAll();
        }

    }
    /**
     * While true, the callbacks leave the bar animating and skip its value, maximum and text.
     */
    public void setIndeterminate(boolean b) {
        progressBar.setIndeterminate(b);
    }
    
    /**
     * Opens the engine's interpreted output directory with the system's handler; an IOException is
     * ignored, so the click then does nothing.
     */
    @Text("ui.openFolder")
    Action openFolderAction = new AbstractAction() {
        {
            putValue(SMALL_ICON, Icons.getIcon("big.folder"));
        }
        public void actionPerformed(ActionEvent e) {
            try {
                BrowserLauncher.openLocal(getFrame().engine.getInterpretedOutputDirectory());
            } catch (IOException ex) {
            }
        }
    };

    /**
     * Looked up from the JAlbumContext singleton on each use rather than stored.
     */
    private JAlbumFrame getFrame() {
        return JAlbumContext.getInstance().getFrame();
    }

    /**
     * Resets the dialog state and shows it, or simply hides it.
     * @param visible
     */
    public void updateStateAndSetVisible(final boolean visible) {
        // Showing resets the buttons, labels, bar, timer and both flags on the event thread before
        // setVisible, while hiding runs directly on the caller's thread.
        if(visible) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pauseButton.setSelected(false);
                    pauseButton.setEnabled(true);
                    publishButton.setEnabled(false);
                    openFolderButton.setEnabled(false);
                    directory.setText(" ");
                    file.setText(" ");
                    timeInfo.setText(" ");
                    progressBar.setValue(0);
                    progressBar.setString(""); //NOI18N
                    timer.reset();
                    // Clearing both flags lets the same dialog serve the next run.
                    abort=false;
                    finished=false;
                    abortButton.setToolTipText(Msg.get("close"));
                    buttonPanel.invalidate();
                    pack();
                    setVisible(visible);
                }
            });
        }
        else {
            setVisible(visible);
        }            
    }

    /**
     * Closing requests an abort and, like the abort button, wakes a paused worker. Processing
     * stops at the next event.
     */
    synchronized void this_windowClosing(WindowEvent e) {
        // Once the run is finished, closing changes no state.
        if(!finished) {
            abort=true;
            pauseButton.setSelected(false);
            notifyAll();
        }
    }

}
