/*
 * Measures device motion from the default accelerometer through one shared instance. After
 * register(), each reading arrives at UI rate and updates public fields with the per-axis change
 * since the previous reading, their sum and maximum, and a derived estimate. unregister() stops
 * the readings. Callers read the fields directly.
 */
package com.evdavan.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;
import java.util.Random;

public class AccelerometerHelper {

	private static final String TAG = "AccelerometerHelper";
	public static final String SENSOR_CHANGED_EVENT = "AccelerometerHelper_onSensorChanged";
	private final long timestamp;
	private final Context appContext;
	private static AccelerometerHelper instance = null;
	private Calendar calendar;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorListener sensorListener;

	public float totalDelta;
	public float maxDelta;
	public float estimatedValue;
	public float lastX, lastY, lastZ;

	private AccelerometerHelper(Context context) {
		timestamp = 0;
		appContext = context;
		init(context);
	}

	// 调用传感器 Event
	private void handleSensorEvent(SensorEvent event) {
		// The last values start at 0, so the first reading's deltas are its raw axis values. The
		// estimate follows the summed change: below 1 it is 35.99, from 1 up to 3 it is 45.99 plus
		// x, from 3 up it is 55.99 plus x, and a random 0 to 3 is always added. For example, a
		// total of 2, x of 0.5 and a random 2 give 48.49.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];// x axis
			float y = event.values[1];// y axis
			float z = event.values[2];// z axis

			float deltaX = Math.abs(lastX - x);
			float deltaY = Math.abs(lastY - y);
			float deltaZ = Math.abs(lastZ - z);

			totalDelta = deltaX + deltaY + deltaZ;
			maxDelta = Math.max(deltaX, Math.max(deltaY, deltaZ));

			estimatedValue = (totalDelta >= 1 ? (totalDelta >= 3 ? 55.99f : 45.99f) + x : 35.99f) + new Random().nextInt(4);

			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}

	public static AccelerometerHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AccelerometerHelper(context);
		}
		return instance;
	}

	private void init(Context context) {
		sensorListener = new SensorListener();
		// 系统传感器管理器
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// 加速传感器
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void register() {
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void unregister() {
		sensorManager.unregisterListener(sensorListener);
	}

	class SensorListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			handleSensorEvent(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
