/*
 * Checks Ranking on tiny inputs. It covers ordered label pairs built from ascending values and
 * their indices, AUC from those pairs using either raw scores or an FmModel's predictions, and
 * average ranks where tied labels share positions. linearModel builds an FmModel with only linear
 * weights set, so each one-feature row has its own weight.
 */
package de.zalbefen.myfm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.zalbefen.myfm.TestSupport;
import de.zalbefen.myfm.core.AverageRankResult;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RankingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void orderedPairsSkipTiesAndNeedSortedValues() {
		// Each index maps to the indices with strictly lower values, nearest first: index 3 (value
		// 5) maps to 2, 1, 0. The tied indices 1 and 2 each map only to 0, and index 0 has nothing
		// below it and no key.
		TIntObjectHashMap<int[]> pairs = Ranking.getOrderedPairs(new float[] { 1, 2, 2, 5 },
				new int[] { 0, 1, 2, 3 });
		assertArrayEquals(new int[] { 2, 1, 0 }, pairs.get(3));
		assertArrayEquals(new int[] { 0 }, pairs.get(2));
		assertArrayEquals(new int[] { 0 }, pairs.get(1));
		assertFalse(pairs.containsKey(0));

		float[] labels = { 3, 1, 2 };
		// Labels 3, 1, 2 sort to 1, 2, 3 with indices 1, 2, 0, and keys stay original indices, so
		// label 3 at index 0 maps to 2 then 1.
		pairs = Ranking.getOrderedPairs(Ranking.sortAscending(labels),
				Ranking.sortAscendingIndices(labels));
		assertArrayEquals(new int[] { 2, 1 }, pairs.get(0));
		assertArrayEquals(new int[] { 1 }, pairs.get(2));
	}

	@Test
	public void aucCountsStrictlyHigherScoresInBothForms() throws Exception {
		TIntObjectHashMap<int[]> pairs = new TIntObjectHashMap<int[]>();
		pairs.put(1, new int[] { 0 });
		pairs.put(2, new int[] { 0, 1 });
		// The pairs are 1 over 0, 2 over 0 and 2 over 1. Scores 0.1, 0.5, 0.3 order the first two
		// correctly, giving 2/3. With 0.3, 0.5, 0.3 the tie between 2 and 0 counts as a miss,
		// giving 1/3.
		assertEquals(2f / 3, Ranking.computeAUC(pairs, new float[] { 0.1f, 0.5f, 0.3f }), 1e-6f);
		assertEquals(1f / 3, Ranking.computeAUC(pairs, new float[] { 0.3f, 0.5f, 0.3f }), 1e-6f);

		FmDataset data = new FmDataset();
		// Each row sets only its own feature to 1, so the model's weights 0.1, 0.5 and 0.3 order
		// the rows like the raw scores above.
		data.readData(TestSupport.write(new File(folder.getRoot(), "d"), "0 0:1\n1 1:1\n2 2:1\n").getPath());
		assertEquals(2f / 3, Ranking.computeAUC(pairs, data, linearModel(0.1f, 0.5f, 0.3f)), 1e-6f);
		// the model scores instance 1 highest, whose label 1 ranks second of 2, 1, 0
		assertEquals(2f, Ranking.getAverageRank(data, linearModel(0.1f, 0.5f, 0.3f)), 0f);
	}

	@Test
	public void averageRanksShareTiedPositions() {
		float[] labels = { 3, 5, 1, 3 };
		// Descending, the labels read 5, 3, 3, 1. The two 3s share positions 2 and 3, so each gets
		// 2.5, and the best average rank is that of label 5.
		AverageRankResult result = Ranking.computeAverageRank(labels, Ranking.sortDescendingIndices(labels));
		assertArrayEquals(new float[] { 2.5f, 1, 4, 2.5f }, result.getAllAverageRanks(), 0f);
		assertEquals(1f, result.getBestAverageRank(), 0f);

		float[] tiedLast = { 5, 3, 3 };
		// A tie after the first position is averaged the same way, giving 2.5 for both 3s.
		assertArrayEquals(new float[] { 1, 2.5f, 2.5f }, Ranking.computeAverageRank(tiedLast,
				Ranking.sortDescendingIndices(tiedLast)).getAllAverageRanks(), 0f);
	}

	private static FmModel linearModel(float... w) {
		// Sets dimensions "0,1,0" and zero regularization, then overwrites each linear weight with
		// the given value.
		FmModel model = new FmModel();
		model.initializeDimensions("0,1,0");
		model.initializeRegularization("0,0,0");
		model.initializeModel(w.length);
		for (int i = 0; i < w.length; i++) {
			model.w.set(i, w[i]);
		}
		return model;
	}
}
