package de.zalbefen.myfm.util;

import gnu.trove.map.hash.TFloatIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * This helper takes care about normalizing and data line for you and also
 * handling the datastructures
 * 
 */
public class NormalizeHelper {

	/*
	 * Will be set to one of the following strings which define how the data is
	 * normalized
	 */
	private String normalization;

	/*
	 * only relevant for "max-normalization"
	 */
	private float[] maxFeatures = null;

	/*
	 * only relevant for "z-normalization"
	 */
	private float[] expectedValues = null;
	// holds the standard deviation
	private float[] variances = null;

	/*
	 * Only relevant for nominal features
	 */
	private TFloatIntHashMap[] featureCategories;

	/*
	 * here only x_i-mean(x)/stddev(x) is done
	 */
	final private String STRING_Z_NORMALIZATION = "z-norm";
	/*
	 * here only x_i/max(x) is done
	 */
	final private String STRING_MAX_NORMALIZATION = "max-norm";
	/*
	 * Here all nominal features will be set to one column per nominal feature
	 * with the action of filling this column only of the filling value occurs
	 * otherwise leave it zero. This is also known as one hot encoding
	 */
	final private String STRING_CATEGORY_NORMALIZATION = "category-norm";

	/*
	 * Needs to be called which does the calculation of normalization
	 * parameters!
	 */
	public void getNormalizationParameters(String[][] data) {
		int nrRows = data.length;
		// starts now with zero for features
		int nrColumns = data[0].length;

		// setNormalization must be called first, because a switch on a null String throws
		// NullPointerException. Any other string leaves all parameter arrays null.
		switch (normalization) {
		case STRING_Z_NORMALIZATION:
			expectedValues = new float[nrColumns];
			variances = new float[nrColumns];

			// compute mean:
			for (int row = 0; row < nrRows; row++) {
				for (int col = 0; col < nrColumns; col++) {
					// Column 0 is included as well, so every cell must parse as a float.
					expectedValues[col] += Float.parseFloat(data[row][col]);
				}
			}
			for (int col = 0; col < nrColumns; col++) {
				expectedValues[col] = expectedValues[col] / nrRows;
			}
			// compute stddev
			for (int row = 0; row < nrRows; row++) {
				for (int col = 0; col < nrColumns; col++) {
					float diff = (expectedValues[col] - Float
							.parseFloat(data[row][col]));
					variances[col] += (diff * diff);
				}
			}

			for (int col = 0; col < nrColumns; col++) {
				// Sample standard deviation with n-1. Example: values 1, 2, 3 give mean 2, squared
				// sum 2, 2/2 = 1, root 1. A single row gives 0/0 = NaN.
				variances[col] = (float) Math.sqrt((variances[col] / (nrRows - 1)));
			}
			break;
		case STRING_CATEGORY_NORMALIZATION:
			// starts with zero again, couting differnt occurances of features
			// to determine the columns of nominal features for output!
			featureCategories = new TFloatIntHashMap[nrColumns];
			for (int col = 0; col < nrColumns; col++) {
				featureCategories[col] = new TFloatIntHashMap();
			}
			for (int col = 0; col < nrColumns; col++) {

				int nrOfDifferentOccurences = 0;

				for (int row = 0; row < nrRows; row++) {

					float currentFeature = Float.parseFloat(data[row][col]);
					if (!(featureCategories[col]
							.containsKey(currentFeature))) {
						featureCategories[col].put(currentFeature,
								nrOfDifferentOccurences);
						nrOfDifferentOccurences++;
					}
				}
				// now rename all categories so that categories are ascending
				float[] keys = featureCategories[col].keys();
				// Ids end up as 0..k-1 in the order keys() returns them. This order decides each
				// value's one-hot position.
				for (int i = 0; i < keys.length; i++) {
					featureCategories[col].put(keys[i], i);
				}
			}
			break;
		case STRING_MAX_NORMALIZATION:

			maxFeatures = new float[nrColumns];
			// initalize the maxFeatures with smalles float possible
			for (int col = 0; col < nrColumns; col++) {
				// Float.MIN_VALUE is the smallest positive float, so the most negative finite
				// value is used as the start instead.
				maxFeatures[col] = -Float.MAX_VALUE;
			}
			// linear search for maximum value
			for (int row = 0; row < nrRows; row++) {
				for (int col = 0; col < nrColumns; col++) {

					float currentFeature = Float.parseFloat(data[row][col]);
					if (currentFeature > maxFeatures[col]) {
						maxFeatures[col] = currentFeature;
					}
				}
			}
			break;
		default:
			System.out
					.println("No correct normalization string has been chosen. Will leave data untouched!");
			break;
		}
	}

	/*
	 * Returns the normalized single dataLine for the training input.
	 */
	public float[] normalizeDataLine(String[] line, int[] usedIndexes) {

		// Y-value should not be in line!!
		float[] normalizedFeatures = new float[line.length];
		for (int col = 0; col < line.length; col++) {
			normalizedFeatures[col] = Float.parseFloat(line[col]);
		}

		switch (normalization) {
		case (STRING_Z_NORMALIZATION):
			for (int colIdx = 0; colIdx < usedIndexes.length; colIdx++) {
				int colToUse = usedIndexes[colIdx] + 1; // here, add 1 since
				// data
				// starts with id which
				// is not relevant for
				// training
				// a constant column has deviation 0 and is only centred
				float featureToUse = (normalizedFeatures[colToUse] - expectedValues[colToUse])
						/ (variances[colToUse] != 0 ? variances[colToUse] : 1);
				normalizedFeatures[colToUse] = featureToUse;
			}
			break;
		case (STRING_MAX_NORMALIZATION):
			for (int colIdx = 0; colIdx < usedIndexes.length; colIdx++) {
				int colToUse = usedIndexes[colIdx] + 1; // here, add 1 since
				// data
				// starts with id which
				// is not relevant for
				// training
				// a column whose maximum is 0 is left as it is
				float featureToUse = (normalizedFeatures[colToUse])
						/ (maxFeatures[colToUse] != 0 ? maxFeatures[colToUse] : 1);
				normalizedFeatures[colToUse] = featureToUse;
			}
			break;
		case STRING_CATEGORY_NORMALIZATION:
			TIntIntHashMap usedIndexesHash = new TIntIntHashMap();
			// so Hashmap for index searching is initialzed
			for (int i = 0; i < usedIndexes.length; i++) {
				usedIndexesHash.put(usedIndexes[i] + 1, 0);
			}
			// count now the overall number of features, one new split
			// column per category for nominals
			// for
			// non nominals keep single columns
			// first add the number of original columns to the increased
			// feature length (i.e. by number of non selected original columns)
			int nrOfFeaturesToUse = 0;
			// Example: line id,f1,f2 with usedIndexes {0} and f1 having 3 categories gives 3 - 1 =
			// 2 kept columns plus 3 one-hot columns, so 5 in total.
			int nrRemainingFeatures = normalizedFeatures.length
					- usedIndexes.length;
			for (int colIdx = 0; colIdx < usedIndexes.length; colIdx++) {
				// here, add 1 since data starts with id which is not relevant
				// for training
				int colToUse = usedIndexes[colIdx] + 1;
				nrOfFeaturesToUse = nrOfFeaturesToUse
						+ featureCategories[colToUse].size();
			}
			nrOfFeaturesToUse += nrRemainingFeatures;
			float[] categorizedFeatures = new float[nrOfFeaturesToUse];
			int columnIncrement = 0;
			// counts the amount of columns by which old index should be
			// increased by (just like cardinality minus one per nominal
			// feature
			for (int oldCol = 0; oldCol < normalizedFeatures.length; oldCol++) {
				if (usedIndexesHash.containsKey(oldCol)) {
					// dataFormat is id,f1,f2,...
					float currentFeature = normalizedFeatures[oldCol];
					// A value never seen in getNormalizationParameters gets no category, so all
					// its columns stay 0.
					int colWithOne = featureCategories[oldCol].containsKey(currentFeature)
							? featureCategories[oldCol].get(currentFeature) : -1;
					// FIXME: THIS IS not really efficient since this is also
					// retrieved every time per line!
					int nrOfDifferentFeatureValues = featureCategories[oldCol]
							.size();
					for (int i = 0; i < nrOfDifferentFeatureValues; i++) {
						if (i == colWithOne) {
							categorizedFeatures[oldCol + columnIncrement + i] = 1;
						}
						else {
							categorizedFeatures[oldCol + columnIncrement + i] = 0;
						}
					}
					// Each nominal column widens the row by its category count minus one, which
					// shifts every later position.
					columnIncrement += nrOfDifferentFeatureValues - 1;
				}
				else {
					categorizedFeatures[oldCol + columnIncrement] = normalizedFeatures[oldCol];
				}
			}
			return categorizedFeatures;
		default:

			// no normalization
			for (int i = 0; i < normalizedFeatures.length; i++) {
				// Without normalization the line is only parsed, so the values equal the input.
				normalizedFeatures[i] = Float.parseFloat(line[i]);
			}
			break;
		}
		return normalizedFeatures;
	}

	public String getNormalization() {
		return normalization;
	}

	public void setNormalization(String normalization) {
		this.normalization = normalization;
	}

	public float[] getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(float[] maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public float[] getExpectedValues() {
		return expectedValues;
	}

	public void setExpectedValues(float[] expectedValues) {
		this.expectedValues = expectedValues;
	}

	public float[] getVariances() {
		return variances;
	}

	public void setVariances(float[] variances) {
		this.variances = variances;
	}

	public TFloatIntHashMap[] getFeatureCategories() {
		return featureCategories;
	}

	public void setFeatureCategories(TFloatIntHashMap[] featureCategories) {
		this.featureCategories = featureCategories;
	}
}
