/*
 * Creates a RunScotFM, hands it and the arguments to CommandLineParser.parseCommandLine, then
 * calls its run method.
 */
package de.zalbefen.myfm.scot;

import de.zalbefen.bootstrap.CommandLineParser;

import java.io.IOException;

/**
 * Main class
 */
public class StartScotFM {

	/**
	 * Main method
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		RunScotFM runScot = new RunScotFM();
		CommandLineParser.parseCommandLine(args, runScot);
		runScot.run();
	}

}
