/*
 * Loads a libfm/svmlight file into parallel arrays, one label and one sparse index-to-value map
 * per line, while tracking the label range and the column count. scaleValues then rescales those
 * maps in place. readData must run before scaleValues or any getter, because the arrays are null
 * until then. The getters hand out the internal arrays themselves, so a caller that changes them
 * changes the dataset.
 */
package de.zalbefen.myfm.core;

import de.zalbefen.myfm.util.IO;

import gnu.trove.map.hash.TIntFloatHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;

/**
 * A libfm/svmlight file "label index:value ..." held as labels and one sparse row per line, in
 * file order.
 */
public class FmDataset {

	private String name;
	private float[] labels;
	private TIntFloatHashMap[] values;
	private int numRows;
	private int numColumns;
	private float minTarget;
	private float maxTarget;

	/**
	 * Reads the file, replacing whatever this dataset held before. numColumns is the largest
	 * index + 1.
	 */
	public void readData(String file) {
		String[] lines;
		try {
			lines = IO.readStringVector(file);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("The File: " + file + " does not exist!", e);
		}
		// Only the last path segment is kept, so "/tmp/small.libfm" gives "small.libfm".
		name = new File(file).getName();
		numRows = lines.length;
		numColumns = 0;
		labels = new float[numRows];
		values = new TIntFloatHashMap[numRows];
		// The bounds start at opposite extremes so that the first label sets both of them; a file
		// with no lines leaves them at these values.
		minTarget = Float.MAX_VALUE;
		maxTarget = -Float.MAX_VALUE;
		for (int row = 0; row < numRows; row++) {
			StringTokenizer tokens = new StringTokenizer(lines[row], " \t");
			// The first token is the label; a blank line has no token, and nextToken throws.
			labels[row] = Float.parseFloat(tokens.nextToken());
			minTarget = Math.min(minTarget, labels[row]);
			maxTarget = Math.max(maxTarget, labels[row]);
			values[row] = new TIntFloatHashMap();
			while (tokens.hasMoreTokens()) {
				String pair = tokens.nextToken();
				int colon = pair.indexOf(':');
				// Each later token is split at its first colon; a token without a colon makes
				// substring throw.
				int index = Integer.parseInt(pair.substring(0, colon));
				values[row].put(index, Float.parseFloat(pair.substring(colon + 1)));
				// Columns count from index 0, so a file whose only pair is "5:2" still gives
				// numColumns 6.
				numColumns = Math.max(numColumns, index + 1);
			}
		}
	}

	/**
	 * Divides each column by its largest absolute value; a column of zeros stays as it is.
	 */
	public void scaleValues() {
		float[] maxAbs = new float[numColumns];
		for (TIntFloatHashMap row : values) {
			for (int index : row.keys()) {
				// Example: if column 5 holds -4 and 2, maxAbs[5] becomes 4.
				maxAbs[index] = Math.max(maxAbs[index], Math.abs(row.get(index)));
			}
		}
		for (TIntFloatHashMap row : values) {
			for (int index : row.keys()) {
				if (maxAbs[index] != 0) {
					// With maxAbs[5] = 4, the values -4 and 2 become -1 and 0.5.
					row.put(index, row.get(index) / maxAbs[index]);
				}
			}
		}
	}

	public void debug() {
		System.out.println("Dataset: " + name + " rows: " + numRows + " columns: " + numColumns
				+ " target range: [" + minTarget + ", " + maxTarget + "]");
	}

	public String getName() {
		return name;
	}

	public float[] getLabels() {
		return labels;
	}

	public TIntFloatHashMap[] getValues() {
		return values;
	}

	public int getNumRows() {
		return numRows;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public float getMinTarget() {
		return minTarget;
	}

	public float getMaxTarget() {
		return maxTarget;
	}
}
