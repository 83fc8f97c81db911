/*
 * Scores an SVMrank model on its own training data by chaining external programs. The training
 * file is version-sorted on its second blank-separated field into a ".sorted" copy. svm_rank_learn
 * fits current_model from that copy, and svm_rank_classify writes current_trainPrediction for the
 * unsorted file, all in the training file's folder. The first field of each line is cut into
 * trainLabels, and both files are read back as float vectors to compute an AUC that is printed.
 * Each external step is waited for before the next one reads its output, and a failing step only
 * prints its stack trace before the run goes on.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Ranking;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RunSVMRank implements Runnable{
	/**
	 * Passed to svm_rank_learn as its -c argument through String.valueOf, so 0.5f becomes "0.5".
	 */
	@Parameter(cmdline = "C", description = "C for training SVMRank")
	private float param_C;
	
	@Parameter(cmdline = "train", description = "Training Data Filename")
	private String param_train;
	
	@Parameter(cmdline = "test", description = "Test Data Filename")
	private String param_test;

	/**
	 * svm_rank_learn and svm_rank_classify are looked up in the svm_rank subfolder of this
	 * directory.
	 */
	@Parameter(cmdline = "softwareDir", description = "directory that holds svm_rank/")
	private String softwareDir = "/home/jdoe/software";
	
	
	@Override
	public void run() {
		File trainF = new File(getParam_train());
		// absolute form so that a bare file name still has a parent folder
		File trainFolder = trainF.getAbsoluteFile().getParentFile();
		// -k 2 keys each line from its second blank-separated field to the end of the line, and -V
		// compares runs of digits as numbers, so 10 sorts after 9.
		ProcessBuilder sortProcessBuilder = new ProcessBuilder("sort","-V","-k","2",getParam_train());
		sortProcessBuilder.redirectOutput(new File(getParam_train()+".sorted"));
		
		try {
			Process sortProcess = sortProcessBuilder.start();
			// The learner reads the .sorted file next, so that file must be fully written first.
			sortProcess.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		// The model path is fixed, so each run replaces the current_model left in the same folder
		// by an earlier run.
		ProcessBuilder trainProcessBuilder = new ProcessBuilder(
				getSoftwareDir()+File.separator+"svm_rank"+File.separator+"svm_rank_learn",
				"-c", String.valueOf(getParam_C()),
				"-t", "2",
				getParam_train()+".sorted",
				trainFolder.getAbsolutePath()+File.separator+"current_model");
		System.out.println("Will start training now...");
		try {
			Process trainProcess = trainProcessBuilder.start();
			InputStream shellIn = trainProcess.getInputStream();
			int c;
			while ((c = shellIn.read()) != -1) {
				System.out.write(c);
			}
			trainProcess.waitFor();
			try {
			    shellIn.close();
			} catch (IOException ignoreMe) {
			}
			
			
		} catch (IOException e1) {
			
			e1.printStackTrace();
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		System.out.println("Predicting for "+getParam_train());
		// The classifier reads the original, unsorted training file, so prediction line i matches
		// line i of the trainLabels file that is cut from that same file below.
		ProcessBuilder predictProcess = new ProcessBuilder(
				getSoftwareDir()+File.separator+"svm_rank"+File.separator+"svm_rank_classify",
				getParam_train(),
				trainFolder.getAbsolutePath()+File.separator+"current_model",
				trainFolder.getAbsolutePath()+File.separator+"current_trainPrediction");
		try {
			Process predictPr = predictProcess.start();
			InputStream predictIn = predictPr.getInputStream();
			int c;
			// Reads the output before waiting, so a full pipe cannot block the classifier.
			while ((c = predictIn.read()) != -1) {
			    System.out.write(c);
			}
			predictPr.waitFor();
			try {
			    predictIn.close();
			} catch (IOException ignoreMe) {
			}
		} catch (IOException e1) {
			
			e1.printStackTrace();
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		
		// Stays null if the prediction file cannot be opened, and is then handed to computeAUC as
		// it is.
		float[] predictedLabels = null;
		try {
			predictedLabels = IO.readFloatVector(trainFolder.getAbsolutePath()+File.separator+"current_trainPrediction");
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		// Splits each line on single spaces and keeps field 1, the leading value, writing one
		// value per line to trainLabels.
		ProcessBuilder cutProcessBuilder = new ProcessBuilder("cut","-d"," ","-f","1",getParam_train());
		cutProcessBuilder.redirectOutput(new File(trainFolder.getAbsolutePath()+File.separator+"trainLabels"));
		try {
			Process cutProcess = cutProcessBuilder.start();
			// Waited for so that trainLabels is complete before it is read back.
			cutProcess.waitFor();
		} catch (IOException | InterruptedException e) {
			
			e.printStackTrace();
		}
		float[] trainLabels = null;
		
		try {
			trainLabels = IO.readFloatVector(trainFolder.getAbsolutePath()+File.separator+"trainLabels");
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		
		
		// The ascending label order and the matching original indices go to getOrderedPairs, and
		// computeAUC then scores the pair map it builds against the classifier outputs.
		int[] rankedIndexesTrue= Ranking.sortAscendingIndices(trainLabels);
		float[] sortedLabels = Ranking.sortAscending(trainLabels);
		TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(sortedLabels, rankedIndexesTrue);
		float auc = Ranking.computeAUC(orderedPairs, predictedLabels);
		System.out.println("Predict on: "+getParam_train()+" "+" AUC: "+auc);
	}

	public float getParam_C() {
		return param_C;
	}

	public void setParam_C(float c) {
		this.param_C = c;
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

}
