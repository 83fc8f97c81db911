/*
 * Trains a factorization machine from command-line settings: it reads the training data plus
 * optional test and fold-in datasets, builds an FmModel from the comma-separated dim and
 * regularization strings, and runs stochastic updates through FmSGD. Regression and classification
 * take one random row per iteration, using prediction minus label as the update multiplier, and
 * print the mean train and test error after each step. Ranking instead makes pairwise BPR updates
 * on random pairs whose labels differ. If fold-in data is given, performFoldIn runs after the main
 * training, followed by foldInSGD steps on the fold-in rows.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;
import de.zalbefen.myfm.core.FmSGD;
import de.zalbefen.table.impl.DefaultMatrix;
import de.zalbefen.table.impl.DefaultVector;

import gnu.trove.map.hash.TIntFloatHashMap;

import java.util.Random;
import java.util.StringTokenizer;

public class MyFm {

	// ----------------------------------------------------
	// Parameters for the Console
	// ----------------------------------------------------

	@Parameter(cmdline = "task", description = "The task to be executed: -r for regression exists so far...")
	private String param_task = "r";

	@Parameter(cmdline = "train", description = "Training Data Filename")
	private String param_train;

	@Parameter(cmdline = "test", description = "Test Data Filename")
	private String param_test;

	@Parameter(cmdline = "foldIn", description = "Fold In Data Filename")
	private String param_foldIn;

	@Parameter(cmdline = "out", description = "Filename for Output")
	private String param_out;

	/**
	 * Parsed at the start of training as three tokens; a token of 1 switches the bias or the
	 * linear weights on, and any other value leaves them at the model default, so "1,1,10" uses
	 * both with 10 factors.
	 */
	@Parameter(cmdline = "dim", description = "'useW0,useW;numFactors' for instance 1,1,10")
	private String param_dim;

	/**
	 * Three floats in order reg0, regW, regV, for instance "0,0.01,0.01"; each is passed straight
	 * to the matching model setter.
	 */
	@Parameter(cmdline = "regular", description = "'reg0,regW,regV'")
	private String param_regular;

	@Parameter(cmdline = "init_stdev", description = "initial standard deviation for initializing V")
	private float param_init_stdev;

	@Parameter(cmdline = "iter", description = "number of iterations to be conducted")
	private int param_iter;

	/**
	 * Number of single-row fold-in updates; with 0 the fold-in loop does nothing after
	 * performFoldIn.
	 */
	@Parameter(cmdline = "foldInIterations")
	private int foldInIterations;

	@Parameter(cmdline = "learnRate", description = "learning Rate for SGD based optimization")
	private float param_learnRate;

	@Parameter(cmdline = "loss", description = "loss function to be used")
	private String param_loss;

	// ----------------------------------------------------
	// Some other parameters important for the algorithm
	// ----------------------------------------------------

	private boolean useFoldIn;
	private boolean useTest;

	/**
	 * Assigned only when param_foldIn is given, and read only when useFoldIn is true.
	 */
	private FmDataset foldData;
	private FmDataset testData;

	public void execute() {
		System.out.println("This is MyFM... ");
		System.out.println("Reading Training Data...");
		FmDataset trainData = new FmDataset();
		trainData.readData(param_train);
		trainData.debug();
		System.out.println("Train Data has been read successfully!");

		// When no test file is given, testData stays null and every printed test error is NaN.
		if (param_test != null) {
			System.out.println("Reading Test Data...");
			testData = new FmDataset();
			testData.readData(param_test);
			testData.debug();
			System.out.println("Test Data has been read successfully!");
		} else {
			System.out.println("There is no test data given!");
		}

		if (param_foldIn != null) {
			useFoldIn = true;
			System.out.println("Reading Fold In Data...");
			foldData = new FmDataset();
			foldData.readData(param_foldIn);
			foldData.debug();
			System.out.println("Fold Data has been read successfully");
		} else {
			System.out.println("There is no fold in data given!");
		}

		FmModel fmmodel = new FmModel();

		// set the model parameters here....
		fmmodel.setInit_mean(0.0f);
		fmmodel.setInit_stdev(param_init_stdev);
		// The attribute count, w length and v rows all come from the training column count.
		fmmodel.setNumAttributes(trainData.getNumColumns());

		final StringTokenizer dimString = new StringTokenizer(param_dim, ",");
		final int useW0 = Integer.parseInt(dimString.nextToken());
		if (useW0 == 1) {
			fmmodel.setUseW0(true);
		}
		final int useW = Integer.parseInt(dimString.nextToken());
		if (useW == 1) {
			fmmodel.setUseW(true);
		}
		final int numFactor = Integer.parseInt(dimString.nextToken());
		fmmodel.setNumFactor(numFactor);

		final StringTokenizer regString = new StringTokenizer(param_regular, ",");
		final float reg0 = Float.parseFloat(regString.nextToken());
		fmmodel.setReg0(reg0);
		final float regW = Float.parseFloat(regString.nextToken());
		fmmodel.setRegW(regW);
		final float regV = Float.parseFloat(regString.nextToken());
		fmmodel.setRegV(regV);

		// Allocated after setNumFactor so that v gets numFactor columns, and before
		// initializeModel, which sets up the model for the same column count.
		fmmodel.w = new DefaultVector(trainData.getNumColumns());
		fmmodel.v = new DefaultMatrix(trainData.getNumColumns(),
				fmmodel.getNumFactor());
		fmmodel.debug();
		fmmodel.initializeModel(trainData.getNumColumns());

		// task codes: 1 = regression, 2 = classification, 3 = ranking
		if (param_task.equals("r")) {
			fmmodel.setTask(1);
			System.out.println("The task is regression!");
		} else if (param_task.equals("c")) {
			fmmodel.setTask(2);
			System.out.println("The task is classification!");
		} else if (param_task.equals("rank")) {
			fmmodel.setTask(3);
			System.out.println("The task is ranking!");
		}

		// loss codes: 1 = least squares, 2 = bayesian personalized ranking
		if (getParam_loss().equals("lsq")) {
			fmmodel.setLoss(1);
			System.out.println("The optimization loss is least-squares!");
		} else if (getParam_loss().equals("bpr")) {
			fmmodel.setLoss(2);
			System.out
			.println("The optimization loss is bayesian personalized ranking!");
		}


		System.out.println("Will start training now...");
		final FmSGD fmsgd = new FmSGD();
		fmsgd.setLearnRate(param_learnRate);

		final Random random = new Random();
		// The target range is taken from the training labels and set before the first predict
		// call.
		fmmodel.setMaxTarget(trainData.getMaxTarget());
		fmmodel.setMinTarget(trainData.getMinTarget());

		if (fmmodel.getTask() != 3) {
			for (int iteration = 0; iteration < param_iter; iteration++) {
				// Rows are drawn with replacement, so param_iter counts single-row updates, not
				// passes; for example 1000 iterations on 100 rows visit each row about 10 times on
				// average.
				final int instanceIdx = random.nextInt(trainData.getNumRows());
				// The multiplier is the signed residual; a prediction of 3.5 for a label of 3
				// gives 0.5, which FmSGD uses to scale the gradient step.
				float error = fmmodel.predict(trainData.getValues()[instanceIdx])
						- trainData.getLabels()[instanceIdx];
				float multiplier = error;
				fmsgd.SGD(fmmodel, trainData.getValues()[instanceIdx],
						multiplier, trainData.getLabels()[instanceIdx]);
				error = fmmodel.predict(trainData.getValues()[instanceIdx])
						- trainData.getLabels()[instanceIdx];

				// The whole training set and test set are predicted again after every single
				// update, so each iteration costs a full pass over both sets.
				final float[] predictedTrain = fmmodel.predict(trainData
						.getValues());
				final float[] predictedTest = testData != null ? fmmodel
						.predict(testData.getValues()) : null;
				final float trainError = fmmodel.computeOverallError(
						predictedTrain, trainData.getLabels());
				final float testError = testData != null ? fmmodel
						.computeOverallError(predictedTest,
								testData.getLabels()) : Float.NaN;
				System.out.println("Iteration: " + iteration + ":   TrainError: "
						+ trainError + "    TestError: " + testError);

			}
		} else {
			// pairwise (BPR) training on two randomly drawn instances
			for (int iteration = 0; iteration < param_iter; iteration++) {
				// The two indices are drawn independently and may point to the same row; that case
				// has equal labels and is skipped, but the skipped iteration still counts toward
				// param_iter.
				final int instanceIdx1 = random.nextInt(trainData.getNumRows());
				final int instanceIdx2 = random.nextInt(trainData.getNumRows());
				// A pair with equal labels holds no preference and is skipped.
				if (trainData.getLabels()[instanceIdx1] == trainData.getLabels()[instanceIdx2]) {
					continue;
				}
				TIntFloatHashMap x1 = trainData.getValues()[instanceIdx1];
				TIntFloatHashMap x2 = trainData.getValues()[instanceIdx2];

				final float predicted1 = fmmodel.predict(x1);
				final float predicted2 = fmmodel.predict(x2);
				float predictedProb;
				// The pair is ordered by labels: the instance with the higher label becomes x1.
				if (trainData.getLabels()[instanceIdx1] > trainData.getLabels()[instanceIdx2]) {
					predictedProb = predicted1 - predicted2;
				} else {
					predictedProb = predicted2 - predicted1;
					x1 = trainData.getValues()[instanceIdx2];
					x2 = trainData.getValues()[instanceIdx1];
				}
				final float exp = (float) Math.exp(-predictedProb);
				// After the swap predictedProb is the score gap d of x1 over x2, so the multiplier
				// exp(-d) / (1 + exp(-d)) lies in (0, 1). A gap of 0 gives 0.5 and a gap of 2
				// gives about 0.135 / 1.135 = 0.119, so well-ordered pairs get smaller updates.
				final float multiplier = exp / (1 + exp);
				// BPRSGD receives the preferred instance first, the order set by the label
				// comparison above.
				fmsgd.BPRSGD(fmmodel, x1, x2, multiplier);

				if (testData != null) {
					fmmodel.predict(testData.getValues());
				}

			}
		}
		System.out.println("Training is done!");

		// Fold-in only starts after the main training loop has finished, so it builds on the
		// trained weights.
		if (useFoldIn) {
			System.out.println("Will do the fold in Training now!");
			// performFoldIn must run before foldInSGD because the new attribute ids passed at each
			// step are read from the model.
			fmmodel.performFoldIn(foldData, trainData);

			final Random foldInRandom = new Random();

			for (int i = 0; i < foldInIterations; i++) {
				// Fold-in rows are sampled with replacement from the fold-in set only, using a
				// generator separate from the training one.
				final int instanceIdx = foldInRandom.nextInt(foldData
						.getNumRows());
				float error = fmmodel.predict(foldData.getValues()[instanceIdx])
						- foldData.getLabels()[instanceIdx];

				// The same residual multiplier as in pointwise training is used, but foldInSGD is
				// limited to the ids returned by getNewAttributeIds.
				final float multiplier = error;

				fmsgd.foldInSGD(fmmodel, foldData.getValues()[instanceIdx],
						multiplier, foldData.getLabels()[instanceIdx],
						fmmodel.getNewAttributeIds());

				final float[] predictedFoldIn = fmmodel.predict(foldData
						.getValues());
				final float[] predictedTest = testData != null ? fmmodel
						.predict(testData.getValues()) : null;
				final float testError = testData != null ? fmmodel
						.computeOverallError(predictedTest,
								testData.getLabels()) : Float.NaN;
				// The error is the mean squared-style error over all fold-in rows, recomputed
				// after each fold-in step so its trend can be seen in the printed lines.
				final float foldInError = fmmodel.computeOverallError(
						predictedFoldIn, foldData.getLabels());
				System.out.println("FoldInIteration: " + i + " FoldInError: "
						+ foldInError + " TestError: " + testError);

			}
		}

	}

	public String getParam_task() {
		return param_task;
	}

	public void setParam_task(final String param_task) {
		this.param_task = param_task;
	}

	public String getParam_train() {
		return param_train;
	}

	public void setParam_train(final String param_train) {
		this.param_train = param_train;
	}

	public String getParam_test() {
		return param_test;
	}

	public void setParam_test(final String param_test) {
		this.param_test = param_test;
	}

	public String getParam_out() {
		return param_out;
	}

	public void setParam_out(final String param_out) {
		this.param_out = param_out;
	}

	public String getParam_dim() {
		return param_dim;
	}

	public void setParam_dim(final String param_dim) {
		this.param_dim = param_dim;
	}

	public String getParam_regular() {
		return param_regular;
	}

	public void setParam_regular(final String param_regular) {
		this.param_regular = param_regular;
	}

	public float getParam_init_stdev() {
		return param_init_stdev;
	}

	public void setParam_init_stdev(final float param_init_stdev) {
		this.param_init_stdev = param_init_stdev;
	}

	public int getParam_iter() {
		return param_iter;
	}

	public void setParam_iter(final int param_iter) {
		this.param_iter = param_iter;
	}

	public float getParam_learnRate() {
		return param_learnRate;
	}

	public void setParam_learnRate(final float param_learnRate) {
		this.param_learnRate = param_learnRate;
	}

	public String getParam_foldIn() {
		return param_foldIn;
	}

	public void setParam_foldIn(final String param_foldIn) {
		this.param_foldIn = param_foldIn;
	}

	public int getFoldInIterations() {
		return foldInIterations;
	}

	public void setFoldInIterations(final int foldInIterations) {
		this.foldInIterations = foldInIterations;
	}

	public boolean isUseTest() {
		return useTest;
	}

	public void setUseTest(final boolean useTest) {
		this.useTest = useTest;
	}

	public String getParam_loss() {
		return param_loss;
	}

	public void setParam_loss(final String param_loss) {
		this.param_loss = param_loss;
	}

}
