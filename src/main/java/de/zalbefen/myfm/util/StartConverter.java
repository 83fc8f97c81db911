/*
 * Runs DataSplitter on a fixed data folder and dataset name and ignores its arguments.
 */
package de.zalbefen.myfm.util;

public class StartConverter {
	
	public static void main(String[] args){
		
		DataSplitter dataSplitter = new DataSplitter();
		
		dataSplitter.setDataDirectory("/home/user/Documents/Datasets/Classification");
		dataSplitter.setDataset("abalone");
		dataSplitter.run();
		
	}

}
