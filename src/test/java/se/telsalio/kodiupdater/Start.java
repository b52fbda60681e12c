/*
 * Runs MainActivity once against a local mirror that serves the sample folder, then prints both
 * version labels instead of asserting anything.
 */
package se.telsalio.kodiupdater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import mirror.MirrorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start, not a test: it serves the sample folder in stubs/ with the mirror stand-in, launches
// MainActivity in Robolectric as Android does, and runs its main looper until both versions are shown.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS choose the port. The returned proxy socket is never closed here.
        MirrorServer.useFromThisJvm(MirrorServer.start(new File("stubs/mirror/sample"), 0).getLocalPort());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView installed = activity.findViewById(R.id.ivValueTextView);
        TextView newest = activity.findViewById(R.id.avValueTextView);
        // Stops once both labels have text, or after 500 rounds of 20 ms (about 10 seconds); a
        // label that is still empty then prints as empty.
        for (int i = 0; i < 500 && (installed.length() == 0 || newest.length() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Installed version: " + installed.getText() + ", newest version: " + newest.getText());
    }
}
