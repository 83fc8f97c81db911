/*
 * Entry point that parses the arguments into a MyFm and then calls its execute method.
 */
package de.zalbefen.myfm.fm;

import de.zalbefen.bootstrap.CommandLineParser;

public class StartMyFM {
	public static void main(String[] args) {
		MyFm myfm = new MyFm();
		CommandLineParser.parseCommandLine(args, myfm);
		myfm.execute();
	}
}
