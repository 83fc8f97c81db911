package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.CommandLineParser;

/**
 * Main class
 */
public class StartOnlySVM {

	/**
	 * Main method
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Command-line arguments fill the RunOnlySVM fields before run is called.
		RunOnlySVM runOnlySVM = new RunOnlySVM();
		CommandLineParser.parseCommandLine(args, runOnlySVM);
		runOnlySVM.run();
	}

}
