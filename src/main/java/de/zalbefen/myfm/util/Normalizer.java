/*
 * Standardises chosen columns of a delimited dataset so each has mean zero and unit sample
 * standard deviation, then writes the whole table to the dataset path with ".scale" appended. The
 * dataset, delimiter and columns fields are set through the Parameter bindings or the setters
 * before run is called. run reads all rows through IO and makes three passes over the selected
 * columns: means, spreads, then rewriting cells. Cells of the form "key:value" are read by their
 * value part.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.Parameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class Normalizer implements Runnable {

	@Parameter(cmdline="columns")
	private IntRange columns;

	@Parameter(cmdline="dataset")
	private String dataset;
	
	@Parameter(cmdline="delimiter")
	private String delimiter;

	
	@Override
	public void run() {
		String[][] data= null;
		try {
			data = IO.readData(dataset, delimiter);
		} catch (FileNotFoundException e) {		
			e.printStackTrace();
		}
		
		int nrRows=data.length;
		int nrColumns= data[0].length;
		
		System.out.println("Will normalize the data for the following columns:");
		Printers.printIntArray(columns.getUsedIndexes());
		int numColumns = columns.getUsedIndexes().length;
		
		// Both arrays are indexed by position in the used-column list, not by table column, and
		// start at 0 so they can accumulate sums.
		float[] expectedValues=new float[numColumns];
		float[] variances= new float[numColumns];
		
		for (int columnIdx=0; columnIdx<numColumns; columnIdx++){
			int currentColumn=columns.getUsedIndexes()[columnIdx];
			for (int row=0; row<nrRows; row++){
				expectedValues[columnIdx]+= parseSparseFloat(data[row][currentColumn]);
			}
			expectedValues[columnIdx]/=nrRows;
		}
		
		for (int columnIdx=0; columnIdx<numColumns; columnIdx++){
			int currentColumn=columns.getUsedIndexes()[columnIdx];
			for (int row=0; row<nrRows; row++){
				float diff= expectedValues[columnIdx]-parseSparseFloat(data[row][currentColumn]);
				variances[columnIdx]+=diff*diff;
			}
			// Sample standard deviation: squared deviations over n-1, then square-rooted; e.g.
			// values 1, 2, 3 have mean 2 and squared sum 2, giving sqrt(2/2) = 1.
			variances[columnIdx]= (float)Math.sqrt(variances[columnIdx] / (nrRows-1));
		}
		
		for (int columnIdx=0; columnIdx<numColumns; columnIdx++){
			int currentColumn=columns.getUsedIndexes()[columnIdx];
			// A column with zero spread is left unchanged, which avoids dividing by zero.
			if (variances[columnIdx]!=0) {
				for (int row=0; row<nrRows; row++){
					float value = parseSparseFloat(data[row][currentColumn]);
					float newValue = (value-expectedValues[columnIdx])/variances[columnIdx];
					
					// Cells are replaced by plain decimal text, so a "key:" prefix on a sparse
					// cell is not kept.
					String newValueString = String.valueOf(newValue);
					data[row][currentColumn]=newValueString;
				}
			}
		}
		
		try {
			IO.writeData(dataset+".scale", delimiter, data);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Parses the token after the first ':', e.g. "7:0.5" gives 0.5; text with no ':' is parsed
	 * whole.
	 */
	public static float parseSparseFloat (String str){
		float ret=0;
		
		if (str.contains(":")){
			StringTokenizer stringTokenizer= new StringTokenizer(str, ":");
			stringTokenizer.nextToken();
			ret= Float.parseFloat(stringTokenizer.nextToken());
		}
		else{
			ret=Float.parseFloat(str);
		}
		
		return ret;
	}

	public IntRange getColumns() {
		return columns;
	}

	public void setColumns(IntRange columns) {
		this.columns = columns;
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
