/*
 * Hands the command-line arguments to CommandLineParser together with a SparseNormalizer, then
 * runs that normalizer.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.bootstrap.CommandLineParser;

import java.io.IOException;

public class NormalizeMain {

	public static void main(String[] args) throws IOException {

		SparseNormalizer sparseNormalizer = new SparseNormalizer();
		CommandLineParser.parseCommandLine(args, sparseNormalizer);

		sparseNormalizer.run();

	}

}
