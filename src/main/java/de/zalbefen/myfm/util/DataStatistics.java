/*
 * Collects summary statistics for one column of a delimited data file and writes them as text to
 * the dataset path plus ".statistics". A first pass over the rows gathers the sum, minimum and
 * maximum of each column index that IntRange reports. A second pass needs those means to sum
 * squared deviations. Only the first selected column's results are written.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.Parameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

//TODO: implement writing the statistics into design.tex
public class DataStatistics implements Runnable{

	@Parameter(cmdline="dataset")
	private String dataset;
	
	/**
	 * Passed to IO.readData to split each line into columns.
	 */
	@Parameter(cmdline="delimiter")
	private String delimiter;
	
	
	@Override
	public void run() {

		System.out.println("Will collect and write statistics of a certain Dataset to a file");
		
		String[][] data = null;
		
		try {
			data = IO.readData(dataset, delimiter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		int nrRows = data.length;
		int nrColumns = data[0].length;
		
		//hardcoded, because only cost is of interest in the beginning
		IntRange columns= new IntRange("10,10");
		// Every statistics array is sized by this count, but the output uses only entry 0.
		int numColumns = columns.getUsedIndexes().length;
		
		float[] expectedValues = new float[numColumns];
		float[] variances =new float[numColumns];
		float[] maxValues =new float[numColumns];
		float[] minValues =new float[numColumns];
		
		
		//initialize
		for(int columnIdx=0; columnIdx<numColumns; columnIdx++){
			// Starting at the opposite extremes makes the first parsed value replace both the
			// minimum and the maximum.
			maxValues[columnIdx]=-Float.MAX_VALUE;
			minValues[columnIdx]=Float.MAX_VALUE;
		}
		
		
		for(int columnIdx=0; columnIdx<numColumns; columnIdx++){
			int currentColumn = columns.getUsedIndexes()[columnIdx];
			
			for(int row=0; row<nrRows; row++){
				float value= Float.parseFloat(data[row][currentColumn]);
				
				expectedValues[columnIdx] += value;
				
				if(value>maxValues[columnIdx])
					maxValues[columnIdx]=value;
				
				if(value<minValues[columnIdx])
					minValues[columnIdx]=value;
			}
			
			// The mean divides by all rows. For values 2, 4 and 6 it gives 4.
			expectedValues[columnIdx] = expectedValues[columnIdx] / nrRows;
		}
		
		// This must run after the first loop, because it subtracts the finished means.
		for(int columnIdx=0; columnIdx<numColumns; columnIdx++){
			int currentColumn = columns.getUsedIndexes()[columnIdx];
			
			for(int row=0; row<nrRows; row++){
				float diff = expectedValues[columnIdx] - Float.
						parseFloat(data[row][currentColumn]);
				// The stored result is the square root of the summed squares over n-1, which is
				// the sample standard deviation. For 2, 4 and 6: (4+0+4)/2 = 4, whose root is 2.
				variances[columnIdx] += diff*diff;
			}
			
			//ATTENTION: SAMPLE VARIANCE n-1 minus 1 in MATLAB!!!
			variances[columnIdx] = (float) Math.sqrt(variances[columnIdx] / (nrRows-1));
			
		}
		
		
		
		String writeTo = new StringBuilder(dataset).append(".statistics").
				toString();
		
		File writeToFile = new File(writeTo);
		try {
			// FileWriter below also creates or truncates the file, so this call only pre-creates
			// it.
			writeToFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			FileWriter writer = new FileWriter(writeTo);
			// Only index 0 of each array is written, under "Accuracy" labels; the "Var" line holds
			// the square-rooted value.
			writer.write(new StringBuilder("Max Accuracy: ").append(maxValues[0]).
					toString());
			writer.write(System.getProperty("line.separator"));
			
			writer.write(new StringBuilder("Min Accuracy: ").append(minValues[0]).
					toString());
			writer.write(System.getProperty("line.separator"));
			
			writer.write(new StringBuilder("Avg Accuracy: ").append(expectedValues[0]).
					toString());
			writer.write(System.getProperty("line.separator"));
			
			writer.write(new StringBuilder("Var Accuracy: ").append(variances[0]).
					toString());
			writer.write(System.getProperty("line.separator"));
			
			writer.flush();
			
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

	public String getDataset() {
		return dataset;
	}

	public void setDataset(String dataset) {
		this.dataset = dataset;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

}
