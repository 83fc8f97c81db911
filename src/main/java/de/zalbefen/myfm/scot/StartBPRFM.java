package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.CommandLineParser;

/**
 * Main class
 */
public class StartBPRFM {

	/**
	 * Main method
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Command-line arguments fill the RunBPRFM fields before run is called.
		RunBPRFM runBPRFM = new RunBPRFM();
		CommandLineParser.parseCommandLine(args, runBPRFM);
		runBPRFM.run();
	}

}
