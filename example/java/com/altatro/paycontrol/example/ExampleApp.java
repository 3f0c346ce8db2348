package com.altatro.paycontrol.example;

import com.altatro.paycontrol.sdk.PayControlApplication;
import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;
import com.altatro.paycontrol.stubs.InteractionServer;

import java.io.IOException;

/**
 * The example app. Its host part runs before the SDK starts: it registers the device key store
 * stand-in and starts the interaction-server stand-in, which also serves the network time.
 */
public class ExampleApp extends PayControlApplication {

    static InteractionServer server;

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        try {
            server = InteractionServer.start(0, 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the server stand-in", e);
        }
        System.setProperty("com.altatro.paycontrol.sdk.timeUrl", server.getTimeUrl());
        super.onCreate();
    }
}
