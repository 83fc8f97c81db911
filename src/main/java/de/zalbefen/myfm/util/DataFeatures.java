package de.zalbefen.myfm.util;

import java.io.File;
import java.io.IOException;

public class DataFeatures {
	
	/**
	 * Computes the features of a sparse data file: number of labels, log of the number of
	 * variables and log of the number of instances per variable. They are written to a
	 * file named dataFeatures beside the data file.
	 * @param filename is the name of the sparse data file
	 */
	public static void computeDataFeatures(String filename){

		// Index 0 is read as variables, 1 as instances and 2 as labels.
		int[] dataDimensions = IO.readSparseDimensions(filename);
		
		StringBuilder dataFeaturesBuilder = new StringBuilder();
		
		//write number of labels
		dataFeaturesBuilder.append(dataDimensions[2]);
		
		float logD = (float) Math.log(dataDimensions[0]);
		// The float cast avoids integer division, so 1000 instances over 100 variables gives ln 10
		// ≈ 2.303. Zero variables gives an infinite or NaN value.
		float logNdivD = (float) Math.log((float)dataDimensions[1]/dataDimensions[0]);
		
		dataFeaturesBuilder.append(" ");
		dataFeaturesBuilder.append(logD);
		
		dataFeaturesBuilder.append(" ");
		dataFeaturesBuilder.append(logNdivD);
		
		String dataFeatures = dataFeaturesBuilder.toString();
		String[] dataFeaturesArray = {dataFeatures};
		
		//Will go into the directory of the data file
		String finalDataDirectory = new File(filename).getAbsoluteFile().getParent();
						
		try {
			IO.writeStringVector(dataFeaturesArray, new StringBuilder(finalDataDirectory).
					append(File.separator).append("dataFeatures").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
