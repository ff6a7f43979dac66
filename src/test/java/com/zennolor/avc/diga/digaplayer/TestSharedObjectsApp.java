/*
 * Runs the app in tests with UPnP discovery held to the loopback interface.
 */
package com.zennolor.avc.diga.digaplayer;

import org.cybergarage.net.HostInterface;

/**
 * The application as Robolectric runs it in the tests and in AppHost (Robolectric picks a
 * Test-prefixed application class by itself): UPnP discovery stays on the loopback interface, so
 * that nothing leaves this machine.
 */
public class TestSharedObjectsApp extends SharedObjectsApp {

    @Override
    public void onCreate() {
        // The interface is set before super.onCreate(), so it is already chosen when the parent's
        // start-up runs.
        HostInterface.setInterface("127.0.0.1");
        super.onCreate();
    }
}
