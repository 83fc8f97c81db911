/*
 * Splits a dataset into one training and one test file. The input is read as lines from
 * dataDirectory/dataset/dataset and shuffled in place, because Arrays.asList is backed by the
 * array. The first 80% of lines go to Splits/Split-1/train and the rest to Splits/Split-1/test.
 * The shuffle is unseeded, so each run can give a different split.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.Parameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class DataSplitter implements Runnable {

	/**
	 * Used twice in the path: as the subdirectory name and as the data file name inside it.
	 */
	@Parameter(cmdline="dataset")
	private String dataset;
	
	@Parameter(cmdline="dataDirectory")
	private String dataDirectory;
	
	
	@Override
	public void run() {
		//80% train, 20% test
		System.out.println(new StringBuilder("Creating one 20% split for the data in: ").
				append(getDataDirectory()).append(File.separator).append(getDataset()).toString());
		
		
		
		//the full data file is dataDirectory/dataset/dataset
		File finalDataDirectory = new File(new StringBuilder(getDataDirectory()).
				append(File.separator).append(getDataset()).toString());
		
		File dataFull = new File(new StringBuilder(finalDataDirectory.getAbsolutePath()).
				append(File.separator).append(getDataset()).toString());
		
		String[] fullData = null;
		try {
			fullData = IO.readStringVector(dataFull);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		
		
		//REPORT STATISTICS
		Collections.shuffle(Arrays.asList(fullData));
		// The dimensions are read from the file again rather than from the shuffled array, so the
		// printed statistics don't depend on the shuffle.
		int[] dataDimensions = IO.readSparseDimensions(dataFull);
		System.out.println(new StringBuilder("Nr Variables = ").append(dataDimensions[0]).toString());
		System.out.println(new StringBuilder("Nr Instances = ").append(dataDimensions[1]).toString());
		System.out.println(new StringBuilder("Nr Labels = ").append(dataDimensions[2]).toString());
		
		//SPLIT DATA
		int fullLength = fullData.length;
		// For 11 lines, floor(8.8) gives 8 training lines, leaving 3 for testing.
		int trainLength = (int) Math.floor(fullLength * 0.8);
		int testLength = fullLength-trainLength;
		
		String[] trainData = new String[trainLength];
		String[] testData = new String[testLength];

		for(int i=0; i<trainLength; i++){
			trainData[i] = fullData[i];
		}
		
		for(int i=0; i<testLength; i++){
				// Test lines continue where the training lines stopped, so every line lands in
				// exactly one split.
				testData[i] = fullData[i+trainLength];				
		}
		
		//WRITE SPLIT DATA
				
		//they will look like: dataDirectory/dataset/Splits/Split-1/train and .../test


		File splitDirectory = new File(new StringBuilder(finalDataDirectory.getAbsolutePath()).
				append(File.separator).append("Splits").toString());
		File finalSplitDirectory = new File(new StringBuilder(splitDirectory.getAbsolutePath()).
				append(File.separator).append("Split-1").toString());

		splitDirectory.mkdirs();
		finalSplitDirectory.mkdirs();
		
		try {
			IO.writeStringVector(trainData, new StringBuilder(finalSplitDirectory.getAbsolutePath()).
					append(File.separator).append("train").toString());

			IO.writeStringVector(testData, new StringBuilder(finalSplitDirectory.getAbsolutePath()).
					append(File.separator).append("test").toString());
		} catch (IOException e) {
			// If a write fails, the method returns before printing "Done!".
			e.printStackTrace();
			return;
		}
		
		

		System.out.println("Done!");
		
	}

	public String getDataset() {
		return dataset;
	}

	public void setDataset(String dataset) {
		this.dataset = dataset;
	}
	
	public String getDataDirectory() {
		return dataDirectory;
	}

	public void setDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

}
