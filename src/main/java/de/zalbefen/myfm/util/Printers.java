package de.zalbefen.myfm.util;

public class Printers {

	/**
	 * Prints the values on one line, separated by blanks.
	 */
	public static void printIntArray(int[] array) {
		StringBuilder line = new StringBuilder();
		for (int value : array) {
			line.append(value).append(" ");
		}
		System.out.println(line.toString().trim());
	}
}
