package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.CommandLineParser;

/**
 * Main class
 */
public class StartOnlyFM {

	/**
	 * Main method
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Command-line arguments fill the RunOnlyFM fields before run is called.
		RunOnlyFM runOnlyFM = new RunOnlyFM();
		CommandLineParser.parseCommandLine(args, runOnlyFM);
		runOnlyFM.run();
	}

}
