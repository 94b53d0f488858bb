package com.BelroTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import com.rallator.smb.SambaServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 10 and 11: browsing folders and finding SMB servers, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerBrowseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private VideoPlayer player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        player = new VideoPlayer();
        player.SetEncoding("UTF-8");
        player.SetOptions("--verbose=0");
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void browsesAFolderAndTellsUnityWhereTheEndGoes() throws Exception {
        File dir = folder.newFolder("videos");
        Files.write(new File(dir, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(dir, "b.mkv").toPath(), new byte[] {1});
        new File(dir, "series").mkdir();
        String uri = Uri.fromFile(dir).toString();

        int[] kinds = {1, 0, -1};
        String[] ends = {"Canvas.BrowseEnd: ea", "Player.BrowseEnd: ea", "Player.BrowseEndLite: ea"};
        for (int i = 0; i < kinds.length; i++) {
            player.SetBrowser(kinds[i]);
            player.InitBrowser(activity);
            player.Browse(uri);

            assertArrayEquals(new String[] {"a.mp4", "b.mkv", "series"}, player.ListDirsAndFilesTitle());
            assertArrayEquals(new String[] {"1", "1", "2"}, player.ListDirsAndFilesType());
            assertArrayEquals(new String[] {uri + "/a.mp4", uri + "/b.mkv", uri + "/series"}, player.ListDirsAndFilesUri());
            List<String> messages = unityMessages();
            assertEquals(ends[i], messages.get(messages.size() - 1));
        }

        // A second browse of the same browser starts from empty lists.
        player.Browse(Uri.fromFile(new File(dir, "series")).toString());
        assertEquals(0, player.ListDirsAndFilesTitle().length);
    }

    @Test
    public void scanServersTellsUnityOfEachSmbServer() throws Exception {
        try (SambaServer samba = new SambaServer()) {
            player.SetBrowser(1);
            player.InitBrowser(activity);
            player.ScanServers();
        }

        List<String> messages = unityMessages();
        assertEquals(List.of("Canvas.AddServer: 127.0.0.1", "Canvas.AddServerURI: smb://127.0.0.1/"), messages);
        assertEquals(0, player.ListDirsAndFilesTitle().length);
    }
}
