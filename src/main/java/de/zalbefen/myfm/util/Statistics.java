package de.zalbefen.myfm.util;

public class Statistics {
	
	
	/**
	 * This method performs a t-test for two independent samples (assuming that both samples were taken from populations with equal variances)
	 * in order to test the null hypothesis that both samples belong to populations with the same expected value.
	 * 
	 * In this setting n=n1+n2-2 degrees of freedom have to be used.
	 * 
	 * @param x				The first sample.
	 * @param y				The second sample.
	 * @param omega	The hypothesized difference of the expected values.
	 */
	
	public void computeTTest(float[] x, float[] y,float omega) {
		float expX=0;
		float expY=0;
		for(int i=0;i<x.length;++i) {expX+= x[i];}
		for(int i=0;i<y.length;++i) {expY+= y[i];}
		expX/= x.length;
		expY/= y.length;
		
		float sigmaXsq=0;
		float sigmaYsq=0;
		for(int i=0;i<x.length;++i) { float xDiff=x[i]-expX; sigmaXsq+= (xDiff*xDiff);}
		for(int i=0;i<y.length;++i) { float yDiff=y[i]-expY; sigmaYsq+= (yDiff*yDiff);}
		// sums of squared deviations already equal (n-1) times the sample variances
		float sumOfSquares=sigmaXsq+sigmaYsq;
		// Pooled degrees of freedom n1+n2-2. With two one-element samples this is zero and the
		// float division yields NaN or Infinity, not an exception.
		float denominator=(x.length+y.length-2);
		float weightedSigmaSq=sumOfSquares/denominator;
		// Equals 1/(1/n1+1/n2); for n1=4, n2=6 this is 24/10=2.4. The cast applies to x.length
		// before multiplying, so the product is taken in float and cannot overflow as an int
		// would.
		float firstTerm=(float)x.length*y.length/(x.length+y.length);
		firstTerm=(float) Math.sqrt(firstTerm);
		float denominator2=(float) Math.sqrt(weightedSigmaSq);
		// omega is the hypothesized difference, so it is subtracted before scaling.
		float numerator=(expX-expY)-omega;
		float secondTerm=numerator/denominator2;
		float t=firstTerm*secondTerm;
		System.out.println("t-value is: "+t);
		System.out.println("Ask t-quantile for t-distribution with "+denominator+" many degrees of freedom!");
	}
	
	
	/**
	 * This method computes a paired t-test on two dependent samples x and y, for the null hypothesis that
	 * both samples belong to populations with the same expected value.
	 * 
	 * In this setting n-1 degrees of freedom are used.
	 */
	public void computePairedTTest(float[] x, float[] y) {
		
		// Pairing needs equal lengths. On a mismatch only a message is printed and nothing is
		// computed.
		if(x.length!=y.length) {
			System.out.println("Cannot compute the paired t-test as the two samples do not have equal sizes!");
			return;
		}
		
		float[] d=new float[x.length]; // used to store the differences
		for(int i=0;i<x.length;++i) {
			d[i]=x[i]-y[i];
		}
		
		float expD=0;
		for(int i=0;i<x.length;++i) {expD+= d[i];}
		expD/= x.length;
		
		// compute the estimate of the variance and standard deviation
		float sigmaDsq=0;
		for(int i=0;i<x.length;++i) { float dDiff= d[i]-expD; sigmaDsq+= (dDiff*dDiff); }
		// Dividing by n-1 gives the unbiased variance. A single pair gives 0/0, which is NaN.
		sigmaDsq/=(x.length-1);
		float sigmaD=(float) Math.sqrt(sigmaDsq);
		
		// compute the t-statistic
		float t=(float) ((Math.sqrt(x.length)*expD)/sigmaD);
		System.out.println("T is: "+t);
		System.out.println("expected Value of D is: "+expD);
		System.out.println("Sample variance is: "+sigmaDsq);
		System.out.println("Sample standard deviation is: "+sigmaD);
	}
	
	/**
	 * This method computes the Pearson correlation coefficient. It also computes the estimates of the standard deviations for both samples.
	 */
	public void computeCorrelation(float[] x, float[] y) {
		if(x.length!=y.length) {
			System.out.println("Cannot compute the correlation as the two samples do not have equal sizes!");
			return;
		}
		float expX=0;
		float expY=0;
		for(int i=0;i<x.length;++i) {
			expX+= x[i];
			expY+= y[i];
		}
		expX/=x.length;
		expY/=y.length;
		float sigma=0;
		float sigmaX=0;
		float sigmaY=0;
		for(int i=0;i<x.length;++i) {
			float xDiff=x[i]-expX;
			float yDiff=y[i]-expY;
			sigma+= (xDiff*yDiff);
			sigmaX+= (xDiff*xDiff);
			sigmaY+= (yDiff*yDiff);
		}
		
		float estSigmaX= (float) Math.sqrt(sigmaX/(x.length-1));
		float estSigmaY= (float) Math.sqrt(sigmaY/(y.length-1));
		// The n-1 divisors cancel in the ratio, so raw root sums give the same coefficient. A
		// constant sample makes the denominator zero.
		sigmaX= (float) Math.sqrt(sigmaX);
		sigmaY= (float) Math.sqrt(sigmaY);
		float denominator=sigmaX*sigmaY;
		float correlation=sigma/denominator;
		System.out.println("Sigma for X is: "+estSigmaX);
		System.out.println("Sigma for Y is: "+estSigmaY);
		System.out.println("Correlation is: "+correlation);
	}
}
