package se.dradedex.jalbum;

/**
 * Thrown when the account service refuses a sign-in. The message is not a text but the suffix of
 * a message key: the user is shown <code>Msg.get("ui." + getMessage())</code>.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String keySuffix) {
        super(keySuffix);
    }
}
