// Stand-in for the Cardboard SDK's HeadTracker, which no registry serves: it follows the device's
// rotation-vector sensor and gives the newest head rotation as a 4x4 matrix.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Head rotation comes straight from Android's fused rotation-vector sensor, with no neck model or
 * display-rotation correction, unlike Cardboard's tracker, which fuses gyroscope and accelerometer
 * readings itself.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final float[] headView = new float[16];

    public HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(headView, 0);
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    public void getLastHeadView(float[] headView, int offset) {
        synchronized (this.headView) {
            System.arraycopy(this.headView, 0, headView, offset, 16);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (headView) {
            SensorManager.getRotationMatrixFromVector(headView, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
