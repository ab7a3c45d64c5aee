// Stand-in for com.apple.eawt.Application of the macOS Java host.
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

/**
 * The one application object of the host. It keeps the registered listeners, which the host
 * (or a test acting as the host) fetches with getApplicationListeners() to deliver events.
 * There is no application menu here, so the menu settings have no visible effect.
 */
public class Application {
    private static Application application;
    private final List<ApplicationListener> listeners = new ArrayList<>();

    private Application() {
    }

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public synchronized void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }

    public synchronized List<ApplicationListener> getApplicationListeners() {
        return new ArrayList<>(listeners);
    }

    public void addPreferencesMenuItem() {
    }

    public void setEnabledAboutMenu(boolean enabled) {
    }

    public void setEnabledPreferencesMenu(boolean enabled) {
    }
}
