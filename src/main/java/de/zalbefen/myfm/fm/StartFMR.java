/*
 * Entry point: fills a RunFMR's parameters from the command-line arguments, then runs it.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.CommandLineParser;

public class StartFMR {
	  public static void main(String[] args) {
			RunFMR runFMR = new RunFMR();

			CommandLineParser.parseCommandLine(args, runFMR);
                            runFMR.run();
		}
}
