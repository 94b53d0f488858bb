/*
 * Checks VideoPlayer through the calls Unity makes, under Robolectric. setUp gives each test a
 * fresh player with cache, encoding and options set. open runs the usual Initialise,
 * CreateMediaPlayer, SetHWAcceleration, ParseMedia sequence. Metadata and frames come from
 * ShadowMediaMetadataRetriever, network media from a local HttpServer and server discovery from a
 * SambaServer. Messages to Unity are read back from the UnitySendMessage log tag. The tests cover
 * parsing and its failure values, rotation, playback state, volume, tracks, rendering, thumbnails,
 * the clipboard, browsing and server scanning.
 */
package com.BelroTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.SpannableString;

import com.rallator.smb.SambaServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** VideoPlayer as Unity calls it, on the LibVLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    // One second of 320x240 video with a 4:3 pixel aspect, audio in eng and spa, one eng subtitle.
    private static final String SAMPLE = new File("src/test/resources/media/sample.mp4").getAbsolutePath();

    /**
     * A fresh folder for each test, removed afterwards, holding copies and browse trees.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private VideoPlayer player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is static, so each test points it at its own fresh activity.
        UnityPlayer.currentActivity = activity;
        player = new VideoPlayer();
        player.SetNetworkCache(1000);
        player.SetEncoding("UTF-8");
        player.SetOptions("--verbose=0");
    }

    /**
     * Initialise runs on every open, so a test may open more than once, as the ResetMedia test
     * does.
     */
    private void open(String path) {
        player.Initialise(activity);
        player.CreateMediaPlayer(path);
        player.SetHWAcceleration(1);
        player.ParseMedia();
    }

    @Test
    public void parsesALocalFile() {
        open(SAMPLE);

        assertTrue(player.IsParsed());
        assertEquals(320, player.GetVideoWidth());
        assertEquals(240, player.GetVideoHeight());
        // The sample aspect ratio 4:3 is answered as a separate numerator and denominator.
        assertEquals(4, player.GetVideoSarNum());
        assertEquals(3, player.GetVideoSarDen());
        // One second of sample gives 1000, so the duration is in milliseconds.
        assertEquals(1000, player.GetDuration());
        // With no rotation, the frame size equals the video size.
        assertEquals(320, player.GetWidth());
        assertEquals(240, player.GetHeight());
    }

    @Test
    public void aRotationOf90SwapsTheVideoSizeButNotTheFrameSize() throws Exception {
        // Metadata registered for a path is what the shadow retriever reports for that path. With
        // rotation 90, the displayed size becomes 240 x 320.
        ShadowMediaMetadataRetriever.addMetadata(SAMPLE, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(SAMPLE, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(SAMPLE, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        open(SAMPLE);

        assertEquals(240, player.GetVideoWidth());
        assertEquals(320, player.GetVideoHeight());
        // The frame keeps its stored width, since decoded pictures are still 320 wide.
        assertEquals(320, player.GetWidth());

        // The next video, unrotated, has its size the right way round again.
        String unrotated = new File(folder.getRoot(), "unrotated.mp4").getPath();
        Files.copy(new File(SAMPLE).toPath(), new File(unrotated).toPath());
        ShadowMediaMetadataRetriever.addMetadata(unrotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(unrotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(unrotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        player.CreateMediaPlayer(unrotated);
        player.ParseMedia();
        assertEquals(320, player.GetVideoWidth());
        assertEquals(240, player.GetVideoHeight());
    }

    @Test
    public void anUnreadableFileParsesAsFailedWithNoSizeAndNoSubtitles() {
        // A path that cannot exist, so the parse finds no metadata and no tracks.
        open("/no/such/file.mp4");

        assertFalse(player.IsParsed());
        assertEquals(0, player.GetVideoWidth());
        assertEquals(0, player.GetSubtitleTracksDescription().length);
        assertEquals(0, player.GetSubtitleTracksIds().length);
        // -1 is the duration both after a failed parse and before Initialise.
        assertEquals(-1, player.GetDuration());
        player.SetDefaultResolution();
        // After SetDefaultResolution with no known size, the frame size falls back to 800 x 600.
        assertEquals(800, player.GetWidth());
        assertEquals(600, player.GetHeight());
    }

    @Test
    public void parsesANetworkStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = Files.readAllBytes(new File(SAMPLE).toPath());
        server.createContext("/sample.mp4", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            player.Initialise(activity);
            player.CreateMediaPlayer(base + "/sample.mp4");
            // ParseMediaNetwork reports success itself, so the test does not need IsParsed here.
            assertTrue(player.ParseMediaNetwork());
            assertEquals(320, player.GetVideoWidth());

            player.CreateMediaPlayer(base + "/missing.mp4");
            // /missing.mp4 matches no context, so the server answers 404 and the parse fails.
            assertFalse(player.ParseMediaNetwork());
        } finally {
            // stop(0) closes at once; it sits in finally so that a failed assertion still frees
            // the port.
            server.stop(0);
        }
    }

    @Test
    public void playsPausesSeeksAndUnloads() {
        open(SAMPLE);
        // The state is 0 right after parsing; Play then gives 3 and Pause gives 4.
        assertEquals(0, player.GetState());

        player.Play();
        assertEquals(3, player.GetState());
        player.Pause();
        assertEquals(4, player.GetState());
        player.SetSeekPosition(0.25f);
        // A delta of 0 because the value must come back exactly as set.
        assertEquals(0.25f, player.GetSeekPosition(), 0f);
        player.SetRate(1.5f);
        assertEquals(1.5f, player.GetPlaybackRate(), 0f);

        // The first UnLoad releases the player and reports true. A second has nothing to release,
        // and the position then reads -1, as it does before Initialise.
        assertTrue(player.UnLoad());
        assertFalse(player.UnLoad());
        assertEquals(-1, player.GetSeekPosition(), 0f);
    }

    @Test
    public void afterResetMediaTheNextInitialisePlaysOnANewPlayer() {
        open(SAMPLE);
        // Between two opens, so the second Initialise must give a working player, shown by Play
        // reaching state 3.
        player.ResetMedia();

        open(SAMPLE);
        player.Play();

        assertEquals(3, player.GetState());
        assertTrue(player.UnLoad());
    }

    @Test
    public void setsTheMusicVolume() {
        open(SAMPLE);

        player.SetVolume(0.5f);

        // The volume is set in whole steps of maxVolume and read back as a fraction. For example,
        // with a maxVolume of 15, 0.5 gives (int) 7.5 = 7, and 7 / 15 ≈ 0.4667 rather than 0.5.
        assertEquals((int) (player.maxVolume * 0.5f) / (float) player.maxVolume, player.GetVolume(), 0f);
    }

    @Test
    public void listsAndChoosesAudioTracks() {
        open(SAMPLE);

        assertEquals(2, player.GetAudioTracks());
        assertTrue(player.CheckTracksIds());
        String[] names = player.GetTracksDescription();
        int[] ids = player.GetTracksIds();
        assertEquals(2, ids.length);
        // Descriptions follow the file's track order, eng before spa.
        assertTrue(names[0].contains("eng"));
        assertTrue(names[1].contains("spa"));
        assertTrue(player.SetAudioTrack(ids[1]));
        // An id that is not among the track ids is refused with false.
        assertFalse(player.SetAudioTrack(99));
    }

    @Test
    public void listsAddsAndChoosesSubtitleTracks() {
        open(SAMPLE);
        assertEquals(1, player.GetSubtitleTracks());

        // The added file becomes an extra track, named after the last part of its path.
        assertTrue(player.SetSubtitleFile("/sdcard/Movies/film.srt"));

        assertEquals(2, player.GetSubtitleTracks());
        assertEquals("film.srt", player.GetSubtitleTracksDescription()[1]);
        int[] ids = player.GetSubtitleTracksIds();
        // The added track gets an id of its own, distinct from the embedded track's id.
        assertNotEquals(ids[0], ids[1]);
        assertTrue(player.SetSubtitleTrack(ids[1]));
        assertFalse(player.SetSubtitleTrack(99));
        // A subtitle texture exists once a subtitle track has been chosen.
        assertNotEquals(0, player.GetSubtitleTextureHandle());
    }

    @Test
    public void drawsFramesIntoTheTexture() {
        open(SAMPLE);

        // Render returns true only when there is something new to draw: once after opening, then
        // again only after onFrameAvailable.
        assertTrue(player.Render());
        int texture = player.GetTextureHandle();
        assertNotEquals(0, texture);
        assertFalse(player.Render());

        // The SurfaceTexture callback; a null argument is enough here to flag a new frame.
        player.onFrameAvailable(null);
        assertTrue(player.Render());
        // The size is unchanged, so the same target texture is reused.
        assertEquals(texture, player.GetTextureHandle());

        // Playback reports the video size, and a new quality, each rebuilding the target.
        player.Play();
        player.Render();
        int rebuilt = player.GetTextureHandle();
        // Once playing, the video size is reported and the target is rebuilt, giving a new handle.
        // SetQualityReduction(0.5) then rebuilds it again.
        assertNotEquals(texture, rebuilt);
        player.SetQualityReduction(0.5f);
        player.Render();
        assertNotEquals(rebuilt, player.GetTextureHandle());
    }

    @Test
    public void makesAThumbnailOfTheFirstPicture() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A 4x4 red frame at time 0, which GetThumbnail must scale to the requested 2x2.
        ShadowMediaMetadataRetriever.addFrame(SAMPLE, 0, red);
        open(SAMPLE);

        // RGBA bytes: 2 * 2 * 4 = 16.
        byte[] rgba = player.GetThumbnail(2, 2);

        // The pixels in Android's byte order for ARGB_8888.
        Bitmap expected = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        expected.eraseColor(Color.RED);
        ByteBuffer pixels = ByteBuffer.allocate(2 * 2 * 4);
        // copyPixelsToBuffer writes the bitmap in its memory order, and the thumbnail must match
        // it byte for byte.
        expected.copyPixelsToBuffer(pixels);
        assertArrayEquals(pixels.array(), rgba);
    }

    @Test
    public void hasNoThumbnailWithoutAPicture() {
        open(SAMPLE);

        // No frame is added in this test, so GetThumbnail answers null rather than an empty array.
        assertNull(player.GetThumbnail(2, 2));
    }

    @Test
    public void readsTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://example.invalid/film.mp4"));

        assertEquals("http://example.invalid/film.mp4", VideoPlayer.GetClipboardText(activity));

        // Styled text, as another app may copy it, is read as its characters.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", new SpannableString("http://example.invalid/styled.mp4")));
        assertEquals("http://example.invalid/styled.mp4", VideoPlayer.GetClipboardText(activity));
    }

    @Test
    public void answersMinusOneBeforeInitialise() {
        // Before Initialise every query has a fallback: -1 for counts, position and duration, and
        // false for UnLoad.
        assertEquals(-1, player.GetAudioTracks());
        assertEquals(-1, player.GetSubtitleTracks());
        assertEquals(-1, player.GetSeekPosition(), 0f);
        assertEquals(-1, player.GetDuration());
        assertFalse(player.UnLoad());
    }

    /**
     * The log keeps every message of the test in order, so the last entry is the newest.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void browsesAFolderAndTellsUnityWhereTheEndGoes() throws Exception {
        File dir = folder.newFolder("videos");
        // One byte each, since the files only need to exist.
        Files.write(new File(dir, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(dir, "b.mkv").toPath(), new byte[] {1});
        new File(dir, "series").mkdir();
        String uri = Uri.fromFile(dir).toString();

        // Each browser kind, 1, 0 and -1, announces the end of a listing to a different Unity
        // object and method, listed in ends at the same index.
        int[] kinds = {1, 0, -1};
        String[] ends = {"Canvas.BrowseEnd: ea", "Player.BrowseEnd: ea", "Player.BrowseEndLite: ea"};
        for (int i = 0; i < kinds.length; i++) {
            player.SetBrowser(kinds[i]);
            // InitBrowser follows each SetBrowser on the same player.
            player.InitBrowser(activity);
            player.Browse(uri);

            assertArrayEquals(new String[] {"a.mp4", "b.mkv", "series"}, player.ListDirsAndFilesTitle());
            // Files are type 1 and folders type 2.
            assertArrayEquals(new String[] {"1", "1", "2"}, player.ListDirsAndFilesType());
            // Each uri is the browsed uri plus "/" and the entry's name.
            assertArrayEquals(new String[] {uri + "/a.mp4", uri + "/b.mkv", uri + "/series"}, player.ListDirsAndFilesUri());
            List<String> messages = unityMessages();
            // Only the newest message is checked, because the end notice comes after the listing.
            assertEquals(ends[i], messages.get(messages.size() - 1));
        }

        // A second browse of the same browser starts from empty lists.
        player.Browse(Uri.fromFile(new File(dir, "series")).toString());
        assertEquals(0, player.ListDirsAndFilesTitle().length);
    }

    @Test
    public void scanServersTellsUnityOfEachSmbServer() throws Exception {
        // try-with-resources closes the server before the messages are checked, so ScanServers
        // must have reported it while the server was running.
        try (SambaServer samba = new SambaServer()) {
            player.SetBrowser(1);
            player.InitBrowser(activity);
            player.ScanServers();
        }

        List<String> messages = unityMessages();
        assertEquals(List.of("Canvas.AddServer: 127.0.0.1", "Canvas.AddServerURI: smb://127.0.0.1/"), messages);
        // A scan fills no listing.
        assertEquals(0, player.ListDirsAndFilesTitle().length);
    }
}
