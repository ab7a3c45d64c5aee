// Stand-in for com.apple.eawt.ApplicationListener of the macOS Java host.
package com.apple.eawt;

import java.util.EventListener;

/**
 * Receives the application menu and Finder events of the host.
 */
public interface ApplicationListener extends EventListener {

    void handleAbout(ApplicationEvent event);

    void handleOpenApplication(ApplicationEvent event);

    void handleOpenFile(ApplicationEvent event);

    void handlePreferences(ApplicationEvent event);

    void handlePrintFile(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);

    void handleReOpenApplication(ApplicationEvent event);
}
