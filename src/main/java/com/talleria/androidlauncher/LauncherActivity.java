/*
 * Reads the data URI from the base intent of the most recent task, sends it to the Unity object
 * API's URL method, then closes itself at once.
 */
package com.talleria.androidlauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class LauncherActivity extends Activity {

    /**
     * Static, so when no task is returned the value from an earlier launch, or null, is sent
     * again.
     */
    static String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        URL();

    }

    public void URL() {

        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RecentTaskInfo> taskList = mngr.getRecentTasks(1, 1);
        Log.d("Unity", String.valueOf(taskList.size()));
        if (taskList.size() >= 1) {

            url = taskList.get(0).baseIntent.getDataString();

        }
        UnityPlayer.UnitySendMessage("API", "URL", url);
        finish();
        System.gc();
    }

}
