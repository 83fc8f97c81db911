/*
 * Checks FmModel, FmSGD and FmDataset against values worked out by hand on a three-attribute,
 * two-factor model with no regularization. Each test builds a fresh model through model(), so
 * steps taken in one test never reach another. Datasets are written as small libfm files into a
 * temporary folder and read back through read(). Gradient steps are judged by their direction and
 * by which parameters they leave unchanged.
 */
package de.zalbefen.myfm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.zalbefen.myfm.TestSupport;

import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FmCoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** w0 = 0.5, w = (1, 5, -1), v = ((1, 2), (9, 9), (3, -1)). */
	private static FmModel model() {
		FmModel model = new FmModel();
		// "1,1,2" turns on w0 and w and sets two factors; the random factors that
		// initializeModel(3) draws are then overwritten with the hand values.
		model.initializeDimensions("1,1,2");
		model.initializeRegularization("0,0,0");
		model.initializeModel(3);
		model.w0 = 0.5f;
		float[] w = { 1, 5, -1 };
		float[][] v = { { 1, 2 }, { 9, 9 }, { 3, -1 } };
		for (int i = 0; i < 3; i++) {
			model.w.set(i, w[i]);
			model.v.set(i, 0, v[i][0]);
			model.v.set(i, 1, v[i][1]);
		}
		return model;
	}

	private static TIntFloatHashMap x(int[] ids, float[] values) {
		TIntFloatHashMap x = new TIntFloatHashMap();
		for (int i = 0; i < ids.length; i++) {
			x.put(ids[i], values[i]);
		}
		return x;
	}

	@Test
	public void predictMatchesTheHandValueIgnoresUnknownAttributesAndClipsRegression() {
		FmModel model = model();
		// 0.5 + 1*1 - 1*2 + (1*3 + 2*-1) * 1 * 2 = 1.5; attribute 7 lies past the model
		TIntFloatHashMap x = x(new int[] { 0, 2, 7 }, new float[] { 1, 2, 4 });
		assertEquals(1.5f, model.predict(x), 1e-6f);
		// Task 1 clips into [0, 1], so 1.5 becomes 1.
		model.setTask(1);
		model.setMinTarget(0);
		model.setMaxTarget(1);
		assertEquals(1f, model.predict(x), 0f);
	}

	@Test
	public void bprOptIsLogSigmoidOfThePairsLessRegularization() throws Exception {
		FmModel model = model();
		model.setRegW(0.5f);
		TIntObjectHashMap<int[]> pairs = new TIntObjectHashMap<int[]>();
		// Key 1 is the higher row and 0 the lower, so the pair scores ln sigmoid(y1 - y0).
		pairs.put(1, new int[] { 0 });
		// predictions 1.5 and -0.5, so the pair scores ln sigmoid(-2)
		FmDataset data = read("pairs", "0 0:1\n1 2:1\n");
		// Only regW is nonzero, so the penalty is 0.5 times the squared w entries 1 + 25 + 1.
		double expected = Math.log(1 / (1 + Math.exp(2))) - 0.5 * (1 + 25 + 1);
		assertEquals(expected, model.computeOverallBPROpt(pairs, data), 1e-5);
	}

	@Test
	public void sgdStepLowersTheSquaredError() {
		FmModel model = model();
		TIntFloatHashMap x = x(new int[] { 0, 2 }, new float[] { 1, 2 });
		// The residual, 1.5 - 4 = -2.5, is passed as the multiplier.
		float before = model.predict(x) - 4;
		FmSGD sgd = new FmSGD();
		sgd.setLearnRate(0.01f);
		sgd.SGD(model, x, before, 4);
		float after = model.predict(x) - 4;
		assertTrue(before + " -> " + after, after * after < before * before);
		// Attribute 1 is not in x, so its factors must not move.
		assertEquals(9f, model.v.get(1, 0), 0f);
	}

	@Test
	public void bprStepWidensTheGap() {
		FmModel model = model();
		TIntFloatHashMap x1 = x(new int[] { 0, 2 }, new float[] { 1, 2 });
		TIntFloatHashMap x2 = x(new int[] { 1 }, new float[] { 1 });
		float before = model.predict(x1) - model.predict(x2);
		FmSGD sgd = new FmSGD();
		sgd.setLearnRate(0.001f);
		// The multiplier is 1 / (1 + e^gap), the same weight that doBPRSGD computes for a pair.
		sgd.BPRSGD(model, x1, x2, (float) (1 / (1 + Math.exp(before))));
		assertTrue(model.predict(x1) - model.predict(x2) > before);
		// For a pair the w0 gradient is zero, so w0 stays 0.5.
		assertEquals(0.5f, model.w0, 0f);
	}

	@Test
	public void foldInTouchesOnlyTheNewAttributes() throws Exception {
		FmDataset train = read("train", "1 0:1 1:1\n2 2:1\n");
		// Attribute 4 occurs only in the fold, and the fold has five columns, so w grows from 3 to
		// 5.
		FmDataset fold = read("fold", "1 0:1 4:1\n3 4:1 2:1\n");
		FmModel model = model();
		model.setInit_stdev(0.1f);
		model.performFoldIn(fold, train);
		assertArrayEquals(new int[] { 4 }, model.getNewAttributeIds());
		assertEquals(5, model.w.size());

		TIntFloatHashMap x = x(new int[] { 0, 2, 4 }, new float[] { 1, 1, 1 });
		FmSGD sgd = new FmSGD();
		sgd.setLearnRate(0.1f);
		// The prediction is far below 10, so w[4] moves off zero, while every old parameter must
		// still equal a freshly built model().
		sgd.foldInSGD(model, x, model.predict(x) - 10, 10, model.getNewAttributeIds());
		FmModel old = model();
		assertEquals(old.w0, model.w0, 0f);
		for (int i = 0; i < 3; i++) {
			assertEquals(old.w.get(i), model.w.get(i), 0f);
			assertEquals(old.v.get(i, 0), model.v.get(i, 0), 0f);
			assertEquals(old.v.get(i, 1), model.v.get(i, 1), 0f);
		}
		assertNotEquals(0f, model.w.get(4), 0f);
	}

	@Test
	public void readDataKeepsLineOrderAndCountsColumns() throws Exception {
		// The dataset already holds other data, so the checks below show that readData replaces it
		// completely.
		FmDataset data = read("other", "1 9:1\n2 1:1\n3 1:1\n4 1:1\n");
		data.readData(TestSupport.write(new File(folder.getRoot(), "small.libfm"),
				"3 0:2 5:-4\n-1 2:1\n0.5 5:2\n").getPath());
		assertEquals("small.libfm", data.getName());
		assertEquals(3, data.getNumRows());
		assertEquals(6, data.getNumColumns());
		assertArrayEquals(new float[] { 3, -1, 0.5f }, data.getLabels(), 0f);
		assertEquals(-1f, data.getMinTarget(), 0f);
		assertEquals(3f, data.getMaxTarget(), 0f);
		assertEquals(-4f, data.getValues()[0].get(5), 0f);
		assertEquals(1, data.getValues()[1].size());

		data.scaleValues();
		// Column 5 holds -4 and 2, so dividing by 4 gives -1 and 0.5; column 0 holds only 2, which
		// becomes 1.
		assertEquals(-1f, data.getValues()[0].get(5), 0f);
		assertEquals(0.5f, data.getValues()[2].get(5), 0f);
		assertEquals(1f, data.getValues()[0].get(0), 0f);
	}

	private FmDataset read(String name, String text) throws Exception {
		FmDataset data = new FmDataset();
		data.readData(TestSupport.write(new File(folder.getRoot(), name), text).getPath());
		return data;
	}
}
