/*
 * Runs HttpUtils.postUrl and postUrlWithFile against the stub backend that TestBackend provides.
 * Every callback is recorded in order, tagged with the thread it ran on. Each exchange is expected
 * to yield exactly two events: onBeforeAnimate first, then either onSuccess or onErrorAnimate on
 * the main looper. A write is checked by reading it back with a second request, since the stub
 * keeps its state for the length of one test.
 */
package com.dorronor.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.dorronor.waimai.TestBackend;
import com.dorronor.waimai.model.ContactMsgRespBean;
import com.dorronor.waimai.model.MessageBean;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Rule
    public final TestBackend backend = new TestBackend();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every recorder the test creates. post clears it before each exchange.
     */
    private final List<String> events = new ArrayList<>();
    private String body;


    /** Records the callbacks in order, with the thread that each result arrived on. */
    private OnRequestSuccessCallback recorder() {
        return new OnRequestSuccessCallback() {
            @Override
            public void onSuccess(String url, String result) {
                // The thread tag lets each assertion catch a result delivered off the main thread.
                events.add("success " + url + thread());
                body = result;
            }

            @Override
            public void onErrorAnimate() {
                events.add("error" + thread());
            }

            @Override
            public void onBeforeAnimate() {
                events.add("before");
            }
        };
    }

    private static String thread() {
        return Looper.myLooper() == Looper.getMainLooper() ? " main" : " background";
    }

    /**
     * Waits for exactly two events, the start and the outcome. Afterwards body holds the most
     * recent success result.
     */
    private void post(String api, String json) {
        events.clear();
        HttpUtils.postUrl(context, api, json, false, recorder());
        TestBackend.await(() -> events.size() == 2);
    }

    @Test
    public void postUrl_sendsJsonAndDeliversBodyOnMainThread() {
        HttpUtils.postUrl(context, "client/waimai/phrase/create", "{\"content\":\"到了打电话\"}", false, recorder());
        // Right after the call only the start is recorded. The reply cannot have run yet, because
        // nothing has idled the main looper.
        assertEquals(Arrays.asList("before"), events);
        TestBackend.await(() -> events.size() == 2);
        assertEquals("success client/waimai/phrase/create main", events.get(1));
        assertTrue(body, body.contains("\"error\":\"0\"") && body.contains("添加成功"));

        post("client/waimai/phrase/items", "{}");
        assertTrue(body, body.contains("到了打电话"));
    }

    @Test
    public void postUrlWithFile_uploadsJsonAndFileAsMultipart() throws Exception {
        // The content includes a zero byte, 0xff, CR LF and two dashes, so the comparison below
        // shows that the file part reached the server byte for byte and was not treated as text.
        byte[] bytes = {0, 1, 2, (byte) 0xff, '\r', '\n', '-', '-'};
        File file = new File(context.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);
        HttpUtils.postUrlWithFile(context, "client/waimai/msg/sendimgmsg", "{\"order_id\":\"10002\"}",
                file.getAbsolutePath(), false, recorder());
        TestBackend.await(() -> events.size() == 2);
        assertEquals("success client/waimai/msg/sendimgmsg main", events.get(1));
        assertTrue(body, body.contains("\"error\":\"0\""));

        post("client/waimai/msg/getmsgitems", "{\"page\":1,\"limit\":10,\"order_id\":\"10002\"}");
        // Pages list the newest message first, so item 0 is the image just uploaded.
        MessageBean newest = new Gson().fromJson(body, ContactMsgRespBean.class).data.items.get(0);
        assertEquals("image", newest.msg_type);
        assertTrue(newest.content, newest.content.endsWith("photo.jpg"));
        // Reads the stored file back through the URL in the message content and compares it with
        // what was written.
        try (InputStream in = new URL(newest.content).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) out.write(b);
            assertArrayEquals(bytes, out.toByteArray());
        }
    }

    @Test
    public void httpErrorAndUnreachableServer_reportError() {
        // An unknown path still ends in exactly one error event on the main thread, with no
        // success event.
        post("client/no/such/api", "{}");
        assertEquals(Arrays.asList("before", "error main"), events);

        // With the server gone the connection fails, and that failure is reported the same way as
        // an HTTP error.
        backend.server.stop();
        post("client/waimai/phrase/items", "{}");
        assertEquals(Arrays.asList("before", "error main"), events);
    }
}
