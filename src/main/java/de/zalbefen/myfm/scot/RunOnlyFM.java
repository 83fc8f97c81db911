/*
 * Runs repeated trials of a selection loop around a factorization machine trained with BPR-style
 * SGD on libFM files in a split directory. For each test dataset, it trains for a set number of
 * iterations on the training sets, optionally on the validation sets, and on that dataset's fold.
 * It then picks the test instance with the highest prediction and logs that instance's true rank.
 * The chosen line is appended to train.libfm and the fold file, and removed from the test files
 * with sed. One model and one SGD object persist across every trial and test dataset, and the
 * split files change on disk as picks are made.
 */
package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.AverageRankResult;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;
import de.zalbefen.myfm.core.FmSGD;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Ranking;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class RunOnlyFM implements Runnable {

	/**
	 * Number of train-and-evaluate passes made for each test dataset before an instance is picked.
	 */
	@Parameter(cmdline = "iter", description = "number of iterations to be conducted")
	private int param_iter;

	@Parameter(cmdline = "splitDirectory")
	private String splitDirectory;

	/**
	 * Parent folder of the timestamped working copy, used only when copyDirectory is true.
	 */
	@Parameter(cmdline = "tempBaseDirectory")
	private String tempBaseDirectory = "/home/alice/temporarySplits";

	@Parameter(cmdline = "atWhat", description = "integer, where precision or recall should be measured")
	private int atWhat;

	@Parameter(cmdline = "init_stdev", description = "initial standard deviation for initializing V")
	private float param_init_stdev = 0.01f;

	/**
	 * Passed unchanged to FmModel.initializeRegularization.
	 */
	@Parameter(cmdline = "regular", description = "'reg0,regW,regV'")
	private String param_regular = "0,1,10";

	/**
	 * Passed unchanged to FmModel.initializeDimensions.
	 */
	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim = "0,1,100";

	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;

	/**
	 * Number of outer trials; each trial rereads the files, so it sees the lines appended by
	 * earlier trials.
	 */
	@Parameter(cmdline = "nrTrials", description = "number of trials for SCOT to learn")
	private int param_trials;

	/**
	 * When true, the val folder takes the place of the test folder and the validation sets are not
	 * trained on.
	 */
	@Parameter(cmdline = "validationRun", description = "Set to true if you want to predict for validation, false to also use validation for learning")
	private boolean validationRun;

	/**
	 * When false, run() works on splitDirectory itself and changes its files.
	 */
	@Parameter(cmdline = "copyDirectory")
	private boolean copyDirectory;

	private String scriptLocation = "/home/bob/scripts";
	/**
	 * Holds the rank result of the latest pick and is replaced at each pick.
	 */
	private AverageRankResult averageRankResult;

	private String temporarySplitDirectory;
	private String trainDir;
	private String testDir;
	private String valDir;

	@Override
	public void run() {

		// The OS name must equal "linux" exactly, because later steps start sed as an external
		// process.
		String osstring = System.getProperty("os.name").toLowerCase();
		if (!osstring.equals("linux")) {
			System.err.println("The Operating System has to be Linux!!! Exiting...");
			System.exit(1);
		}
		// Copy Directory, because we will modify it later
		if (isCopyDirectory()) {
			// A timestamped subfolder is used so that appends and deletions change only this copy,
			// leaving the source splits as they were.
			this.setTemporarySplitDirectory(getTempBaseDirectory() + File.separator + Long.toString(System.nanoTime()));
			System.out.println(getTemporarySplitDirectory());
			File splitDir = new File(getSplitDirectory());
			File tempSplitDir = new File(getTemporarySplitDirectory());
			try {
				IO.copyFolder(splitDir, tempSplitDir);
			} catch (IOException e) {
				// a missing or partial copy must not be worked on
				throw new RuntimeException(e);
			}
		} else {
			this.setTemporarySplitDirectory(splitDirectory);
		}
		this.setTrainDir(getTemporarySplitDirectory() + File.separator + "train");
		this.setValDir(getTemporarySplitDirectory() + File.separator + "val");
		if (!isValidationRun()) {
			this.setTestDir(getTemporarySplitDirectory() + File.separator + "test");
		} else {
			// In a validation run every test path resolves to the val folder.
			this.setTestDir(getTemporarySplitDirectory() + File.separator + "val");
		}

		// Store information about all possible datasets
		String allTestDatasetsFold = getTestDir() + File.separator + "fold";
		String allTrainDatasetsFold = getTrainDir() + File.separator + "fold";
		String allValDatasetsFold = getValDir() + File.separator + "fold";
		String allTestDatasets[] = null;
		String allTrainDatasets[] = null;
		String allValDatasets[] = null;
		try {
			allTestDatasets = IO.readStringVector(allTestDatasetsFold);
			allTrainDatasets = IO.readStringVector(allTrainDatasetsFold);
			allValDatasets = IO.readStringVector(allValDatasetsFold);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Read training data
		FmDataset trainData = new FmDataset();
		// This first read only sizes the model from the column count; each trial reads the file
		// again.
		trainData.readData(getTrainDir() + File.separator + "train.libfm");
		trainData.debug();

		// Seting up the FM Model
		FmModel fmmodel = new FmModel();
		int nrOfFeatures = trainData.getNumColumns();
		fmmodel.setInit_mean(0.0f);
		fmmodel.setInit_stdev(this.getParam_init_stdev());
		fmmodel.setNumAttributes(nrOfFeatures);
		fmmodel.setTask(3);
		fmmodel.setLoss(2);
		fmmodel.initializeDimensions(this.getParam_dim());
		fmmodel.initializeRegularization(this.getParam_regular());
		fmmodel.initializeModel(nrOfFeatures);
		fmmodel.debug();

		// Setting up the stochastic gradient descent algorithm,
		// currently only this options
		FmSGD fmsgd = new FmSGD();
		fmsgd.setLearnRate(this.getParam_learnRate());
		// The Random is unseeded, so SGD sampling differs from run to run.
		fmsgd.setRandom(new Random());

		int divisor;

		float auc;
		float averageRank;

		// Running sums over every pick of every trial, turned into means after each pick.
		float averageOfAverageRanks = 0f;
		float averageOfBestAverageRanks = 0f;
		// the number of picks so far, over all test datasets of all trials
		int nrOfPicks = 0;

		for (int trial = 1; trial <= this.param_trials; trial++) {
			// Read the original data, it will be modified by the end of this method
			trainData.readData(getTrainDir() + File.separator + "train.libfm");
			trainData.debug();
			System.out.println("Executing trial nr: " + trial);

			FmDataset[] allTrain = new FmDataset[allTrainDatasets.length];
			for (int i = 0; i < allTrain.length; i++) {
				allTrain[i] = new FmDataset();
				String trainDataString = allTrainDatasets[i];
				allTrain[i].readData(this.getTrainDir() + File.separator + trainDataString + ".libfm");
			}

			FmDataset[] allVal = new FmDataset[allValDatasets.length];
			for (int i = 0; i < allVal.length; i++) {
				allVal[i] = new FmDataset();
				String valDataString = allValDatasets[i];
				allVal[i].readData(this.getValDir() + File.separator + valDataString + ".libfm");
			}

			System.out.println("Will start training now...");

			for (String testData : allTestDatasets) {

				// Test Data
				FmDataset currentTestData = new FmDataset();
				// The .test file holds the candidates for picking, while the .fold file holds this
				// dataset's trainable rows, which grow by one line per pick.
				currentTestData.readData(this.getTestDir() + File.separator + testData + ".test.libfm");

				FmDataset currentTestFold = new FmDataset();
				currentTestFold.readData(this.getTestDir() + File.separator + testData + ".fold.libfm");

				for (int iteration = 0; iteration < param_iter; iteration++) {
					// SGD: Training, evaluate the AUC on the training data first

					float avgAUC = 0f;
					// NaN AUCs are left out of both the sum and the count, so 4 datasets with one
					// NaN give the sum of 3 AUCs divided by 3.
					divisor = allTrain.length;
					for (FmDataset currentTrain : allTrain) {
						// Ordered pairs are built from the labels sorted ascending together with
						// their original indices, and computeAUC then scores the model on those
						// pairs.
						int[] rankedIndexesTrue = Ranking.sortAscendingIndices(currentTrain.getLabels());
						TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(Ranking.sortAscending(currentTrain.getLabels()),
								rankedIndexesTrue);
						auc = Ranking.computeAUC(orderedPairs, currentTrain, fmmodel);
						if (!Float.isNaN(auc)) {
							avgAUC += auc;
						} else {
							divisor--;
						}
					}
					avgAUC /= divisor;

					// Computed before this iteration's training and used only for the log line.
					averageRank = Ranking.getAverageRank(currentTestData, fmmodel);
					System.out.println("Iteration: " + iteration + " AUC: " + avgAUC + " Average Rank: " + averageRank);

					// Train FmModel
					for (FmDataset currentTrain : allTrain) {
						// Training order within an iteration is the training sets, then the
						// validation sets unless validationRun is set, then the current test fold.
						fmsgd.doBPRSGD(currentTrain, fmmodel);
					}

					if (!isValidationRun()) {
						// Train FmModel on Val Data
						for (FmDataset currentVal : allVal) {
							fmsgd.doBPRSGD(currentVal, fmmodel);
						}
					}
					// Train FmModel on the current test fold
					fmsgd.doBPRSGD(currentTestFold, fmmodel);
				}
				// Candidates are ranked by prediction in descending order, and getTopRanked
				// returns the index of the pick within the test data.
				float[] predictedTest = fmmodel.predict(currentTestData.getValues());
				int[] sortedTest = Ranking.sortDescendingIndices(predictedTest);
				int bestIndex = Ranking.getTopRanked(sortedTest);
				// sed counts lines from 1 while the arrays count from 0, so index 4 becomes the
				// command "5d".
				int bestIndexSed = bestIndex + 1;

				System.out.println("Best instance on testData " + testData + " is found at index " + bestIndex
						+ ", will now be added to" + " the training data!");

				// IO Read all test instances, chose line bestIndex, and append it to the training data
				String allTestInstances[] = null;
				try {
					// Raw lines are read so the exact text of the pick can be appended; row
					// bestIndex of the dataset is taken to be line bestIndex of the file.
					allTestInstances = IO.readStringVector(this.getTestDir() + File.separator + testData + ".test.libfm");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				String bestTestInstance = allTestInstances[bestIndex];
				System.out.println("Best test instance: " + bestTestInstance);
				float testDataLabels[] = currentTestData.getLabels();
				// Ranks come from the true labels sorted descending. allAverageRanks[bestIndex] is
				// the true rank of the model's pick, and bestAverageRank is the rank the best
				// possible pick gets.
				averageRankResult = Ranking.computeAverageRank(testDataLabels,
						Ranking.sortDescendingIndices(testDataLabels));
				float[] allAverageRanks = averageRankResult.getAllAverageRanks();
				float bestAverageRank = averageRankResult.getBestAverageRank();
				float bestTestInstanceRank = allAverageRanks[bestIndex];

				averageOfAverageRanks += bestTestInstanceRank;
				averageOfBestAverageRanks += bestAverageRank;
				nrOfPicks++;

				// These sums grow over every test dataset of every trial, so both are divided by
				// the number of picks so far.
				float currentBestAverageOfAverageRanks = averageOfBestAverageRanks / nrOfPicks;
				float currentAverageOfAverageRanks = averageOfAverageRanks / nrOfPicks;

				// ARF is the true rank of the pick, ART is the best achievable rank, and AvARF and
				// AvART are their running means over all picks.
				System.out.println("XTRIAL-" + trial + "-ARF-" + bestTestInstanceRank + "-ART-" + bestAverageRank + "-AvARF-"
						+ currentAverageOfAverageRanks + "-AvART-" + currentBestAverageOfAverageRanks);

				File trainFile = new File(getTrainDir() + File.separator + "train.libfm");
				File currentFoldFile = new File(getTestDir() + File.separator + testData + ".fold.libfm");

				try {
					// Both appends take effect in the next trial, which rereads train.libfm and
					// the fold file.
					IO.appendString(bestTestInstance, trainFile);
					IO.appendString(bestTestInstance, currentFoldFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Remove the chosen line from the test files with sed, writing into the .new files
				ProcessBuilder deleteProcessGPBuilder = new ProcessBuilder("sed", bestIndexSed + "d",
						this.getTestDir() + File.separator + testData + ".test.gp");
				deleteProcessGPBuilder.redirectOutput(
						new File(this.getTestDir() + File.separator + testData + ".test.new.gp"));

				try {
					Process deleteGPProcess = deleteProcessGPBuilder.start();
					// waitFor makes sure the .new file is complete before it is copied over the
					// original.
					deleteGPProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				ProcessBuilder deleteProcessFMBuilder = new ProcessBuilder("sed", bestIndexSed + "d",
						this.getTestDir() + File.separator + testData + ".test.libfm");
				deleteProcessFMBuilder.redirectOutput(
						new File(this.getTestDir() + File.separator + testData + ".test.new.libfm"));

				try {
					Process deleteFMProcess = deleteProcessFMBuilder.start();
					deleteFMProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				// Rewrite the content now
				File testGP = new File(getTestDir() + File.separator + testData + ".test.gp");
				File testNewGP = new File(getTestDir() + File.separator + testData + ".test.new.gp");
				File testFM = new File(getTestDir() + File.separator + testData + ".test.libfm");
				File testNewFM = new File(getTestDir() + File.separator + testData + ".test.new.libfm");

				testGP.delete();
				testFM.delete();

				try {
					testGP.createNewFile();
					testFM.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					IO.copyFile(testNewGP, testGP);
					IO.copyFile(testNewFM, testFM);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				testNewFM.delete();
			}
			System.out.println("Finishing trial nr: " + trial);
		}

	}

	public int getParam_iter() {
		return param_iter;
	}

	public void setParam_iter(int param_iter) {
		this.param_iter = param_iter;
	}

	public String getSplitDirectory() {
		return splitDirectory;
	}

	public void setSplitDirectory(String splitDirectory) {
		this.splitDirectory = splitDirectory;
	}

	public String getTempBaseDirectory() {
		return tempBaseDirectory;
	}

	public void setTempBaseDirectory(String tempBaseDirectory) {
		this.tempBaseDirectory = tempBaseDirectory;
	}

	public int getAtWhat() {
		return atWhat;
	}

	public void setAtWhat(int atWhat) {
		this.atWhat = atWhat;
	}

	public float getParam_init_stdev() {
		return param_init_stdev;
	}

	public void setParam_init_stdev(float param_init_stdev) {
		this.param_init_stdev = param_init_stdev;
	}

	public String getParam_regular() {
		return param_regular;
	}

	public void setParam_regular(String param_regular) {
		this.param_regular = param_regular;
	}

	public String getParam_dim() {
		return param_dim;
	}

	public void setParam_dim(String param_dim) {
		this.param_dim = param_dim;
	}

	public float getParam_learnRate() {
		return param_learnRate;
	}

	public void setParam_learnRate(float param_learnRate) {
		this.param_learnRate = param_learnRate;
	}

	public int getParam_trials() {
		return param_trials;
	}

	public void setParam_trials(int param_trials) {
		this.param_trials = param_trials;
	}

	public String getTrainDir() {
		return trainDir;
	}

	public void setTrainDir(String trainDir) {
		this.trainDir = trainDir;
	}

	public String getTestDir() {
		return testDir;
	}

	public void setTestDir(String testDir) {
		this.testDir = testDir;
	}

	public String getValDir() {
		return valDir;
	}

	public void setValDir(String valDir) {
		this.valDir = valDir;
	}

	/**
	 * Null until run() sets it from either the copy path or splitDirectory.
	 */
	public String getTemporarySplitDirectory() {
		return temporarySplitDirectory;
	}

	public void setTemporarySplitDirectory(String temporarySplitDirectory) {
		this.temporarySplitDirectory = temporarySplitDirectory;
	}

	public boolean isValidationRun() {
		return validationRun;
	}

	public void setValidationRun(boolean validationRun) {
		this.validationRun = validationRun;
	}

	/**
	 * Null until run() has made its first pick.
	 */
	public AverageRankResult getAverageRankResult() {
		return averageRankResult;
	}

	public void setAverageRankResult(AverageRankResult averageRankResult) {
		this.averageRankResult = averageRankResult;
	}

	public boolean isCopyDirectory() {
		return copyDirectory;
	}

	public void setCopyDirectory(boolean copyDirectory) {
		this.copyDirectory = copyDirectory;
	}

}
