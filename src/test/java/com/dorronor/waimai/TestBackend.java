package com.dorronor.waimai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dorronor.common.utils.HttpUtils;
import java.util.function.BooleanSupplier;
import stubserver.StubServer;

/** Starts a fresh stub backend for a test and waits for the app's replies on the main looper. */
public final class TestBackend {
    private TestBackend() {}

    public static StubServer start() {
        StubServer server = StubServer.start(0);
        HttpUtils.baseUrl = server.baseUrl();
        return server;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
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
