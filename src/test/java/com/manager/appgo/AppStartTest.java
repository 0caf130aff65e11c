/*
 * Boots the app under Robolectric on a 360 by 640 dp screen with mounted storage and two installed
 * apps, then checks the application's main-process set-up and starts whatever activity the
 * manifest's launch intent names. After running the looper until the scan text shows, it prints
 * every visible text, checks the count and the button, and renders the window to a PNG file.
 * Native graphics mode is what makes the drawn pixels real.
 */
package com.manager.appgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.manager.appgo.analyzer.UsageAnalyzer;
import com.manager.appgo.app.AppApplication;
import com.manager.appgo.app.AppPrefs;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Job 1, and the README's start command: the manifest's application and launcher activity start
 * as on a device; the main screen's texts are printed and its picture written to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void startsApplicationAndLauncherScreen() throws Exception {
        Device.mountStorage(2000000, 500000);
        Device.install("com.example.maps", "Maps", false, 4000, 30000000);
        Device.install("com.android.settings", "Settings", true, 8000, 9000000);

        // the application's main-process set-up
        AppApplication application = AppApplication.getInstance();
        // The application that Robolectric built from the manifest must be the same object that
        // AppApplication keeps as its instance.
        assertSame(Device.context(), application);
        assertNotNull(PushAgent.getInstance(application).getMessageHandler());
        assertEquals(UsageAnalyzer.STATE_DONE, UsageAnalyzer.getInstance().getState());
        assertTrue(AppPrefs.getInstance().isPush());

        Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // The class comes from the launch intent rather than from a fixed name, so the test
        // follows whatever launcher the manifest declares.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity main = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        Device.idleUntil(() -> Device.texts(main.getWindow().getDecorView()).toString()
                .contains("Installed apps"));

        View screen = main.getWindow().getDecorView();
        List<String> texts = Device.texts(screen);
        for (String text : texts) {
            System.out.println(text);
        }
        // Three apps: Maps, Settings and the app's own package, which Device.install also
        // registers; Settings counts although it is a system app, because the main screen's scan
        // covers every package.
        assertTrue(texts.contains("Installed apps: 3\nNew since the first scan: 0"));
        assertTrue(texts.contains("Analyze"));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the stream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }

        // preferences are kept, which they are only after the application set them up
        AppPrefs.getInstance().setPush(false);
        assertFalse(AppPrefs.getInstance().isPush());
    }
}
