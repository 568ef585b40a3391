package com.velnemex.standin.server;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in server (wss://androidapiv2.example:8888, https://androidapiv2.example/api)
 * once per test JVM, for tests that talk to the backend: {@code @ClassRule public static
 * StandInServerRule server = new StandInServerRule();}. It keeps running until the JVM ends, so
 * its data carries over from one test class to the next.
 */
public class StandInServerRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        StandInServer.start();
    }
}
