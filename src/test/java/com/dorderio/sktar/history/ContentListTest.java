/*
 * Tests the contents tab by driving the app through AppHost. Each test changes the seeded data or
 * preferences with sql() or setting(), or writes server files, then launches, taps "Contents" and
 * reads the rendered screen. The results are also checked in the stored aro rows, in the files
 * under each content's folder and in the ids the server received for deletion.
 */
package com.dorderio.sktar.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorderio.sktar.HostTest;
import com.dorderio.sktar.R;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.PushInfo;
import com.dorderio.sktar.entity.SettingInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The contents tab: ContentListFragment and ContentsAdapter with GetAroInfoTask, ContentCoverTask
 * and DeleteVideoTask, against the server stand-in.
 */
public class ContentListTest extends HostTest {

    /**
     * Maps each stored row by aroId, read fresh from AroDao, so checks see what the app wrote. A
     * duplicated id would keep the last row read.
     */
    private Map<String, AroInfo> stored() {
        Map<String, AroInfo> stored = new HashMap<String, AroInfo>();
        for (AroInfo aroInfo : AroDao.getInstance(host.app).queryAll()) {
            stored.put(aroInfo.aroId, aroInfo);
        }
        return stored;
    }

    /**
     * Writes one string preference directly; mode 0 is MODE_PRIVATE.
     */
    private void setting(String file, String key, String value) {
        host.app.getSharedPreferences(file, 0).edit().putString(key, value).commit();
    }

    @Test
    public void rowsShowNameDateAndDownloadedCoverOrPlaceholder() {
        // With no thumbnail URL, a1's row shows the thumb_noimage placeholder instead of a
        // downloaded image.
        host.sql("UPDATE aro SET thumbnailURL = '' WHERE aroId = 'a1'");
        // Built outside the host's stack and never settled, so its sync task still waits on the
        // paused executor and the progress bar and mask are still visible.
        HistoryFragmentActivity syncing = Robolectric.buildActivity(HistoryFragmentActivity.class).setup().get();
        assertEquals(View.VISIBLE, syncing.findViewById(R.id.content_progress).getVisibility());
        assertEquals(View.VISIBLE, syncing.findViewById(R.id.content_list_mask).getVisibility());
        // launch() settles, so by the assertions below the sync has run and no "(loading)"
        // remains.
        host.launch();
        host.step("Contents");
        String screen = host.screen();
        // Rows run Dancer (a3), Poster (a1), Jingle (a2): a3 shows its downloaded 120x90 cover, a1
        // the placeholder and a2 the sound icon.
        assertTrue(screen, screen.contains("row 0: <image 120x90> | Dancer | 2026-12-11 09:00\n"
                + "row 1: <thumb_noimage> | Poster | 2026-12-10 09:00\n"
                + "row 2: <thumbnail_sound_transeparent2x> | Jingle | 2026-12-09 09:00\n"));
        assertFalse(screen, screen.contains("(loading)"));
        // The cover downloaded for a3 is kept at the path built from its id and thumbnail URL.
        assertTrue(new File(AppFileUtil.getThumnailPath("a3", stored().get("a3").thumbnailURL)).isFile());
    }

    @Test
    public void syncAppliesTheServersChanges() throws IOException {
        // a4 and a5 start shared and public; a6 leaves those columns unset.
        host.sql("INSERT INTO aro (aroId, aroType, aroName, updateTime, isShare, isPublic) VALUES "
                + "('a4', '4', 'Flagged', 't', '1', '1');\n"
                + "INSERT INTO aro (aroId, aroType, aroName, updateTime, isShare, isPublic) VALUES "
                + "('a5', '4', 'Retyped', 't', '1', '1');\n"
                + "INSERT INTO aro (aroId, aroType, aroName, updateTime) VALUES ('a6', '4', 'Forgotten', 't');");
        setting(SettingInfo.PREFERENCES, SettingInfo.KEY_DATA_BASE, "zh");
        File oldThumbnail = new File(AppFileUtil.getThumnailPath("a1", stored().get("a1").thumbnailURL));
        File otherFile = new File(AppFileUtil.getAroFoldPath("a1"), "other");
        File forgottenFile = new File(AppFileUtil.getAroFoldPath("a6"), "other");
        // One-byte files: a1's current thumbnail, another file in a1's folder and a file in a6's
        // folder, to see which the sync removes.
        for (File file : new File[] { oldThumbnail, otherFile, forgottenFile }) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] { 1 });
        }
        // Single quotes are turned into double quotes to make JSON. Each entry tests one case: a1
        // renamed with a new thumbnail, a2 with deleteFlag 1, a3 with share and send flags, a4
        // with deleteFlag 3, a5 retyped and a6 with history 0.
        Files.write(new File(host.serverFolder, "aro.json").toPath(), ("["
                + "{'aroId': 'a1', 'aroType': '0', 'aroName': 'Poster 2', 'aroUrl': '${base}files/pic_a1.png',"
                + " 'thumbnailURL': '${base}files/thumb_new.png', 'updateTime': '2026-12-15 08:00:00', 'history': '1'},"
                + "{'aroId': 'a2', 'deleteFlag': '1'},"
                + "{'aroId': 'a3', 'updateTime': '2026-12-01 10:00:00', 'share': '0', 'sendFlag': '2'},"
                + "{'aroId': 'a4', 'updateTime': 't', 'deleteFlag': '3'},"
                + "{'aroId': 'a5', 'aroType': '0', 'aroName': 'Retyped 2', 'updateTime': 'u'},"
                + "{'aroId': 'a6', 'aroType': '4', 'aroName': 'Forgotten', 'updateTime': 'u', 'history': '0'}]")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        host.launch();
        host.step("Contents");
        Map<String, AroInfo> stored = stored();

        AroInfo replaced = stored.get("a1");
        // The name comes from the server entry, while the type, marker id and last play time
        // checked are not taken from it.
        assertEquals(Arrays.asList("Poster 2", "100", "m1", "2026-12-10 09:00"),
                Arrays.asList(replaced.aroName, replaced.aroType, replaced.markerId, replaced.lastPlayTime));
        // The thumbnail from the old URL is removed, while the other file in a1's folder stays.
        assertFalse(oldThumbnail.exists());
        assertTrue(otherFile.exists());
        // history 0 is stored as isSaveHistory "0", and the file in a6's folder is removed.
        assertEquals("0", stored.get("a6").isSaveHistory);
        assertFalse(forgottenFile.exists());

        AroInfo deleted = stored.get("a2");
        // The row is kept but marked deleted, with share and public cleared and its URL emptied.
        assertEquals(Arrays.asList("1", "0", "0", ""),
                Arrays.asList(deleted.isDelete, deleted.isShare, deleted.isPublic, deleted.aroURL));

        AroInfo status = stored.get("a3");
        // The share and send flags change, while the name stays because the entry has none.
        assertEquals(Arrays.asList("0", "2", "Dancer"), Arrays.asList(status.isShare, status.sendFlag, status.aroName));

        // deleteFlag 3 (a4) and a type change (a5) both leave the row unshared and unpublished
        // with its stored type "4".
        for (String aroId : new String[] { "a4", "a5" }) {
            AroInfo unshared = stored.get(aroId);
            assertEquals(Arrays.asList("0", "0", "4"), Arrays.asList(unshared.isShare, unshared.isPublic, unshared.aroType));
        }
        assertTrue(host.screen().contains("| Poster 2 |"));
    }

    @Test
    public void historyFilterShowsKeptOrNotKeptContents() {
        // Marks Jingle (a2) as not kept, so the two filters split the rows into Dancer and Poster
        // against Jingle.
        host.sql("UPDATE aro SET isSaveHistory = '0' WHERE aroId = 'a2'");
        setting(PushInfo.PREFERENCES, PushInfo.KEY_HISTORY_FILTER, "history_remain");
        host.launch();
        host.step("Contents");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Dancer") && screen.contains("Poster") && !screen.contains("Jingle"));

        // The new filter is written while the first activity is open. Back closes that activity,
        // and a newly launched one shows only the not-kept row.
        setting(PushInfo.PREFERENCES, PushInfo.KEY_HISTORY_FILTER, "history_not_remain");
        steps("back");
        host.launch();
        host.step("Contents");
        screen = host.screen();
        assertTrue(screen, screen.contains("row 0: <thumbnail_sound_transeparent2x> | Jingle") && !screen.contains("row 1"));
    }

    @Test
    public void deleteRemovesSelectedContentsFilesAndRowsAndTellsTheServer() {
        // A content folder with no stored row, which delete also removes.
        File orphan = new File(AppFileUtil.getAroFoldPath("gone"));
        orphan.mkdirs();
        host.launch();
        host.step("Contents");
        // In edit mode, rows 0 and 2 (Dancer and Jingle) get the delete_flag mark and Delete is
        // shown enabled.
        String screen = steps("Edit", "row 0", "row 2");
        assertTrue(screen, screen.contains("row 0: <image 120x90> | <delete_flag> | Dancer"));
        assertTrue(screen, screen.contains("[Delete]\n"));
        screen = steps("Delete", "Yes");

        assertTrue(screen, screen.contains("row 0: <image 120x90> | Poster") && !screen.contains("row 1"));
        // Only a1 remains. The server got a2 then a3, and list equality also checks that order.
        assertEquals(Arrays.asList("a1"), Arrays.asList(stored().keySet().toArray()));
        assertEquals(Arrays.asList("a2", "a3"), host.server.getDeletedIds());
        assertFalse(new File(AppFileUtil.getAroFoldPath("a3")).exists());
        assertFalse(orphan.exists());
        assertTrue(new File(AppFileUtil.getAroFoldPath("a1")).exists());
    }

    @Test
    public void rowOpensTheDetailScreenOfItsType() {
        host.launch();
        host.step("Contents");
        steps("row 0");
        // A row opens the detail screen for its content type, with the content passed as aro_info.
        // Jingle's row opens nothing, so the history screen stays on top.
        assertLogged("-> opened .history.detail.GifHistoryDetailActivity {aro_info=a3}");
        steps("back", "row 1");
        assertLogged("-> opened .history.detail.ImageHistoryDetailActivity {aro_info=a1}");
        String screen = steps("back", "row 2");
        assertTrue(screen, screen.startsWith("== HistoryFragmentActivity =="));
    }
}
