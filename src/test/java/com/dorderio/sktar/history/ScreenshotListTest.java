/*
 * Tests the screenshot tab through AppHost on a device seeded with shot_01.png and shot_02.png.
 * Tests delete screenshot files inside or outside the app, add images and rows, and install a
 * package. They then check the rendered rows and dialogs, the number of stored snapshot rows and
 * the logged intents the list opens.
 */
package com.dorderio.sktar.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.dorderio.sktar.HostTest;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.util.StatiaUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The screenshot tab: ImageListFragment and ImageListAdapter with their tasks.
 */
public class ScreenshotListTest extends HostTest {

    /**
     * The text of shot_01's row after its image: time, file name, Share button, the related-link
     * label and the link.
     */
    private static final String ROW_01 = "2026-12-10 09:01 | shot_01.png | [Share] | Related link | http://example.com/poster";

    /**
     * Counts the snapshot rows currently stored, read through SnapshotDao.
     */
    private int storedSnapshots() {
        return SnapshotDao.getInstance(host.app).queryAll().size();
    }

    @Test
    public void listShowsRowsAndDropsGoneFilesOnOpenAndResume() {
        // Deleted before launch, so opening the list drops both its row and its stored entry.
        snapshotFile("shot_02.png").delete();
        host.launch();
        String screen = steps("Screenshots");
        assertTrue(screen, screen.contains("row 0: <image 320x213> | " + ROW_01 + "\n"));
        assertFalse(screen, screen.contains("row 1"));
        assertEquals(1, storedSnapshots());

        // Gone while the screen is away: dropped when it resumes.
        steps("Share");
        // Deleted while the share target is on top; back resumes the list, which drops the row and
        // its stored entry.
        snapshotFile("shot_01.png").delete();
        screen = steps("back");
        assertFalse(screen, screen.contains("row 0"));
        assertEquals(0, storedSnapshots());
    }

    @Test
    public void editSelectsAndDeleteAsksThenDeletes() {
        host.launch();
        // In edit mode, row 0 and then a tap on the link text select both rows. The link's row
        // shows as row 1, which is shot_01.
        String screen = steps("Screenshots", "Edit", "row 0", "http://example.com/poster");
        assertTrue(screen, screen.contains("[Delete]\n"));
        assertTrue(screen, screen.contains("row 1: <image 320x213> | <delete_flag> | " + ROW_01));

        // A second tap deselects, the share button selects too, and leaving edit clears all.
        screen = steps("row 0", "row 0", "Done");
        assertFalse(screen, screen.contains("<delete_flag>"));
        assertTrue(screen, screen.contains("[Delete] (disabled)"));

        // The share button selects row 0 in edit mode. "No" and then back each dismiss a confirm
        // dialog, so both screenshots stay stored.
        steps("Edit", "row 0", "Share@1", "Delete", "No", "Delete", "back");
        assertEquals(null, host.dialog());
        assertEquals(2, storedSnapshots());

        screen = steps("Delete", "Yes");
        // Once both are deleted no row is printed, and Delete is disabled again with nothing
        // selected.
        assertEquals("row 0 and 1 collapse away", -1, screen.indexOf("row 0"));
        assertTrue(screen, screen.contains("[Delete] (disabled)"));
        assertFalse(snapshotFile("shot_01.png").exists() || snapshotFile("shot_02.png").exists());
        assertEquals(0, storedSnapshots());
    }

    @Test
    public void shareWaitsForResumeAndReportsAGoneFile() {
        host.launch();
        // A quick double tap logs one SEND with the caption text and the file as a stream. After
        // back, a single tap opens the share target again.
        steps("Screenshots", "Share@1*2");
        assertLogged("-> opened android.intent.action.SEND {android.intent.extra.TEXT=Look at this poster, "
                + "android.intent.extra.STREAM=file://" + snapshotFile("shot_01.png"));
        String screen = steps("back", "Share@1");
        assertTrue(screen, screen.startsWith("(an outside app shows"));

        steps("back");
        snapshotFile("shot_02.png").delete();
        // The missing file shows "Image not found", and OK removes its row.
        screen = steps("Share@0");
        assertTrue(screen, screen.contains("Image not found"));
        screen = steps("OK");
        assertFalse(screen, screen.contains("shot_02.png"));
    }

    @Test
    public void coverIsCroppedFromScreenshotsNarrowerThanTheScreenOrOfTheCropSize() throws IOException {
        // A 200x300 image is narrower than the 320-pixel-wide list and a 320x213 image already has
        // the crop size. The narrow one shows at 200x133, since 200 * 213 / 320 is 133.1.
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", snapshotFile("shot_03.png"));
        ImageIO.write(new BufferedImage(320, 213, BufferedImage.TYPE_INT_RGB), "png", snapshotFile("shot_04.png"));
        host.sql("INSERT INTO snapshot (fileName, aroId, generateTime) VALUES ('shot_03.png', 'a2', '2026-12-12 08:00');\n"
                + "INSERT INTO snapshot (fileName, aroId, generateTime) VALUES ('shot_04.png', 'a2', '2026-12-13 08:00');");
        host.launch();
        String screen = host.screen();
        assertTrue(screen, screen.contains("row 0: <image 320x213> | 2026-12-13 08:00 | shot_04.png | [Share]\n"
                + "row 1: <image 200x133> | 2026-12-12 08:00 | shot_03.png | [Share]\n"));
        // Two seeded rows plus the two inserted ones.
        assertEquals(4, storedSnapshots());
    }

    @Test
    public void relatedLinkOpensDatedLinkOrActiBook() {
        host.launch();
        steps("Screenshots", "http://example.com/poster");
        // The related link opens with a date query added.
        assertLogged("-> opened android.intent.action.VIEW http://example.com/poster?date=");

        host.sql("UPDATE aro SET linkAddress = 'actibook://book/1' WHERE aroId = 'a1'");
        // The first back closes the browser and the second closes the history screen, so the next
        // launch reads the changed link.
        steps("back", "back");
        host.launch();
        steps("Screenshots", "actibook://book/1");
        // Without the ActiBook package the link opens its market page, and once the package is
        // installed it opens in that package.
        assertLogged("-> opened android.intent.action.VIEW market://details?id=" + StatiaUtil.ACTIBOOK_PACKAGE);

        PackageInfo actiBook = new PackageInfo();
        actiBook.packageName = StatiaUtil.ACTIBOOK_PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(actiBook);
        steps("back", "actibook://book/1");
        assertLogged("-> opened android.intent.action.VIEW actibook://book/1 in " + StatiaUtil.ACTIBOOK_PACKAGE);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void rowOpensDetailOrReportsAGoneFile() {
        host.launch();
        steps("Screenshots", "row 1");
        // The detail screen gets the screenshot's content, caption, link and file name.
        assertLogged("-> opened .history.detail.SnapshotHistoryDetailActivity {OPEN_LINK_MODE=, aro_info=a1, "
                + "SNS_MESSAGE=Look at this poster, ARO_LINK=http://example.com/poster, SNAOSHOT_NAME=shot_01.png}");

        steps("back");
        snapshotFile("shot_02.png").delete();
        // Tapping the row whose file is gone shows the "Image not found" dialog.
        String screen = steps("row 0");
        assertTrue(screen, screen.contains("Image not found"));
        // The list redrawn while the sync runs still shows its rows as they were.
        host.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The sync has run but its results are still queued, so the redrawn list still shows both
        // rows.
        host.runTasksAndRedrawList();
        screen = host.screen();
        assertTrue(screen, screen.contains("row 0: <image 320x213> | 2026-12-11 12:30 | shot_02.png | [Share]\n"
                + "row 1: <image 320x213> | " + ROW_01));
        // Settling delivers the sync's results, which drop shot_02's row and leave one stored
        // snapshot.
        host.settle();
        screen = host.screen();
        assertFalse(screen, screen.contains("shot_02.png"));
        assertEquals(1, storedSnapshots());
    }
}
