/*
 * Runs the split tool and the FM, SVM and GP-driven trial programs end to end on one set of split
 * folders, which TestSupport builds once in the class-level temporary folder before any test. Most
 * tests pass a fresh folder from the same rule as the temp base or copy directory, then inspect
 * the single copy left there. Program output is captured as text and parsed with values,
 * assertMoved and assertRunningAverages. The parsed output is compared with file contents or with
 * numbers recomputed in the test, such as an AUC or a t-value.
 */
package de.zalbefen.myfm.scot;

import static de.zalbefen.myfm.TestSupport.capture;
import static de.zalbefen.myfm.TestSupport.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalbefen.myfm.TestSupport;
import de.zalbefen.myfm.util.IO;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScotJobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File results;
	/**
	 * Path of split0, the split most program runs use; its test dataset is names[0].
	 */
	private static String split0;
	/** The data file names by the id SplitMain gave them. */
	private static String[] names = new String[4];

	@BeforeClass
	public static void split() throws Exception {
		results = TestSupport.scotSplits(folder.getRoot());
		split0 = new File(results, "splits/split0").getPath();
		for (File file : new File(results, "converted").listFiles()) {
			if (file.getName().endsWith(".libfm")) {
				// The second token of the first row is "index:value", and its index is the id; for
				// example a row "1 2:0.4 ..." stores the file's base name at names[2]. Ids outside
				// 0..3 would overflow the array.
				String id = IO.readFirstLine(file).split(" ")[1].split(":")[0];
				names[Integer.parseInt(id)] = file.getName().replace(".libfm", "");
			}
		}
	}

	private static int lines(String path) throws Exception {
		return IO.readStringVector(path).length;
	}

	/**
	 * Fails the test unless the program left exactly one copy in base, then returns that copy's
	 * path.
	 */
	private static String onlySubfolder(File base) {
		File[] copies = base.listFiles();
		assertEquals(1, copies.length);
		return copies[0].getPath();
	}

	@Test
	public void eachSplitTestsOneFileValidatesOnTheNextAndCutsAtFoldSize() throws Exception {
		// Split k tests on dataset k and validates on dataset k+1 modulo 4, so split 3 validates
		// on names[0]; the remaining two datasets form the train fold.
		for (int split = 0; split < 4; split++) {
			File dir = new File(results, "splits/split" + split);
			String test = names[split];
			String val = names[(split + 1) % 4];
			assertArrayEquals(new String[] { test }, IO.readStringVector(new File(dir, "test/fold")));
			assertArrayEquals(new String[] { val }, IO.readStringVector(new File(dir, "val/fold")));
			String[] train = IO.readStringVector(new File(dir, "train/fold"));
			assertEquals(2, train.length);
			assertFalse(Arrays.asList(train).contains(test) || Arrays.asList(train).contains(val));
			assertEquals(50, lines(dir + "/train/train.libfm"));
			assertEquals(50, lines(dir + "/train/train.svmrank"));

			String[] all = IO.readStringVector(new File(results, "converted/" + test + ".libfm"));
			String[] fold = IO.readStringVector(new File(dir, "test/" + test + ".fold.libfm"));
			String[] rest = IO.readStringVector(new File(dir, "test/" + test + ".test.libfm"));
			// Of the test dataset, the first five rows become the fold file and rows 5 to 24 the
			// remaining test file.
			assertArrayEquals(Arrays.copyOfRange(all, 0, 5), fold);
			assertArrayEquals(Arrays.copyOfRange(all, 5, 25), rest);
			// The validation dataset is cut the same way: 20 rows for testing and 5 in its fold
			// file.
			assertEquals(20, lines(dir + "/val/" + val + ".test.gp"));
			assertEquals(5, lines(dir + "/val/" + val + ".fold.svmrank"));
		}
	}

	@Test
	public void bprFmPrintsTrainAndTestAucOnACopy() throws Exception {
		// The program runs once as a normal run and once as a validation run, and both must print
		// numeric train and test values for each of the three iterations.
		for (String validationRun : new String[] { "false", "true" }) {
			File temp = folder.newFolder();
			String out = capture(() -> StartBPRFM.main(new String[] { "-splitDirectory", split0,
					"-tempBaseDirectory", temp.getPath(), "-iter", "3", "-learnRate", "0.05", "-dim",
					"1,1,4", "-init_stdev", "0.1", "-validationRun", validationRun }));
			for (int iteration = 0; iteration < 3; iteration++) {
				// The train value is taken from the line tagged with the iteration number, and the
				// test value by its position among the "Test:" entries.
				float test = values(out, "Iteration: " + iteration + " Train:").get(0);
				assertFalse(out, Float.isNaN(test) || Float.isNaN(values(out, "Test:").get(iteration)));
			}
			// Each run must work on a single copy under its own temp base.
			onlySubfolder(temp);
		}
	}

	@Test
	public void onlyFmMovesTheChosenLineFromTestToTrain() throws Exception {
		File temp = folder.newFolder();
		String out = capture(() -> StartOnlyFM.main(new String[] { "-splitDirectory", split0,
				"-nrTrials", "2", "-iter", "3", "-learnRate", "0.05", "-dim", "1,1,4", "-init_stdev",
				"0.1", "-copyDirectory", "true", "-tempBaseDirectory", temp.getPath() }));
		// Splitting on the marker yields one more part than there are markers, so two parts plus
		// one means one summary line per trial.
		assertEquals(out, 2, out.split("XTRIAL-").length - 1);
		// Trials are numbered from 1, so the second trial reports as 2.
		assertTrue(out, out.contains("XTRIAL-2-ARF-"));
		assertMoved(onlySubfolder(temp), out, ".libfm");
		// Each of the two trials moves one row, so the 20-row GP test file also drops to 18.
		assertEquals(18, lines(onlySubfolder(temp) + "/test/" + names[0] + ".test.gp"));
	}

	/**
	 * Runs StartScotFM with two trials and three iterations, using the given GP command, and
	 * returns the captured output.
	 */
	private static String scotFm(String split, File temp, String gpString) throws Exception {
		return capture(() -> StartScotFM.main(new String[] { "-splitDirectory", split,
				"-tempBaseDirectory", temp.getPath(), "-nrTrials", "2", "-iter", "3", "-learnRate",
				"0.05", "-dim", "1,1,4", "-init_stdev", "0.1", "-gpString", gpString }));
	}

	@Test(timeout = 120000)
	public void scotFmMovesTheLineTheGaussianProcessPicks() throws Exception {
		File temp = folder.newFolder();
		// the GP script writes more than a pipe holds
		String out = scotFm(split0, temp, TestSupport.loudStubs(folder.newFolder()) + "/GP/run_GP.sh");
		// One "at test row" value is printed per trial, and the last one must match the row number
		// the GP command wrote into the copy's result file.
		List<Float> picked = values(out, "at test row");
		assertEquals(out, 2, picked.size());
		assertEquals(out, 2, values(out, "Average Rank of best Test Instance is:").size());
		String copy = onlySubfolder(temp);
		assertEquals(picked.get(1).intValue() + "", TestSupport.read(new File(copy, "result")).trim());
		assertMoved(copy, out, ".libfm");
		assertEquals(18, lines(copy + "/test/" + names[0] + ".test.gp"));
	}

	@Test
	public void scotFmMovesNoLineWhenTheGaussianProcessFails() throws Exception {
		File temp = folder.newFolder();
		// The command false exits with a failure status, so the run must throw and the test file
		// must keep all 20 rows.
		assertThrows(RuntimeException.class, () -> scotFm(split0, temp, "false"));
		assertEquals(20, lines(onlySubfolder(temp) + "/test/" + names[0] + ".test.libfm"));
	}

	/**
	 * Runs StartOnlySVM for two trials with C 1 and kernel 0 on a copy of the split, using
	 * programs from softwareDir, and returns the captured output.
	 */
	private static String onlySvm(String split, File temp, String softwareDir) throws Exception {
		return capture(() -> StartOnlySVM.main(new String[] { "-splitDirectory", split,
				"-nrTrials", "2", "-C", "1", "-kernel", "0", "-softwareDir", softwareDir,
				"-copyDirectory", "true", "-tempBaseDirectory", temp.getPath() }));
	}

	@Test(timeout = 120000)
	public void onlySvmMovesTheChosenLineFromTestToTrain() throws Exception {
		File temp = folder.newFolder();
		// the stand-ins write more than a pipe holds
		String out = onlySvm(split0, temp, TestSupport.loudStubs(folder.newFolder()));
		assertEquals(out, 2, out.split("XTRIAL-").length - 1);
		assertMoved(onlySubfolder(temp), out, ".svmrank");
		// model and predictions stay in the copy
		assertFalse(new File(split0, "current_model").exists() || new File(split0, "current_test_prediction").exists());
	}

	/**
	 * A copy of split0 whose test folder also holds its validation dataset: each trial picks
	 * twice, and the averages count every pick.
	 */
	@Test(timeout = 120000)
	public void twoTestDatasetsArePickedFromInTurn() throws Exception {
		// Builds a split whose test fold names two datasets by copying the validation dataset's
		// files into test and adding its name to test/fold.
		File split = folder.newFolder();
		IO.copyFolder(new File(split0), split);
		String val = IO.readFirstLine(new File(split, "val/fold"));
		for (File file : new File(split, "val").listFiles((dir, name) -> name.startsWith(val + "."))) {
			IO.copyFile(file, new File(split, "test/" + file.getName()));
		}
		IO.appendString(val, new File(split, "test/fold"));
		assertRunningAverages(capture(() -> StartOnlyFM.main(new String[] { "-splitDirectory",
				split.getPath(), "-nrTrials", "2", "-iter", "3", "-learnRate", "0.05", "-dim", "1,1,4",
				"-init_stdev", "0.1", "-copyDirectory", "true", "-tempBaseDirectory",
				folder.newFolder().getPath() })));
		// Uses the stubs folder relative to the working directory.
		assertRunningAverages(onlySvm(split.getPath(), folder.newFolder(), new File("stubs").getAbsolutePath()));

		File temp = folder.newFolder();
		String out = scotFm(split.getPath(), temp, new File("stubs/GP/run_GP.sh").getAbsolutePath());
		// Two trials times two test datasets gives four picks.
		assertEquals(out, 4, values(out, "at test row").size());
		// the GP data of the last pick holds a prediction for each line of train.libfm then
		String copy = onlySubfolder(temp);
		String[] gpData = IO.readStringVector(copy + "/train/gpData");
		assertEquals(lines(copy + "/train/train.libfm") - 1, gpData.length);
		// Every row must start with a number; parseFloat throws otherwise and fails the test.
		for (String row : gpData) {
			Float.parseFloat(row.split(" ")[0]);
		}
	}

	private static void assertRunningAverages(String out) {
		// The lazy groups stop at the next tag. For example,
		// "XTRIAL-1-ARF-2.0-ART-1.0-AvARF-2.0-AvART-1.0" gives 2.0, 1.0, 2.0 and 1.0.
		Matcher trial = Pattern.compile("XTRIAL-\\d+-ARF-(\\S+?)-ART-(\\S+?)-AvARF-(\\S+?)-AvART-(\\S+)").matcher(out);
		float found = 0;
		float best = 0;
		int picks = 0;
		// Each printed average must equal the mean of all values seen so far, counted over picks
		// and not over trials; for example, ARF values 2 then 4 must print AvARF 3.
		while (trial.find()) {
			picks++;
			found += Float.parseFloat(trial.group(1));
			best += Float.parseFloat(trial.group(2));
			assertEquals(out, found / picks, Float.parseFloat(trial.group(3)), 1e-4f);
			assertEquals(out, best / picks, Float.parseFloat(trial.group(4)), 1e-4f);
		}
		assertEquals(out, 4, picks);
	}

	@Test(timeout = 120000)
	public void scotSvmScoresEachTrainDatasetThenExits() throws Exception {
		// the stand-ins write more than a pipe holds
		String[] run = TestSupport.runJava(StartScotSVM.class, "-splitDirectory",
				new File(results, "splits/split1").getPath(), "-nrTrials", "1", "-C", "1",
				"-softwareDir", TestSupport.loudStubs(folder.newFolder()));
		// run[0] must read 1, and run[1] is the printed output, which is also used as the failure
		// message.
		assertEquals(run[1], "1", run[0]);
		String[] train = IO.readStringVector(new File(results, "splits/split1/train/fold"));
		for (String name : train) {
			assertTrue(run[1], values(run[1], "Predict on: " + name + "  AUC:").get(0) > 0.5f);
		}
		// the AUC of the last dataset, from the scores left in the prediction file
		String last = train[train.length - 1];
		// Labels are the first column of the last train dataset's svmrank file, and scores are
		// what the program left in the split's train prediction file.
		float[] labels = IO.readFloatVector(results + "/splits/split1/train/" + last + ".svmrank", 0, " ");
		float[] scores = IO.readFloatVector(results + "/splits/split1/current_train_prediction");
		float hits = 0;
		float pairs = 0;
		// Recomputes the AUC as the share of pairs with a higher label whose score is strictly
		// higher; tied scores count as misses, so labels 1 and 0 with equal scores give 0 of 1.
		for (int i = 0; i < labels.length; i++) {
			for (int j = 0; j < labels.length; j++) {
				if (labels[i] > labels[j]) {
					pairs++;
					hits += scores[i] > scores[j] ? 1 : 0;
				}
			}
		}
		assertEquals(hits / pairs, values(run[1], "Predict on: " + last + "  AUC:").get(0), 1e-5f);
	}

	/** Both chosen lines stand in train and no longer in the test file, which lost two lines. */
	private static void assertMoved(String copy, String out, String format) throws Exception {
		List<String> train = Arrays.asList(IO.readStringVector(copy + "/train/train" + format));
		// names[0] is the dataset split0 tests on.
		List<String> test = Arrays.asList(IO.readStringVector(copy + "/test/" + names[0] + ".test" + format));
		assertEquals(18, test.size());
		for (String line : out.split("\n")) {
			// The text after the prefix is the exact row that was moved, and it must now appear in
			// train and not in test.
			if (line.startsWith("Best test instance: ")) {
				String chosen = line.substring("Best test instance: ".length());
				assertTrue(train.contains(chosen));
				assertFalse(test.contains(chosen));
			}
		}
	}

	@Test
	public void tTestOfTestMainsSamples() throws Exception {
		double[] x = { 40.5, 43.8, 39.9, 42.2, 42.1, 41.5, 40.7, 38.7, 43.1, 39.3 };
		double[] y = { 38.6, 38.7, 39.2, 41.9, 40, 39.4, 40, 40.2, 39.8, 39.1 };
		double mx = Arrays.stream(x).average().getAsDouble();
		double my = Arrays.stream(y).average().getAsDouble();
		double ss = Arrays.stream(x).map(v -> (v - mx) * (v - mx)).sum()
				+ Arrays.stream(y).map(v -> (v - my) * (v - my)).sum();
		// Pooled two-sample t statistic for a hypothesised mean difference of 1, with 10 + 10 − 2
		// = 18 degrees of freedom; TestMain must print the same value.
		double t = (mx - my - 1) / Math.sqrt(ss / 18 * (1.0 / 10 + 1.0 / 10));
		String out = capture(() -> TestMain.main(new String[0]));
		assertEquals(t, values(out, "t-value is:").get(0), 1e-4);
	}

	@Test
	public void helpersConvertAndReadAsTheirJavadocSays() throws Exception {
		String test = TestSupport.write(folder.newFile(), "0.7 3:1 10:0.5\n").getPath();
		// The expected row keeps label 0.9 and the test row's 3:1. It then takes the instance's
		// values for 3, 4 and 5 (100, 0.1, 0.01) from index 10 on, followed by those for 1 and 2
		// (2, 3).
		assertEquals("0.9 3:1 10:100.0 11:0.1 12:0.01 13:2.0 14:3.0",
				RunScotFM.convertToLibFMInstance("0.9 1:2 2:3 3:100 4:0.1 5:0.01", test));
		String svmTest = TestSupport.write(folder.newFile(), "0.5 7:1 12:0.3\n").getPath();
		// Same layout for the SVM variant: after the test row's 7:1, the values of c, e and g (4,
		// 0.01, 2) start at index 12, followed by those of a and b.
		assertEquals("0.9 7:1 12:4.0 13:0.01 14:2.0 15:0.1 16:0.2",
				RunScotSVM.convertToLibFMInstance("0.9 a:0.1 b:0.2 c:4 e:0.01 g:2", svmTest));
		assertNull(RunScotSVM.convertToSVMRankInstance(1, "0.9 1:2"));

		String ids = TestSupport.write(folder.newFile(), "run&42&x\nsecond\n").getPath();
		// The id is the field between the first two ampersands of the first line, 42 here; the
		// second line is ignored.
		assertEquals(42, RunScotFM.readDataId(ids));
		assertEquals(42, RunScotSVM.readDataId(ids));
		assertEquals("run&42&x", RunScotFM.readFirstLine(ids));

		String vector = folder.newFile().getPath();
		// Values are written one per line and read back in Float.toString form, so -2f reads as
		// "-2.0".
		RunScotSVM.writeVector(new float[] { 1.5f, -2f }, vector);
		assertArrayEquals(new String[] { "1.5", "-2.0" }, RunScotSVM.readStringVector(vector));
	}
}
