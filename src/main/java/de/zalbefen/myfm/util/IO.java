package de.zalbefen.myfm.util;

import gnu.trove.map.hash.TFloatIntHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Static helpers for line-based text files, delimited tables and sparse svm-light files. All
 * readers split lines with java.util.Scanner.
 */
public class IO {

	/**
	 * This Method copies a file from src to dest
	 */
	public static void copyFile(File src, File dest) throws IOException {

		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop. Each pass copies at most 1024
			// bytes.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} finally {
			// a stream that could not be opened is null
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	public static void copyFolder(File src, File dest) throws IOException {

		// Directories are recreated under dest, and plain files are copied byte for byte.
		// FileOutputStream truncates a file that already exists at the target.
		if (src.isDirectory()) {

			// if directory not exists, create it
			if (!dest.exists()) {
				// The message is printed only when the directory had to be created, not when dest
				// already existed.
				dest.mkdirs();
				System.out.println("Directory copied from " + src + "  to "
						+ dest);
			}

			// list all the directory contents
			String files[] = src.list();

			// list returns bare names, so each one is resolved against src and dest.
			for (String file : files) {
				// construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// recursive copy
				copyFolder(srcFile, destFile);
			}

		} else {
			// if file, then copy it
			// Use bytes stream to support all file types
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];

			int length;
			// copy the file content in bytes
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
			System.out.println("File copied from " + src + " to " + dest);
		}
	}

	public static String[] readStringVector(File file)
			throws FileNotFoundException {

		return readStringVector(file.getAbsolutePath());
	}

	public static String[] readStringVector(String filename)
			throws FileNotFoundException {

		/*
		 * This function should read a Vector containing Strings from a specific
		 * text-file referenced by the filename
		 * 
		 * First we need to know the number of lines in the file, so it can be
		 * initialized:
		 */

		File file;
		Scanner scanner;
		int line = 0;
		String[] ret;
		file = new File(filename);
		/*
		 * First we read the number of lines:
		 */
		scanner = new Scanner(file);
		// The first pass only counts lines so the array can be sized exactly. An empty file gives
		// a zero-length array. The file must not grow between the two passes, or ret overflows.
		while (scanner.hasNextLine()) {
			scanner.nextLine();
			line++;
		}
		scanner.close();

		/*
		 * Create the Vector with right length, read again the file and save the
		 * strings in the vector:
		 */

		ret = new String[line];
		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine()) {
			ret[i] = input.nextLine();
			i++;
		}
		input.close();
		return ret;
	}

	/**
	 * Only reads the first line of a specific text file to be read as String
	 * 
	 */
	public static String readFirstLine(String filename)
			throws FileNotFoundException {

		// For an empty file the one-element array is never filled, so null is returned.
		return readStringVector(filename, 1)[0];
	}

	public static String readFirstLine(File file) throws FileNotFoundException {

		return readStringVector(file.getAbsolutePath(), 1)[0];
	}

	/**
	 * Only reads the specified number of lines from a specific text file to be
	 * read as String
	 * 
	 */
	public static String[] readStringVector(File file, int nrLines)
			throws FileNotFoundException {

		return readStringVector(file.getAbsolutePath(), nrLines);
	}

	public static String[] readStringVector(String filename, int nrLines)
			throws FileNotFoundException {

		/*
		 * This function should read a Vector containing Strings from a specific
		 * text-file referenced by the filename
		 */
		File file;
		Scanner input;
		String[] ret;

		file = new File(filename);
		/*
		 * first we initialize the right length of the output vector specified
		 * by nrLines and read the desired lines of the file:
		 */

		ret = new String[nrLines];
		input = new Scanner(file);
		// Stops at nrLines or at end of file. If the file is shorter, the trailing entries stay
		// null.
		for (int i = 0; input.hasNextLine() && (i < nrLines); i++) {
			ret[i] = input.nextLine();
		}
		input.close();

		return ret;
	}

	public static void writeStringVector(String[] save, File file)
			throws IOException {
		writeStringVector(save, file.getAbsolutePath());
	}

	/**
	 * This function writes a String Vector to a specific filename. One row
	 * represents one entry in the vector. It saves it to a desired filename
	 * 
	 */
	public static void writeStringVector(String[] save, String filename)
			throws IOException {
		/*
		 * Initialize FileWriter to save a vector of Strings, one per line
		 */
		File file;
		FileWriter fileWriter;

		file = new File(filename);
		fileWriter = new FileWriter(file);

		// Every entry, the last one included, ends with the platform line separator. An existing
		// file is overwritten.
		for (int row = 0; row < save.length; row++) {

			fileWriter.write(save[row]);
			fileWriter.write(System.getProperty("line.separator"));
		}
		fileWriter.close();
	}

	/**
	 * This function does the same as writeStringVector with the difference, it
	 * is considering for an existing filename, if so, it will append to it
	 * 
	 * see writeStringVector for parameters
	 * 
	 */
	public static void appendStringVector(String[] save, String filename)
			throws IOException {

		/*
		 * Initialize FileWriter to save a vector of Strings, one per line
		 */
		File file;
		FileWriter fileWriter;

		file = new File(filename);
		// true opens the file in append mode. A missing file is created.
		fileWriter = new FileWriter(file, true);

		for (int row = 0; row < save.length; row++) {

			fileWriter.write(save[row]);
			fileWriter.write(System.getProperty("line.separator"));
		}
		fileWriter.close();
	}

	/**
	 * This function does the same as writeStringVector with the difference, it
	 * is considering for an existing filename, if so, it will append to it
	 * 
	 * see writeStringVector for parameters
	 * 
	 */
	public static void appendStringVector(String[] save, File file)
			throws IOException {
		appendStringVector(save, file.getAbsolutePath());
	}

	/**
	 * This function writes a String with a specific filename. It saves it to a
	 * desired filename
	 * 
	 */
	public static void appendString(String save, String filename)
			throws IOException {
		/*
		 * Initialize FileWriter to append a single String as one line
		 */
		File file;
		FileWriter fileWriter;

		file = new File(filename);
		fileWriter = new FileWriter(file, true);

		fileWriter.write(save);
		fileWriter.write(System.getProperty("line.separator"));
		fileWriter.close();
	}

	/**
	 * This function writes a String with a specific filename. It saves it to a
	 * desired filename
	 * 
	 */
	public static void appendString(String save, File file) throws IOException {
		appendString(save, file.getAbsolutePath());
	}

	/**
	 * This function reads a given column in a given text file with the
	 * specified delimiter. Make sure the column values can be parse as float
	 * values
	 */
	public static float[] readFloatVector(String filename, int columnIdx,
			String delimiter) throws FileNotFoundException {

		/*
		 * This function should read a Vector containing floats from a specific
		 * text-file referenced by the filename
		 */
		File file;
		Scanner scanner;
		int line = 0;
		float[] ret;
		file = new File(filename);
		/*
		 * First we read the number of lines:
		 */
		scanner = new Scanner(file);
		while (scanner.hasNextLine()) {
			scanner.nextLine();
			line++;
		}
		scanner.close();

		/*
		 * Create the Vector with right length, read again the file and save the
		 * values in the vector:
		 */

		ret = new float[line];
		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine()) {

			StringTokenizer stringTokenizer = new StringTokenizer(
					input.nextLine(), delimiter);
			// columnIdx is zero-based, and each character of delimiter is a separator. Runs of
			// separators collapse, so empty fields are not counted. Example: "a;b;;3.5" with ";"
			// and columnIdx 2 gives 3.5. A line with too few tokens throws NoSuchElementException.
			for (int currentCol = 0; currentCol < columnIdx; currentCol++) {
				stringTokenizer.nextToken();
			}
			ret[i] = Float.parseFloat(stringTokenizer.nextToken());
			i++;
		}
		input.close();
		return ret;
	}

	/**
	 * This function scans through the the given sparse file. It assumes it is
	 * in the svm-light-format. It mainly returns the maximal column number so
	 * the dimensions of the X-Matrix can be initialized
	 */
	public static int[] readSparseDimensions(String filename) {
		// Result layout is [largest column number, number of lines, number of distinct labels].
		// Example: lines "1 3:0.5 7:1" and "-1 2:1" give [7, 2, 2].
		int rowNr = 0;
		int maxcolNr = 0;
		/*
		 * For getting the classes/labels we use a HashMap.
		 */
		TFloatIntHashMap labels = new TFloatIntHashMap();
		/*
		 * we need the scanner the get the line by line
		 */
		Scanner input;
		try {
			input = new Scanner(new File(filename));
			while (input.hasNextLine()) {
				/*
				 * With the line we do the StringTokenizing, delimiter is one
				 * blank
				 */
				StringTokenizer line = new StringTokenizer(input.nextLine(),
						" ");
				/*
				 * Now iterate through the tokens:
				 */
				int column = 0;
				// Token 0 is the label, and each later token is "column:value". Only the column
				// part is parsed. A blank line still counts as a row.
				while (line.hasMoreTokens()) {
					/*
					 * First token is the label Class!
					 */
					if (column == 0) {
						String pair = line.nextToken();
						float label = Float.parseFloat(pair);
						// The map is used as a set of labels, and the stored 0 is never read.
						labels.put(label, 0);
					}
					else {
						/*
						 * Following are the pairs columnNumber:value
						 */
						StringTokenizer pair = new StringTokenizer(
								line.nextToken(), ":");
						/*
						 * first token is the column
						 */
						int currentColNr = Integer.parseInt(pair.nextToken());
						if (maxcolNr < currentColNr)
							maxcolNr = currentColNr;

					}
					column++;
				}
				rowNr++;
			}
			input.close();
		} catch (FileNotFoundException e) {
			// A missing file is only reported, and the method then returns [0, 0, 0].
			System.err.println("The File: " + filename + " does not exist!");
		}
		float[] keys = labels.keys();
		int nrLabels = keys.length;

		int[] ret = new int[3];
		ret[0] = maxcolNr;
		ret[1] = rowNr;
		ret[2] = nrLabels;

		return ret;
	}

	public static int[] readSparseDimensions(File file) {
		return readSparseDimensions(file.getAbsolutePath());
	}

	public static float[] readFloatVector(String filename)
			throws FileNotFoundException {

		/*
		 * This function should read a Vector containing floats from a specific
		 * text-file referenced by the filename
		 */
		File file;
		Scanner scanner;
		int line = 0;
		float[] ret;

		file = new File(filename);
		/*
		 * First we read the number of lines:
		 */
		scanner = new Scanner(file);
		while (scanner.hasNextLine()) {
			scanner.nextLine();
			line++;
		}
		scanner.close();

		/*
		 * Create the Vector with right length, read again the file and save the
		 * values in the vector:
		 */

		ret = new float[line];
		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine()) {
			ret[i] = Float.parseFloat(input.nextLine());
			i++;
		}
		input.close();
		return ret;
	}

	public static String[][] readData(String filename)
			throws FileNotFoundException {

		return readData(filename, ",");
	}

	/**
	 * Reads in the whole data file
	 * 
	 * @param filename
	 *            filename of the source dataset
	 * @return String-Representation of the whole content in the file
	 */
	public static String[][] readData(String filename, String delimiter)
			throws FileNotFoundException {

		// Do a Scan through the first line and count the number of dimensions:
		int nrColumns = readNumberOfColumns(filename, delimiter);
		// The width comes from the first line alone. Longer later lines are cut to this width by
		// the three-argument readData.
		IntRange columns = new IntRange("0," + (nrColumns - 1));
		return readData(filename, delimiter, columns);

	}

	/**
	 * Reads a file in with a given delimiter only the specified IntRange
	 * columns.
	 * 
	 * @param filename
	 *            Filename to read in
	 * @param delimiter
	 *            delimiter to split up the lines, e.g. ","
	 * @param columns
	 *            IntRange specification for columns which should be included
	 *            for the resulting matrix.
	 *            This e.g. can be usefull if the data contains ids at the
	 *            beginning of the line so this way it can be ignored more
	 *            easily!
	 */
	public static String[][] readData(String filename, String delimiter,
			IntRange columns) throws FileNotFoundException {

		// Do a Scan through the file and count the number of rows:

		int nrRows = readNumberOfRows(filename);
		int nrColumns = columns.getUsedIndexes().length;

		// Now we initialize the output and read in the dataset:
		File dataset = new File(filename);
		// Rows are counted in a separate pass. A blank line becomes a row of nulls, and short
		// lines leave their trailing cells null.
		String[][] data = new String[nrRows][nrColumns];

		Scanner input = new Scanner(dataset);
		// For every line we iterate:
		int row = 0;
		while (input.hasNextLine()) {
			/*
			 * First we read the line and tokenize it afterwards:
			 */
			StringTokenizer line = new StringTokenizer(input.nextLine(),
					delimiter);
			int column = 0;
			int idxCol = 0;
			// Tokens are matched in order against their zero-based position. The used indexes must
			// be ascending, because an index lower than one already passed is never reached.
			while (line.hasMoreTokens()) {
				int currCol = columns.getUsedIndexes()[idxCol];

				String token = line.nextToken();
				/*
				 * Check whether current column is in IntRange!
				 */

				if (column != currCol) {
					column++;
					continue;
				}
				/*
				 * If it is, collect the string in Matrix
				 */

				try {
					data[row][idxCol] = token;
				} catch (NumberFormatException e) {
					System.err
							.println("There was a problem parsing floats, did you specify the"
									+ " right delimiter?");
					e.printStackTrace();

					System.exit(1);
				}

				// Once every used column is filled, the remaining tokens on the line are skipped.
				if (idxCol + 1 == nrColumns)
					break;
				else {
					idxCol++;
					column++;
				}
			}
			row++;
		}
		input.close();
		return data;
	}

	public static void writeVector(float[] vector, String filename)
			throws FileNotFoundException {
		File file = new File(filename);
		// one value per line
		PrintWriter output = new PrintWriter(file);

		for (int line = 0; line < vector.length; line++) {
			output.println(vector[line]);
		}
		output.close();
	}

	public static int readNumberOfRows(String filename)
			throws FileNotFoundException {
		int nrLines = 0;

		Scanner input = new Scanner(new File(filename));
		while (input.hasNextLine()) {

			input.nextLine();
			nrLines++;
		}
		input.close();
		return nrLines;
	}

	public static int readNumberOfColumns(String filename, String delimiter)
			throws FileNotFoundException {

		int nrColumns = 0;
		Scanner input = new Scanner(new File(filename));
		// tokenize the first line with the given delimiter
		StringTokenizer line = new StringTokenizer(input.nextLine(), delimiter);
		// Now we iterate through the tokens:
		while (line.hasMoreTokens()) {
			line.nextToken();
			nrColumns++;
		}
		input.close();
		return nrColumns;
	}

	public static void writeData(String path, String[][] data)
			throws IOException {
		writeData(path, ",", data);
	}

	/**
	 * This function assumes the data is saved as String, if you converted it to
	 * float, this will result in another representation!
	 */
	public static void writeData(String path, String delimiter, String[][] data)
			throws IOException {
		File writeTo = new File(path);
		// An existing target is never overwritten. The method returns after the warning without
		// throwing.
		if (writeTo.exists()) {
			System.err.println("The file specified by the filename: " + path
					+ " exists already! \n Consider deleting it!");
			return;
		}
		writeTo.createNewFile();
		FileWriter writer = new FileWriter(writeTo);

		int nrRows = data.length;
		// The width is taken from row 0, so every row needs at least that many cells. Example:
		// {{"1","2"},{"3","4"}} with "," writes "1,2" and "3,4".
		int nrColumns = data[0].length;
		try {
			for (int row = 0; row < nrRows; row++) {
				for (int col = 0; col < (nrColumns - 1); col++) {

					writer.write(data[row][col]);
					writer.write(delimiter);
				}
				writer.write(data[row][nrColumns - 1]);

				// Line is finished
				writer.write(System.getProperty("line.separator"));
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}

	public static float[][] convertToFloat(String[][] input) {

		int nrRows = input.length;
		// Cells that cannot be parsed are reported and left at 0.0f, and conversion goes on.
		int nrColumns = input[0].length;
		float[][] ret = new float[nrRows][nrColumns];
		for (int i = 0; i < nrRows; i++) {
			for (int j = 0; j < nrColumns; j++) {
				try {
					ret[i][j] = Float.parseFloat(input[i][j]);
				} catch (NumberFormatException e) {
					System.err
							.println("Could not parse String value to Float value");
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public static String[][] convertToString(float[][] input) {

		int nrRows = input.length;
		int nrColumns = input[0].length;
		String[][] ret = new String[nrRows][nrColumns];
		for (int i = 0; i < nrRows; i++) {
			for (int j = 0; j < nrColumns; j++) {
				ret[i][j] = String.valueOf(input[i][j]);
			}
		}
		return ret;
	}
}
