package se.dradedex.jalbum;

import java.awt.Toolkit;

/**
 * The mascot behind the built-in splash screen. A click on the splash makes it croak.
 */
public class Frog {

    /**
     * Croaks: a beep and a line on standard output.
     */
    public void ribbit() {
        Toolkit.getDefaultToolkit().beep();
        System.out.println("Ribbit!");
    }
}
