package se.dradedex.jalbum;

import java.io.IOException;

/**
 * Thrown when a file offered as a skin package holds no skin.
 */
public class NoValidSkinException extends IOException {

    public NoValidSkinException() {
        super(Msg.get("sm.notAValidSkinFileError"));
    }
}
