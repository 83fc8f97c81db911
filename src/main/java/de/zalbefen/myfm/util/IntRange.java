/*
 * Expands a "from,to" string into every integer from the lower bound to the upper bound,
 * inclusive.
 */
package de.zalbefen.myfm.util;

/**
 * An inclusive range of indexes given as "from,to", e.g. "1,4" for 1, 2, 3 and 4.
 */
public class IntRange {

	private int[] usedIndexes;

	public IntRange(String range) {
		String[] bounds = range.split(",");
		if (bounds.length != 2) {
			throw new IllegalArgumentException("A range has the form from,to: " + range);
		}
		// Blanks around each bound are trimmed, so "1, 4" parses too.
		int from = Integer.parseInt(bounds[0].trim());
		int to = Integer.parseInt(bounds[1].trim());
		// With "10,10" the length is 1 and the array holds only 10.
		usedIndexes = new int[to - from + 1];
		for (int i = 0; i < usedIndexes.length; i++) {
			usedIndexes[i] = from + i;
		}
	}

	public int[] getUsedIndexes() {
		return usedIndexes;
	}
}
