/*
 * Trains one factorization model with doBPRSGD passes over many small libfm datasets and reports
 * the mean AUC on each pass. A split directory is first copied to a fresh folder under
 * tempBaseDirectory, and every later path points into that copy: train/, val/ and test/, or val/
 * in the test role when validationRun is set. Each "fold" file lists dataset names.
 * train/train.libfm is read only to size the model, the test sets and test folds are loaded once,
 * and the training sets are reloaded on every iteration. Each iteration first prints the mean
 * train and test AUC of the current model, then updates that one shared model on every training
 * set and then on every test fold.
 */
package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.Parameter;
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

public class RunBPRFM implements Runnable{
	/**
	 * Number of passes of the main loop; 0 skips both evaluation and training.
	 */
	@Parameter(cmdline = "iter", description = "number of iterations to be conducted")
	private int param_iter;
	
	
	
	@Parameter(cmdline = "splitDirectory")
	private String splitDirectory;
	
	/**
	 * Parent folder for the working copy; each run adds a subfolder named after System.nanoTime().
	 */
	@Parameter(cmdline = "tempBaseDirectory")
	private String tempBaseDirectory = "/home/jdoe/temporarySplits";
	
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
	 * Passed unchanged to FmModel.initializeDimensions before initializeModel is called.
	 */
	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim = "0,1,100";
	
	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;
	
	@Parameter(cmdline = "nrTrials", description = "number of trials for SCOT to learn")
	private int param_trials;
	
	/**
	 * When true, the test AUC is measured on val/ and the fold files in val/ join training; when
	 * false, test/ plays that role.
	 */
	@Parameter(cmdline = "validationRun", description = "Set to true if you want to predict for validation, false to also use validation for learning")
	private boolean validationRun;

	private String scriptLocation = "/home/msmith/scripts";
	private String temporarySplitDirectory;
	
	private String trainDir;
	private String testDir;
	private String valDir;
	
	@Override
	public void run() {

		// All reads below resolve under this copy, so the split directory given on the command
		// line is touched only by the copy step.
		setTemporarySplitDirectory(getTempBaseDirectory()+File.separator+Long.toString(System.nanoTime()));
		File splitDir = new File(getSplitDirectory());
		File tempSplitDir = new File(getTemporarySplitDirectory());
		
		
		//copy the folders of the split into tempDir
		try {
			IO.copyFolder(splitDir, tempSplitDir);
		} catch (IOException e) {
			// a missing or partial copy must not be worked on
			throw new RuntimeException(e);
		}
		setTrainDir(getTemporarySplitDirectory()+File.separator+"train");
		setValDir(getTemporarySplitDirectory()+File.separator+"val");
		if(!isValidationRun()){
			setTestDir(getTemporarySplitDirectory()+File.separator+"test");
		}
		else{
			setTestDir(getTemporarySplitDirectory()+File.separator+"val");
		}
		
		// Each fold file holds dataset base names, which are joined with a suffix below to form
		// the libfm file names.
		String allTestDatasetsFold = getTestDir()+File.separator+"fold";
		String allTrainDatasetsFold = getTrainDir()+File.separator+"fold";
		String allValDatasetsFold   = getValDir()+File.separator+"fold";
		
		
		String[] allTestDatasets = null;
		String[] allTrainDatasets = null;
		// If either list is missing, the trace is printed and the arrays stay null, so
		// allTestDatasets.length below throws a NullPointerException.
		try {
			allTestDatasets = IO.readStringVector(allTestDatasetsFold);
			allTrainDatasets = IO.readStringVector(allTrainDatasetsFold);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		FmDataset trainData= new FmDataset();
		// Read only for its column count and debug output; that count sets the number of
		// attributes the model is built for.
		trainData.readData(getTrainDir()+File.separator+"train.libfm");				
		
		trainData.debug();
		FmModel fmmodel = new FmModel();
		int nrOfFeatures = trainData.getNumColumns();
		fmmodel.setInit_mean(0.0f);
		fmmodel.setInit_stdev(getParam_init_stdev());
		fmmodel.setNumAttributes(nrOfFeatures);
		fmmodel.setTask(3);
		fmmodel.setLoss(2);
		fmmodel.initializeDimensions(getParam_dim());
		fmmodel.initializeRegularization(getParam_regular());
		fmmodel.initializeModel(nrOfFeatures);
		fmmodel.debug();
		FmSGD fmsgd = new FmSGD();
		fmsgd.setLearnRate(getParam_learnRate());
		
		// Created without a seed, so repeated runs on the same split can differ wherever FmSGD
		// draws from it.
		fmsgd.setRandom(new Random());
		// One <name>.test.libfm file for each name in the test list; these sets are scored on
		// every iteration but never trained on.
		FmDataset[] allTest = new FmDataset[allTestDatasets.length];
		for(int i = 0; i < allTest.length; i++){
			allTest[i] = new FmDataset();
			String testDataString= allTestDatasets[i]; 
			allTest[i].readData(getTestDir()+File.separator+testDataString+".test.libfm");	
		}
		
		// One <name>.fold.libfm file for the same names in the same order; these sets are trained
		// on but never scored.
		FmDataset[] currentTestFolds= new FmDataset[allTestDatasets.length];
		for(int i = 0; i < allTest.length; i++){
			currentTestFolds[i] = new FmDataset();
			String testDataString= allTestDatasets[i]; 
			currentTestFolds[i].readData(getTestDir()+File.separator+testDataString+".fold.libfm");	
		}
		
		// Evaluation comes before training within each pass, so iteration 0 reports the freshly
		// initialized model and the updates of the last pass are never scored.
		for(int iteration = 0; iteration < param_iter; iteration++){
			// The training files are read from disk again on every pass into new FmDataset
			// objects.
			FmDataset[] allTrain = new FmDataset[allTrainDatasets.length];
			for(int i = 0; i < allTrain.length; i++){
				allTrain[i] = new FmDataset();
				String trainDataString= allTrainDatasets[i]; 
				allTrain[i].readData(getTrainDir()+File.separator+trainDataString+".libfm");	
			}
			float avgAUConTrain = 0.0f;
			float avgAUConTest  = 0.0f; 
			// NaN AUCs are left out of both the sum and the count. With AUCs 0.6, NaN, 0.8 and
			// 0.7, the sum 2.1 is divided by 3, giving 0.7. If every AUC is NaN or there are no
			// sets, the division is 0/0 and the mean is NaN.
			float divisorTrain  = allTrain.length;						 
			//compute AUC for train
			
			for(FmDataset currentTrain : allTrain){
				int[] rankedIndexesTrue= Ranking.sortAscendingIndices(currentTrain.getLabels());
				float[] ascLabels = Ranking.sortAscending(currentTrain.getLabels());
				TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(ascLabels, rankedIndexesTrue);
				// This overload takes the dataset and the model rather than a prediction vector,
				// so the scores come from the model as it stands before this pass's updates.
				float auc = Ranking.computeAUC(orderedPairs, currentTrain, fmmodel);
				if(!Float.isNaN(auc)){
					avgAUConTrain += auc;
				}
				else{
					divisorTrain-=1.0f;
				}
				
			}
			avgAUConTrain /= divisorTrain;
			// The test mean handles NaN the same way as the training mean.
			float divisorTest  = allTest.length;
			//compute AUC for test
			for(FmDataset currentTest : allTest){
				int[] rankedIndexesTrue= Ranking.sortAscendingIndices(currentTest.getLabels());
				float[] ascLabels = Ranking.sortAscending(currentTest.getLabels());
				TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(ascLabels, rankedIndexesTrue);
				float auc = Ranking.computeAUC(orderedPairs, currentTest, fmmodel);
				if(!Float.isNaN(auc)){
					avgAUConTest += auc;
				}
				else{
					divisorTest-=1.0f;
				}
			}
			avgAUConTest  /= divisorTest;
			System.out.println("Iteration: "+ iteration + " Train: "+avgAUConTrain+" Test: "+avgAUConTest);
			//do actual bprsgd on each train dataset
			for(FmDataset currentTrain : allTrain){
				fmsgd.doBPRSGD(currentTrain, fmmodel);
			}
			//update model based on the test fold instances
			for(FmDataset currentTestFold : currentTestFolds){
				fmsgd.doBPRSGD(currentTestFold, fmmodel);
			}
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

	public boolean isValidationRun() {
		return validationRun;
	}

	public void setValidationRun(boolean validationRun) {
		this.validationRun = validationRun;
	}

	

	

	public String getScriptLocation() {
		return scriptLocation;
	}

	public void setScriptLocation(String scriptLocation) {
		this.scriptLocation = scriptLocation;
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

}
