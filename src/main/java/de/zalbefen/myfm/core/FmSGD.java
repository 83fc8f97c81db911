package de.zalbefen.myfm.core;

import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Random;

/**
 * Stochastic gradient steps for an FmModel, pointwise (SGD, foldInSGD) and pairwise (BPRSGD).
 */
public class FmSGD {

	private float learnRate;
	private Random random;

	/**
	 * theta = theta - learnRate * (multiplier * dy(x)/dtheta + reg * theta) for w0 and the
	 * parameters of the attributes in x.
	 */
	public void SGD(FmModel model, TIntFloatHashMap x, float multiplier, float label) {
		step(model, x, null, -multiplier, null);
	}

	/**
	 * theta = theta + learnRate * (multiplier * (dy(x1)/dtheta - dy(x2)/dtheta) - reg * theta);
	 * x1 is the instance that should rank higher.
	 */
	public void BPRSGD(FmModel model, TIntFloatHashMap x1, TIntFloatHashMap x2, float multiplier) {
		step(model, x1, x2, multiplier, null);
	}

	/**
	 * As SGD, but only the parameters of the new attribute ids change.
	 */
	public void foldInSGD(FmModel model, TIntFloatHashMap x, float multiplier, float label,
			int[] newAttributeIds) {
		step(model, x, null, -multiplier, newAttributeIds);
	}

	/**
	 * One pass of numRows draws of two rows; pairs with equal labels are skipped, and the row with
	 * the higher label becomes x1.
	 */
	public void doBPRSGD(FmDataset data, FmModel model) {
		float[] labels = data.getLabels();
		for (int draw = 0; draw < data.getNumRows(); draw++) {
			int higher = random.nextInt(data.getNumRows());
			int lower = random.nextInt(data.getNumRows());
			if (labels[higher] == labels[lower]) {
				continue;
			}
			if (labels[higher] < labels[lower]) {
				int swap = higher;
				higher = lower;
				lower = swap;
			}
			TIntFloatHashMap x1 = data.getValues()[higher];
			TIntFloatHashMap x2 = data.getValues()[lower];
			float multiplier = (float) (1 / (1 + Math.exp(model.predict(x1) - model.predict(x2))));
			BPRSGD(model, x1, x2, multiplier);
		}
	}

	/**
	 * theta = theta + learnRate * (multiplier * (dy(x1) - dy(x2)) - reg * theta), with dy(x2) = 0
	 * when x2 is null; with onlyAttributes, w0 and all other attributes stay as they are.
	 */
	private void step(FmModel model, TIntFloatHashMap x1, TIntFloatHashMap x2, float multiplier,
			int[] onlyAttributes) {
		TIntHashSet attributes = new TIntHashSet(x1.keys());
		if (x2 != null) {
			attributes.addAll(x2.keys());
		}
		if (onlyAttributes != null) {
			attributes.retainAll(onlyAttributes);
		}
		float[] sum1 = factorSums(model, x1);
		float[] sum2 = factorSums(model, x2 != null ? x2 : new TIntFloatHashMap());

		if (model.useW0 && onlyAttributes == null) {
			float gradient = x2 != null ? 0 : 1;
			model.w0 += learnRate * (multiplier * gradient - model.reg0 * model.w0);
		}
		for (int i : attributes.toArray()) {
			if (i >= model.w.size()) {
				continue;
			}
			float x1i = x1.get(i);
			float x2i = x2 != null ? x2.get(i) : 0;
			if (model.useW) {
				float wi = model.w.get(i);
				model.w.set(i, wi + learnRate * (multiplier * (x1i - x2i) - model.regW * wi));
			}
			for (int f = 0; f < model.numFactor; f++) {
				float vif = model.v.get(i, f);
				float gradient = x1i * (sum1[f] - vif * x1i) - x2i * (sum2[f] - vif * x2i);
				model.v.set(i, f, vif + learnRate * (multiplier * gradient - model.regV * vif));
			}
		}
	}

	private float[] factorSums(FmModel model, TIntFloatHashMap x) {
		float[] sums = new float[model.numFactor];
		for (int i : x.keys()) {
			if (i < model.w.size()) {
				for (int f = 0; f < model.numFactor; f++) {
					sums[f] += model.v.get(i, f) * x.get(i);
				}
			}
		}
		return sums;
	}

	public void setLearnRate(float learnRate) {
		this.learnRate = learnRate;
	}

	public void setRandom(Random random) {
		this.random = random;
	}
}
