package se.dradedex.jalbum;

import java.util.logging.Logger;

/**
 * Records usage events, such as a button clicked or a crash with its details. In debug mode each
 * event is written as one line to the logger of this class; otherwise it is dropped.
 */
public class Tracer {

    private static Tracer theInstance;

    private final Logger logger = Logger.getLogger(Tracer.class.getName());

    private Tracer() {
    }

    public static synchronized Tracer getInstance() {
        if (theInstance == null) {
            theInstance = new Tracer();
        }
        return theInstance;
    }

    /**
     * Writes the event and its details, separated by " | ".
     */
    public void trace(String... event) {
        if (Config.getConfig().isDebugMode()) {
            logger.info("trace: " + String.join(" | ", event));
        }
    }
}
