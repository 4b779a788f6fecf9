/*
 * Reports whether an accelerometer exists; sensorManager must be injected before hasAccelerometer
 * runs.
 */
package com.squareup.common;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.inject.Inject;

public class SensorSupport {

  @Inject SensorManager sensorManager;

  public boolean hasAccelerometer() {
    return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
  }
}
