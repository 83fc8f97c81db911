package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.AverageRankResult;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Ranking;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * For each trial and each test dataset, this trains svm_rank on train.svmrank and predicts the
 * test file. It then moves the top-predicted test line into train.svmrank and prints the running
 * rank figures. It modifies files under the split directory, or under a timestamped copy when
 * copyDirectory is set.
 */
public class RunOnlySVM implements Runnable {

	@Parameter(cmdline = "splitDirectory")
	private String splitDirectory;

	@Parameter(cmdline = "tempBaseDirectory")
	private String tempBaseDirectory = "/home/alex/temporarySplits";

	@Parameter(cmdline = "nrTrials", description = "number of trials for SCOT to learn")
	private int param_trials;

	@Parameter(cmdline = "validationRun", description = "Set to true if you want to predict for validation, false to also use validation for learning")
	private boolean validationRun;

	@Parameter(cmdline = "C", description = "tradeoff parameter of SVM")
	private float param_C;
	
	@Parameter(cmdline = "kernel")
	private int param_kernel;

	@Parameter(cmdline = "copyDirectory")
	private boolean copyDirectory;

	private String scriptLocation = "/home/sam/scripts";

	@Parameter(cmdline = "softwareDir", description = "directory that holds svm_rank/")
	private String softwareDir = "/home/sam/software";

	private AverageRankResult averageRankResult;
	
	private String temporarySplitDirectory;
	
	private String trainDir;
	
	private String testDir;
	
	private String valDir;

	
	
	@Override
	public void run() {
		
		// check if operating system is linux!!!
		String osstring = System.getProperty("os.name").toLowerCase();
		// The runs below call the external sort and sed binaries and build Unix paths, so any
		// other OS name stops the run here.
		if (!osstring.equals("linux")) {
			System.err.println("The Operating System has to be Linux!!! Exiting...");
			System.exit(1);
		}
		
		// setup temporary split directory, instead of the original one
		if (isCopyDirectory()) {
			// nanoTime gives each run its own copy, so concurrent runs under the same base do not
			// edit each other's files.
			setTemporarySplitDirectory(getTempBaseDirectory() + File.separator + Long.toString(System.nanoTime()));
			System.out.println(getTemporarySplitDirectory());
			File splitDir = new File(getSplitDirectory());
			File tempSplitDir = new File(getTemporarySplitDirectory());
			
			try {
				IO.copyFolder(splitDir, tempSplitDir);
			} catch (IOException e) {
				// a missing or partial copy must not be worked on
				throw new RuntimeException(e);
			}
		}
		else {
			setTemporarySplitDirectory(splitDirectory);
		}
		
		// setup training,test,and validation directory
		setTrainDir(getTemporarySplitDirectory() + File.separator + "train");
		setValDir(getTemporarySplitDirectory() + File.separator + "val");
		
		if (!isValidationRun()) {
			setTestDir(getTemporarySplitDirectory() + File.separator + "test");
		}
		else {
			// With validationRun set, the validation files act as test data, and their fold lines
			// are appended to training below.
			setTestDir(getTemporarySplitDirectory() + File.separator + "val");
		}
		// determine all test Datasets
		String allTestDatasetsFold = getTestDir() + File.separator + "fold";
		String allTrainDatasetsFold = getTrainDir() + File.separator + "fold";
		String allValDatasetsFold = getValDir() + File.separator + "fold";
		
		String[] allTestDatasets = null;
		String[] allTrainDatasets = null;
		String[] allValDatasets = null;
			
		try {
			allTestDatasets = IO.readStringVector(allTestDatasetsFold);
			allTrainDatasets = IO.readStringVector(allTrainDatasetsFold);
			allValDatasets = IO.readStringVector(allValDatasetsFold);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// append the fold data of every test dataset to train.svmrank
		for (String testData : allTestDatasets) {
			String[] currentTestFold = null;
			
			try {
				currentTestFold = IO.readStringVector(getTestDir() + File.separator + testData + ".fold.svmrank");
				IO.appendStringVector(currentTestFold, getTrainDir() 
						+ File.separator + "train.svmrank");
				System.out.println("Fold of Test Data has been added to train.svmrank!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		float averageOfAverageRanks = 0;
		float averageOfBestAverageRanks = 0;
		// the number of picks so far, over all test datasets of all trials
		int nrOfPicks = 0;
		
		// execution of trials
		for (int trial = 1; trial <= param_trials; trial++) {
			System.out.println("Executing trial nr: " + trial);
			
			// execute for each test data set
			for (String testData: allTestDatasets) {
				
				//sort training data
				// Re-sorted on every pass because lines are appended to train.svmrank after each
				// prediction. -V compares the numbers inside the second field (the qid in svm_rank
				// lines) numerically, so qid:2 comes before qid:10.
				ProcessBuilder sortProcessBuilder = new ProcessBuilder("sort",
						"-V", "-k", "2", getTrainDir() + File.separator
								+ "train.svmrank");
				// ProcessBuilder runs no shell, so the shell's ">" is done here by redirecting
				// stdout to the file.
				sortProcessBuilder.redirectOutput(new File(getTrainDir()
						+ File.separator + "train.svmrank.sorted"));
				
				try {
					Process sortProcess = sortProcessBuilder.start();
					sortProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
				
					//create training command
					String train = getSoftwareDir() + File.separator + "svm_rank"
							+ File.separator + "svm_rank_learn -c "
							+ getParam_C() + " -t " + param_kernel
							+ " " + getTrainDir() + File.separator
							+ "train.svmrank.sorted " + getTemporarySplitDirectory()
							+ File.separator + "current_model";
					
					// The model and prediction files are written to the split directory in use, the
					// copy if there is one, and are overwritten for every test dataset and trial.
					ProcessBuilder trainProcessBuilder = new ProcessBuilder(
							getSoftwareDir() + File.separator + "svm_rank"
									+ File.separator + "svm_rank_learn",
							"-c", String.valueOf(getParam_C()),
							"-t", String.valueOf(param_kernel),
							getTrainDir() + File.separator + "train.svmrank.sorted",
							getTemporarySplitDirectory() + File.separator + "current_model");
					System.out.println("Will start training now...");
					System.out.println(train);
					
					// Errors come on the output stream, so one read drains both and a full pipe
					// cannot block the learner.
					trainProcessBuilder.redirectErrorStream(true);
					try {
						Process trainProcess = trainProcessBuilder.start();
						InputStream shellIn = trainProcess.getInputStream();
						InputStream shellErr = trainProcess.getErrorStream();
						
						// log stdout here
						int c;
						while ((c = shellIn.read()) != -1) {
							System.out.write(c);
						}
						// log errors here
						int e;
						while ((e = shellErr.read()) != -1) {
							System.out.write(e);
						}
						trainProcess.waitFor();
						
						try {
							shellIn.close();
							shellErr.close();
						} catch (IOException e1) {
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					//create predict command
					System.out.println("HALLO");
					ProcessBuilder predictProcessBuilder = new ProcessBuilder(
							getSoftwareDir() + File.separator + "svm_rank"
									+ File.separator + "svm_rank_classify",
							getTestDir() + File.separator + testData + ".test.svmrank",
							getTemporarySplitDirectory() + File.separator + "current_model",
							getTemporarySplitDirectory() + File.separator + "current_test_prediction");
					//predict on the current test set
					try {
						Process predictProcess = predictProcessBuilder.start();
						InputStream predictStream = 
								predictProcess.getInputStream();
						int c;
						while ((c = predictStream.read()) != -1) {
							System.out.write(c);
						}
						predictProcess.waitFor();
						try {
							predictStream.close();
						} catch (IOException e) {}
						// log
						System.out.println("Predictions have been made for test Data");
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}		
					
					//load predicted current test
					float[] predictedTest = null;
					try {
						predictedTest = IO.readFloatVector(getTemporarySplitDirectory() 
								+ File.separator + "current_test_prediction");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					//define score of each instance
					//make ranking for best prediction
					int[] sortedTest = Ranking.sortDescendingIndices(predictedTest);
					int bestIndex = Ranking.getTopRanked(sortedTest);
					// sed numbers lines from 1, while bestIndex is a 0-based array position. Index
					// 0 therefore deletes line 1. bestIndex also indexes allTestInstances and
					// averageRank, so all three must follow the test file's line order.
					int bestIndexSed = bestIndex+1;
					System.out.println("Length of predicted Test is: " 
							+ predictedTest.length);
					System.out.println("Best instance on testData " + testData
							+ " is found at index "
							+ bestIndex
							+ ", will now be added to"
							+ " the training data!");
					//find best instance, read in testData again
					String[] allTestInstances = null;
					try {
						allTestInstances = IO.readStringVector(getTestDir()
								+ File.separator + testData 
								+ ".test.svmrank");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					String bestTestInstance = allTestInstances[bestIndex];
					System.out.println("Best test instance: " +
							bestTestInstance);
					//get average rank from best instance
					float[] testDataLabels = null;
					try {
						// Reads only the first space-separated field of each test line, the
						// relevance label used for the true ranking.
						testDataLabels = IO.readFloatVector(getTestDir()
								+ File.separator + testData
								+ ".test.svmrank", 0," ");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					this.averageRankResult = 
							Ranking.computeAverageRank(testDataLabels, 
							Ranking.sortDescendingIndices(testDataLabels));
					float[] averageRank = averageRankResult.getAllAverageRanks();
					float bestAverageRank = averageRankResult.getBestAverageRank();
					float bestTestInstanceRank = averageRank[bestIndex];
					// Sums the best average rank reachable on each dataset, for comparison with
					// the rank of the instance actually picked.
					averageOfBestAverageRanks += bestAverageRank;
					System.out.println("Average Rank of best Test Instance is: "
							+ bestTestInstanceRank);
					averageOfAverageRanks += bestTestInstanceRank;
					nrOfPicks++;
					float currentAverageOfAverageRanks = 
							averageOfAverageRanks / nrOfPicks;
					float currentBestAverageOfAverageRanks = 
							averageOfBestAverageRanks / nrOfPicks;
					// After each tag follows, in order: the picked instance's average rank, the
					// best reachable average rank, and the two running sums divided by the number
					// of picks so far.
					System.out.println("XTRIAL-" + trial + "-ARF-" + bestTestInstanceRank + "-ART-" + bestAverageRank + "-AvARF-" + currentAverageOfAverageRanks + "-AvART-" + currentBestAverageOfAverageRanks);
					//append train.svmrank with best instance
					File trainFile = new File(getTrainDir() + File.separator + "train.svmrank");
					try {
						// The picked line is appended to training and removed from the test file
						// below. A 50-line test file therefore has 47 lines after 3 trials.
						IO.appendString(bestTestInstance, trainFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					//erase best instance from testData
					// sed writes to a separate file. Redirecting onto the file it reads would
					// empty that file before sed reads it.
					ProcessBuilder deleteProcessSVMBuilder = new ProcessBuilder(
							"sed", bestIndexSed + "d", getTestDir() + File.separator
									+ testData + ".test.svmrank");
					deleteProcessSVMBuilder.redirectOutput(new File(getTestDir()
							+ File.separator + testData + ".test.new.svmrank"));
					try {
						Process deleteSVMProcess = 
								deleteProcessSVMBuilder.start();
						deleteSVMProcess.waitFor();
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}
					
					//override test file
					File testSVM = new File(getTestDir() + File.separator + testData + ".test.svmrank");
					File testNewSVM = new File(getTestDir() + File.separator + testData + ".test.new.svmrank");
					//delete old test File
					testSVM.delete();
					//create new test File
					try {
						testNewSVM.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					//copy content of test.new and paste into newly created old test File
					try {
						IO.copyFile(testNewSVM, testSVM);
					} catch (IOException e) {
						e.printStackTrace();
					}
					//delete test.new
					testNewSVM.delete();
			}
			System.out.println("Finishing trial nr: " + trial);
		}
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

	public int getParam_trials() {
		return param_trials;
	}

	public void setParam_trials(int param_trials) {
		this.param_trials = param_trials;
	}

	public boolean isValidationRun() {
		return validationRun;
	}

	public void setValidationRun(boolean validationRun) {
		this.validationRun = validationRun;
	}

	public float getParam_C() {
		return param_C;
	}

	public void setParam_C(float param_C) {
		this.param_C = param_C;
	}


	public String getTemporarySplitDirectory() {
		return temporarySplitDirectory;
	}

	public void setTemporarySplitDirectory(String temporarySplitDirectory) {
		this.temporarySplitDirectory = temporarySplitDirectory;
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

	public String getScriptLocation() {
		return scriptLocation;
	}

	public void setScriptLocation(String scriptLocation) {
		this.scriptLocation = scriptLocation;
	}

	public String getSoftwareDir() {
		return softwareDir;
	}

	public void setSoftwareDir(String softwareDir) {
		this.softwareDir = softwareDir;
	}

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

	public int getParam_kernel() {
		return param_kernel;
	}

	public void setParam_kernel(int param_kernel) {
		this.param_kernel = param_kernel;
	}
}
