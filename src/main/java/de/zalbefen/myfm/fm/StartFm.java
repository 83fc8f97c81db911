/*
 * Entry point that fills a RunFM's fields from the arguments and then runs it.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.CommandLineParser;

public class StartFm {
	  public static void main(String[] args) {
			RunFM runFM= new RunFM();

			CommandLineParser.parseCommandLine(args, runFM);
                            runFM.run();
		}
}
