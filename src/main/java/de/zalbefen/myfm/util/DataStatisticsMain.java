/*
 * Entry point that fills a DataStatistics object from the command-line parameters and then runs
 * it.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.CommandLineParser;

public class DataStatisticsMain {

	public static void main(String[] args) {
		DataStatistics dataStatistics = new DataStatistics();
		CommandLineParser.parseCommandLine(args, dataStatistics);
		dataStatistics.run();
	}
}
