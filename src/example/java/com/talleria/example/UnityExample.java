/*
 * Runs every plug-in once, in one Robolectric test, in the order Unity's scripts would call them.
 * A VideoPlayer opens, parses, plays, renders and unloads the video property, then browses the
 * folder property. FilePicker then starts its picker, LauncherActivity is launched with the url
 * property, and SensorClass starts head tracking. VaRSMB runs last, only when smb is set. Every
 * answer goes through print, which first flushes the UnitySendMessage log lines that arrived since
 * the previous call, so each message appears just before the answer of the call that caused it.
 */
package com.talleria.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.BelroTor.VideoPlayer;
import com.prirovia.fibrumsdk.SensorClass;
import com.rallator.filepicker.FilePicker;
import com.rallator.smb.VaRSMB;
import com.talleria.androidlauncher.LauncherActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part once, under Robolectric: calls each plug-in the way Unity's scripts do and
 * prints what each answers and each message that reaches Unity. What to open comes from the system
 * properties video, folder, url and, optionally, smb (an smb:// folder). See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Index into the Robolectric log for the UnitySendMessage tag. That log keeps every entry of
     * the run, so entries below this index have already been printed and are never printed twice.
     */
    private int messagesShown;

    /**
     * Prints the pending messages to Unity before the answer, then the answer as "what -> answer";
     * with no new log entries only the answer line appears.
     */
    private void print(String what, Object answer) {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnitySendMessage");
        for (; messagesShown < messages.size(); messagesShown++)
            System.out.println("  to Unity: " + messages.get(messagesShown).msg);
        System.out.println(what + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so the plug-ins see a
        // resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FilePicker.ShowVideo takes no activity, yet its started intent is read from this
        // activity below, so currentActivity must be set before any plug-in call.
        UnityPlayer.currentActivity = activity;

        VideoPlayer player = new VideoPlayer();
        player.SetEncoding("UTF-8");
        player.SetOptions("");
        player.Initialise(activity);
        // CreateMediaPlayer is given an absolute path, so a relative video property is resolved
        // against the working directory.
        player.CreateMediaPlayer(new File(System.getProperty("video", "")).getAbsolutePath());
        player.ParseMedia();
        print("VideoPlayer.IsParsed", player.IsParsed());
        print("VideoPlayer.GetVideoWidth x GetVideoHeight", player.GetVideoWidth() + " x " + player.GetVideoHeight());
        print("VideoPlayer.GetDuration", player.GetDuration());
        print("VideoPlayer.GetAudioTracks", player.GetAudioTracks());
        // Descriptions are only printed when the count is positive, so a file without such tracks
        // skips them.
        if (player.GetAudioTracks() > 0)
            print("VideoPlayer.GetTracksDescription", Arrays.toString(player.GetTracksDescription()));
        print("VideoPlayer.GetSubtitleTracks", player.GetSubtitleTracks());
        if (player.GetSubtitleTracks() > 0)
            print("VideoPlayer.GetSubtitleTracksDescription", Arrays.toString(player.GetSubtitleTracksDescription()));
        player.Play();
        print("VideoPlayer.Play, GetState", player.GetState());
        print("VideoPlayer.Render", player.Render());
        print("VideoPlayer.GetTextureHandle", player.GetTextureHandle());
        print("VideoPlayer.UnLoad", player.UnLoad());

        player.SetBrowser(1);
        player.InitBrowser(activity);
        player.Browse(Uri.fromFile(new File(System.getProperty("folder", ""))).toString());
        print("VideoPlayer.ListDirsAndFilesTitle", Arrays.toString(player.ListDirsAndFilesTitle()));
        print("VideoPlayer.ListDirsAndFilesType", Arrays.toString(player.ListDirsAndFilesType()));
        print("VideoPlayer.ListDirsAndFilesUri", Arrays.toString(player.ListDirsAndFilesUri()));

        print("FilePicker.CheckPermission", FilePicker.CheckPermission());
        FilePicker.ShowVideo(true);
        // getNextStartedActivity pops the intent ShowVideo started, or gives null if it started
        // none; Robolectric does not run that activity.
        print("FilePicker.ShowVideo(true) started", shadowOf(activity).getNextStartedActivity());

        // Android opens the app with the URL: it becomes the newest recent task, then the activity starts.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "")));
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = view;
        // The shadow ActivityManager has no recent tasks of its own, so this list must be set
        // before LauncherActivity is built.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        // create() alone runs onCreate, so isFinishing shows whether LauncherActivity closed
        // itself right there.
        print("LauncherActivity finishing", Robolectric.buildActivity(LauncherActivity.class, view).create().get().isFinishing());

        SensorClass sensor = new SensorClass(activity);
        print("SensorClass.ActivateSensor", sensor.ActivateSensor());
        // getHeadMatrix is static, so it is read from the class and not from sensor.
        print("SensorClass.getHeadMatrix", Arrays.toString(SensorClass.getHeadMatrix()));

        // The smb step only runs when the property is given, since there is no default share to
        // list.
        if (System.getProperty("smb") != null)
            print("VaRSMB.ListFiles", Arrays.toString(new VaRSMB().ListFiles(System.getProperty("smb"))));
    }
}
