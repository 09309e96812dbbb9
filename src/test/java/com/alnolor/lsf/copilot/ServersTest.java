/*
 * Tests the app's update check, APK download and account linking against a LocalServer started on
 * a free port for each test, with the app pointed at it through the copilot.server property. Each
 * test starts a screen, then waits on the main looper until the dialog, popup text or started
 * activity it expects appears, because replies come from real HTTP calls on background threads.
 * The version file is empty until a test writes one.
 */
package com.alnolor.lsf.copilot;

import static com.alnolor.lsf.copilot.Screens.click;
import static com.alnolor.lsf.copilot.Screens.idle;
import static com.alnolor.lsf.copilot.Screens.openMap;
import static com.alnolor.lsf.copilot.Screens.popupView;
import static com.alnolor.lsf.copilot.Screens.prefs;
import static com.alnolor.lsf.copilot.Screens.startMenu;
import static com.alnolor.lsf.copilot.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.LocalServer;

/** The jobs that talk to a server, against the replacement server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    LocalServer server;
    File version;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        version = File.createTempFile("version", ".txt");
        File apk = File.createTempFile("copilot", ".apk");
        Files.write(apk.toPath(), "new apk".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which getPort reads back. Code ABC123 links
        // user 42, which the link test expects.
        server = new LocalServer(0, version, apk, Collections.singletonMap("ABC123", 42));
        System.setProperty("copilot.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("copilot.server");
    }

    private static AlertDialog waitForDialog() throws Exception {
        // The latest dialog shown anywhere in the test; null until one is shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anotherVersionPromptsThenDownloadsAndOpensTheInstaller() throws Exception {
        Files.write(version.toPath(), "1.200".getBytes("UTF-8"));
        // With storage access already granted, the update prompt comes first. The next test shows
        // the permission dialog that comes otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = startMenu();
        AlertDialog prompt = waitForDialog();
        assertEquals("Update Available", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The install screen is looked for only once the download dialog has closed.
        waitFor(() -> !menu.downloadDialog.isShowing());
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under this authority, and the saved file must hold
        // exactly the bytes the server sent.
        assertEquals("com.alnolor.lsf.copilot.provider", install.getData().getAuthority());
        File apk = new File(menu.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "copilot.apk");
        assertEquals("new apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

        List<Runnable> slowServer = new ArrayList<>(); // the map opens before the version comes
        // AsyncTasks started while the menu and the map open are held instead of run. They then
        // run here on the test thread, only after the map screen is up, so the reply arrives while
        // the map is showing.
        ShadowPausedAsyncTask.overrideExecutor(slowServer::add);
        MapActivity map = openMap().get();
        // null puts the normal executor back before the held tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        slowServer.forEach(Runnable::run);
        // A dialog other than the first prompt shows that the late reply still prompted, and its
        // install must start from the map.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(map).getNextStartedActivity().getType());
    }

    @Test
    public void withoutStorageAccessItAsksAndOnGrantPrompts() throws Exception {
        Files.write(version.toPath(), "1.200".getBytes("UTF-8"));
        MenuActivity menu = startMenu();
        AlertDialog ask = waitForDialog();
        assertEquals("Storage Permission", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric only records the request, so the test delivers the user's grant itself, with
        // the same code 786.
        assertEquals(786, shadowOf(menu).getLastRequestedPermission().requestCode);
        menu.onRequestPermissionsResult(786, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theSameVersionOrNoServerShowsNothing() throws Exception {
        Files.write(version.toPath(), BuildConfig.VERSION_NAME.getBytes("UTF-8"));
        startMenu();
        // The second case: with the server gone, the version request fails.
        server.stop();
        startMenu();
        // waitFor can't wait for nothing to happen, so the looper is idled for about a second
        // before checking that no dialog was ever shown.
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theLinkCodeIsCheckedByTheServerAndLogoutUnlinks() throws Exception {
        MapActivity map = openMap().get();
        click(map, R.id.code_button);
        // A verify made while port 9 is set can't reach any server. After a second the real port
        // is back, and the later verifies must still work.
        System.setProperty("copilot.server", "http://127.0.0.1:9"); // the server can't be reached, then can
        popupView().findViewById(R.id.verify).performClick();
        Thread.sleep(1000);
        System.setProperty("copilot.server", "http://127.0.0.1:" + server.getPort());
        ((EditText) popupView().findViewById(R.id.code_txt)).setText("WRONG");
        popupView().findViewById(R.id.verify).performClick();
        TextView msg = popupView().findViewById(R.id.msg);
        waitFor(() -> msg.getText().toString().equals("This code is not valid."));

        ((EditText) popupView().findViewById(R.id.code_txt)).setText("ABC123");
        popupView().findViewById(R.id.verify).performClick();
        waitFor(() -> msg.getText().toString().equals("Thanks for registering your app."));
        // The linked user id, 42, is stored in preferences.
        assertEquals(42, prefs().getInt("userid", 0));

        click(map, R.id.code_button);
        Button logout = popupView().findViewById(R.id.verify);
        // While linked, the popup's verify button reads Logout.
        assertEquals("Logout", logout.getText().toString());
        logout.performClick();
        waitFor(() -> !App.popup.isShowing());
        // The default of -1 means this passes only if 0 was stored, not if the key is missing.
        assertEquals(0, prefs().getInt("userid", -1));
        assertFalse(App.isSynching);
    }
}
