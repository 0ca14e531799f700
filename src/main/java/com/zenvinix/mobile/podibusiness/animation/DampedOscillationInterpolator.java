/*
 * Maps animation progress t to 1 − e^(−t/decay)·cos(frequency·t), which starts at 0 for t = 0 and
 * then swings around 1 with a shrinking amplitude.
 */
package com.zenvinix.mobile.podibusiness.animation;

import android.view.animation.Interpolator;

public class DampedOscillationInterpolator implements Interpolator {

	private double decay = 1.0;
	private double frequency = 10.0;

	public DampedOscillationInterpolator(double decay, double frequency) {
		this.decay = decay;
		this.frequency = frequency;
	}

	@Override
	public float getInterpolation(float input) {
		return (float) (-1 * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input) + 1);
	}

}
