/*
 * A BeanShell console window: the top text area holds script text and the bottom area shows the
 * interpreter's output. Pressing the menu shortcut key with E or Enter evaluates the selected
 * text, or all of it if nothing is selected. Before each run, the main frame's UI state is pushed
 * into its engine, and the engine's globals plus user variables are handed to the interpreter.
 * Parse, evaluation and target errors become ElementExceptions, which appear in a copyable error
 * dialog; aborted operations only update the status bar. Evaluation calls into ui, which only the
 * one-argument constructor sets.
 */
package se.dradedex.jalbum;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.TargetError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.io.ConsoleStream;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.WindowUtilities;

public class JConsoleFrame extends JFrame
{
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea console = new JSmartTextArea();
    JSplitPane jSplitPane1 = new JSplitPane();
    JScrollPane jScrollPane2 = new JScrollPane();
    JTextArea output = new JSmartTextArea();
    /**
     * Auto-flush is on, so each line the script prints appears in the output area straight away.
     */
    PrintStream stream = new PrintStream(new ConsoleStream(output), true);
    JAlbumFrame ui;
    /**
     * One interpreter lasts for the life of the frame, so variables and methods defined in one run
     * remain for later runs.
     */
    Interpreter interpreter = new Interpreter();
    ClassLoader loader;
    
    public JConsoleFrame()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            // Setup failures are only printed, and the frame is still created, possibly half
            // built.
            e.printStackTrace();
        }
    }
    
    public JConsoleFrame(JAlbumFrame ui)
    {
        this.ui = ui;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    void jbInit() throws Exception 
    {
        WindowUtilities.setApplicationModalExclusion(this);
        // A child loader over the plugins directory, with the application loader as parent, lets
        // scripts load plugin classes as well as program classes.
        loader = new URLClassLoader(new URL[] {Config.getConfig().pluginsDir.toURL()},
            getClass().getClassLoader());
        interpreter.setClassLoader(loader);
        // The interpreter's standard and error output both go to the bottom pane.
        interpreter.setOut(stream);
        interpreter.setErr(stream);
        NameSpace ns = interpreter.getNameSpace();
        // These imports let scripts use classes from these packages without full package names.
        ns.importPackage("se.dradedex.jalbum");
        ns.importPackage("se.dradedex.util");
        ns.importPackage("se.dradedex.component");
        ns.importPackage("net.miginfocom.swing");
        console.setText("");
        console.setTabSize(3);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setLeftComponent(jScrollPane1);
        jSplitPane1.setRightComponent(jScrollPane2);
        output.setColumns(100);
        output.setRows(20);
        getContentPane().add(jSplitPane1, BorderLayout.CENTER);
        jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
        jSplitPane1.add(jScrollPane2, JSplitPane.BOTTOM);
        jScrollPane2.getViewport().add(output, null);
        jScrollPane1.getViewport().add(console, null);
        
        // Evaluates the selected text, or the whole console if nothing is selected
        Action evalExpression = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                try
                {
                    String expr = console.getSelectedText();
                    if (expr == null)
                    {
                        expr = console.getText();
                    }
                    // Pushes the current UI settings into the engine first, so the variables
                    // collected next reflect what the user sees.
                    ui.ui2Engine();
                    System.out.println("==> " + processExpression(expr));
                }
                catch (ElementException ex)
                {
                    Debug.showCopyableError(JConsoleFrame.this, ex, Msg.get("ui.scriptingError"));
                }
                catch (OperationAbortedException ex)
                {
                    ui.statusBar.setText(Msg.get("ui.operationAborted"));
                }
                catch (Exception ex)
                {
                    Debug.showErrorDialog(JConsoleFrame.this, ex);
                }
            }
        }; 
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS; Enter with the
        // same mask runs the same action.
        KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        console.registerKeyboardAction(evalExpression,
            "evalExpression", ctrlE, JComponent.WHEN_FOCUSED);
        
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        console.registerKeyboardAction(evalExpression,
            "evalExpression", ctrlEnter, JComponent.WHEN_FOCUSED);
        // pack runs first, then an explicit 640x480 size overrides the packed size; the divider
        // sits 100 pixels from the top.
        pack();
        jSplitPane1.setDividerLocation(100);
        setSize(new Dimension(640, 480));
    }
    
    public void setText(String text)
    {
        console.setText(text);
    }
    
    public String getText()
    {
        return console.getText();
    }
    
    public PrintStream getPrintStream()
    {
        return stream;
    }
    
    private Object processExpression(String expr) throws ElementException
    {
        // Globals go in first, so a user variable with the same name overwrites a global when
        // putAll runs.
        Map vars = new PrintSafeHashMap();
        ui.engine.addGlobals(vars);
        Map userVariables = ui.engine.getUserVariables();
        if (userVariables != null)
        {
            vars.putAll(userVariables);
        }
        AlbumBean.setVars(vars, interpreter);
        try
        {
            return interpreter.eval(expr);
        }
        catch (ParseException e)
        {
            throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
        }
        catch (TargetError e)
        {
            Throwable t = e.getTarget();
            // An abort is passed on as itself, not wrapped, so the caller can tell a cancel apart
            // from a failure.
            if (t instanceof OperationAbortedException)
            {
                throw (OperationAbortedException) t;
            }
            throw new ElementException("Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage());
        }
        catch (EvalError e)
        {
            throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n" + e.getMessage());
        }
    }
}
