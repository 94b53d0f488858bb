/*
 * Robolectric tests for LauncherActivity. On create it sends "API.URL: " plus a URL to Unity, seen
 * in the UnitySendMessage log, and then finishes. The first test makes the launch intent also the
 * base intent of the only recent task. The second has no recent task and expects the value already
 * held in the static LauncherActivity.url.
 */
package com.talleria.androidlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The URL the app was opened with reaches Unity as API.URL. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static String lastUnityMessage() {
        // Takes the newest message; it throws when nothing was logged under the tag.
        return ShadowLog.getLogsForTag("UnitySendMessage").get(ShadowLog.getLogsForTag("UnitySendMessage").size() - 1).msg;
    }

    @Test
    public void handsTheLaunchUrlToUnityAndFinishes() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/film.mp4"));
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = view;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The launch intent is also put in the recent tasks, which the test expects the activity
        // to read the URL from.
        shadowOf(manager).setRecentTasks(Collections.singletonList(task));

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, view).create().get();

        assertEquals("API.URL: https://example.invalid/film.mp4", lastUnityMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoRecentTaskItSendsWhatItHeld() {
        // Set explicitly so the expected URL doesn't depend on what an earlier test left in this
        // static field.
        LauncherActivity.url = "https://example.invalid/earlier.mp4";

        // Built without an intent and with no recent task, so only the held URL can be sent.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).create().get();

        assertEquals("API.URL: https://example.invalid/earlier.mp4", lastUnityMessage());
        assertTrue(activity.isFinishing());
    }
}
