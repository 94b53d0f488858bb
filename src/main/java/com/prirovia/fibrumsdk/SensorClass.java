/*
 * Sets the host activity to immersive fullscreen and runs a head tracker whose latest orientation
 * is read as a 16-float matrix. The tracker and matrix buffer are static and shared by all
 * instances, so ActivateSensor must run before getHeadMatrix.
 */
package com.prirovia.fibrumsdk;

import android.app.Activity;
import android.view.View;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

public class SensorClass {

    private Activity mActivity;
    private static HeadTracker mHeadTracker;

    private static float[] mHeadView = new float[16];


    public SensorClass(Activity mActivity) {
        this.mActivity = mActivity;

        // View flags must be changed on the UI thread, so the change is posted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HideMenu();
            }

            public boolean HideMenu() {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(
                              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
                return true;
            }
        });


    }

    public boolean ActivateSensor() {
        // Stops any earlier tracker so repeated activation leaves one running.
        if (mHeadTracker != null) mHeadTracker.stopTracking();
        mHeadTracker = new HeadTracker(mActivity.getApplicationContext());
        mHeadTracker.startTracking();
        return true;
    }


    public static float[] getHeadMatrix() {
        // Refills the one shared array, so an earlier returned result changes too.
        mHeadTracker.getLastHeadView(mHeadView, 0);
        return mHeadView;
    }


}
