package de.zalbefen.myfm.util;

import java.util.Random;

public class DataGenerator {
	
	/**
	 * Prints 100 instances in SVMrank format: label qid:0 2:x 3:y
	 * x, y standard normal distributed, label = 2*x*y + 2*y
	 */
	public void generateSVMData(){
		Random random = new Random();
		// The fixed seed makes every call print the same 100 rows.
		random.setSeed(100);
		
		for(int i=0; i<100; i++){
			
			float x = (float) random.nextGaussian() * 1f; 
			float y = (float) random.nextGaussian() * 1f;			
			
			float acc = 2*x*y + 2*y;
			
			System.out.println(new StringBuilder(String.valueOf(acc)).append(" ").
					append("qid:0").append(" 2:").append(x).append(" 3:").append(y).toString());
		}
		
	}
	
	/**
	 * Prints 100 instances in libsvm format: label 0:1 1:x 2:y
	 * x, y normal distributed, label = 2*x*y + 2*y
	 */
	public void generateLIBFMData(){
		// Unseeded, so each call prints different rows.
		Random random = new Random();
		
		for(int i=0; i<100; i++){
			
			// x spreads about 100 and y about 0.1.
			float x = (float) random.nextGaussian() * 100f; 
			float y = (float) random.nextGaussian() * 0.1f;			
			
			float acc = 2*x*y + 2*y;
			
			// "0:1" is a constant feature present in every row.
			System.out.println(new StringBuilder(String.valueOf(acc)).append(" 0:1").
					append(" 1:").append(x).append(" 2:").append(y).toString());
			
		}
		
	}

}
