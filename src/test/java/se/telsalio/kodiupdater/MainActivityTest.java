/*
 * Drives MainActivity under Robolectric against a local HTTPS mirror served from a per-test
 * temporary folder, then checks the two version labels, the refresh and settings flows, and the
 * download-to-install chain. Before each test, MirrorServer starts on a free port and this JVM's
 * HTTPS is routed through it, so the activity's unchanged mirror URL reaches the files that
 * publish wrote. Results from the activity's background work reach the screen only when the main
 * looper is idled. The await and click helpers do that idling, and await also polls, because the
 * versions arrive from another thread.
 */
package se.telsalio.kodiupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import mirror.MirrorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder for every test, so channels published by one test never show up in the next;
     * its root is the folder the mirror serves.
     */
    @Rule
    public TemporaryFolder mirrorFolder = new TemporaryFolder();

    /**
     * This is the proxy socket that MirrorServer.start returns. Closing it makes the accept loop
     * fail, which also stops the HTTPS server behind it, so stopMirror shuts down both.
     */
    private ServerSocket mirror;

    @Before
    public void startMirror() throws Exception {
        // Port 0 lets the OS pick a free port, so runs never clash on a fixed one; the chosen port
        // is read back from the socket on the next line.
        mirror = MirrorServer.start(mirrorFolder.getRoot(), 0);
        // This sets JVM-wide proxy properties and the default SSL socket factory, so every test
        // points them at its own fresh port before launching.
        MirrorServer.useFromThisJvm(mirror.getLocalPort());
    }

    @After
    public void stopMirror() throws IOException {
        mirror.close();
    }

    // The app picks its CPU folder from os.arch: both get the same files, so that any machine passes.
    private void publish(String channel, String... names) throws IOException {
        for (String cpu : new String[] {"arm", "x86"}) {
            File folder = new File(mirrorFolder.getRoot(), channel + "/android/" + cpu);
            folder.mkdirs();
            for (String name : names) {
                // Each file holds its own name as content, which is enough because the tests only
                // compare listed names.
                Files.write(new File(folder, name).toPath(), name.getBytes());
            }
        }
    }

    /**
     * Tests seed and inspect installed_version and build_channel through this private preferences
     * file named MainActivity, which the activity is expected to share.
     */
    private static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Registers a package under Kodi's name with the shadow package manager, so the activity finds
     * Kodi installed with this versionName.
     */
    private static void installPackage(String versionName) {
        PackageInfo kodi = new PackageInfo();
        kodi.packageName = "org.xbmc.kodi";
        kodi.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kodi);
    }

    private static MainActivity launch() {
        // Robolectric's setup runs create, start, resume and visible, so the views can be looked
        // up at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Runs the main looper until the versions thread has put the expected text on the screen.
    private static void await(Activity activity, int id, String expected) throws InterruptedException {
        String shown = null;
        // Polls for up to 10 seconds and idles the main looper every 20 ms. On timeout, the
        // assertEquals below fails and shows the last text seen, which is null if the view was not
        // found.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView view = activity.findViewById(id);
            shown = view == null ? null : view.getText().toString();
            if (expected.equals(shown)) {
                return;
            }
        }
        assertEquals(expected, shown);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheInstalledAndTheNewestBuild() throws Exception {
        installPackage("20.0");
        publish("releases", "kodi-20.1.apk", "kodi-20.2.apk");

        MainActivity activity = launch();

        // The server lists a folder highest name first, and kodi-20.2.apk sorts above
        // kodi-20.1.apk, so it is the newest. The installed label shows the package's versionName,
        // since nothing is recorded.
        await(activity, R.id.avValueTextView, "kodi-20.2.apk");
        await(activity, R.id.ivValueTextView, "20.0");

        // An arm64 phone's os.arch is aarch64: it gets the arm folder's build.
        Files.write(new File(mirrorFolder.getRoot(), "releases/android/arm/kodi-20.3-arm.apk").toPath(), new byte[1]);
        // os.arch is a JVM-wide property, so the finally block restores it and later tests see the
        // real value.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "aarch64");
        try {
            // Only the arm folder holds kodi-20.3-arm.apk, so showing it proves that aarch64 maps
            // to arm; the x86 folder's newest build is still kodi-20.2.apk.
            await(launch(), R.id.avValueTextView, "kodi-20.3-arm.apk");
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void installedVersionIsTheRecordedOneElseNA() throws Exception {
        installPackage("20.0");
        data().edit().putString("installed_version", "kodi-20.1.apk").commit();
        // The recorded installed_version must win over the package's versionName of 20.0.
        await(launch(), R.id.ivValueTextView, "kodi-20.1.apk");

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("org.xbmc.kodi");
        data().edit().clear().commit();
        await(launch(), R.id.ivValueTextView, "N/A");
    }

    @Test
    public void refreshShowsANewerBuild() throws Exception {
        // Publishing after launch only changes the folder. The label is expected to move to 20.2
        // only after the refresh click makes the activity list the mirror again.
        publish("releases", "kodi-20.1.apk");
        MainActivity activity = launch();
        await(activity, R.id.avValueTextView, "kodi-20.1.apk");

        publish("releases", "kodi-20.2.apk");
        click(activity, R.id.refreshButton);

        await(activity, R.id.avValueTextView, "kodi-20.2.apk");
    }

    @Test
    public void settingsSavesThePickedChannelAndBackShowsItsNewestBuild() throws Exception {
        publish("releases", "kodi-20.2.apk");
        publish("nightlies", "kodi-21.0-nightly.apk");
        publish("snapshots", "kodi-21.0-snapshot.apk");
        MainActivity activity = launch();
        await(activity, R.id.avValueTextView, "kodi-20.2.apk");

        // Opening the settings menu item must show the channel radio group, and back returns to
        // the main screen before the loop begins.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(activity.findViewById(R.id.buildChannelRadioGroup) != null);
        click(activity, R.id.backButton);

        int[] buttons = {R.id.nightliesRadioButton, R.id.snapshotsRadioButton, R.id.releasesRadioButton};
        String[] channels = {"nightlies/", "snapshots/", "releases/"};
        String[] newest = {"kodi-21.0-nightly.apk", "kodi-21.0-snapshot.apk", "kodi-20.2.apk"};
        int checked = R.id.releasesRadioButton;
        // Each round opens settings and expects the previous pick to still be checked, with
        // releases as the starting value. It then picks the next channel and expects build_channel
        // to be saved straight away as the folder prefix with a trailing slash. Back must then
        // show that channel's newest build. Ending on releases also checks switching back.
        for (int i = 0; i < buttons.length; i++) {
            click(activity, R.id.settingsButton);
            assertEquals(checked, ((RadioGroup) activity.findViewById(R.id.buildChannelRadioGroup)).getCheckedRadioButtonId());
            click(activity, buttons[i]);
            assertEquals(channels[i], data().getString("build_channel", null));
            click(activity, R.id.backButton);
            await(activity, R.id.avValueTextView, newest[i]);
            checked = buttons[i];
        }
    }

    @Test
    public void noBuildInTheChannelOrNoMirrorShowsNA() throws Exception {
        // Neither file is accepted as a build: one has the wrong ending and the other the wrong
        // start, so the channel must read as empty.
        publish("releases", "kodi-20.2.zip", "readme-20.2.apk");
        await(launch(), R.id.avValueTextView, "N/A");

        // With the proxy closed, nothing accepts the connection, so the lookup fails and the label
        // must still fall back to N/A.
        mirror.close();
        await(launch(), R.id.avValueTextView, "N/A");
    }

    @Test
    public void downloadInstallsTheNewestBuildAndEmptiesTheFolder() throws Exception {
        publish("releases", "kodi-20.2.apk");
        MainActivity activity = launch();
        await(activity, R.id.avValueTextView, "kodi-20.2.apk");

        click(activity, R.id.downloadButton);

        // The APK must go to a kodi_updater folder under public Downloads. The request's URI must
        // use whichever CPU folder this machine's os.arch selects, which is why the pattern
        // accepts arm or x86.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "kodi_updater");
        File apk = new File(folder, "kodi-20.2.apk");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getUri().toString().matches("https://mirrors\\.kodi\\.tv/releases/android/(arm|x86)/kodi-20\\.2\\.apk"));
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertTrue(folder.isDirectory());

        // The system's part: the download lands, then the installer reports the package.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The broadcast uses id 0, the id this test treats as the single enqueued request's.
        // Idling then lets the receiver start the installer.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // The installer is expected as a VIEW of the downloaded file, typed as an Android package
        // archive.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Once Kodi's package is reported as added, the installed label must show the downloaded
        // file name, the download folder must be left empty, and no stray file named file: may
        // appear in the working directory.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.xbmc.kodi")));
        await(activity, R.id.ivValueTextView, "kodi-20.2.apk");
        assertEquals(0, folder.list().length);
        assertFalse(new File("file:").exists());
    }
}
