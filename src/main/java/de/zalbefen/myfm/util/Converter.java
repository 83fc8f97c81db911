package de.zalbefen.myfm.util;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Rewrites delimited, KEEL, libsvm and rank files into other formats. Read and write errors are
 * printed and the method carries on.
 */
public class Converter {

	/**
	 * We assume data to be csv or similar - orig file will be replaced by the result
	 * @param filename Name of the file to convert
	 * @param delimiter usually either ',' or ';'
	 * @param labelsFirst are the labels in the first or in the last column?
	 * @param deleteOriginal true if the original file should be deleted before the result is written
	 */
	//TODO: test it
	public static void convertToLibSVM(String filename, String delimiter, boolean labelsFirst, 
			boolean deleteOriginal){
		String[][] data = null;
		String[][] retData = null;
		
		try {
			data = IO.readData(filename, delimiter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// The column count comes from the first row only, and every row is indexed with it, so all
		// rows need at least that many fields.
		int nrRows = data.length;
		int nrColumns = data[0].length;
		
		retData = new String[nrRows][nrColumns];
		
		//TODO: colIdx of labels should be determined if it is neither the first nor the last
		int labelcolumn = 0;
		// The label always lands in output column 0, and the features keep their relative order
		// after it.
		if(labelsFirst)
			labelcolumn = 0;
		else
			labelcolumn = nrColumns-1;
		
		for(int row =0; row<nrRows; row++){
			for(int col=0; col<nrColumns; col++){
				if(col==labelcolumn){
					retData[row][0]=data[row][col];
				}
				else {
					// Every non-label field must parse as a float. Zero values become empty
					// strings, which keeps the output sparse.
					float value = Float.parseFloat(data[row][col]);
					// With the label first, feature column c keeps its array slot but is named
					// c-1. For example, "1,0.5,0" gives "1", " 0:0.5", "".
					if(labelsFirst){
						//if i write "col: ..." col shifts ONE to the right, 
						//because of the label in front!
						if(value!=0)
							retData[row][col]=new StringBuilder(" ").append(col-1).append(":").
								append(value).toString();
						else 	
							//if i do not write anything, the col is shifted, because of the label in front!
							retData[row][col]="";
					}
					else{						
						// With the label last, feature c moves one slot right to make room for the
						// label and keeps its index c. For example, "0.5,0,1" gives "1", " 0:0.5",
						// "".
						if(value!=0)
							retData[row][col+1]=new StringBuilder(" ").append(col).append(":").
									append(value).toString();
						else 	
							retData[row][col+1]="";
					}
				}
			}
		}
		
		// The input is already held in memory, so removing the file here loses nothing the write
		// below needs.
		if(deleteOriginal){
			File originalData = new File(filename);
			originalData.delete();
		}
		
		try {
			// The delimiter is empty because each feature entry carries its own leading space.
			IO.writeData(filename, "", retData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Converts the KEEL file named like the last part of the given directory into libsvm
	 * format; nominal attributes are replaced by integer ids. The original content is kept
	 * in a file with the suffix -copy.
	 * @param directoryName directory that contains the KEEL file
	 */
	//TODO: test including several KEEL datasets
	//TODO: implement handling of negative class domain coding!
	public static void convertKEELToLibsvm(String directoryName){
		// The data file shares the name of its directory, so "data/iris" reads "data/iris/iris". A
		// trailing separator adds no empty token.
		StringTokenizer dirTokenizer = new StringTokenizer(directoryName, File.separator);
		int nrDirTokens = dirTokenizer.countTokens();
		String dataName = "";
		for(int i=0; i<nrDirTokens; i++)
			dataName = dirTokenizer.nextToken();
		String filename = new StringBuilder(directoryName).append(File.separator).
				append(dataName).toString();
		
		String[] data = null;
		
		try {
			data = IO.readStringVector(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// count numbers the nominal attributes in header order and becomes the index into map.
		int count = 0;
		int countHeaderLines = 0;
		
		//this one has the right attributes
		TIntIntHashMap array = new TIntIntHashMap();
		// array maps a nominal ordinal to its header line and inverseArray maps back, so a data
		// column can be checked and mapped to its literal table.
		TIntIntHashMap inverseArray = new TIntIntHashMap();
		
		//row 0 is uni
		for(int line=1; line<data.length; line++){			
			// Any line after line 0 containing "@" counts as header. Data are taken to start at
			// line countHeaderLines+1, so all header lines must come first.
			if(data[line].contains("@")){
				countHeaderLines++;
				
				//are there other attributes than numeric?
				//TODO: there could be all sorts of nominals and not simply Male vs. Female
				//FIX IT!
				if(data[line].contains("}")){
					
					//write into my map, which attribute in the original file was a 
					//nominal (categorical) one
					array.put(count, line);
					inverseArray.put(line, count);
					count++;
				}				
			}
		}
		
		//for each nominal attribute of the given file we consider
		TObjectIntHashMap[] map = new TObjectIntHashMap[array.size()];
		for(int i=0; i < map.length; i++)
			map[i] = new TObjectIntHashMap();		
		
		
		
		//for each nominal attribute...
		for(int i=0; i<array.size(); i++){
			//what is the line number of the information that we need?
			int attribute = array.get(i);
			
			//get the information of the currently considered attribute
			String information = data[attribute];
			//get the information only from after the bracket :c
			StringTokenizer stringTokenizer = new StringTokenizer(information, "{");
			// Text up to the first "{" is skipped, and only the text before the next "}" is split
			// on commas.
			stringTokenizer.nextToken();
			
			//next thing is {CSV}
			String after = stringTokenizer.nextToken();
			
			//consider the Literals in the CSV
			StringTokenizer afterTokenizer = new StringTokenizer(after, "}");
			
			//get the Literals
			//TODO: some KEEL datasets have more structure! FIX IT!
			String csvString = afterTokenizer.nextToken();
			
			//tokenizer for comma seperated
			StringTokenizer csvStringTokenizer = new StringTokenizer(csvString, ",");

			//for each separated literal..
			int nrTokens = csvStringTokenizer.countTokens();
			// Ids follow declaration order starting at 0. A repeated literal keeps its first id,
			// so "{a, b, a}" gives a=0, b=1.
			for(int element=0; element<nrTokens; element++){
				String variable = csvStringTokenizer.nextToken().trim();
				
				
				//i will give the literal an integer id in written ascending order
				if(!map[i].contains(variable))
					map[i].put(variable, element);	 
			}
		
		}
		
		//the number of columns is taken from the first data line
		StringTokenizer headerTokenizer = new StringTokenizer(data[countHeaderLines+1], ",");
		// All data lines must have as many fields as this first one.
		int headerTokenCount = headerTokenizer.countTokens();	
		
		String[][] retData = new String[data.length-countHeaderLines-1][headerTokenCount];
		
		//for every line not counting the header
		for(int line=countHeaderLines+1; line<data.length; line++){

			//for every attribute value
			StringTokenizer lineTokenizer = new StringTokenizer(data[line], ",");
			int nrTokens = lineTokenizer.countTokens();
			
			for(int col=0; col<nrTokens-1; col++){
				String currentVal = lineTokenizer.nextToken().trim();
				
				String value = null;
				
				//nominal attribute...the literal is replaced by its integer id
				if(array.containsValue(col+1)){
					int mapKey = inverseArray.get(col+1);
					// Indices are written from 1, so the first field becomes "1:...", and output
					// column 0 stays free for the label.
					value = new StringBuilder().append(col+1).append(":").
							append(map[mapKey].get(currentVal)).toString();
				}
				
				//numeric attribute...the value stays the same
				else 
					value = new StringBuilder().append(col+1).append(":").
							append(currentVal).toString();
				
				
				retData[line-(countHeaderLines+1)][col+1]=value;
			}
			
			//LABEL
			String currentLabel = lineTokenizer.nextToken().trim();
			String label;
			
			//if the label is a literal...
			//FIXME: this does not always work!
			int col = nrTokens-1;
			// The label is the last field. A nominal label is written as its literal id alone; a
			// numeric one is written unchanged.
			if(array.containsValue(col+1)){
				int mapKey = inverseArray.get(col+1);
				label = new StringBuilder().append(map[mapKey].get(currentLabel)).
						toString();
			}
			else
				label = currentLabel;
			retData[line-(countHeaderLines+1)][0]=label;				
			
		}
		
		String destinationFileName = filename;
		File oldFile = new File(filename);
		// The lines are already in memory. The original text goes to filename-copy after the
		// converted data take the original name.
		oldFile.delete();
		try {
			IO.writeData(destinationFileName, " ", retData);
			IO.writeStringVector(data, new StringBuilder(filename).append("-copy").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
		
	public static void convertToDSV(String filename, String delimiter){
		convertToDSV(filename, delimiter, false);
	}
	
	/**
	 * Only use it for files that already are in libsvm-format!
	 * NOTE: Existing files with filename+dsv will be overwritten, no questions asked.
	 * 
	 * @param filename
	 * @param delimiter currently used for separating values in the output - e.g. ,
	 * @param createSimpleHeader if true, then the header target var0 var1 ... is written as the first line of the output
	 */
	public static void convertToDSV(String filename, String delimiter, boolean createSimpleHeader){
		String[] data = null;
	
		try {
			data = IO.readStringVector(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		String[][] retData = null;
		
		int maxCol = 0;
		//find the highest column index used in the sparse entries
		for(int row=0; row<data.length; row++){
			// Entries are split on spaces, and runs of spaces count as one. The first token of
			// each line is the label.
			StringTokenizer rowTokenizer = new StringTokenizer(data[row], " ");
			
			//first col is not of interest (label)
			rowTokenizer.nextToken();

			while(rowTokenizer.hasMoreTokens()){
				String nextToken = rowTokenizer.nextToken();
				int col = parseSparseColumnIdx(nextToken);
				if(col>maxCol)
					maxCol = col;				 
			}
		}
		
		// One column per sparse index 0..maxCol plus the label in column 0, so a highest index of
		// 5 gives 7 columns.
		int retNrCols = maxCol+2;
		
		int retNrRows = data.length;
		
		//room for variable names
		if(createSimpleHeader)
			retNrRows++;
		
		// Sparse entries that never appear stay "0".
		retData = new String[retNrRows][retNrCols];
		
		//initialize all values to 0
		for(int row=0; row<retNrRows; row++)
			for(int col=0; col<retNrCols; col++)
				retData[row][col]="0";
		
		
		//start at 0, we need to insert the label and all entries with label:value: e.g. 2:ABC
		//the label needs to go somewhere, we put it into the first column
		
		//FIXME: currently the label and the values are not split - 
		//what if the label is at the end of the string?
		if(createSimpleHeader){
			
			//write into first line: target var0 var1 ...
			retData[0][0]="target";
			// Header names follow the sparse index, so var0 sits in column 1 above index 0.
			for(int col=1; col<retNrCols; col++){
				retData[0][col]=new StringBuilder("var").append(col-1).toString();
			}
			
			// With a header, output row r holds input line r-1.
			for(int dataRow=1; dataRow<retNrRows; dataRow++){
				StringTokenizer rowTokenizer = new StringTokenizer(data[dataRow-1], " ");
				
				String target = rowTokenizer.nextToken();

				retData[dataRow][0]=target;
			
				
				while(rowTokenizer.hasMoreTokens()){
					String nextToken = rowTokenizer.nextToken();
					int col =parseSparseColumnIdx(nextToken);
					float value = parseSparseValue(nextToken);
										
					// Values are re-printed as floats, so "3" becomes "3.0".
					retData[dataRow][col+1]=String.valueOf(value);				 
				}
			}
		}
		else{
			for(int dataRow=0; dataRow<retNrRows; dataRow++){
				StringTokenizer rowTokenizer = new StringTokenizer(data[dataRow], " ");
				
				String target = rowTokenizer.nextToken();

				retData[dataRow][0]=target;
			
				
				while(rowTokenizer.hasMoreTokens()){
					String nextToken = rowTokenizer.nextToken();
					int col =parseSparseColumnIdx(nextToken);
					float value = parseSparseValue(nextToken);
										
					retData[dataRow][col+1]=String.valueOf(value);				 
				}
			}
		}
		
		
			
		try {
			IO.writeData(new StringBuilder(filename).append(".dsv").toString(), 
					delimiter, retData);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void convertToSVMRank(String filename){
		String[] data =null;
		String[] retData = null;
		
		try {
			data = IO.readStringVector(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		retData = new String[data.length];
		
		//FIXME:
		//for now assume only padding for all query ids
		for(int row=0; row<data.length; row++){
			StringTokenizer rowTokenizer = new StringTokenizer(data[row], " ");
			
			// The label is re-printed as a float, so "1" becomes "1.0".
			float accuracy = Float.parseFloat(rowTokenizer.nextToken());
			
			//we need to use similar query ids for all instances, so the pairwise difference
			//those are at key-value and position second
			
			String idString = rowTokenizer.nextToken();
			// The second entry's index becomes the query id and its value is dropped. For example,
			// "0.8 3:1 5:2" becomes "0.8 qid:3 5:2".
			int colId = parseSparseColumnIdx(idString); 
			
			//svmrank format: qid:-value
			String retString = new StringBuilder().append(accuracy).
					append(" ").append("qid:").append(colId).toString();
			while(rowTokenizer.hasMoreTokens())
				retString = new StringBuilder(retString).append(" ").
					append(rowTokenizer.nextToken()).toString();
			
			retData[row]=retString;
		}
		

		
		try {
			IO.writeStringVector(retData, new StringBuilder(filename).append(".svmrank").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		//now the file filename.svmrank exists
		//i only need to sort it by query ids
		//the query ids are in the second column!
		
		//equivalent command:
		//sort -V -k 2 filename.svmrank > filename.svmrank.sorted
		ProcessBuilder sortProcessBuilder = new ProcessBuilder("sort", "-V", "-k", "2", 
				new StringBuilder(filename).append(".svmrank").toString());
		// The output goes to a separate file because opening the input for writing would empty it
		// before sort reads it. -V keeps qid:10 after qid:9. A sort program must be on the path.
		sortProcessBuilder.redirectOutput(new File(new StringBuilder(filename).append(".svmrank").
				append(".sorted").toString()));
		
		int sortStatus = -1;
		try {
			Process sortProcess = sortProcessBuilder.start();
			// The delete and rename below must not run before sort has finished writing.
			sortStatus = sortProcess.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		// Without a sorted file the unsorted filename.svmrank is kept.
		if (sortStatus != 0) {
			return;
		}
		
		
		//delete old file
		File out = new File(new StringBuilder(filename).append(".svmrank").toString());
		// Removing the unsorted file first frees its name for the rename, which on some platforms
		// fails when the target exists.
		out.delete();
		
		//rename the currently sorted one to svmrank
		//so that it will get its original name		
		File outSorted = new File(new StringBuilder(filename).append(".svmrank").
				append(".sorted").toString());
		outSorted.renameTo(new File(new StringBuilder(filename).append(".svmrank").toString()));
		
		
		
	}
	
	/**
	 * Expects "index:value", so "3:0.5" gives 0.5.
	 */
	public static float parseSparseValue(String entry){
		float ret = 0f;
		
		StringTokenizer stringTokenizer = new StringTokenizer(entry, ":");
		
		//ignore the integer
		stringTokenizer.nextToken();
		
		//take the value
		ret = Float.parseFloat(stringTokenizer.nextToken());
		
		
		return ret;
	}
	
	/**
	 * Returns the text before the first colon as an int, so "3:0.5" gives 3.
	 */
	public static int parseSparseColumnIdx(String entry){
		int ret = 0;
		
		StringTokenizer stringTokenizer = new StringTokenizer(entry, ":");
		ret = Integer.parseInt(stringTokenizer.nextToken());
		
		return ret;
	}
	
	
}
