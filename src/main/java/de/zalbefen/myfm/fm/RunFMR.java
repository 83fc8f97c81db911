/*
 * Trains a factorization model on a single training file with one-row stochastic updates. Each
 * iteration draws a random row, takes the residual prediction minus label, and passes it to
 * FmSGD.SGD. It then re-predicts every training row and prints the overall error from
 * computeOverallError. Unlike RunFM, it does not scale the values, and it uses task 1 and loss 1.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;
import de.zalbefen.myfm.core.FmSGD;

import gnu.trove.map.hash.TIntFloatHashMap;

import java.util.Random;

public class RunFMR implements Runnable {

	/**
	 * Float, so a fractional value adds one more iteration, as in RunFM.
	 */
	@Parameter(cmdline = "iter", description = "nr of iterations")
	private float param_iter;

	@Parameter(cmdline = "train", description = "Training Data Filename")
	private String param_train;

	@Parameter(cmdline = "test", description = "Test Data Filename")
	private String param_test;

	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim;

	@Parameter(cmdline = "regular", description = "'reg0,regW,regV'")
	private String param_regular;

	@Parameter(cmdline = "init_stdev", description = "initial standard deviation for initializing V")
	private float param_init_stdev;

	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;

	private String softwareDir = "/home/jdoe/software";

	@Override
	public void run() {

		FmDataset trainData = new FmDataset();
		trainData.readData(this.getParam_train());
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
		fmmodel.setTask(1);
		fmmodel.setLoss(1);

		System.out.println("Will start training now...");
		FmSGD fmsgd = new FmSGD();
		fmsgd.setLearnRate(this.getParam_learnRate());
		// The generator given to fmsgd and the one that picks rows are separate and unseeded, so
		// the row order differs between runs.
		fmsgd.setRandom(new Random());
		Random random = new Random();


		// The target range comes from the training data.
		fmmodel.setMaxTarget(trainData.getMaxTarget());
		fmmodel.setMinTarget(trainData.getMinTarget());

		float[] predictedCurrentTrain = fmmodel.predict(trainData.getValues());

		for(int iteration = 0; iteration < this.getParam_iter(); iteration++) {

			// One row per iteration, drawn with replacement; nextInt throws
			// IllegalArgumentException when the file has no rows.
			int instanceIdx = random.nextInt(trainData.getNumRows());
			TIntFloatHashMap instance = trainData.getValues()[instanceIdx];
			float label = trainData.getLabels()[instanceIdx];
			float pred = fmmodel.predict(instance);
			// The residual is the multiplier; for example, a prediction of 3.5 with a label of 4
			// gives -0.5.
			float multiplier = pred - label;

			fmsgd.SGD(fmmodel, instance, multiplier, label);

			// Each single-row update is followed by a full pass over the training rows, so the
			// cost of an iteration grows with the row count.
			predictedCurrentTrain = fmmodel.predict(trainData.getValues());

			float loss = fmmodel.computeOverallError(predictedCurrentTrain, trainData.getLabels());

			System.out.println("Iteration: " + (iteration) + " Loss: " + loss);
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
}
