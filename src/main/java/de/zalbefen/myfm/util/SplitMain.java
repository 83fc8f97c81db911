/*
 * Command-line entry that fills SCOTSplitCreator's parameter fields from the arguments and then
 * runs it.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.CommandLineParser;

public class SplitMain {

	public static void main(String[] args) {
		SCOTSplitCreator scotSplitCreator = new SCOTSplitCreator();
		CommandLineParser.parseCommandLine(args, scotSplitCreator);
		scotSplitCreator.run();
	}
}
