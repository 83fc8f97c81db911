/*
 * Runs StartMyFM, StartFMR, StartFm and StartSVMRank end to end on generated files and checks what
 * they print. Output is captured from System.out, and numbers are pulled out by label with
 * TestSupport.values, so these tests depend on the exact labels the programs print. MODEL holds
 * model options shared by most runs and is appended to each test's own arguments. Errors and
 * scores are judged by how they move between the first and last printed values, not by exact
 * numbers.
 */
package de.zalbefen.myfm.fm;

import static de.zalbefen.myfm.TestSupport.capture;
import static de.zalbefen.myfm.TestSupport.learnableLibfm;
import static de.zalbefen.myfm.TestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalbefen.myfm.TestSupport;
import de.zalbefen.myfm.util.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FmJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both w0 and w are used with four factors, only the factors are regularized, and the initial
	 * spread and the learning rate are small.
	 */
	private static final String[] MODEL = { "-dim", "1,1,4", "-regular", "0,0,0.01", "-init_stdev",
			"0.1", "-learnRate", "0.05" };

	private static String[] args(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		all.addAll(Arrays.asList(MODEL));
		return all.toArray(new String[0]);
	}

	/**
	 * This is the value from the first printed line of a series, such as the first iteration's
	 * error.
	 */
	private static float first(List<Float> values) {
		return values.get(0);
	}

	/**
	 * This is the value from the last printed line, such as the final iteration's error.
	 */
	private static float last(List<Float> values) {
		return values.get(values.size() - 1);
	}

	@Test
	public void myFmRegressionThenFoldInLowersBothErrors() throws Exception {
		String train = learnableLibfm(folder.newFile("train"), 60, 0, 1, 2, 3).getPath();
		String test = learnableLibfm(folder.newFile("test"), 20, 0, 1, 2, 3).getPath();
		// The fold file uses ids 4 and 5 instead of 0 and 1, so fold-in meets attributes that
		// training never saw, under the same label formula.
		String fold = learnableLibfm(folder.newFile("fold"), 20, 4, 5, 2, 3).getPath();
		String out = capture(() -> StartMyFM.main(args("-task", "r", "-loss", "lsq", "-train", train,
				"-test", test, "-iter", "300", "-foldIn", fold, "-foldInIterations", "200")));
		List<Float> trainError = values(out, "TrainError:");
		// There is one TrainError line per iteration, so 300 lines are expected.
		assertEquals(300, trainError.size());
		// The final training error must fall below a quarter of the first.
		assertTrue(out, last(trainError) < first(trainError) / 4);
		assertFalse(Float.isNaN(last(values(out, "TestError:"))));
		List<Float> foldInError = values(out, "FoldInError:");
		assertEquals(200, foldInError.size());
		// Fold-in must at least halve its error over its 200 iterations.
		assertTrue(out, last(foldInError) < first(foldInError) / 2);
	}

	@Test
	public void myFmRankingTrainsPairwise() throws Exception {
		String train = learnableLibfm(folder.newFile("train"), 30, 0, 1, 2, 3).getPath();
		String out = capture(() -> StartMyFM.main(args("-task", "rank", "-loss", "bpr", "-train",
				train, "-test", train, "-iter", "50")));
		// Only the printed messages are checked here; the ranking quality is not.
		assertTrue(out, out.contains("The task is ranking!") && out.contains("Training is done!"));
	}

	@Test
	public void fmrLossFalls() throws Exception {
		String train = learnableLibfm(folder.newFile("train"), 60, 0, 1, 2, 3).getPath();
		String out = capture(() -> StartFMR.main(args("-train", train, "-iter", "300")));
		List<Float> loss = values(out, "Loss:");
		assertEquals(300, loss.size());
		assertTrue(out, last(loss) < first(loss) / 4);
	}

	@Test
	public void fmOnOneFileRaisesAucAndBprOpt() throws Exception {
		String train = learnableLibfm(folder.newFile("train"), 40, 0, 1, 2, 3).getPath();
		String out = capture(() -> StartFm.main(args("-train", train, "-iter", "20")));
		// Iteration -1 is the score before training, and 19 is the last of the 20 iterations.
		float initial = first(values(out, "Iteration: -1 AUC:"));
		float result = first(values(out, "Iteration: 19 AUC:"));
		assertTrue(out, result > 0.95f && result >= initial);
		List<Float> bprOpt = values(out, "BPR OPT:");
		// The final BPR-Opt value must be higher than the first, since training raises this
		// objective.
		assertTrue(out, last(bprOpt) > first(bprOpt));
	}

	@Test
	public void fmOnASplitTrainsOnTheFoldsEachOptionNames() throws Exception {
		// scotSplits writes four result files and splits them; the fold files of split0 name the
		// datasets used for training, validation and test.
		File split = new File(TestSupport.scotSplits(folder.getRoot()), "splits/split0");
		String test = IO.readFirstLine(new File(split, "test/fold"));
		String val = IO.readFirstLine(new File(split, "val/fold"));
		List<String> train = new ArrayList<String>();
		for (String name : IO.readStringVector(new File(split, "train/fold"))) {
			train.add(name + ".libfm");
		}
		// the evaluated .test.libfm files are never trained on
		String[][] expected = { { val + ".libfm" }, { val + ".libfm", test + ".fold.libfm" }, {},
				{ val + ".fold.libfm" } };
		// option indexes expected in loop order: predictForTest true with doFoldIn true, then
		// false, then predictForTest false with the same two settings.
		int option = 0;
		for (String predictForTest : new String[] { "true", "false" }) {
			for (String doFoldIn : new String[] { "true", "false" }) {
				String out = capture(() -> StartFm.main(args("-splitDir", split.getPath(), "-iter", "1",
						"-predictForTest", predictForTest, "-doFoldIn", doFoldIn)));
				List<String> names = new ArrayList<String>(train);
				names.addAll(Arrays.asList(expected[option++]));
				for (String name : names) {
					assertTrue(out, out.contains("AUC for " + name + " is:"));
				}
				// Counting the "AUC for " lines shows that no other file was evaluated.
				assertEquals(out, names.size(), out.split("AUC for ").length - 1);
				assertFalse(out, Float.isNaN(first(values(out, "AUC On Test:"))));
			}
		}
	}

	/**
	 * The timeout ends the test if the run blocks, for example on a full output pipe from the loud
	 * scripts.
	 */
	@Test(timeout = 60000)
	public void svmRankScoresItsTrainingFile() throws Exception {
		Random random = new Random(3);
		StringBuilder text = new StringBuilder();
		for (int line = 0; line < 30; line++) {
			float x = random.nextFloat();
			float y = random.nextFloat();
			// Each line has label 2x - y in one query, so a ranker that learns both weights orders
			// the lines almost perfectly.
			text.append(2 * x - y).append(" qid:1 1:").append(x).append(" 2:").append(y).append("\n");
		}
		String train = TestSupport.write(folder.newFile("F.svmrank"), text.toString()).getPath();
		// the stand-ins write more than a pipe holds
		String out = capture(() -> StartSVMRank.main(new String[] { "-train", train, "-C", "1",
				"-softwareDir", TestSupport.loudStubs(folder.newFolder()) }));
		// The AUC on the training file itself must be above 0.95.
		assertTrue(out, values(out, "Predict on: " + train + "  AUC:").get(0) > 0.95f);
	}
}
