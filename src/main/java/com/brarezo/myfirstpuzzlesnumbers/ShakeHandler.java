/*
 * Detects shakes from accelerometer readings and calls the subclass's onShake. resume registers
 * for game-rate updates and throws UnsupportedOperationException when there is no sensor service
 * or no accelerometer; pause unregisters and can safely be called again.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class ShakeHandler implements SensorEventListener {

  private static final int FORCE_THRESHOLD = 350;
  private static final int TIME_THRESHOLD = 100;
  private static final int SHAKE_TIMEOUT = 500;
  private static final int SHAKE_COUNT = 3;
  private static final int SHAKE_DURATION = 1000;

  private SensorManager m_sensorMgr;
  private float m_lastX = -1.0f, m_lastY = -1.0f, m_lastZ = -1.0f;
  private long m_lastShake;
  private long m_lastForce;
  private int m_shakeCount = 0;
  private long m_lastTime;

  protected abstract void onShake();

  public void pause(Context context) {
    if (m_sensorMgr != null) {
      m_sensorMgr.unregisterListener(this);
      m_sensorMgr = null;
    }
  }

  public void resume(Context context) {
    m_sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    if (m_sensorMgr == null) {
      throw new UnsupportedOperationException("Sensors not supported");
    }
    boolean supported = m_sensorMgr.registerListener(this, m_sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_GAME);
    if (!supported) {
      m_sensorMgr.unregisterListener(this);
      throw new UnsupportedOperationException("Accelerometer not supported");
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      long now = System.currentTimeMillis();


      // A strong movement that comes more than 500 ms after the previous one starts a new count.
      if ((now - m_lastForce) > SHAKE_TIMEOUT) {
        m_shakeCount = 0;
      }

      if ((now - m_lastTime) > TIME_THRESHOLD) {
        long diff = now - m_lastTime;
        // Speed is the change in the sum of the three axes per millisecond, times 10000, sampled
        // only when readings are more than 100 ms apart. For example, a sum change of 4 over 110
        // ms gives about 364, which is above the 350 threshold.
        float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - m_lastX - m_lastY - m_lastZ) / diff * 10000;
        if (speed > FORCE_THRESHOLD) {
          // Fires on the third strong movement, at most once per 1000 ms, and the count restarts
          // after each shake.
          if ((++m_shakeCount >= SHAKE_COUNT) && (now - m_lastShake > SHAKE_DURATION)) {
            m_lastShake = now;
            m_shakeCount = 0;
            onShake();
          }
          m_lastForce = now;
        }
        m_lastTime = now;
        m_lastX = event.values[0];
        m_lastY = event.values[1];
        m_lastZ = event.values[2];
      }
    }
  }
}
