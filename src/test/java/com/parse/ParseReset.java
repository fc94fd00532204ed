package com.parse;

import org.junit.rules.ExternalResource;

/**
 * Every test builds the application again, and with it calls Parse.initialize; Parse keeps its
 * plugins in statics, so they are reset after each test once its initializing thread is done.
 */
public class ParseReset extends ExternalResource {

    @Override
    protected void after() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Parse.initialize")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
