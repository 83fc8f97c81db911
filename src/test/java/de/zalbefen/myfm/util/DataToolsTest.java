/*
 * Checks the data utilities on small hand-written files in a per-test temporary folder:
 * normalization, the LibSVM, KEEL, SVMrank and DSV converters, the splitter, column statistics,
 * data features, the generator and the paired t-test and correlation. Each check compares the
 * written file or the printed output with values worked out by hand. Several tools rewrite their
 * input in place, and others write a sibling file with a suffix.
 */
package de.zalbefen.myfm.util;

import static de.zalbefen.myfm.TestSupport.capture;
import static de.zalbefen.myfm.TestSupport.read;
import static de.zalbefen.myfm.TestSupport.values;
import static de.zalbefen.myfm.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import de.zalbefen.myfm.core.FmDataset;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void normalizeMainStandardizesTheChosenColumnsInPlace() throws Exception {
		// The label comes first. Columns 1 and 2 are features 0 and 1, and feature 2 is left
		// alone.
		File file = write(folder.newFile("data"), "1 0:1.5 1:2 2:7\n0 0:2.5 1:4 2:8\n1 0:3.5 2:9\n0 0:4 1:6 2:1\n");
		capture(() -> NormalizeMain.main(new String[] { "-dataset", file.getPath(), "-delimiter", ",",
				"-columns", "1,2" }));
		FmDataset data = new FmDataset();
		data.readData(file.getPath());
		assertArrayEquals(new float[] { 1, 0, 1, 0 }, data.getLabels(), 0f);
		for (int feature = 0; feature < 2; feature++) {
			float sum = 0;
			float squares = 0;
			for (int row = 0; row < 4; row++) {
				float value = data.getValues()[row].get(feature);
				sum += value;
				squares += value * value;
			}
			// For four rows, a zero sum and a sum of squares of 3 = n − 1 mean the values were
			// scaled by the sample standard deviation.
			assertEquals(0f, sum, 1e-5f);
			assertEquals(3f, squares, 1e-4f);
		}
		for (int row = 0; row < 4; row++) {
			assertEquals(new float[] { 7, 8, 9, 1 }[row], data.getValues()[row].get(2), 0f);
		}
		// Normalization rewrites the data file and leaves no other file in the folder.
		assertArrayEquals(new String[] { "data" }, folder.getRoot().list());
	}

	@Test
	public void copyFileReportsAMissingSource() throws Exception {
		File copy = folder.newFile("copy");
		assertThrows(FileNotFoundException.class, () -> IO.copyFile(new File(folder.getRoot(), "missing"), copy));
	}

	@Test
	public void libsvmConversionPutsTheLabelFirstFromEitherEnd() throws Exception {
		File labelLast = write(folder.newFile("last"), "0.5,0,1\n");
		// With the label last, "0.5,0,1" becomes label 1 with feature 0; the zero-valued feature 1
		// is dropped.
		Converter.convertToLibSVM(labelLast.getPath(), ",", false, true);
		assertEquals("1 0:0.5\n", read(labelLast));
		File labelFirst = write(folder.newFile("first"), "1,0.5,0,2\n");
		Converter.convertToLibSVM(labelFirst.getPath(), ",", true, true);
		// With the label first, zero is again dropped, and 2 is rewritten as 2.0 while 0.5 keeps
		// its text.
		assertEquals("1 0:0.5 2:2.0\n", read(labelFirst));
	}

	@Test
	public void dataSplitterWritesEightyAndTwentyPercent() throws Exception {
		StringBuilder text = new StringBuilder();
		// Ten distinct rows with labels alternating 0 and 1, so a set comparison shows the two
		// outputs together hold each input row.
		for (int line = 0; line < 10; line++) {
			text.append(line % 2).append(" 1:").append(line).append("\n");
		}
		write(new File(folder.getRoot(), "abalone/abalone"), text.toString());
		DataSplitter splitter = new DataSplitter();
		splitter.setDataDirectory(folder.getRoot().getPath());
		splitter.setDataset("abalone");
		capture(splitter::run);
		String[] train = IO.readStringVector(new File(folder.getRoot(), "abalone/Splits/Split-1/train"));
		String[] test = IO.readStringVector(new File(folder.getRoot(), "abalone/Splits/Split-1/test"));
		assertEquals(8, train.length);
		assertEquals(2, test.length);
		HashSet<String> all = new HashSet<String>(Arrays.asList(train));
		all.addAll(Arrays.asList(test));
		assertEquals(new HashSet<String>(Arrays.asList(text.toString().split("\n"))), all);
	}

	@Test
	public void keelFileBecomesLibsvmWithNominalIds() throws Exception {
		String keel = "@relation toy\n@attribute Sex {M, F}\n@attribute Length real [0.0, 1.0]\n"
				+ "@attribute Class {yes, no}\n@data\nM, 0.5, no\nF, 0.25, yes\n";
		File file = write(new File(folder.getRoot(), "toy/toy"), keel);
		Converter.convertKEELToLibsvm(file.getParent());
		// Attributes are numbered from 1, and nominal values become their position in the
		// declaration, for both Sex and Class: M is 0 and F is 1, yes is 0 and no is 1, so row "M,
		// 0.5, no" gets label 1. The original text is kept in a "-copy" file.
		assertEquals("1 1:0 2:0.5\n0 1:1 2:0.25\n", read(file));
		assertEquals(keel, read(new File(file.getPath() + "-copy")));
	}

	@Test
	public void svmRankConversionTakesTheQidFromTheSecondEntryAndSorts() throws Exception {
		File file = write(folder.newFile("rank"), "0.8 3:1 5:2\n0.6 1:1 5:4\n0.7 3:1 5:3\n");
		new Converter().convertToSVMRank(file.getPath());
		// The qid is the index of each row's first feature, not its value, and that entry is
		// dropped. Rows are ordered by qid, and the two qid 3 rows keep their input order.
		assertEquals("0.6 qid:1 5:4\n0.8 qid:3 5:2\n0.7 qid:3 5:3\n", read(new File(file + ".svmrank")));
	}

	@Test
	public void dsvConversionWritesTheHeaderAndDenseColumns() throws Exception {
		File file = write(folder.newFile("sparse"), "1 0:0.5 2:3\n0 1:2\n");
		Converter.convertToDSV(file.getPath(), ",", true);
		// The header lists target and var0 up to the highest index, 2. Missing features are
		// written as 0, while present ones pass through float parsing (3 becomes 3.0).
		assertEquals("target,var0,var1,var2\n1,0.5,0,3.0\n0,0,2.0,0\n", read(new File(file + ".dsv")));
	}

	@Test
	public void statisticsOfColumnTen() throws Exception {
		File file = write(folder.newFile("stats"), "0,1,2,3,4,5,6,7,8,9,1\n0,1,2,3,4,5,6,7,8,9,3\n"
				+ "0,1,2,3,4,5,6,7,8,9,5\n");
		capture(() -> DataStatisticsMain.main(new String[] { "-dataset", file.getPath(), "-delimiter", "," }));
		// Column ten holds 1, 3 and 5, so max 5, min 1 and mean 3. Deviations −2, 0 and 2 square
		// to a total of 8, and the expected 2.0 equals sqrt(8 / 2).
		assertEquals("Max Accuracy: 5.0\nMin Accuracy: 1.0\nAvg Accuracy: 3.0\nVar Accuracy: 2.0\n",
				read(new File(file + ".statistics")));
	}

	@Test
	public void dataFeaturesGoBesideTheDataFile() throws Exception {
		File file = write(new File(folder.getRoot(), "sub/data"), "1 1:1 2:1\n2 3:1\n0 1:1\n1 2:1\n");
		DataFeatures.computeDataFeatures(file.getPath());
		// The dataFeatures file is written in the data file's own folder.
		String[] features = read(new File(folder.getRoot(), "sub/dataFeatures")).trim().split(" ");
		assertEquals("3", features[0]);
		assertEquals(Math.log(3), Float.parseFloat(features[1]), 1e-6);
		assertEquals(Math.log(4.0 / 3), Float.parseFloat(features[2]), 1e-6);
	}

	@Test
	public void generatedLabelsAreTwoXYPlusTwoY() throws Exception {
		DataGenerator generator = new DataGenerator();
		String svm = capture(generator::generateSVMData);
		String libfm = capture(generator::generateLIBFMData);
		// Both generators print 100 rows, with x and y as the values of the third and fourth
		// tokens. The tolerance grows with |x| to allow for float rounding.
		for (String[] lines : new String[][] { svm.split("\n"), libfm.split("\n") }) {
			assertEquals(100, lines.length);
			for (String line : lines) {
				String[] tokens = line.split(" ");
				float x = Float.parseFloat(tokens[2].split(":")[1]);
				float y = Float.parseFloat(tokens[3].split(":")[1]);
				assertEquals(2 * x * y + 2 * y, Float.parseFloat(tokens[0]), 1e-3f * (1 + Math.abs(x)));
			}
		}
		File file = write(folder.newFile("generated.libfm"), libfm);
		FmDataset data = new FmDataset();
		data.readData(file.getPath());
		// The LibFM output reads back as a dataset with three columns.
		assertEquals(3, data.getNumColumns());
	}

	@Test
	public void pairedTTestAndCorrelation() throws Exception {
		Statistics statistics = new Statistics();
		float[] x = { 1, 2, 3, 4 };
		float[] y = { 1, 1, 2, 2 };
		// differences 0, 1, 1, 2: mean 1, variance 2/3
		String paired = capture(() -> statistics.computePairedTTest(x, y));
		assertEquals(2 / Math.sqrt(2.0 / 3), values(paired, "T is:").get(0), 1e-5);
		String correlation = capture(() -> statistics.computeCorrelation(x, y));
		// With means 2.5 and 1.5, the cross-deviation sum is 2, and the squared sums are 5 and 1,
		// so r = 2 / sqrt(5).
		assertEquals(2 / Math.sqrt(5), values(correlation, "Correlation is:").get(0), 1e-6);
		// Arrays of different lengths print no correlation.
		assertFalse(capture(() -> statistics.computeCorrelation(x, new float[] { 1 })).contains("Correlation is"));
	}
}
