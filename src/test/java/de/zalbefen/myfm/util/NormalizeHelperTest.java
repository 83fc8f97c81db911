/*
 * Checks NormalizeHelper, which must first be fitted with getNormalizationParameters on rows of
 * strings; normalizeDataLine then changes only the listed feature indices. Feature i is column i +
 * 1, so column 0 always passes through unchanged. helper fits a new instance on DATA for each
 * call.
 */
package de.zalbefen.myfm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NormalizeHelperTest {

	/**
	 * Column 0 is constant and is never listed as a feature; columns 1 and 2 are features 0 and 1.
	 */
	private static final String[][] DATA = { { "9", "1", "10" }, { "9", "2", "20" }, { "9", "3", "30" } };

	private static NormalizeHelper helper(String normalization) {
		NormalizeHelper helper = new NormalizeHelper();
		helper.setNormalization(normalization);
		helper.getNormalizationParameters(DATA);
		return helper;
	}

	@Test
	public void zAndMaxNormalizeOnlyTheChosenFeatures() {
		// feature 0 is column 1: mean 2, sample standard deviation 1
		assertArrayEquals(new float[] { 9, 1, 30 }, helper("z-norm").normalizeDataLine(DATA[2],
				new int[] { 0 }), 1e-6f);
		// The maximum of column 2 is 30, so 20 becomes 2/3, while unlisted column 1 keeps its
		// value.
		assertArrayEquals(new float[] { 9, 2, 20f / 30 }, helper("max-norm").normalizeDataLine(DATA[1],
				new int[] { 1 }), 1e-6f);
		assertArrayEquals(new float[] { 9, 2, 20 }, helper("none").normalizeDataLine(DATA[1],
				new int[] { 0, 1 }), 0f);
	}

	@Test
	public void aConstantColumnAndAMaximumOfZeroGiveNumbers() {
		// Feature 0 is column 1, which is always 5, so z-norm must give 0. Feature 1 is column 2,
		// whose maximum is 0, so max-norm must leave −1 as a number.
		String[][] data = { { "1", "5", "0" }, { "2", "5", "-1" }, { "3", "5", "-2" } };
		NormalizeHelper z = new NormalizeHelper();
		z.setNormalization("z-norm");
		z.getNormalizationParameters(data);
		assertArrayEquals(new float[] { 2, 0, -1 }, z.normalizeDataLine(data[1], new int[] { 0 }), 0f);
		NormalizeHelper max = new NormalizeHelper();
		max.setNormalization("max-norm");
		max.getNormalizationParameters(data);
		assertArrayEquals(new float[] { 2, 5, -1 }, max.normalizeDataLine(data[1], new int[] { 1 }), 0f);
	}

	@Test
	public void categoryNormalizationOneHotEncodesEachValue() {
		NormalizeHelper helper = helper("category-norm");
		int[] hot = new int[3];
		for (int row = 0; row < 3; row++) {
			// Category normalization replaces the three distinct values of column 1 with three
			// one-hot slots, making rows five long: column 0, the slots, then column 2. The test
			// checks that each value gets its own slot but not which slot.
			float[] line = helper.normalizeDataLine(DATA[row], new int[] { 0 });
			assertEquals(5, line.length);
			assertEquals(9f, line[0], 0f);
			assertEquals(Float.parseFloat(DATA[row][2]), line[4], 0f);
			assertEquals(1f, line[1] + line[2] + line[3], 0f);
			hot[row] = line[1] == 1 ? 1 : line[2] == 1 ? 2 : 3;
		}
		assertNotEquals(hot[0], hot[1]);
		assertNotEquals(hot[1], hot[2]);
		assertNotEquals(hot[0], hot[2]);
	}
}
