/*
 * Converts every plain file in the result directory into three sparse text formats and then lays
 * out one train/validation/test split per dataset. Each file is read with the delimiter, shuffled
 * and normalized by NormalizeHelper, and its rows are written to converted/ as .libfm, .svmrank
 * and .gp. Then, for split N, dataset N becomes test, the next dataset becomes validation
 * (wrapping to 0 for the last split) and all others become training. The split methods share
 * per-split directory and writer fields, so makeSplitDirectories must run first and
 * buildFullTrainData last for each split. The run exits at once if converted/ already exists.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.Parameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class SCOTSplitCreator implements Runnable {

	/**
	 * Folder whose plain files are the datasets; converted/ and splits/ are created inside it.
	 */
	@Parameter(
	cmdline = "resultDirectory" )
	private String resultDirectory;
	
	/**
	 * Passed to IO.readData to cut each input line into columns.
	 */
	@Parameter(
		cmdline = "delimiter")
	private String delimiter = " ";
	
	/**
	 * Count of leading rows of each validation and test dataset that go to the .fold files; the
	 * rest go to the .test files. It must lie between 0 and the row count of every dataset,
	 * because the remainder arrays are sized as row count minus foldSize.
	 */
	@Parameter(
		cmdline = "foldSize")
	private int foldSize;
	
	/**
	 * Must be given: run calls it without a null check, and its used indexes choose the columns
	 * NormalizeHelper returns for each row.
	 */
	@Parameter(
		cmdline    = "columns"
	)
	private IntRange columns = null;
	
	/**
	 * Point at the current split's directories and fold-list files; makeSplitDirectories reassigns
	 * them for every split.
	 */
	private File trainDir, testDir, valDir, trainFold, valFold, testFold;
	/**
	 * Write the dataset names into the three fold lists of the current split; opened by
	 * makeSplitDirectories and closed by buildFullTrainData.
	 */
	private FileWriter trainWriter, valWriter, testWriter;
	private File formatDirectory, splitDirectory, resultDirectoryFile;
	/**
	 * The index into this array is the fileId used in feature ids and qid, and also the data index
	 * in the split loops.
	 */
	private File[] resultDirectoryFileLists;
	private String newLine;
	/**
	 * Holds normalization parameters for one file at a time; they are recomputed per file before
	 * that file's rows are normalized.
	 */
	private NormalizeHelper normalizeHelper;
	
	@Parameter(cmdline = "normalization", description = "Specifies the kind of normalization")
	private String normalization;
			
	@Override
	public void run(){

		// The helper is set up once, before any file is read, and then reused for every file.
		normalizeHelper = new NormalizeHelper();
		normalizeHelper.setNormalization(getNormalization());
		
		// Ends each name written to a fold list.
		this.newLine = System.getProperty("line.separator");
		this.resultDirectoryFile = new File(this.resultDirectory);
		
		
		// This list is taken before converted/ and splits/ are created below. Its length also
		// fixes the feature id offset: ids 0 to nrOfDatasets-1 are kept for the per-file
		// indicator.
		// Only files are datasets; a folder such as a leftover splits/ is passed over.
		this.resultDirectoryFileLists = resultDirectoryFile.listFiles(File::isFile);
		int nrOfDatasets = this.resultDirectoryFileLists.length;
		
		this.formatDirectory = new File(this.resultDirectory+File.separator+"converted");
		this.setSplitDirectory(new File(this.resultDirectory+File.separator+"splits"));
		
		// An existing converted/ folder means the data was already converted, so the run stops
		// with status 0 and touches nothing.
		if(formatDirectory.exists()){
			System.out.println("This folder already contains formatted files... exiting...");
			System.exit(0);
		}
		
		formatDirectory.mkdir();
		this.getSplitDirectory().mkdir();
		
		this.columns.getUsedIndexes();
		
		for(int fileId = 0; fileId < this.resultDirectoryFileLists.length; fileId++){
						
				File currentFile = this.resultDirectoryFileLists[fileId];		
				String[][] readFile = null;
				
				if(currentFile.isDirectory())
					continue;
				
				try {
					readFile = IO.readData(currentFile.getAbsolutePath(), this.delimiter);					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}					
				// shuffle the array of the data
				Collections.shuffle(Arrays.asList(readFile));
				
				// One output line per input row, at the same index in all three arrays, so row i
				// is the same record in every format.
				String[] retDataLibfm = new String[readFile.length];
				String[] retDataSVMRANK = new String[readFile.length];
				String[] retDataGP = new String[readFile.length];
				
				
				// calculate the parameters for normalization
				normalizeHelper.getNormalizationParameters(readFile);
				
				
				
				for(int line = 0; line < readFile.length; line++){
					
					String[] currentLine = readFile[line];
					
					// Index 0 of the result is used as the label and indexes 1 and up as features.
					float[] normalizedFeatures = normalizeHelper.normalizeDataLine(currentLine, columns.getUsedIndexes());
					
					StringBuilder retLineBuilderLibfm = new StringBuilder();
					StringBuilder retLineBuilderSVMRANK = new StringBuilder();
					StringBuilder retLineBuilderGP = new StringBuilder();

					String label = String.valueOf(normalizedFeatures[0]);
					retLineBuilderLibfm.append(label);retLineBuilderLibfm.append(" ");
					retLineBuilderSVMRANK.append(label);retLineBuilderSVMRANK.append(" ");
					retLineBuilderGP.append(label);retLineBuilderGP.append(" ");
					
					// Only libfm gets the per-file indicator feature fileId:1, only svmrank gets
					// qid:fileId, and gp gets neither.
					retLineBuilderLibfm.append(fileId+":1 ");
					retLineBuilderSVMRANK.append("qid:"+fileId+" ");
					
					
					// Feature i becomes id nrOfDatasets+i-1 and zero values are left out. Example
					// with 3 datasets, fileId 1 and features {0.5, 0.0, 0.2}: libfm gives "0.5 1:1
					// 4:0.2 ", svmrank gives "0.5 qid:1 4:0.2 " and gp gives "0.5 4:0.2 ".
					for(int i = 1; i < normalizedFeatures.length; i++){
						if(normalizedFeatures[i] != 0.0f){
							retLineBuilderLibfm.append((nrOfDatasets + (i-1))+":"+normalizedFeatures[i]+" ");
							retLineBuilderSVMRANK.append((nrOfDatasets + (i-1))+":"+normalizedFeatures[i]+" ");
							retLineBuilderGP.append((nrOfDatasets + (i-1))+":"+normalizedFeatures[i]+" ");
						}
					}
					
					String returnLineLibfm = retLineBuilderLibfm.toString();
					String returnLineSVMRANK = retLineBuilderSVMRANK.toString();
					String returnLineGP = retLineBuilderGP.toString();
					
					retDataLibfm[line] = returnLineLibfm;
					retDataSVMRANK[line] = returnLineSVMRANK;
					retDataGP[line] = returnLineGP;
				}
				
			    // Each format is written in its own try, so a failure writing one file does not
			    // stop the other two.
			    try {
					IO.writeStringVector(retDataLibfm, this.formatDirectory.getAbsolutePath()+File.separator+currentFile.getName()+".libfm");
				} catch (IOException e) {
					e.printStackTrace();
				}			   
			    try {
					IO.writeStringVector(retDataSVMRANK, this.formatDirectory.getAbsolutePath()+File.separator+currentFile.getName()+".svmrank");
				} catch (IOException e) {
					e.printStackTrace();
				}		    
			    try {
					IO.writeStringVector(retDataGP, this.formatDirectory.getAbsolutePath()+File.separator+currentFile.getName()+".gp");
				} catch (IOException e) {
					e.printStackTrace();
				}
			
		}
		
		System.out.println("All data has been converted now...");
		
		// Create the splits
		for(int split = 0; split < (nrOfDatasets-1); split++){
			makeSplitDirectories(split);
			
			for(int data = 0; data < nrOfDatasets; data++){
				if(data == split){
					makeTestSplit(split, data);
				}else if(data == (split+1)){
					makeValSplit(split, data);
				}else{
					makeTrainSplit(split, data);
				}
			}
			// Must come after every dataset of the split is placed, because it reads train/fold
			// and then closes the fold writers.
			buildFullTrainData();
		}
		
		//Extra split for last split
		
		int split = (nrOfDatasets-1);
		// The last split wraps validation around to dataset 0; with 3 datasets, split2 tests 2,
		// validates on 0 and trains on 1.
		makeSplitDirectories(split);		
		
		for(int data = 0; data < nrOfDatasets; data++){
			if(data == split){
				makeTestSplit(split, data);
			}else if(data == 0){
				makeValSplit(split, data);
			}else{
				makeTrainSplit(split, data);
			}
		}
		buildFullTrainData();
		System.out.println("Splits have been created!");

	}
	
	/**
	 * Appends the per-file .libfm and .svmrank training files of the current split into
	 * train.libfm and train.svmrank, in the order listed in train/fold. No .gp training file is
	 * built, because makeTrainSplit copies no .gp files. Then closes the split's fold-list writers.
	 */
	private void buildFullTrainData(){
		
		String[] allTrainData = null;
		
		File allTrainFM = new File(this.trainDir.getAbsolutePath()+File.separator+"train.libfm");
		File allTrainSVM = new File(this.trainDir.getAbsolutePath()+File.separator+"train.svmrank");
		
		try {
			// The fold file holds one training dataset name per line; makeTrainSplit flushes after
			// each name, so every entry is readable here while the writer is still open.
			allTrainData = IO.readStringVector(trainFold);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// Datasets are appended in fold-list order, so train.libfm and train.svmrank keep their
		// rows in the same order.
		for(String dataName : allTrainData){
			String[] dataFM = null, dataSVM = null;
			
			try {
				dataFM = IO.readStringVector(this.trainDir.getAbsolutePath()+File.separator+dataName+".libfm");
				dataSVM = IO.readStringVector(this.trainDir.getAbsolutePath()+File.separator+dataName+".svmrank");
				
		
				IO.appendStringVector(dataFM, allTrainFM);
				IO.appendStringVector(dataSVM, allTrainSVM);
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		// the fold lists of this split are complete
		try {
			// These writers were opened by makeSplitDirectories for this split; the next call of
			// that method replaces them with new ones.
			this.trainWriter.close();
			this.valWriter.close();
			this.testWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the converted .libfm and .svmrank files of dataset data into the split's train folder
	 * and records its name in train/fold for buildFullTrainData.
	 */
	private void makeTrainSplit(int split, int data){			
		//get Data and write to split folders
		File trainFileFM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		File writeToFM = new File(this.trainDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		
	    try {
			writeToFM.createNewFile();
			IO.copyFile(trainFileFM, writeToFM);
		} catch (IOException e) {
			e.printStackTrace();
		}			   
		
		File trainFileSVM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		File writeToSVM = new File(this.trainDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		
		try {
			writeToSVM.createNewFile();
			IO.copyFile(trainFileSVM, writeToSVM);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	    	    
	    try {
		    // The flush makes the name visible to buildFullTrainData, which reads the fold file
		    // through its own reader.
		    this.trainWriter.write(this.resultDirectoryFileLists[data].getName()+this.newLine);
	    	this.trainWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies all three formats of dataset data into val/, records the name in val/fold, and splits
	 * each format into .fold and .test files. Rows were shuffled during conversion, so the .fold
	 * part is a random sample, and line i is the same record in all three formats.
	 */
	private void makeValSplit(int split, int data){
		File valFileFM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		File writeToFM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		
	    try {
			writeToFM.createNewFile();
			IO.copyFile(valFileFM, writeToFM);
		} catch (IOException e) {
			e.printStackTrace();
		}			   
		
		File valFileSVM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		File writeToSVM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		
		try {
			writeToSVM.createNewFile();
			IO.copyFile(valFileSVM, writeToSVM);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		File valFileGP = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".gp");
		File writeToGP = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".gp");
		
		try {
			writeToGP.createNewFile();
			IO.copyFile(valFileGP, writeToGP);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    	    
	    try {
		    this.valWriter.write(this.resultDirectoryFileLists[data].getName()+this.newLine);
	    	this.valWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    String valDataFM[] = null, valDataSVM[] = null, valDataGP[] = null;
	    
	    try {
			valDataFM = IO.readStringVector(valFileFM);
			valDataSVM = IO.readStringVector(valFileSVM);
			valDataGP = IO.readStringVector(valFileGP);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    
	    // Example: 10 rows with foldSize 3 give .fold rows 0 to 2 and .test rows 3 to 9, stored at
	    // remainder indexes 0 to 6.
	    String foldDataFM[] = new String[this.foldSize], remainingValDataFM[] = new String[valDataFM.length-this.foldSize];
	    String foldDataSVM[] = new String[this.foldSize], remainingValDataSVM[] = new String[valDataSVM.length-this.foldSize];
	    String foldDataGP[] = new String[this.foldSize], remainingValDataGP[] = new String[valDataFM.length-this.foldSize];;
	    
	    // The libfm length bounds all three formats, since they were written from arrays of equal
	    // length.
	    for(int i = 0; i < valDataFM.length; i++){
	    	if(i < this.foldSize){
	    		foldDataSVM[i] = valDataSVM[i];
	    		foldDataFM[i] = valDataFM[i];
	    		foldDataGP[i] = valDataGP[i];
	    	}else{
	    		remainingValDataSVM[i-this.foldSize] = valDataSVM[i];
	    		remainingValDataFM[i-this.foldSize] = valDataFM[i];
	    		remainingValDataGP[i-this.foldSize] = valDataGP[i];
	    	}
	    }
	    
    	// The .fold and .test files sit next to the full copies in the same val folder.
    	File foldDataFileFM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.libfm");
    	File foldDataFileSVM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.svmrank");
    	File foldDataFileGP = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.gp");
    	File remainingValDataFileFM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.libfm");
    	File remainingValDataFileSVM = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.svmrank");
    	File remainingValDataFileGP = new File(this.valDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.gp");
	    	
    	try {
    		IO.writeStringVector(foldDataFM, foldDataFileFM);
    		IO.writeStringVector(remainingValDataFM, remainingValDataFileFM);
    		IO.writeStringVector(foldDataSVM, foldDataFileSVM);
    		IO.writeStringVector(remainingValDataSVM, remainingValDataFileSVM);
    		IO.writeStringVector(foldDataGP, foldDataFileGP);
    		IO.writeStringVector(remainingValDataGP, remainingValDataFileGP);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	}

	/**
	 * Same steps as makeValSplit, but into the split's test folder and test/fold, producing the
	 * full copies plus .fold and .test parts for each format.
	 */
	private void makeTestSplit(int split, int data){
		
		File testFileFM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		File writeToFM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".libfm");
		
	    try {
			writeToFM.createNewFile();
			IO.copyFile(testFileFM, writeToFM);
		} catch (IOException e) {
			e.printStackTrace();
		}			   
		
		File testFileSVM = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		File writeToSVM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".svmrank");
		
		try {
			writeToSVM.createNewFile();
			IO.copyFile(testFileSVM, writeToSVM);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		File testFileGP = new File(this.formatDirectory.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".gp");
		File writeToGP = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".gp");
		
		try {
			writeToGP.createNewFile();
			IO.copyFile(testFileGP, writeToGP);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    	    
	    try {
		    this.testWriter.write(this.resultDirectoryFileLists[data].getName()+this.newLine);
	    	this.testWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    String testDataFM[] = null, testDataSVM[] = null, testDataGP[] = null;
	    
	    try {
			testDataFM = IO.readStringVector(testFileFM);
			testDataSVM = IO.readStringVector(testFileSVM);
			testDataGP = IO.readStringVector(testFileGP);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    
	    String foldDataFM[] = new String[this.foldSize], remainingTestDataFM[] = new String[testDataFM.length-this.foldSize];
	    String foldDataSVM[] = new String[this.foldSize], remainingTestDataSVM[] = new String[testDataSVM.length-this.foldSize];
	    // Sized from the libfm count, as in makeValSplit, since every format has one line per row.
	    String foldDataGP[] = new String[this.foldSize], remainingTestDataGP[] = new String[testDataFM.length-this.foldSize];;
	    
	    for(int i = 0; i < testDataFM.length; i++){
	    	if(i < this.foldSize){
	    		foldDataSVM[i] = testDataSVM[i];
	    		foldDataFM[i] = testDataFM[i];
	    		foldDataGP[i] = testDataGP[i];
	    	}else{
	    		remainingTestDataSVM[i-this.foldSize] = testDataSVM[i];
	    		remainingTestDataFM[i-this.foldSize] = testDataFM[i];
	    		remainingTestDataGP[i-this.foldSize] = testDataGP[i];
	    	}
	    }
	    
    	File foldDataFileFM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.libfm");
    	File foldDataFileSVM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.svmrank");
    	File foldDataFileGP = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".fold.gp");
    	File remainingTestDataFileFM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.libfm");
    	File remainingTestDataFileSVM = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.svmrank");
    	File remainingTestDataFileGP = new File(this.testDir.getAbsolutePath()+File.separator+this.resultDirectoryFileLists[data].getName()+".test.gp");
	    	
    	try {
    		IO.writeStringVector(foldDataFM, foldDataFileFM);
    		IO.writeStringVector(remainingTestDataFM, remainingTestDataFileFM);
    		IO.writeStringVector(foldDataSVM, foldDataFileSVM);
    		IO.writeStringVector(remainingTestDataSVM, remainingTestDataFileSVM);
    		IO.writeStringVector(foldDataGP, foldDataFileGP);
    		IO.writeStringVector(remainingTestDataGP, remainingTestDataFileGP);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	}
	
	/**
	 * Creates splits/split<N>/train, test and val, and opens new writers on each folder's fold
	 * file; a plain FileWriter starts each fold list empty. It must be called before the
	 * make*Split methods of the same split.
	 */
	public void makeSplitDirectories(int split){
		this.trainDir = new File(this.getSplitDirectory().getAbsolutePath()+File.separator+"split"+split+File.separator+"train");
		this.testDir = new File(this.getSplitDirectory().getAbsolutePath()+File.separator+"split"+split+File.separator+"test");
		this.valDir = new File(this.getSplitDirectory().getAbsolutePath()+File.separator+"split"+split+File.separator+"val");
		
		this.trainDir.mkdirs();
		this.testDir.mkdirs();
		this.valDir.mkdirs();
		
		this.trainFold = new File(this.trainDir.getAbsolutePath() + File.separator+"fold");
		this.valFold = new File(this.valDir.getAbsolutePath() + File.separator+"fold");
		this.testFold = new File(this.testDir.getAbsolutePath() + File.separator+"fold");
		
		// If opening fails, the fields stay null instead of still pointing at the previous split's
		// closed writers.
		this.trainWriter = null;
		this.valWriter = null;
		this.testWriter = null;
		
		try {
			this.trainWriter = new FileWriter(this.trainFold);
			this.valWriter = new FileWriter(this.valFold);
			this.testWriter = new FileWriter(this.testFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	public String getResultDirectory() {
		return resultDirectory;
	}


	public void setResultDirectory(String resultDirectory) {
		this.resultDirectory = resultDirectory;
	}


	public String getDelimiter() {
		return delimiter;
	}


	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public int getFoldSize() {
		return foldSize;
	}

	public void setFoldSize(int foldSize) {
		this.foldSize = foldSize;
	}
	public IntRange getColumns() {
		return columns;
	}

	public void setColumns(IntRange columns) {
		this.columns = columns;
	}

	public File getSplitDirectory() {
		return splitDirectory;
	}

	public void setSplitDirectory(File splitDirectory) {
		this.splitDirectory = splitDirectory;
	}

	public String getNormalization() {
		return normalization;
	}

	public void setNormalization(String normalization) {
		this.normalization = normalization;
	}
	
	
}
