/*
 * Tests for the detail screens that open from the history lists, driven through the inherited
 * host, steps and assertLogged helpers. Each test launches the app, opens a row, then asserts on
 * the text rendering of the screen and on logged intents and results. aroFile turns an ARO ID into
 * the local file path the app uses, so tests can check when that file appears, is kept or is
 * removed. Server-side conditions are set up by deleting or moving files in host.serverFolder
 * before the screen loads.
 */
package com.dorderio.sktar.history.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorderio.sktar.HostTest;
import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.SettingInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The detail screens, opened from their lists: GIF (with its bottom bar), image and screenshot.
 */
public class DetailTest extends HostTest {

    /**
     * Scans every stored record for a matching aroId and builds its path from that record's
     * aroURL.
     */
    private File aroFile(String aroId) {
        for (AroInfo aroInfo : AroDao.getInstance(host.app).queryAll()) {
            if (aroInfo.aroId.equals(aroId)) {
                return new File(AppFileUtil.getAroPath(aroId, aroInfo.aroURL));
            }
        }
        // No record with that ID: the test fails with the ID as its message.
        throw new AssertionError(aroId);
    }

    @Test
    public void gifShowsTogglesFullScreenAndDeletesItsFileOnClose() {
        host.launch();
        host.step("Contents");
        File gif = aroFile("a3");
        String screen = steps("row 0");
        // Row 0 of Contents is a3, shown as a 320x160 web view of the local file, followed by the
        // bottom bar with History selected.
        assertTrue(screen, screen.contains("<web: file://" + gif + " 320x160>\nDancer\nRelated link\nactibook://book/42\nShare\n[History] (selected)"));

        // Tapping the mask switches to full screen: the bar and the Share text go and a share icon
        // appears. Back leaves full screen and stays on the detail screen.
        screen = steps("id gif_view_mask");
        assertTrue(screen, screen.contains("<share_icon>") && !screen.contains("[History]") && !screen.contains("Share\n"));
        screen = steps("back");
        assertTrue(screen, screen.contains("Share\n[History]") && !screen.contains("<share_icon>"));

        // Rotating to landscape gives the same full-screen layout, and portrait brings the bar
        // back.
        screen = steps("landscape");
        assertTrue(screen, screen.contains("<share_icon>") && !screen.contains("[History]"));
        screen = steps("portrait");
        assertTrue(screen, screen.contains("[History]"));

        steps("Share");
        // The shared text is the content's text, a CRLF, then the GIF's URL on the server.
        assertLogged("-> opened android.intent.action.SEND {android.intent.extra.TEXT=Dancing\r\n" + host.server.getBaseUrl()
                + "files/anim_a3.gif}");
        // The downloaded file exists while the screen is open, but it is gone once the screen
        // closes back to the history list.
        assertTrue(gif.isFile());
        screen = steps("back", "back");
        assertTrue(screen, screen.startsWith("== HistoryFragmentActivity =="));
        assertFalse(gif.exists());
    }

    @Test
    public void gifWithTheZhDatabaseReusesAndKeepsItsFile() throws IOException {
        // Written with commit before launch, so the zh setting is already stored when the app
        // starts.
        host.app.getSharedPreferences(SettingInfo.PREFERENCES, 0).edit().putString(SettingInfo.KEY_DATA_BASE, "zh").commit();
        host.launch();
        host.step("Contents");
        File gif = aroFile("a3");
        gif.getParentFile().mkdirs();
        // The file is moved out of the server folder, so the server can no longer return it.
        // Showing it with no error dialog proves the saved file was reused.
        Files.move(new File(host.serverFolder, "files/anim_a3.gif").toPath(), gif.toPath());
        String screen = steps("row 0");
        assertTrue(screen, screen.contains("<web: file://" + gif + " 320x160>") && host.dialog() == null);
        steps("back");
        assertTrue(gif.isFile());
    }

    @Test
    public void failedDownloadSaysWhetherTheNetworkOrTheServerFailed() {
        // With both files removed the server answers 404, so rows 0 and 1 both show the server
        // error.
        new File(host.serverFolder, "files/anim_a3.gif").delete();
        new File(host.serverFolder, "files/pic_a1.png").delete();
        host.launch();
        host.step("Contents");
        String screen = steps("row 0");
        assertTrue(screen, screen.contains("-- dialog --\nThe content could not be loaded from the server.\n[OK]"));
        screen = steps("OK", "back", "row 1");
        assertTrue(screen, screen.contains("-- dialog --\nThe content could not be loaded from the server.\n[OK]"));

        // A null active network makes the app report no connection instead of a server failure.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = steps("OK", "back", "row 1");
        assertTrue(screen, screen.contains("-- dialog --\nNo network connection\nConnect to the network and try again.\n[OK]"));
        screen = steps("OK", "back", "row 0");
        assertTrue(screen, screen.contains("-- dialog --\nNo network connection\n"));
    }

    @Test
    public void bottomBarReturnsToHistoryOrScanOrOpensItsScreens() {
        host.launch();
        host.step("Contents");
        steps("row 0", "History");
        // History closes the detail screen with result 102.
        assertLogged("<- closed .history.detail.GifHistoryDetailActivity {aro_info=a3}, result 102");
        steps("row 0", "Push");
        assertLogged("-> opened .push.PushListActivity");
        steps("back", "row 0", "Setting");
        assertLogged("-> opened .setting.mobile.MobileSettingActivity");
        steps("back");
        host.launch();
        host.step("Contents");
        ((AppApplication) host.app).deviceType = 2;
        steps("row 0", "Setting");
        assertLogged("-> opened .setting.pad.PadSettingActivity");
        steps("back");
        host.launch();
        host.step("Contents");
        String screen = steps("row 0", "News");
        assertTrue(screen, screen.startsWith("== NewsActivity ==\nNews"));
        // Back from News closes the app, and Scan closes it directly.
        assertEquals("(the app has closed)\n", steps("back"));
        host.launch();
        host.step("Contents");
        assertEquals("(the app has closed)\n", steps("row 0", "Scan"));
    }

    @Test
    public void imageIsShownScaledAndSavedAsJpeg() throws IOException {
        host.launch();
        host.step("Contents");
        String screen = steps("row 1");
        assertTrue(screen, screen.contains("<image 320x240>"));
        assertTrue(aroFile("a1").length() > 0);

        // With the zh database a saved file that does not decode is loaded from the server.
        host.app.getSharedPreferences(SettingInfo.PREFERENCES, 0).edit().putString(SettingInfo.KEY_DATA_BASE, "zh").commit();
        // These bytes are not an image, and with invalid data disallowed Robolectric cannot decode
        // them. A 320x240 image with no dialog therefore shows it was fetched again.
        Files.write(aroFile("a1").toPath(), "partly written".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        screen = steps("back", "row 1");
        assertTrue(screen, screen.contains("<image 320x240>") && host.dialog() == null);
    }

    @Test
    public void screenshotIsShownSharedLinkedAndDroppedWhenGone() {
        host.launch();
        // Without the Contents step, row 1 is the screenshot shot_01.png.
        String screen = steps("row 1");
        assertTrue(screen, screen.contains("== SnapshotHistoryDetailActivity ==\n<image 282x470>\nshot_01.png\n[Share]\n"
                + "Related link\nhttp://example.com/poster\n"));
        steps("Share");
        assertLogged("-> opened android.intent.action.SEND {android.intent.extra.TEXT=Look at this poster, "
                + "android.intent.extra.STREAM=file://" + snapshotFile("shot_01.png"));
        steps("back", "http://example.com/poster");
        // The related link opens with a date query parameter appended.
        assertLogged("-> opened android.intent.action.VIEW http://example.com/poster?date=");

        // Once the screenshot file is deleted, leaving returns result 102 with
        // IS_IMAGE_FILE_EXISTS false, and the list no longer shows it.
        snapshotFile("shot_01.png").delete();
        screen = steps("back", "back");
        assertLogged("result 102 {IS_IMAGE_FILE_EXISTS=false, SNAOSHOT_NAME=shot_01.png}");
        assertFalse(screen, screen.contains("shot_01.png"));
    }
}
