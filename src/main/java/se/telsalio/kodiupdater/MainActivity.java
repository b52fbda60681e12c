/*
 * Finds which build of the package named by KODI_PACKAGE_NAME is installed and which APK is newest
 * on the selected mirror channel, then downloads and installs it. refreshVersions starts a
 * background thread that reads the installed version and scrapes the channel listing, and each
 * result is pushed to a TextView through runOnUiThread. downloadAndInstall records the target file
 * name in preferences, enqueues a DownloadManager request and registers onCompleteDownload. When
 * that download finishes, installKodi opens the APK and registers onCompleteInstall, which records
 * the installed version, empties the download folder and refreshes. newestVersion, fullURL,
 * downloadId and downloadDir are the fields shared across these steps.
 */
package se.telsalio.kodiupdater;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {

    private String buildChannelURL;
    /**
     * Written on the version thread and read on the UI thread when a download starts, hence
     * volatile; it stays null when the listing held no matching APK.
     */
    private volatile String fullURL;
    private String newestVersion;
    private String installedVersion;
    private String downloadDir;
    /**
     * Holds the id returned by enqueue, so the completion receiver can tell this download apart
     * from any other.
     */
    private long downloadId;

    private final String KODI_MIRRORS_URL = "https://mirrors.kodi.tv/";
    private final String KODI_ANDROID_URL = "android/";
    private final String KODI_NIGHTLIES_URL = "nightlies/";
    private final String KODI_RELEASES_URL = "releases/";
    private final String KODI_SNAPSHOTS_URL = "snapshots/";
    private final String KODI_APK_FILE_START = "kodi-";
    private final String APK_FILE_EXTENSION = ".apk";
    private final String KODI_PACKAGE_NAME = "org.xbmc.kodi";

    private final String DATA_KEY_BUILD_CHANNEL = "build_channel";
    private final String DATA_KEY_INSTALLED_VERSION = "installed_version";
    private final String DATA_KEY_DOWNLOADED_VERSION = "downloaded_version";
    private final String DOWNLOAD_DIR = "kodi_updater/";

    private final String FILE_PATH = "file://";
    private final String CPU_ARM = "arm";
    private final String CPU_X86 = "x86";

    /**
     * DOWNLOAD_COMPLETE is broadcast for every download, not just this app's.
     */
    private final BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The -1 default covers a broadcast without an id extra; only the id stored by
            // downloadAndInstall starts the install.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                installKodi();
            }
        }
    };

    private final BroadcastReceiver onCompleteInstall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Package broadcasts arrive for every app added or replaced; the data is a "package:"
            // URI whose scheme-specific part is the package name.
            if (!KODI_PACKAGE_NAME.equals(intent.getData().getSchemeSpecificPart())) {
                return;
            }
            // Copies the downloaded APK file name into the installed key, and getInstalledVersion
            // prefers it over the PackageManager versionName from then on.
            writeData(DATA_KEY_INSTALLED_VERSION, readData(DATA_KEY_DOWNLOADED_VERSION, ""));
            purgeDirectory(new File(downloadDir.replaceAll(FILE_PATH, "")));
            refreshVersions(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Start loading the ad in the background.
        AdView adView = findViewById(R.id.settingsAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Must run before any download or install, since both build their URIs from downloadDir.
        initGlobalData();
        refreshVersions(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is only registered once a download or install has started; unregistering
        // one that was never registered throws IllegalArgumentException, which is ignored.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {onCompleteDownload, onCompleteInstall}) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            setContentView(R.layout.activity_settings);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initGlobalData() {
        // Yields a file URI string ending in DOWNLOAD_DIR's trailing slash, so an APK file name
        // can be appended directly.
        downloadDir = FILE_PATH + Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + DOWNLOAD_DIR;
    }

    public void openSettingsActivity(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.activity_settings);
                // Defaults to the releases channel when nothing is stored; the stored value is the
                // URL path segment itself.
                buildChannelURL = readData(DATA_KEY_BUILD_CHANNEL, KODI_RELEASES_URL);
                Log.i("openSettingsActivity", buildChannelURL);
                // A switch on a String compares with equals; a releases value or any unknown value
                // falls to the default branch.
                switch (buildChannelURL) {
                    case KODI_NIGHTLIES_URL:
                        ((RadioGroup)findViewById(R.id.buildChannelRadioGroup)).check(R.id.nightliesRadioButton);
                        break;
                    case KODI_SNAPSHOTS_URL:
                        ((RadioGroup)findViewById(R.id.buildChannelRadioGroup)).check(R.id.snapshotsRadioButton);
                        break;
                    default:
                        ((RadioGroup)findViewById(R.id.buildChannelRadioGroup)).check(R.id.releasesRadioButton);
                        break;

                }
            }
        });
    }

    public void openMainActivity(View view) {
        setContentView(R.layout.activity_main);
        refreshVersions(null);
    }

    public void refreshVersions(View view) {
        // The package lookup and the network fetch stay off the UI thread; installed version
        // first, then newest.
        Thread versionThread = new Thread(new Runnable() {
            public void run() {
                getInstalledVersion();
                getNewestVersion();
            }
        });
        versionThread.start();
    }

    /**
     * These handlers store the path segment that getNewestVersion reads on the next refresh.
     */
    public void setNightliesBuildChannel(View view) {
        writeData(DATA_KEY_BUILD_CHANNEL, KODI_NIGHTLIES_URL);
    }

    public void setSnapshotsBuildChannel(View view) {
        writeData(DATA_KEY_BUILD_CHANNEL, KODI_SNAPSHOTS_URL);
    }

    public void setReleaseBuildChannel(View view) {
        writeData(DATA_KEY_BUILD_CHANNEL, KODI_RELEASES_URL);
    }

    public void downloadAndInstall(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // DownloadManager needs the destination folder to exist; the prefix is
                    // stripped to get a filesystem path.
                    createDirIfNotExists(downloadDir.replaceAll(FILE_PATH, ""));
                    Log.i("downloadAndInstall", fullURL);
                    // Saved before enqueueing so installKodi can rebuild the file path after the
                    // completion broadcast.
                    writeData(DATA_KEY_DOWNLOADED_VERSION, newestVersion);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fullURL));
                    request.setDescription(newestVersion);
                    request.setTitle(newestVersion);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    Log.i("downloadAndInstall", downloadDir + newestVersion);
                    // The destination is the folder plus the file name taken from the listing, the
                    // same path installKodi opens.
                    request.setDestinationUri(Uri.parse(downloadDir+newestVersion));

                    // set intent and start download
                    registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns at once; completion is reported later through
                    // onCompleteDownload.
                    downloadId = manager.enqueue(request);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void installKodi() {
        String downloadedVersion = readData(DATA_KEY_DOWNLOADED_VERSION, "");
        try {
            Log.i("installKodi", downloadDir + downloadedVersion);
            // ACTION_VIEW with the APK MIME type passes the file to the system package installer.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.parse(downloadDir+downloadedVersion), "application/vnd.android.package-archive");
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // data scheme must be specified
            iFilter.addDataScheme("package");
            // register the receiver
            registerReceiver(onCompleteInstall,iFilter);
            // The receiver is registered before the installer starts, so an add or replace
            // broadcast is not missed.
            startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getInstalledVersion() {
        final String installedFromPackageManager = getInstalledFromPackageManager();
        // A stored value wins; PackageManager is used only when preferences are empty, and the NA
        // string only when both are empty.
        installedVersion = readData(DATA_KEY_INSTALLED_VERSION, "");

        Log.i("getInstalledVersion", installedFromPackageManager);
        Log.i("getInstalledVersion", installedVersion);

        if ("".equals(installedVersion)) {
            if (!"".equals(installedFromPackageManager)) {
                installedVersion = installedFromPackageManager;
            } else {
                installedVersion = getString(R.string.NA);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TextView) findViewById(R.id.ivValueTextView)).setText(installedVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getNewestVersion() {
        buildChannelURL = readData(DATA_KEY_BUILD_CHANNEL, KODI_RELEASES_URL);

        // Combines mirror root, channel, android segment and CPU folder, e.g. mirror + "releases/"
        // + "android/" + "arm" + "/".
        String channelURL = KODI_MIRRORS_URL + buildChannelURL + KODI_ANDROID_URL + getCPUType() + "/";
        Log.i("fullURL", channelURL);
        newestVersion = getNewestVersionFromURL(channelURL);
        Log.i("newestVersion", newestVersion);
        // A result equal to the NA string means no APK was found, so no download URL is set.
        fullURL = getString(R.string.NA).equals(newestVersion) ? null : channelURL + newestVersion;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TextView) findViewById(R.id.avValueTextView)).setText(newestVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the first link in document order that looks like an APK, so the result depends on
     * how the listing orders its entries; on an IOException it returns the NA string.
     */
    private String getNewestVersionFromURL(String URL) {
        String strNewestVersion = getString(R.string.NA);
        try {
            Document docHTML = Jsoup.connect(URL).get();
            Elements elementsHtml = docHTML.getElementsByAttribute("href");
            for(Element element : elementsHtml){
                // Matches the visible link text rather than the href value, and that text also
                // becomes the file name and download title.
                if(element.text().startsWith(KODI_APK_FILE_START) && element.text().endsWith(APK_FILE_EXTENSION)){
                    strNewestVersion = element.text();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strNewestVersion;
    }

    private String getInstalledFromPackageManager() {
        String strInstalledVersion = "";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(KODI_PACKAGE_NAME, 0);
            // If the package is not installed, the result stays "", which getInstalledVersion
            // reads as no installed version.
            strInstalledVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strInstalledVersion;
    }

    private String getCPUType() {
        String cpuType;
        // os.arch is lowercased and checked for "arm" or "aarch64", e.g. "aarch64" gives arm and
        // "i686" gives x86; any other value is treated as x86.
        if (System.getProperty("os.arch").toLowerCase(Locale.ENGLISH).matches(".*(arm|aarch64).*")) {
            cpuType = CPU_ARM;
        } else {
            cpuType = CPU_X86;
        }
        Log.i("getCPUType ", cpuType);
        return cpuType;
    }

    private void writeData(String dataNamn, String dataValue) {
        // getPreferences uses one file private to this activity; commit writes synchronously
        // before returning.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(dataNamn, dataValue);
        editor.commit();
    }

    private String readData(String dataNamn, String defValue) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Logs the stored value with an empty default, so the log does not show defValue.
        Log.i("readData", sharedPref.getString(dataNamn, ""));
        return sharedPref.getString(dataNamn, defValue);
    }

    private void createDirIfNotExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Deletes the contents of dir but not dir itself, so the folder can be reused by the next
     * download.
     */
    private void purgeDirectory(File dir) {
        Log.i("purgeDirectory", dir.getAbsolutePath());
        try {
            for (File file: dir.listFiles()) {
                // Subdirectories are emptied first because File.delete cannot remove a non-empty
                // directory.
                if (file.isDirectory()) purgeDirectory(file);
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
