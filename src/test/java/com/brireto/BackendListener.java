package com.brireto;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.backend.BackendServer;

/**
 * Starts the backend stand-in on this machine before the first test and points the app at it
 * through its one setting, the brireto.server property.
 */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("brireto.server") == null) {
            System.setProperty("brireto.server", BackendServer.start(0).url());
        }
    }
}
