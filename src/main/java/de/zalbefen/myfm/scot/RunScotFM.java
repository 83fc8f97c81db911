package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;
import de.zalbefen.myfm.core.FmSGD;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Parser;
import de.zalbefen.myfm.util.Ranking;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;

public class RunScotFM implements Runnable {

	/*
	 * The number of iterations
	 */
	@Parameter(cmdline = "iter", description = "number of iterations to be conducted")
	private int param_iter;

	@Parameter(cmdline = "splitDirectory")
	private String splitDirectory;

	@Parameter(cmdline = "tempBaseDirectory")
	private String tempBaseDirectory = "/home/jdoe/temporarySplits";

	@Parameter(cmdline = "atWhat", description = "integer, where precision or recall should be measured")
	private int atWhat;

	/*
	 * The initialization standard deviation used for initializing V
	 */
	@Parameter(cmdline = "init_stdev", description = "initial standard deviation for initializing V")
	private float param_init_stdev = 0.01f;

	/*
	 * The regularization values, stored as: "reg0,regW,regV"
	 */
	@Parameter(cmdline = "regular", description = "'reg0,regW,regV'")
	private String param_regular = "0,1,10";

	/*
	 * Dimensions for the model represented as string,
	 * stored as: "useW0,useW;numFactors" for instance 1,1,10
	 */
	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim = "0,1,100";

	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;

	@Parameter(cmdline = "nrTrials", description = "number of trials for SCOT to learn")
	private int param_trials;

	private String scriptLocation = "/home/msmith/scripts";

	private String matlabString = "/home/jdoe/software/MATLAB/mcr/v79";

	@Parameter(cmdline = "gpString", description = "the Gaussian-process script")
	private String gpString = "/home/jdoe/software/GP/distrib/run_GP.sh";

	private String temporarySplitDirectory;

	private String trainDir;

	private String testDir;

	private String valDir;

	@Override
	public void run() {

		// The later steps run bash with cut, paste and sed, so any other operating system stops
		// the run here.
		String osstring = System.getProperty("os.name").toLowerCase();
		if (!osstring.equals("linux")) {
			System.err.println("The Operating System has to be Linux!!! Exiting...");
			System.exit(1);
		}

		// create temporary split directory which contains training and test splits as well as validation splits
		// the test set(s) shrink while the training set(s) grow with every selected instance
		temporarySplitDirectory = (getTempBaseDirectory() + File.separator + Long.toString(System.nanoTime()));
		File splitDir = new File(getSplitDirectory());
		File tempSplitDir = new File(getTemporarySplitDirectory());
		// copy all files to new directory
		try {
			IO.copyFolder(splitDir, tempSplitDir);
		} catch (IOException e) {
			// a missing or partial copy must not be worked on
			throw new RuntimeException(e);
		}

		trainDir = getTemporarySplitDirectory() + File.separator + "train";
		testDir = getTemporarySplitDirectory() + File.separator + "test";
		valDir = getTemporarySplitDirectory() + File.separator + "val";

		// Each fold file lists dataset names. They are used as file-name stems, e.g. name +
		// ".libfm" under train and name + ".fold.libfm" under test.
		String allTestDatasetsFold = testDir + File.separator + "fold";
		String allTrainDatasetsFold = trainDir + File.separator + "fold";
		String[] allTestDatasets = null;
		String[] allTrainDatasets = null;

		try {
			allTestDatasets = IO.readStringVector(allTestDatasetsFold);
			allTrainDatasets = IO.readStringVector(allTrainDatasetsFold);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// create the FmDataset for the training set
		FmDataset trainData = new FmDataset();
		trainData.readData(trainDir + File.separator + "train.libfm");
		trainData.debug();

		// create the FmModel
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

		// create FmSGD
		FmSGD fmsgd = new FmSGD();
		fmsgd.setLearnRate(this.getParam_learnRate());
		fmsgd.setRandom(new Random());

		// The model and SGD state carry over between trials, and so do the file changes. Each
		// trial therefore starts from the grown train.libfm and the shrunk test files.
		for (int trial = 1; trial <= param_trials; trial++) {

			// read the training data again
			trainData.readData(trainDir + File.separator + "train.libfm");
			trainData.debug();
			System.out.println("Executing trial nr: " + trial);
			// create the FmDatasets for the training set
			FmDataset[] allTrain = new FmDataset[allTrainDatasets.length];
			for (int i = 0; i < allTrain.length; i++) {
				allTrain[i] = new FmDataset();
				String trainDataString = allTrainDatasets[i];
				allTrain[i]
						.readData(getTrainDir() + File.separator
								+ trainDataString + ".libfm");
				allTrain[i].debug();
			}

			float averageOfAverageRanks = 0.0f;

			for (String testData : allTestDatasets) {
				FmDataset currentTestFold = new FmDataset();
				currentTestFold.readData(getTestDir() + File.separator + testData + ".fold.libfm");

				System.out.println("Will start training now...");
				// AUC is measured before this iteration's SGD pass, so the printed value belongs
				// to the model from the previous iteration.
				for (int iteration = 0; iteration < this.param_iter; iteration++) {
					// compute the average AUC over all training datasets

					float avgAUC = 0.0f;
					int divisor = allTrain.length;
					for (FmDataset currentTrain : allTrain) {
						int[] rankedIndexesTrue = Ranking
								.sortAscendingIndices(currentTrain.getLabels());
						TIntObjectHashMap<int[]> orderedPairs = Ranking
								.getOrderedPairs(Ranking.sortAscending(currentTrain.getLabels()),
										rankedIndexesTrue);
						float auc = Ranking.computeAUC(orderedPairs,
								currentTrain, fmmodel);
						// A NaN AUC counts in neither the sum nor the divisor. For AUCs 0.8, NaN
						// and 0.6 the average is (0.8 + 0.6) / 2 = 0.7. If every AUC is NaN, the
						// float division 0/0 yields NaN.
						if (!Float.isNaN(auc)) {
							avgAUC += auc;
						} else {
							divisor--;
						}
						System.out.println("AUC for "
								+ currentTrain.getName() + ":  " + auc);
					}

					//divide through the nr of trainings datasets
					avgAUC /= divisor;
					System.out.println("Iteration: " + iteration + " AUC: "
							+ avgAUC);

					for (FmDataset currentTrain : allTrain) {
						fmsgd.doBPRSGD(currentTrain, fmmodel);
					}
					// also train on the current test fold
					fmsgd.doBPRSGD(currentTestFold, fmmodel);
				}

				// now that we have trained our model, add the most promising case of the current test data

				// read again, as train.libfm has grown by the instances picked so far
				trainData.readData(trainDir + File.separator + "train.libfm");
				float[] predictedTrain = fmmodel.predict(trainData.getValues());
				float[] predictedFold = fmmodel.predict(currentTestFold.getValues());

				// Sorting in place is fine because predictedFold is not read after the maximum is
				// taken. An empty fold leaves no last element to read.
				Arrays.sort(predictedFold);
				// This maximum prediction on the fold is passed to the GP script as the current
				// best value.
				float currentFBest = predictedFold[predictedFold.length - 1];

				// write the predictions of the current train dataset to a file
				try {
					// One prediction per line, in trainData row order. The paste below aligns
					// these lines with train.libfm lines, so both must hold the same rows in the
					// same order.
					IO.writeVector(predictedTrain, getTrainDir() + File.separator + "current_predictions");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// merge the train.libfm with the current_prediction file

				// strip the first two columns from train.libfm
				String cutOff = "cut -d ' ' -f3- " + getTrainDir()
						+ File.separator + "train.libfm" + " > " + getTrainDir()
						+ File.separator + "paste2";

				ProcessBuilder cutProcessBuilder = new ProcessBuilder("bash",
						"-c", cutOff);
				Process cutProcess;
				try {
					cutProcess = cutProcessBuilder.start();
					cutProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				// merge the predictions with the remaining columns
				String merge = "paste -d ' ' " + getTrainDir() + File.separator
						+ "current_predictions" + " " + getTrainDir()
						+ File.separator + "paste2" + " > " + getTrainDir()
						+ File.separator + "gpData";

				ProcessBuilder mergeProcessBuilder = new ProcessBuilder("bash",
						"-c", merge);
				try {
					Process mergeProcess = mergeProcessBuilder.start();
					mergeProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				// remove paste2
				File removePaste2 = new File(getTrainDir() + File.separator
						+ "paste2");
				removePaste2.delete();

				// remove current_predictions
				File removeCurrentPredictions = new File(getTrainDir()
						+ File.separator + "current_predictions");
				removeCurrentPredictions.delete();

				// run the Gaussian process script, which writes the index of the
				// best test instance to the result file
				String matlab = gpString + " " + matlabString
						+ " " + getTrainDir() + File.separator + "gpData" + " "
						+ this.getTestDir() + File.separator + testData
						+ ".test.gp" + " " + currentFBest + " "
						+ this.getTemporarySplitDirectory() + File.separator
						+ "result";

				// a result left by an earlier run must not stand for this one
				new File(getTemporarySplitDirectory() + File.separator + "result").delete();
				ProcessBuilder matlabProcessBuilder = new ProcessBuilder(
						"bash", "-c", matlab);
				System.out.println("About to start the Matlab Script...");
				System.out.println(matlab);

				try {
					Process matlabProcess = matlabProcessBuilder.start();
					InputStream matlabIn = matlabProcess.getInputStream();
					// The script's output is copied to stdout before waiting, so a full pipe cannot
					// block the script.
					int c;
					while ((c = matlabIn.read()) != -1) {
						System.out.write(c);
					}
					matlabProcess.waitFor();
					try {
						matlabIn.close();
					} catch (IOException ex) {

					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				// now we have one result in file:
				File resultFile = new File(getTemporarySplitDirectory()
						+ File.separator + "result");
				String resultString = "";
				try {
					resultString = Parser.readFileCompletely(resultFile).trim();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// resultString now contains our result as a string value (index
				// of best instance)
				int bestIndex = 0;
				try {
					bestIndex = Integer.parseInt(resultString); // parse it to an
																// integer
				} catch (NumberFormatException e) {
					// without an index no instance is moved
					throw new RuntimeException("The Gaussian process gave no index: " + matlab, e);
				}

				// sed counts lines starting at 1
				int bestIndexSed = bestIndex + 1;

				System.out.println("Best instance on testData " + testData
						+ " is found at index " + bestIndex
						+ ", will now be added to" + " the training data!");

				// get the test data instances, read from
				// [testData].test.libfm

				String[] allTestInstances = null;
				try {
					allTestInstances = IO
							.readStringVector(getTestDir()
									+ File.separator
									+ testData
									+ ".test.libfm");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				// bestIndex is zero-based and indexes the .test.libfm lines, the average ranks
				// and, shifted by one, the sed deletions. The .test.gp and .test.libfm lines must
				// stay aligned. Example: a result of 4 selects the fifth line, and sed '5d'
				// removes it from both files.
				String bestTestInstance = allTestInstances[bestIndex];

				System.out.println("Best test instance: " + bestTestInstance);

				// calculate Average Rank
				FmDataset currentTestData = new FmDataset();
				currentTestData.readData(getTestDir() + File.separator + testData
						+ ".test.libfm");

				float[] testDataLabels = currentTestData.getLabels();

				// average rank of every test instance
				float[] averageRank = Ranking.computeAverageRank(
						testDataLabels, Ranking
								.sortDescendingIndices(testDataLabels))
						.getAllAverageRanks();

				float bestTestInstanceRank = averageRank[bestIndex];
				System.out
						.println("Average Rank of best Test Instance is: "
								+ bestTestInstanceRank);
				averageOfAverageRanks += bestTestInstanceRank;

				// write best test instance back to training file
				File trainFile = new File(getTrainDir() + File.separator
						+ "train.libfm");

				File currentFoldFile = new File(getTestDir() + File.separator
						+ testData + ".fold.libfm"); // add it to the current
														// fold as well

				try {
					// The fold file is read again when this test dataset comes up in the next
					// trial, and train.libfm is read again at the start of the next trial.
					IO.appendString(bestTestInstance, trainFile);
					IO.appendString(bestTestInstance, currentFoldFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// delete best test instance from the gp and libfm test sets
				String deleteLineGP = "sed " + "'" + bestIndexSed + "d" + "' "
						+ getTestDir() + File.separator + testData
						+ ".test.gp" + " > " + getTestDir() + File.separator
						+ testData + ".test.new.gp";

				String deleteLineFM = "sed " + "'" + bestIndexSed + "d" + "' "
						+ getTestDir() + File.separator + testData
						+ ".test.libfm" + " > " + getTestDir() + File.separator
						+ testData + ".test.new.libfm";

				ProcessBuilder deleteProcessGPBuilder = new ProcessBuilder(
						"bash", "-c", deleteLineGP);
				try {
					Process deleteGPProcess = deleteProcessGPBuilder.start();
					deleteGPProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
				ProcessBuilder deleteProcessFMBuilder = new ProcessBuilder(
						"bash", "-c", deleteLineFM);
				try {
					Process deleteFMProcess = deleteProcessFMBuilder.start();
					deleteFMProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}

				File testGP = new File(getTestDir() + File.separator + testData
						+ ".test.gp");
				File testNewGP = new File(getTestDir() + File.separator
						+ testData + ".test.new.gp");

				File testFM = new File(getTestDir() + File.separator + testData
						+ ".test.libfm");
				File testNewFM = new File(getTestDir() + File.separator
						+ testData + ".test.new.libfm");

				// Each original is deleted, recreated empty, then filled from the sed output. The
				// .new files stay on disk and are overwritten by the next sed redirection.
				testGP.delete();
				testFM.delete();

				try {
					testGP.createNewFile();
					testFM.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// replace the test files with the reduced versions
				try {
					IO.copyFile(testNewGP, testGP);
					IO.copyFile(testNewFM, testFM);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}

			// Averages the chosen instances' ranks over the test datasets of this trial. The sum
			// starts again at zero each trial.
			averageOfAverageRanks /= allTestDatasets.length;
			System.out.println("Finishing trial nr: " + trial);

		}

	}

	/**
	 * Builds a libFM line from a whitespace line "accuracy id:d1 id:d2 id:C id:eps id:gamma". The
	 * ids in convert are dropped. The data id and first attribute id come from the first line of
	 * testFileName. Output order is C, eps, gamma, d1, d2 at consecutive attribute ids. Example:
	 * first line "0.7 3:1 10:0.5" and convert "0.9 1:2 2:3 3:100 4:0.1 5:0.01" give "0.9 3:1
	 * 10:100.0 11:0.1 12:0.01 13:2.0 14:3.0". Too few tokens in either line throws
	 * NoSuchElementException.
	 */
	public static String convertToLibFMInstance(String convert,
			String testFileName) throws FileNotFoundException {
		// we somehow need to know which data instance ID should be used
		String firstLine = readFirstLine(testFileName);
		StringTokenizer firstLineTokens = new StringTokenizer(firstLine, " ");
		firstLineTokens.nextToken(); // skip the label
		String datasetIDString = firstLineTokens.nextToken();
		StringTokenizer idtok = new StringTokenizer(datasetIDString, ":");
		String dataIdString = idtok.nextToken();
		int dataId = Integer.parseInt(dataIdString);

		// however, we also need to know, which attribute id should be used
		// for the first attribute
		String firstAttribute = firstLineTokens.nextToken();
		StringTokenizer firstAttributeTok = new StringTokenizer(
				firstAttribute, ":");
		String attributeString = firstAttributeTok.nextToken();
		int firstAttributeId = Integer.parseInt(attributeString);

		// and now the real implementation starts here
		StringTokenizer convertTok = new StringTokenizer(convert, " ");

		// separate the string in string tokens
		String accuracy = convertTok.nextToken();
		String d1String = convertTok.nextToken();
		String d2String = convertTok.nextToken();
		String Cstring = convertTok.nextToken();
		String epsString = convertTok.nextToken();
		String gammaString = convertTok.nextToken();

		// now we need to extract precisely the parameters in the string
		StringTokenizer d1Tok = new StringTokenizer(d1String, ":");
		d1Tok.nextToken(); // ignore the id
		float d1 = Float.parseFloat(d1Tok.nextToken()); // get the value

		StringTokenizer d2Tokenizer = new StringTokenizer(d2String, ":");
		d2Tokenizer.nextToken();
		float d2 = Float.parseFloat(d2Tokenizer.nextToken());

		StringTokenizer cTokenizer = new StringTokenizer(Cstring, ":");
		cTokenizer.nextToken();
		float C = Float.parseFloat(cTokenizer.nextToken());

		StringTokenizer epsTokenizer = new StringTokenizer(epsString, ":");
		epsTokenizer.nextToken();
		float eps = Float.parseFloat(epsTokenizer.nextToken());

		StringTokenizer gammaTokenizer = new StringTokenizer(gammaString, ":");
		gammaTokenizer.nextToken();
		float gamma = Float.parseFloat(gammaTokenizer.nextToken());

		// now construct the final libFM instance based on the super data id
		StringBuilder strbuilder = new StringBuilder();
		strbuilder.append(accuracy);
		strbuilder.append(" ");
		strbuilder.append(dataId + ":1");
		strbuilder.append(" ");
		strbuilder.append(firstAttributeId + ":" + C);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId + 1) + ":" + eps);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId + 2) + ":" + gamma);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId + 3) + ":" + d1);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId + 4) + ":" + d2);

		String ret = strbuilder.toString();

		return ret;

	}

	public static String convertToSVMRankInstance(int dataId, String convert) {

		String ret = null;

		return ret;
	}

	/**
	 * An empty file makes nextLine throw NoSuchElementException. The scanner is then left open.
	 */
	public static String readFirstLine(String filename)
			throws FileNotFoundException {
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		String firstLine = scanner.nextLine();
		scanner.close();

		return firstLine;
	}

	/**
	 * Splits the first line on '&' and parses the second field, e.g. "run&42&x" gives 42. A line
	 * without '&' throws NoSuchElementException.
	 */
	public static int readDataId(String filename) throws FileNotFoundException {
		int ret = 0;
		String firstLine = readFirstLine(filename);
		StringTokenizer tokens = new StringTokenizer(firstLine, "&");
		tokens.nextToken();
		String id = tokens.nextToken();
		ret = Integer.parseInt(id);
		return ret;
	}

	public String getSplitDirectory() {
		return splitDirectory;
	}

	public void setSplitDirectory(String splitDirectory) {
		this.splitDirectory = splitDirectory;
	}

	public float getParam_init_stdev() {
		return param_init_stdev;
	}

	public void setParam_init_stdev(float param_init_stdev) {
		this.param_init_stdev = param_init_stdev;
	}

	public String getParam_dim() {
		return param_dim;
	}

	public void setParam_dim(String param_dim) {
		this.param_dim = param_dim;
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

	public int getParam_iter() {
		return param_iter;
	}

	public void setParam_iter(int param_iter) {
		this.param_iter = param_iter;
	}

	public String getParam_regular() {
		return param_regular;
	}

	public void setParam_regular(String param_regular) {
		this.param_regular = param_regular;
	}

	public float getParam_learnRate() {
		return param_learnRate;
	}

	public void setParam_learnRate(float param_learnRate) {
		this.param_learnRate = param_learnRate;
	}

	public int getAtWhat() {
		return atWhat;
	}

	public void setAtWhat(int atWhat) {
		this.atWhat = atWhat;
	}

	public String getTemporarySplitDirectory() {
		return temporarySplitDirectory;
	}

	public void setTemporarySplitDirectory(String temporarySplitDirectory) {
		this.temporarySplitDirectory = temporarySplitDirectory;
	}

	public String getTempBaseDirectory() {
		return tempBaseDirectory;
	}

	public void setTempBaseDirectory(String tempBaseDirectory) {
		this.tempBaseDirectory = tempBaseDirectory;
	}

}
