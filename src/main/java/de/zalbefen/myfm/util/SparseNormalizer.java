/*
 * Normalizes a dataset in place. It converts the file to delimiter-separated form, runs Normalizer
 * with the given columns on the .dsv file, converts the .dsv.scale file back to libsvm form, and
 * then deletes the original and the .dsv file and renames the result to the original path.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.Parameter;

import java.io.File;

public class SparseNormalizer implements Runnable{

	@Parameter(
		cmdline    = "columns"
	)
	private IntRange columns;
	
	@Parameter(
		cmdline = "dataset"
	)
	private String dataset;
	
	@Parameter(
		cmdline = "delimiter"
	)
	private String delimiter;

	@Override
	public void run() {
		Normalizer normalizer = new Normalizer();
		// Must run first, since Normalizer is pointed at the .dsv file this step produces.
		Converter.convertToDSV(getDataset(), getDelimiter());
		
		normalizer.setColumns(getColumns());
		normalizer.setDataset(getDataset()+".dsv");
		normalizer.setDelimiter(getDelimiter());
		normalizer.run();
		// The DSV holds the label first; the .dsv.scale file is replaced by its libsvm form.
		Converter.convertToLibSVM(getDataset()+".dsv.scale", getDelimiter(), true, true);
		
		File originalData = new File(getDataset());
		File dsvData = new File(getDataset()+".dsv");
		File endData = new File(getDataset()+".dsv.scale");
		
		// The original is deleted before the rename so that the target path is free.
		originalData.delete();
		dsvData.delete();
		
		endData.renameTo(new File(getDataset()));
		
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
