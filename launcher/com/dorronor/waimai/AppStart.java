package com.dorronor.waimai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.dorronor.common.utils.HttpUtils;
import com.dorronor.waimai.service.MyMsgLooperService;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServer;

/**
 * The app's start in its host, Robolectric: starts the stub backend, opens an activity (LiveActivity unless one is
 * named, then its extras as key=value), lets the screen load from the server, and saves a PNG screenshot.
 * Usage: AppStart [ActivityName [key=value ...]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the spec travels as a system property.
        System.setProperty("app.start", String.join(" ", args).trim());
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String given = System.getProperty("app.start", "");
        String[] spec = (given.isEmpty() ? "LiveActivity" : given).split("\\s+");
        StubServer server = StubServer.start(0);
        HttpUtils.baseUrl = server.baseUrl();
        Intent intent = new Intent();
        intent.setClassName("com.dorronor.waimai", "com.dorronor.waimai.activity." + spec[0]);
        for (int i = 1; i < spec.length; i++) {
            String[] pair = spec[i].split("=", 2);
            intent.putExtra(pair[0], pair[1]);
        }
        // The host runs no service on bindService: it hands over the binder of a service that it has started.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyMsgLooperService.class),
                Robolectric.setupService(MyMsgLooperService.class).onBind(null));
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + spec[0] + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        server.stop();
    }
}
