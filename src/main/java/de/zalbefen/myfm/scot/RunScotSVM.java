package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.Parameter;
import de.zalbefen.myfm.util.IO;
import de.zalbefen.myfm.util.Parser;
import de.zalbefen.myfm.util.Ranking;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.StringTokenizer;

public class RunScotSVM implements Runnable{
	
	/**
	 * Passed to svm_rank_learn as its -c value.
	 */
	@Parameter(cmdline="C", description="C for training SVMRank")
	private float c;

	@Parameter(cmdline="splitDirectory")
	private String splitDirectory;

	/**
	 * Upper bound of the trial loop; zero or a negative value runs no trial.
	 */
	@Parameter(cmdline="nrTrials", description="number of trials for Scot to learn")
	private int param_trials;
	
	private String scriptLocation = "/home/alice/scripts"; 
	private String trainDir;
	private String testDir;
	private String valDir;
	@Parameter(cmdline = "softwareDir", description = "directory that holds svm_rank/")
	private String softwareDir = "/home/bob/software";
	
	public void run() {
		// The lowercased os.name must equal exactly "linux"; any other value exits with status 1
		// before any command is built.
		String osstring = System.getProperty("os.name").toLowerCase();
		if (!osstring.equals("linux")){
			System.err.println("The Operating System has to be Linux!!! Exiting...");
			System.exit(1);
		}
		// These three paths are assigned on every run, overwriting whatever the setters stored
		// earlier.
		trainDir = getSplitDirectory() + File.separator + "train";
		testDir = getSplitDirectory() + File.separator + "test";
		valDir = getSplitDirectory() + File.separator + "val";
		
		// Each fold file lists one dataset name per line, read by readStringVector.
		String allTestDatasetsFold = testDir + File.separator + "fold"; // contains all names of the test datasets
		String allTrainDatasetsFold = trainDir + File.separator + "fold";//contains all names of the train datasets
		
		System.out.println();
		String[] allTestDatasets = null;
		String[] allTrainDatasets = null;
		try {
			allTestDatasets = readStringVector(allTestDatasetsFold);
			allTrainDatasets = readStringVector(allTrainDatasetsFold);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// Trials are numbered from 1 through param_trials inclusive.
		for (int trial = 1; trial <= param_trials; trial++){
			System.out.println("Executing trial nr: " + trial);
			
			// Sorting and training are repeated once for every test dataset name.
			for(String testData: allTestDatasets){
				
				// sort train
				String sort = "sort -V -k 2 " + getTrainDir() + File.separator + "train.svmrank" + " > " + getTrainDir() + File.separator + "trainSorted";
				// The redirect only works because bash -c interprets the string. sort -V compares
				// the numbers inside the key starting at field 2 by value, so qid:10 sorts after
				// qid:9. waitFor keeps training from reading a half-written trainSorted.
				ProcessBuilder sortProcessBuilder = new ProcessBuilder("bash","-c",sort);
				try {
					Process sortProcess = sortProcessBuilder.start();
					sortProcess.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
				
				// train on the instances
				// -t 2 --> Gaussian kernel
				String train = getSoftwareDir() + File.separator + "svm_rank" + File.separator + "svm_rank_learn -c " + getC() + " -t 2 " + getTrainDir() + File.separator + "trainSorted " + getSplitDirectory() + File.separator + "current_model";
				ProcessBuilder trainProcessBuilder = new ProcessBuilder("bash","-c",train);
				System.out.println("Will start training now...");
				System.out.println(train);
				try {
					Process trainProcess = trainProcessBuilder.start();
					InputStream shellIn = trainProcess.getInputStream();
					// The learner's output is copied to System.out before waiting, so a full pipe
					// cannot block the learner.
					// This local shadows the field c; getC() still returns the field.
					int c;
					while ((c = shellIn.read()) != -1)
					{
					    System.out.write(c);
					}
					trainProcess.waitFor();
					try {
						shellIn.close();
					} catch (IOException ignore) {}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each train dataset is scored with the current_model written by the training step
				// above.
				for(String trainDataString: allTrainDatasets){
					System.out.println("Predicting for " + trainDataString);
					String predict = getSoftwareDir() + File.separator + "svm_rank" + File.separator + "svm_rank_classify " + getTrainDir() + File.separator + trainDataString + ".svmrank " + getSplitDirectory() + File.separator + "current_model " + getSplitDirectory() + File.separator + "current_train_prediction ";
					ProcessBuilder predictProcessBuilder = new ProcessBuilder("bash","-c",predict);
					try {
						// the classifier's output goes straight to the console, so no pipe fills up
						predictProcessBuilder.inheritIO().start().waitFor();
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}
					float[] predictedLabels = null;
					try {
						predictedLabels = IO.readFloatVector(getSplitDirectory() + File.separator + "current_train_prediction");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					// The same cut-off k is used for the predicted and the true top lists.
					int k = 20;
					int[] rankedIndexesPred = Ranking.sortAscendingIndices(predictedLabels);
					int [] topKPred = Ranking.getTopRanked(k, rankedIndexesPred);
					float[] trainLabels = null;
					try {
						trainLabels = IO.readFloatVector(getTrainDir() + File.separator + trainDataString + ".svmrank", 0, " ");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					int[] rankedIndexesTrue = Ranking.sortAscendingIndices(trainLabels);
					int [] topKTrue = Ranking.getTopRanked(k, rankedIndexesTrue);
					// Recall also receives the total number of labels.
					float recall = Ranking.computeRecall(k,topKPred,topKTrue, trainLabels.length);
					float precision = Ranking.computePrecision(k, topKPred, topKTrue);
					// AUC is computed over the pairs ordered by the true labels and scored with
					// the predicted values.
					TIntObjectHashMap<int[]> orderedPairs = Ranking.getOrderedPairs(Ranking.sortAscending(trainLabels), rankedIndexesTrue);
					float auc = Ranking.computeAUC(orderedPairs, predictedLabels);
					System.out.println("Predict on: " + trainDataString + "  AUC: " + auc + " Precision: " + precision + "  Recall: " + recall);
					
				}
			}
				
			System.exit(1);
			// cut off the first two columns of the training data
			String cutOff = "cut -d ' ' -f3- " + getTrainDir() + File.separator + "train.svmrank" + " > " + getTrainDir() + File.separator + "paste2";
			ProcessBuilder cutProcess = new ProcessBuilder("bash","-c",cutOff);
			try {
				cutProcess.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Merge the predictions together
			String merge = "paste -d ' ' " + getTrainDir() + File.separator + "current_predictions " + getTrainDir() + File.separator + "paste2 > " + getTrainDir() + File.separator + "gpData";
			ProcessBuilder mergeProcess = new ProcessBuilder("bash","-c",merge);
			try {
				mergeProcess.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// remove the temporary file
			String remove = "rm " + getTrainDir() + File.separator + "paste2";
			ProcessBuilder removeProcess = new ProcessBuilder("bash","-c",remove);
			try {
				removeProcess.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The result file must hold only an integer; otherwise the stack trace is printed and
			// the index stays 0.
			int bestIndex = 0;
			try {
				bestIndex = Integer.parseInt(Parser.readFileCompletely(new File(getSplitDirectory()+File.separator+"result")));
			} catch (NumberFormatException | IOException e) {
				e.printStackTrace();
			}
			String[] allTestInstances = null;
			String bestTestInstance = allTestInstances[bestIndex];
			String bestTestInstanceLibfm = null;
			// add bestTestInstance to the train file
			String addToTrain = "echo " + bestTestInstanceLibfm + " >> " + getTrainDir() + File.separator + "train";
			ProcessBuilder addTrainProcess = new ProcessBuilder("bash","-c", addToTrain);
			try {
				addTrainProcess.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Converts the string which contains the hyperparamters to a libfm instance 
	 * @param convert
	 * @param testFileName - File name of the test dataset 
	 * @return libfm instance of the string with the hyperparameters
	 * @throws FileNotFoundException if the testFileName could not be found
	 */
	public static String convertToLibFMInstance(String convert, String testFileName) throws FileNotFoundException{
	
		// The output order is C, eps, gamma, d1, d2, placed at consecutive ids from
		// firstAttributeId. With the first line "0.5 7:1 12:0.3" and convert "0.9 a:0.1 b:0.2 c:4
		// e:0.01 g:2", the result is "0.9 7:1 12:4.0 13:0.01 14:2.0 15:0.1 16:0.2". Too few tokens
		// throw NoSuchElementException, and non-numeric parts throw NumberFormatException.
		String firstLine = readFirstLine(testFileName);
		StringTokenizer firstLineTok = new StringTokenizer(firstLine," ");
		// The first token of the line is skipped; the id comes from the second token.
		firstLineTok.nextToken();
		// datasetIDString is a string like 'id:value'
		String datasetIDString = firstLineTok.nextToken();
		// get the number of the id  
		StringTokenizer idtok = new StringTokenizer(datasetIDString,":");
		String dataIdString = idtok.nextToken();
		int dataId = Integer.parseInt(dataIdString);		
		//number of the first hyperparamters attribute id
		String firstAttribute = firstLineTok.nextToken();
		StringTokenizer firstAttributeTok = new StringTokenizer(firstAttribute,":");
		String attributeString = firstAttributeTok.nextToken();
		int firstAttributeId = Integer.parseInt(attributeString);
		// convert string variables.
		StringTokenizer convertTok = new StringTokenizer(convert," ");
		// the accuracy
		String accuracy = convertTok.nextToken();
		String d1String = convertTok.nextToken();
		String d2String = convertTok.nextToken();
		String Cstring = convertTok.nextToken();
		//eps
		String epsString = convertTok.nextToken();
		// gamma
		String gammaString = convertTok.nextToken();
		// new attributes
		StringTokenizer d1Tok = new StringTokenizer(d1String,":");
		// The key before ':' is discarded, and only the value after it is parsed.
		d1Tok.nextToken();
		float d1 = Float.parseFloat(d1Tok.nextToken());
		StringTokenizer d2Tokenizer = new StringTokenizer(d2String,":");
		d2Tokenizer.nextToken();
		float d2 = Float.parseFloat(d2Tokenizer.nextToken());
		StringTokenizer cTokenizer = new StringTokenizer(Cstring,":");
		cTokenizer.nextToken();
		float C = Float.parseFloat(cTokenizer.nextToken());
		StringTokenizer epsTokenizer = new StringTokenizer(epsString,":");
		epsTokenizer.nextToken();
		float eps = Float.parseFloat(epsTokenizer.nextToken());
		StringTokenizer gammaTokenizer = new StringTokenizer(gammaString,":");
		gammaTokenizer.nextToken();
		float gamma = Float.parseFloat(gammaTokenizer.nextToken());
		
		StringBuilder strbuilder = new StringBuilder();
		strbuilder.append(accuracy);
		strbuilder.append(" ");
		// The dataset id is always written with the value 1.
		strbuilder.append(dataId+":"+"1");
		strbuilder.append(" ");
		strbuilder.append(firstAttributeId+":"+C);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId+1)+":"+eps);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId+2)+":"+gamma);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId+3)+":"+d1);
		strbuilder.append(" ");
		strbuilder.append((firstAttributeId+4)+":"+d2);
		String ret = strbuilder.toString();
		
		return ret;
	}
	
	/**
	 * converts a string from the prediction of learning the C value for a dataset, to instance for svmrank.
	 * @param dataId the id of the dataset object
	 * @param convert the string which will be converted
	 * @return currently always null
	 */
	public static String convertToSVMRankInstance(int dataId, String convert){
		String ret = null;
		return ret;
	}
	
	/**
	 * reads the first line from a file and returns it. (@see java.util.Scanner)
	 * @param filename location of the file
	 * @return the first line of the file 
	 * @throws FileNotFoundException if the file could not be found
	 */
	public static String readFirstLine(String filename) throws FileNotFoundException{
		
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		// For an empty file, Scanner.nextLine throws NoSuchElementException.
		String firstLine = scanner.nextLine();
		scanner.close();
		return firstLine;
	}
	
	/**
	 * Reads the first line from a libfm file an returns the dataID.
	 * @param filename name and location of the file. 
	 * @return dataID of the firstline of filename. 
	 * @throws FileNotFoundException if the file is not found. 
	 */
	public static int readDataId(String filename) throws FileNotFoundException{
		int ret = 0;
		
		String firstLine = readFirstLine(filename);
		// The id is the second '&'-separated token of the first line and must parse as a whole
		// int. For example, "x&42&y" gives 42.
		StringTokenizer str = new StringTokenizer(firstLine,"&");
		// skip the first token
		str.nextToken();
		String id = str.nextToken();
		ret = Integer.parseInt(id);
		return ret;
	}
	
	/**
	 * Writes a vector <i>vector</i> of floats  in a file <i>filename</i>. 
	 * The first entry of the vector in filename on position one, second on position two and so on. 
	 * @param vector a vector of floats 
	 * @param filename name & location of the file. 
	 * @throws FileNotFoundException if the File is not found / created.
	 */
	public static void writeVector(float[] vector, String filename) throws FileNotFoundException{
		File file = new File(filename);
		// PrintWriter truncates an existing file. Each float is written on its own line, and an
		// empty vector gives an empty file.
		PrintWriter output = new PrintWriter(file);
		for(int line = 0; line<vector.length; line++){
			output.println(vector[line]);
		}
		output.close();
	}
	/**
	 * Read a vector of strings from a file <i>filename</i>, one entry per line. 
	 * The first entry of the vector in filename on position one, second on position two and so on. 
	 * @param filename name & location of the file. 
	 * @throws FileNotFoundException if the File is not found.
	 */
	public static String[] readStringVector(String filename) throws FileNotFoundException{
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		// The file is read twice: first to count lines and size the array, then to fill it. Blank
		// lines count as entries, and an empty file gives a zero-length array.
		int line = 0;
		// count the lines first
		while (scanner.hasNextLine()){
			scanner.nextLine();
			line++;
		}
		scanner.close();
		
		String[] ret = new String[line];
		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine()){
			ret[i] = input.nextLine();
			i++;
		}
		input.close();
		return ret; 
	}

	public String getSplitDirectory() {
		return splitDirectory;
	}

	public void setSplitDirectory(String splitDirectory) {
		this.splitDirectory = splitDirectory;
	}

	public int getParam_trials() {
		return param_trials;
	}

	public void setParam_trials(int param_trials) {
		this.param_trials = param_trials;
	}
	

	public String getTrainDir() {
		return trainDir;
	}

	public void setTrainDir(String trainDir) {
		this.trainDir = trainDir;
	}

	public String getTestDir() {
		return testDir;
	}

	public void setTestDir(String testDir) {
		this.testDir = testDir;
	}

	public String getValDir() {
		return valDir;
	}

	public void setValDir(String valDir) {
		this.valDir = valDir;
	}

	public String getSoftwareDir() {
		return softwareDir;
	}

	public void setSoftwareDir(String softwareDir) {
		this.softwareDir = softwareDir;
	}

	public float getC() {
		return c;
	}

	public void setC(float c) {
		this.c = c;
	}

}
