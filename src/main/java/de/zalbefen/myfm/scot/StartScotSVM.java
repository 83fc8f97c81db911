package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.CommandLineParser;

/**
 * Main class
 */
public class StartScotSVM {

	/**
	 * Main method
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Command-line arguments fill the RunScotSVM fields before run is called.
		RunScotSVM runScotSVM = new RunScotSVM();
		CommandLineParser.parseCommandLine(args, runScotSVM);
		runScotSVM.run();
	}

}
