/*
 * Test rule. Before each test it starts a StubServer and points the static HttpUtils.baseUrl at
 * it, so every request in that test goes there. After each test it stops the server. Since baseUrl
 * is shared process-wide, each test's rule sets it again.
 */
package com.dorronor.waimai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dorronor.common.utils.HttpUtils;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import stubserver.StubServer;

/** A fresh stub backend for each test, with the app pointed at it; await waits for replies on the main looper. */
public final class TestBackend extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() {
        // Port 0 lets the system pick a free port, so tests do not collide on a fixed one.
        server = StubServer.start(0);
        HttpUtils.baseUrl = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each pass runs whatever has been posted to the main looper; without this, replies
            // posted there would never run. The 20 ms sleep gives background threads time, and
            // after 10 s the wait fails with an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
