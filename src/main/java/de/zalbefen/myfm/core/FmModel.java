package de.zalbefen.myfm.core;

import de.zalbefen.myfm.fm.FmEval;
import de.zalbefen.table.impl.DefaultMatrix;
import de.zalbefen.table.impl.DefaultVector;

import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Random;
import java.util.StringTokenizer;

/**
 * A factorization machine: y = w0 + sum_i w_i x_i + sum_i<j <v_i, v_j> x_i x_j. Task and loss
 * are those of FmEval (task 1 = regression, 2 = classification, 3 = ranking).
 */
public class FmModel extends FmEval {

	public DefaultVector w;
	public DefaultMatrix v;

	float w0;
	boolean useW0;
	boolean useW;
	int numFactor;
	float reg0;
	float regW;
	float regV;

	private float init_mean;
	private float init_stdev;
	private int numAttributes;
	private float minTarget;
	private float maxTarget;
	private int[] newAttributeIds;
	private Random random = new Random();

	/**
	 * Reads "useW0,useW,numFactors", e.g. "1,1,10"; a flag other than 1 leaves its setting alone.
	 */
	public void initializeDimensions(String dim) {
		StringTokenizer dimString = new StringTokenizer(dim, ",");
		if (Integer.parseInt(dimString.nextToken()) == 1) {
			setUseW0(true);
		}
		if (Integer.parseInt(dimString.nextToken()) == 1) {
			setUseW(true);
		}
		setNumFactor(Integer.parseInt(dimString.nextToken()));
	}

	/**
	 * Reads "reg0,regW,regV".
	 */
	public void initializeRegularization(String regular) {
		StringTokenizer regString = new StringTokenizer(regular, ",");
		setReg0(Float.parseFloat(regString.nextToken()));
		setRegW(Float.parseFloat(regString.nextToken()));
		setRegV(Float.parseFloat(regString.nextToken()));
	}

	/**
	 * w0 = 0, w = n zeros, and v an n x numFactor matrix drawn from N(init_mean, init_stdev).
	 */
	public void initializeModel(int n) {
		w0 = 0;
		w = new DefaultVector(n);
		v = new DefaultMatrix(n, numFactor);
		drawFactors(0, n);
	}

	private void drawFactors(int fromRow, int toRow) {
		for (int row = fromRow; row < toRow; row++) {
			for (int f = 0; f < numFactor; f++) {
				v.set(row, f, init_mean + init_stdev * (float) random.nextGaussian());
			}
		}
	}

	/**
	 * Attributes past the model's size contribute nothing. For regression the result is clipped
	 * into [minTarget, maxTarget].
	 */
	public float predict(TIntFloatHashMap x) {
		float result = useW0 ? w0 : 0;
		int[] attributes = x.keys();
		for (int f = 0; f < numFactor; f++) {
			float sum = 0;
			float sumSquares = 0;
			for (int i : attributes) {
				if (i < w.size()) {
					float d = v.get(i, f) * x.get(i);
					sum += d;
					sumSquares += d * d;
				}
			}
			result += 0.5f * (sum * sum - sumSquares);
		}
		if (useW) {
			for (int i : attributes) {
				if (i < w.size()) {
					result += w.get(i) * x.get(i);
				}
			}
		}
		if (getTask() == 1) {
			result = Math.max(minTarget, Math.min(maxTarget, result));
		}
		return result;
	}

	public float[] predict(TIntFloatHashMap[] rows) {
		float[] ret = new float[rows.length];
		for (int row = 0; row < rows.length; row++) {
			ret[row] = predict(rows[row]);
		}
		return ret;
	}

	/**
	 * BPR-Opt: sum over the ordered pairs (higher, lower) of ln sigmoid(y_higher - y_lower), less
	 * the L2 regularization of the parameters.
	 */
	public float computeOverallBPROpt(TIntObjectHashMap<int[]> orderedPairs, FmDataset data) {
		float[] predicted = predict(data.getValues());
		double ret = 0;
		for (int higher : orderedPairs.keys()) {
			for (int lower : orderedPairs.get(higher)) {
				ret += Math.log(1 / (1 + Math.exp(predicted[lower] - predicted[higher])));
			}
		}
		ret -= reg0 * w0 * w0;
		for (int i = 0; i < w.size(); i++) {
			ret -= regW * w.get(i) * w.get(i);
			for (int f = 0; f < numFactor; f++) {
				ret -= regV * v.get(i, f) * v.get(i, f);
			}
		}
		return (float) ret;
	}

	/**
	 * The attributes of foldData that trainData never uses become the new attribute ids; w and v
	 * grow to cover foldData's columns, new factors drawn as in initializeModel.
	 */
	public void performFoldIn(FmDataset foldData, FmDataset trainData) {
		TIntHashSet trainAttributes = new TIntHashSet();
		for (TIntFloatHashMap row : trainData.getValues()) {
			trainAttributes.addAll(row.keys());
		}
		TIntHashSet newAttributes = new TIntHashSet();
		for (TIntFloatHashMap row : foldData.getValues()) {
			for (int i : row.keys()) {
				if (!trainAttributes.contains(i)) {
					newAttributes.add(i);
				}
			}
		}
		newAttributeIds = newAttributes.toArray();

		int oldSize = w.size();
		int newSize = Math.max(oldSize, foldData.getNumColumns());
		DefaultVector oldW = w;
		DefaultMatrix oldV = v;
		w = new DefaultVector(newSize);
		v = new DefaultMatrix(newSize, numFactor);
		for (int i = 0; i < oldSize; i++) {
			w.set(i, oldW.get(i));
			for (int f = 0; f < numFactor; f++) {
				v.set(i, f, oldV.get(i, f));
			}
		}
		drawFactors(oldSize, newSize);
		setNumAttributes(newSize);
	}

	public void debug() {
		System.out.println("FmModel: attributes: " + numAttributes + " useW0: " + useW0
				+ " useW: " + useW + " numFactor: " + numFactor + " reg0: " + reg0 + " regW: "
				+ regW + " regV: " + regV + " init_mean: " + init_mean + " init_stdev: "
				+ init_stdev);
	}

	public void setInit_mean(float init_mean) {
		this.init_mean = init_mean;
	}

	public void setInit_stdev(float init_stdev) {
		this.init_stdev = init_stdev;
	}

	public void setNumAttributes(int numAttributes) {
		this.numAttributes = numAttributes;
	}

	public void setUseW0(boolean useW0) {
		this.useW0 = useW0;
	}

	public void setUseW(boolean useW) {
		this.useW = useW;
	}

	public int getNumFactor() {
		return numFactor;
	}

	public void setNumFactor(int numFactor) {
		this.numFactor = numFactor;
	}

	public void setReg0(float reg0) {
		this.reg0 = reg0;
	}

	public void setRegW(float regW) {
		this.regW = regW;
	}

	public void setRegV(float regV) {
		this.regV = regV;
	}

	public void setMinTarget(float minTarget) {
		this.minTarget = minTarget;
	}

	public void setMaxTarget(float maxTarget) {
		this.maxTarget = maxTarget;
	}

	public int[] getNewAttributeIds() {
		return newAttributeIds;
	}
}
