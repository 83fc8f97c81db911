package de.zalbefen.myfm.fm;

/**
 * 
 * This is just a class which stores the task and the loss type
 * 
 *
 */
public class FmEval {

	private int task;
	private int loss;

	/**
	 * Sets both important parameters: the task (1 = regression "r",
	 * 2 = classification "c") and the loss (1 = least squares "lsq").
	 */
	public void init(final String task, final String loss) {
		// An unrecognised code only prints a message and leaves the field unchanged, which is 0
		// unless set earlier.
		switch (task) {
		case "r":
			setTask(1);
			break;
		case "c":
			setTask(2);
			break;
		default:
			System.err
					.println("Only regression = r and classification = c  are supported so far!");

		}

		switch (loss) {
		case "lsq":
			setLoss(1);
			break;
		default:
			System.err
					.println("Only loss = lsq for least squares is supported so far!");
		}
	}

	/***
	 * This computes a loss value for a predicted Value and the true Value
	 */
	public float computeError(final float predictedValue, final float trueValue) {
		// Any loss code other than 1 yields 0 for every pair.
		float ret = 0.0f;
		switch (loss) {
		case 1:
			ret = (predictedValue - trueValue) * (predictedValue - trueValue);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * This computes the overall loss value for a set of predicted Values
	 */
	public float computeOverallError(final float[] predictedValues,
			final float[] trueValues) {
		if (predictedValues.length != trueValues.length) {
			System.err
					.println("Cannot compute Error as predicted Values and true Values do not have the same length");
			throw new RuntimeException();
		}
		float averageError = 0.0f;
		for (int i = 0; i < predictedValues.length; i++) {
			averageError += computeError(predictedValues[i], trueValues[i]);
		}
		// This is the mean per-pair loss: predicted {1, 3} against true {2, 2} gives (1 + 1) / 2 =
		// 1. Empty arrays give 0 / 0, which is NaN.
		averageError /= predictedValues.length;
		return averageError;
	}

	public int getTask() {
		return task;
	}

	public void setTask(final int task) {
		this.task = task;
	}

	public int getLoss() {
		return loss;
	}

	public void setLoss(final int loss) {
		this.loss = loss;
	}

}
