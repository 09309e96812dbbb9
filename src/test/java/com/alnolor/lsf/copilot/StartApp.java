/*
 * Starts a LocalServer that reports this build's own version, so no update prompt appears, and
 * runs the menu screen as a launch would. It then draws the menu's window into a bitmap and saves
 * it as target/menu.png. Native graphics mode makes the drawing produce real pixels.
 */
package com.alnolor.lsf.copilot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import server.LocalServer;

/** The README's start command: the replacement server, then MenuActivity as the host launches it; writes target/menu.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File version = File.createTempFile("version", ".txt");
        Files.write(version.toPath(), BuildConfig.VERSION_NAME.getBytes("UTF-8"));
        // The version file also serves as the APK, and no link codes are known.
        LocalServer server = new LocalServer(0, version, version, new HashMap<String, Integer>());
        System.setProperty("copilot.server", "http://127.0.0.1:" + server.getPort());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = menu.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream doesn't create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        System.clearProperty("copilot.server");
    }
}
