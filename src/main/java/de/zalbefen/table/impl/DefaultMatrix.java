package de.zalbefen.table.impl;

/**
 * A dense float matrix of fixed size, initially all zeros.
 */
public class DefaultMatrix {

	private float[][] values;

	public DefaultMatrix(int rows, int columns) {
		values = new float[rows][columns];
	}

	public int getNumRows() {
		return values.length;
	}

	public float get(int row, int column) {
		return values[row][column];
	}

	public void set(int row, int column, float value) {
		values[row][column] = value;
	}
}
