/*
 * Entry point: parses the arguments into a RunSVMRank, then runs it on the calling thread.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.CommandLineParser;

public class StartSVMRank {
	  public static void main(String[] args) {
			RunSVMRank runSVMRank= new RunSVMRank();
			CommandLineParser.parseCommandLine(args, runSVMRank);
            runSVMRank.run();
		}
}
