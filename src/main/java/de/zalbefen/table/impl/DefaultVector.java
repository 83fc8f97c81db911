package de.zalbefen.table.impl;

/**
 * A dense float vector of fixed size, initially all zeros.
 */
public class DefaultVector {

	private float[] values;

	public DefaultVector(int size) {
		values = new float[size];
	}

	public int size() {
		return values.length;
	}

	public float get(int index) {
		return values[index];
	}

	public void set(int index, float value) {
		values[index] = value;
	}
}
