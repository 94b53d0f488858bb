/*
 * Checks that building a SensorClass puts the activity's decor view into immersive full screen.
 * After ActivateSensor, the static head matrix must follow rotation-vector events: identity before
 * any event, then each quaternion as a 4x4 rotation matrix. A second ActivateSensor must not
 * register a second listener.
 */
package com.prirovia.fibrumsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Immersive full screen and head tracking. */
@RunWith(RobolectricTestRunner.class)
public class SensorClassTest {

    // A rotation vector (x, y, z, w) for 90 degrees about one axis.
    private static final float HALF = (float) Math.sqrt(0.5);

    @Test
    public void hidesTheSystemBarsAndTracksTheHead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The shadow SensorManager starts with no sensors, so a rotation-vector sensor is added
        // for SensorClass to find.
        shadowOf(sensors).addSensor(rotation);

        SensorClass sensorClass = new SensorClass(activity);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking compares only these three flags, so other visibility bits may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));

        sensorClass.ActivateSensor();
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        assertArrayEquals(identity, SensorClass.getHeadMatrix(), 0f);
        // (0, 0, sin 45°, cos 45°) is 90 degrees about z, turning x into y, so the first two rows
        // become 0, -1, 0 and 1, 0, 0. The tolerance of 1e-6 allows for rounding in sqrt(0.5).
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[] {0, 0, HALF, HALF}).build());
        assertArrayEquals(new float[] {
                0, -1, 0, 0,
                1, 0, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1}, SensorClass.getHeadMatrix(), 1e-6f);

        // 90 degrees about x: the y and z rows become 0, 0, -1 and 0, 1, 0, while x stays
        // unchanged.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[] {HALF, 0, 0, HALF}).build());
        assertArrayEquals(new float[] {
                1, 0, 0, 0,
                0, 0, -1, 0,
                0, 1, 0, 0,
                0, 0, 0, 1}, SensorClass.getHeadMatrix(), 1e-6f);

        // Activating again, as after the activity is recreated, leaves one tracker listening.
        sensorClass.ActivateSensor();
        // One listener in total, so a repeat activation replaces or keeps the tracker instead of
        // adding one.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }
}
