/*
 * Subclass whose start applies the shared threshold first, so setAccelerationThreshold takes
 * effect at each detector's next start rather than on one already running.
 */
package de.melvodor.calculatorng;

import android.hardware.SensorManager;

/**
 * Seismic's shake detector, with one acceleration threshold for all detectors that is applied
 * when a detector starts.
 */
public class ShakeDetector extends com.squareup.seismic.ShakeDetector {
	private static int accelerationThreshold = SENSITIVITY_MEDIUM;

	public ShakeDetector(Listener listener) {
		super(listener);
	}

	public static void setAccelerationThreshold(int threshold) {
		accelerationThreshold = threshold;
	}

	@Override
	public boolean start(SensorManager sensorManager) {
		setSensitivity(accelerationThreshold);
		return super.start(sensorManager);
	}
}
