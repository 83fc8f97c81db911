/*
 * Trains a factorization model with pairwise ranking SGD (doBPRSGD) and reports AUC and a BPR
 * optimization value per iteration. It runs in one of two modes chosen from the command-line
 * fields: a single training file, or a split directory holding train, val and test subdirectories.
 * In split mode, run() first sets the three directory fields and the fold-name arrays, then calls
 * buildTrainandTestData, which fills trainData, testData and foldData for run() to read. One
 * FmModel is shared by every fold, is trained on the training folds, and afterwards is only
 * evaluated on the test folds.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;
import de.zalbefen.myfm.core.FmSGD;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Ranking;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

public class RunFM implements Runnable {

	/**
	 * Float, not int: the loops compare an int counter against it, so a value of 2.5 runs
	 * iterations 0, 1 and 2.
	 */
	@Parameter(cmdline = "iter", description = "nr of iterations")
	private float param_iter;

	@Parameter(cmdline = "train", description = "Training Data Filename")
	private String param_train;

	@Parameter(cmdline = "test", description = "Test Data Filename")
	private String param_test;

	@Parameter(cmdline = "splitDir", description = "Directory of the split where train, val and test are expected")
	private String param_splitDir;

	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim;

	@Parameter(cmdline = "regular", description = "'reg0,regW,regV'")
	private String param_regular;

	@Parameter(cmdline = "init_stdev", description = "initial standard deviation for initializing V")
	private float param_init_stdev;

	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;

	/**
	 * In split mode, true loads the fold-in files into foldData apart from training; false appends
	 * them to trainData.
	 */
	@Parameter(cmdline = "doFoldIn", description = "true if you want to use the to-predict data as fold in after training," +
	                                               " false if to-predict is used in the training")
	private boolean param_doFoldIn;

	/**
	 * True evaluates on the test subdirectory and adds the val folds to training; false evaluates
	 * on the val folds and leaves the test subdirectory unread.
	 */
	@Parameter(cmdline = "predictForTest", description = "")
	private boolean param_predictForTest;

	private String softwareDir = "/home/jdoe/software";

	/**
	 * Stays 0 until run() sets it: 1 is split mode, 2 is single-file mode, and 0 (neither option
	 * given) makes run() do nothing.
	 */
	private int type;

	/**
	 * Each array first holds the fold names read from a "fold" list file; buildTrainandTestData
	 * then overwrites each entry in place with a full file path.
	 */
	String[] allTrain = null;
	String[] allVal = null;
	String[] allTest = null;
	String[] allTestFold = null;

	/**
	 * One dataset per fold file, filled by buildTrainandTestData.
	 */
	FmDataset[] trainData = null;
	FmDataset[] foldData = null;
	FmDataset[] testData = null;

	/**
	 * Set by run() in split mode; buildTrainandTestData needs them to build the paths.
	 */
	File testDir;
	File trainDir;
	File valDir;


	@Override
	public void run() {

		// stop if user specified a splitFolder and a TrainFile
		if(this.param_splitDir != null && this.param_train != null ) {
			System.out.println("Please specify either a split Folder OR a trainFile");
			System.out.println("Will stop now...");
			System.exit(1);
		}

		if(this.param_splitDir != null && this.param_train == null) {
			System.out.println("SplitFolder has been selected... will now start");
			this.setType(1);
		}

		if(this.param_splitDir == null && this.param_train != null) {
			System.out.println("TrainData has been selected... will now start");
			this.setType(2);
		}

		// SIMPLE Mode = trains on the single given train file
		if(this.getType() == 2) {

			FmDataset trainData = new FmDataset();
			trainData.readData(this.getParam_train());

			// Each dataset loaded in this class is scaled right after it is read, before any model
			// sees it.
			trainData.scaleValues();
			trainData.debug();

			FmModel fmmodel = new FmModel();
			fmmodel.setInit_mean(0.0f);
			fmmodel.setInit_stdev(this.getParam_init_stdev());
			// The model is sized by the training file's column count before the dimension and
			// regularization strings are parsed.
			fmmodel.setNumAttributes(trainData.getNumColumns());
			fmmodel.initializeDimensions(this.getParam_dim());
			fmmodel.initializeRegularization(this.getParam_regular());
			fmmodel.initializeModel(trainData.getNumColumns());
			fmmodel.debug();
			fmmodel.setTask(3);
			fmmodel.setLoss(2);

			System.out.println("Will start training now...");
			FmSGD fmsgd = new FmSGD();
			fmsgd.setLearnRate(this.getParam_learnRate());

			fmsgd.setRandom(new Random());
			// The generator given to fmsgd is seeded with 100, so anything drawn from it repeats
			// across runs.
			Random random = new Random();
			random.setSeed(100);
			fmsgd.setRandom(random);

			// The target range comes from the training data.
			fmmodel.setMaxTarget(trainData.getMaxTarget());
			fmmodel.setMinTarget(trainData.getMinTarget());


			// maxAUC starts at 0, so the line printed for iteration -1 always shows Max AUC 0;
			// maxBPRopt starts at the lowest float, so the first finite value replaces it.
			float maxAUC = 0;
			float maxBPRopt = -Float.MAX_VALUE;

			float[] predictedCurrentTrain = fmmodel.predict(trainData.getValues());

			// Labels never change during training, so the sorted labels and the pair map are built
			// once and reused; only the predictions are recomputed each iteration.
			int[] rankedIndexesTrue = Ranking.sortAscendingIndices(trainData.getLabels());
			float[] sortedLabels = Ranking.sortAscending(trainData.getLabels());

			TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(sortedLabels, rankedIndexesTrue);

			float auc = Ranking.computeAUC(orderedPairs, predictedCurrentTrain);

			// Baseline AUC of the untrained model, labelled iteration -1.
			System.out.println("Iteration: -1" + " AUC: " + auc + " Max AUC: " + maxAUC);

			// Each iteration makes one doBPRSGD pass over the data, then scores the whole training
			// set again.
			for(int iteration = 0; iteration < this.getParam_iter(); iteration++) {
				fmsgd.doBPRSGD(trainData, fmmodel);

				predictedCurrentTrain = fmmodel.predict(trainData.getValues());
				auc = Ranking.computeAUC(orderedPairs, predictedCurrentTrain);
				if(auc > maxAUC){
					maxAUC = auc;
				}

				////// BPR OPT Stuff
				float bprOpt = fmmodel.computeOverallBPROpt(orderedPairs, trainData);
				if (bprOpt > maxBPRopt) {
					maxBPRopt = bprOpt;
				}

				System.out.println("Iteration: " + (iteration) + " AUC: " + auc + " Max AUC: " + maxAUC + " BPR OPT: " + bprOpt + " MAX BPR OPT: " + maxBPRopt);
			}

		}

		// SPLIT MODE = trains on the folds of the split directory and predicts on the test folds; supports Fold-In options
		if(this.getType() == 1) {

			// Each of train, test and val must exist as a directory, or the run fails before any
			// file is read.
			trainDir = new File((this.getParam_splitDir()) + File.separator + "train");
			if (!trainDir.isDirectory()) {
				throw new RuntimeException("Illegal subdirectory structure, subdirectory \"train\" expected.");
			}

			testDir = new File((this.getParam_splitDir()) + File.separator + "test");
			if (!testDir.isDirectory()) {
				throw new RuntimeException("Illegal subdirectory structure, subdirectory \"test\" expected.");
			}

			valDir = new File((this.getParam_splitDir()) + File.separator + "val");
			if (!valDir.isDirectory()) {
				throw new RuntimeException("Illegal subdirectory structure, subdirectory \"val\" expected.");
			}

			// Lets get the names of the different folds
			try {
				// Each subdirectory holds a list file named "fold" with one fold name per entry.
				allTrain = IO.readStringVector(trainDir.getAbsolutePath() + File.separator + "fold");
				allVal = IO.readStringVector(valDir.getAbsolutePath() + File.separator + "fold");
				allTestFold = IO.readStringVector(testDir.getAbsolutePath() + File.separator + "fold");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// which test should we take?
			if (this.param_predictForTest) {
				try {
					allTest = IO.readStringVector(testDir.getAbsolutePath() + File.separator + "fold");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				try {
					allTest = IO.readStringVector(valDir.getAbsolutePath() + File.separator + "fold");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			// let's read the datasets in - we may use FOLDIn or even combine test and train later
			buildTrainandTestData();


			// build up the model for training procedure
			FmModel fmmodel = new FmModel();
			fmmodel.setInit_mean(0.0f);
			fmmodel.setInit_stdev(this.getParam_init_stdev());
			// The shared model is sized from the first training fold's column count.
			fmmodel.setNumAttributes(trainData[0].getNumColumns());
			fmmodel.initializeDimensions(this.getParam_dim());
			fmmodel.initializeRegularization(this.getParam_regular());
			fmmodel.initializeModel(trainData[0].getNumColumns());
			fmmodel.debug();
			fmmodel.setTask(3);
			fmmodel.setLoss(2);


			System.out.println("Will start training now...");
			FmSGD fmsgd = new FmSGD();
			fmsgd.setLearnRate(this.getParam_learnRate());
			fmsgd.setRandom(new Random());
			Random random = new Random();
			random.setSeed(100);
			fmsgd.setRandom(random);

			// train for the sum and auc thing
			float maxAvgAUC = 0;
			float maxAvgBPRopt = -Float.MAX_VALUE;

			int[][] rankedIndexesTrue = new int[ trainData.length][];
			float[][] sortedLabels = new float[trainData.length][];

			@SuppressWarnings("unchecked")
			TIntObjectHashMap<int[]>[] orderedPairs = new TIntObjectHashMap[trainData.length];

			// One pair map per training fold, built once from that fold's labels.
			for(int trainDataIdx = 0; trainDataIdx < trainData.length; trainDataIdx++ ) {
				rankedIndexesTrue[trainDataIdx] = Ranking.sortAscendingIndices(trainData[trainDataIdx].getLabels());
				sortedLabels[trainDataIdx] = Ranking.sortAscending(trainData[trainDataIdx].getLabels());
				orderedPairs[trainDataIdx] = Ranking.getOrderedPairs(sortedLabels[trainDataIdx], rankedIndexesTrue[trainDataIdx]);
			}

			float[][] predictedCurrentTrain = new float[trainData[0].getNumRows()][];

			// Within an iteration the folds are trained in order on the shared model, and each
			// fold is scored right after its own update, so later folds in the list have not yet
			// been trained in that iteration.
			for(int iteration = 0; iteration < this.getParam_iter(); iteration++) {

				// averages are taken over the folds of the current iteration only
				float avgAUC = 0;
				float avgBPROPT = 0;

				// Divisors start at the fold count and drop by one for each fold whose AUC is NaN
				// or whose BPR value is infinite, which leaves that fold out of the average. For
				// example, with 4 folds, one NaN and the rest summing to 2.4, avgAUC is 2.4 / 3 =
				// 0.8.
				int aucDivisor = trainData.length;
				int bprDivisor = trainData.length;

				for(int trainDataIdx = 0; trainDataIdx < trainData.length; trainDataIdx++ ) {

					fmsgd.doBPRSGD(trainData[trainDataIdx], fmmodel);

					predictedCurrentTrain[trainDataIdx] = fmmodel.predict(trainData[trainDataIdx].getValues());
					float auc = Ranking.computeAUC(orderedPairs[trainDataIdx], predictedCurrentTrain[trainDataIdx]);

					System.out.println("AUC for " + trainData[trainDataIdx].getName() + " is: " + auc);

					if (Float.isNaN(auc)) {
						aucDivisor = aucDivisor - 1;
					} else {
						avgAUC = avgAUC + auc;
					}

					float bprOPT = fmmodel.computeOverallBPROpt(orderedPairs[trainDataIdx], trainData[trainDataIdx]);

					if (Float.isInfinite(bprOPT)) {
						bprDivisor = bprDivisor - 1;
					} else {
						avgBPROPT = avgBPROPT + bprOPT;
					}
				}

				// If every fold is excluded, 0 / 0 gives NaN; NaN > max is false, so the maximum
				// keeps its old value.
				avgAUC = avgAUC / aucDivisor;

				if(avgAUC > maxAvgAUC){
					maxAvgAUC = avgAUC;
				}

				avgBPROPT = avgBPROPT / bprDivisor;

				if (avgBPROPT > maxAvgBPRopt) {
					maxAvgBPRopt = avgBPROPT;
				}

				System.out.println("Iteration: " + (iteration) + " AUC: " + avgAUC + " Max AUC: " + maxAvgAUC + " BPR OPT: " + avgBPROPT + " MAX BPR OPT: " + maxAvgBPRopt);
			}

			///// on all test folds

			// lets get the test and the certain item in lines
			System.out.println("Will now predict for test Data...");

			// Pair maps for the evaluated folds are built the same way, from the test datasets'
			// own labels.
			int [][] rankedTestIndexesTrue = new int[ testData.length][];
			float[][] sortedTestLabels = new float[testData.length][];

			@SuppressWarnings("unchecked")
			TIntObjectHashMap<int[]>[] orderedTestPairs = new TIntObjectHashMap[testData.length];

			for(int testDataIdx = 0; testDataIdx < testData.length; testDataIdx++ ) {
				rankedTestIndexesTrue[testDataIdx] = Ranking.sortAscendingIndices(testData[testDataIdx].getLabels());
				sortedTestLabels[testDataIdx] = Ranking.sortAscending(testData[testDataIdx].getLabels());
				orderedTestPairs[testDataIdx] = Ranking.getOrderedPairs(sortedTestLabels[testDataIdx], rankedTestIndexesTrue[testDataIdx]);
			}

			// calculate the AUC for the test folds
			float [][] predictedCurrentTest = new float[testData[0].getNumRows()][];

			float avgTestAUC = 0.0f;
			float avgTestBPROpt = 0.0f;

			int aucDivisor = testData.length;
			int bprDivisor = testData.length;

			// The test folds are only predicted and scored; no SGD step runs, so the model stays
			// as training left it.
			for(int testDataIdx = 0; testDataIdx < testData.length; testDataIdx++ ) {

				predictedCurrentTest[testDataIdx] = fmmodel.predict(testData[testDataIdx].getValues());
				float auc = Ranking.computeAUC(orderedTestPairs[testDataIdx], predictedCurrentTest[testDataIdx]);

				if (!Float.isNaN(auc)) {
					avgTestAUC = avgTestAUC + auc;
				} else {
					aucDivisor = aucDivisor - 1;
				}

				float bprOPT = fmmodel.computeOverallBPROpt(orderedTestPairs[testDataIdx], testData[testDataIdx]);

				if (!Float.isInfinite(bprOPT)) {
					avgTestBPROpt = avgTestBPROpt + bprOPT;
				} else {
					bprDivisor = bprDivisor - 1;
				}

			}

			// The same exclusion rule as in training applies to the NaN AUCs and the infinite BPR
			// values.
			avgTestAUC = avgTestAUC / aucDivisor;
			avgTestBPROpt = avgTestBPROpt / bprDivisor;

			System.out.println("AUC On Test: " + avgTestAUC + "  BPROPT on Test: " + avgTestBPROpt);

		}

	}

	/**
	 * Rewrites the fold-name arrays into full paths and loads the datasets in one of four layouts,
	 * chosen by predictForTest and doFoldIn. For example, a train fold named f1 becomes <train
	 * dir>/f1.libfm. The evaluated sets are always loaded first, into testData.
	 */
	public void buildTrainandTestData() {

		for(int i = 0; i < allTrain.length; i++) {
			allTrain[ i ] = trainDir.getAbsolutePath() + File.separator + allTrain[i] + ".libfm";
		}

		// Evaluated files always end in ".test.libfm"; they are taken from the test directory when
		// predictForTest is set, and otherwise from the val directory.
		for(int i = 0; i < allTest.length; i++) {
			if (param_predictForTest) {
				allTest[ i ] = testDir.getAbsolutePath() + File.separator + allTest[i] + ".test.libfm";
			} else {
				allTest[ i ] = valDir.getAbsolutePath() + File.separator + allTest[i] + ".test.libfm";
			}
		}

		int testLength = allTest.length;
		testData = new FmDataset[testLength];

		for(int i = 0; i < testData.length; i++) {
			testData[i] = new FmDataset();
			testData[i].readData(allTest[i]);
			testData[i].scaleValues();
			testData[i].debug();
		}

		if(param_predictForTest) {


			// When predicting for test, the val folds are ordinary training files (".libfm").
			for(int i = 0; i < allVal.length; i++) {
				allVal[ i ] = valDir.getAbsolutePath() + File.separator + allVal[i] + ".libfm";
			}

			// In this branch allTest and allTestFold come from the same test "fold" list, so their
			// lengths match.
			for(int i = 0; i < allTest.length; i++) {
				allTestFold[ i ] = testDir.getAbsolutePath() + File.separator + allTestFold[i] + ".fold.libfm";
			}


			// now lets combine TrainData
			System.out.println("Predicting for Test...");
			System.out.println(" ");
			System.out.println("Will use all Validation Data as additional TrainData");

			if(param_doFoldIn) {


				System.out.println("Will build additional Fold-In Dataset");

				// Train folds come first, then val folds. With 3 train and 2 val folds, indices 3
				// and 4 read allVal[0] and allVal[1].
				int trainLength = allTrain.length + allVal.length;
				trainData = new FmDataset[trainLength];

				for (int i = 0; i < trainData.length; i++) {
					trainData[i] = new FmDataset();
					if (i < allTrain.length) {
						trainData[i].readData(allTrain[i]);
					}
					else {
						trainData[i].readData(allVal[i - allTrain.length]);
					}
					trainData[i].scaleValues();
					trainData[i].debug();
				}

				// The fold-in sets read the "<fold>.fold.libfm" files of test, not the evaluated ones.
				foldData = new FmDataset[allTest.length];

				// One fold-in dataset per test fold.
				for (int i = 0; i < foldData.length; i++) {
					foldData[i] = new FmDataset();
					foldData[i].readData(allTestFold[i]);
					foldData[i].scaleValues();
					foldData[i].debug();
				}

			} else {
				System.out.println("Will merge Fold-In to Train directly");

				// Without fold-in, the "<fold>.fold.libfm" files of test are appended after train
				// and val; the evaluated ".test.libfm" files are not trained on. With 3 train, 2 val
				// and 3 test folds, indices 5 to 7 read allTestFold[i - 5].
				int trainLength = allTrain.length + allVal.length + allTest.length;
				trainData = new FmDataset[trainLength];

				for (int i = 0; i < trainData.length; i++) {
					trainData[i] = new FmDataset();
					if (i < allTrain.length) {
						trainData[i].readData(allTrain[i]);
					} else if (allTrain.length <= i && i < allTrain.length + allVal.length) {
						trainData[i].readData(allVal[i - allTrain.length]);
					} else if (allTrain.length + allVal.length <= i) {
						trainData[i].readData(allTestFold[i - (allTrain.length + allVal.length)]);
					}
					trainData[i].scaleValues();
					trainData[i].debug();
				}

			}

		} else {


			// Validation branch: the test subdirectory is not read, and the val folds serve as
			// fold-in data.
			System.out.println("Predicting for Validation...");
			System.out.println(" ");
			System.out.println("Will not touch TestData");

			// we do validation

			for(int i = 0; i < allVal.length; i++) {
				// Here the val folds use the ".fold.libfm" files, which differ from the ".libfm"
				// files used when predicting for test.
				allVal[ i ] = valDir.getAbsolutePath() + File.separator + allVal[i] + ".fold.libfm";
			}

			if(param_doFoldIn) {

				System.out.println("Will build additional Fold-In Dataset");

				// what we do if we have FOLD IN
				int trainLength = allTrain.length;
				// With fold-in, only the train folds are trained on, and the val fold-in sets are
				// held in foldData.
				trainData = new FmDataset[trainLength];

				for (int i = 0; i < trainData.length; i++) {
					trainData[i] = new FmDataset();
					trainData[i].readData(allTrain[i]);
					trainData[i].scaleValues();
					trainData[i].debug();
				}

				foldData = new FmDataset[allVal.length];

				for (int i = 0; i < foldData.length; i++) {
					foldData[i] = new FmDataset();
					foldData[i].readData(allVal[i]);
					foldData[i].scaleValues();
					foldData[i].debug();
				}

			} else {


				// what we do if we merge the fold-in data into train

				System.out.println("Will merge Fold-In to Train directly");

				// Without fold-in, the val fold-in files follow the train folds in one array,
				// indexed as in the test branch.
				int trainLength = allTrain.length + allVal.length;
				trainData = new FmDataset[trainLength];

				for (int i = 0; i < trainData.length; i++) {
					trainData[i] = new FmDataset();
					if (i < allTrain.length) {
						trainData[i].readData(allTrain[i]);
					} else {
						trainData[i].readData(allVal[i - allTrain.length]);
					}
					trainData[i].scaleValues();
					trainData[i].debug();
				}

			}

		}

	}

	public float getParam_iter() {
		return param_iter;
	}

	public void setParam_iter(float param_iter) {
		this.param_iter = param_iter;
	}

	public String getParam_train() {
		return param_train;
	}

	public void setParam_train(String param_train) {
		this.param_train = param_train;
	}

	public String getParam_test() {
		return param_test;
	}

	public void setParam_test(String param_test) {
		this.param_test = param_test;
	}

	public String getSoftwareDir() {
		return softwareDir;
	}

	public void setSoftwareDir(String softwareDir) {
		this.softwareDir = softwareDir;
	}

	public String getParam_dim() {
		return param_dim;
	}

	public void setParam_dim(String param_dim) {
		this.param_dim = param_dim;
	}

	public String getParam_regular() {
		return param_regular;
	}

	public void setParam_regular(String param_regular) {
		this.param_regular = param_regular;
	}

	public float getParam_init_stdev() {
		return param_init_stdev;
	}

	public void setParam_init_stdev(float param_init_stdev) {
		this.param_init_stdev = param_init_stdev;
	}

	public float getParam_learnRate() {
		return param_learnRate;
	}

	public void setParam_learnRate(float param_learnRate) {
		this.param_learnRate = param_learnRate;
	}

	public String getParam_splitDir() {
		return param_splitDir;
	}

	public void setParam_splitDir(String splitDir) {
		param_splitDir = splitDir;
	}

	/**
	 * run() branches on this value; a value set through setType before run() is overwritten
	 * whenever exactly one of splitDir and train is given.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isParam_doFoldIn() {
		return param_doFoldIn;
	}

	public void setParam_doFoldIn(boolean param_doFoldIn) {
		this.param_doFoldIn = param_doFoldIn;
	}

	public boolean isParam_predictForTest() {
		return param_predictForTest;
	}

	public void setParam_predictForTest(boolean param_predictForTest) {
		this.param_predictForTest = param_predictForTest;
	}
}
