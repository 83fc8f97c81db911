/*
 * Runs Statistics.computeTTest once on two hard-coded samples of ten floats each, passing 1 as the
 * third argument, and ignores any return value.
 */
package de.zalbefen.myfm.scot;

import de.zalbefen.myfm.util.Statistics;

import java.io.IOException;

public class TestMain {

	
	public static void main(String[] args) throws IOException{
		
		Statistics statistics = new Statistics();
		float[] x = {40.5f,43.8f,39.9f,42.2f,42.1f,41.5f,40.7f,38.7f,43.1f,39.3f};
		float[] y = {38.6f,38.7f,39.2f,41.9f,40f,39.4f,40f,40.2f,39.8f,39.1f};
		statistics.computeTTest(x,y,1f);
	}
	
}
