package com.calvadex.commonui;

import backend.BackendServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

/**
 * Robolectric with the backend stand-in running before the app starts: the server is started
 * once per JVM, outside the sandbox (one instance shared by every test), and the app's settings
 * point at it before App.onCreate reads them.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static BackendServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String root = server.baseUrl().substring(0, server.baseUrl().indexOf(BackendServer.BASE_PATH) + 1);
            System.setProperty("calvadex.base_url", server.baseUrl());
            System.setProperty("calvadex.s3_endpoint", root);
            System.setProperty("calvadex.directions_url", root + "maps/api/directions/");
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
