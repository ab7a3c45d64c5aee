package se.dradedex.tags;

/**
 * Thrown when a document or template cannot be parsed or evaluated, for example an element
 * without its end tag or a script error in a template.
 */
public class ElementException extends Exception {

    public ElementException(String message) {
        super(message);
    }
}
