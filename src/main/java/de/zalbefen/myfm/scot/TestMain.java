package de.zalbefen.myfm.scot;

import de.zalbefen.myfm.util.Statistics;

import java.io.IOException;

public class TestMain {

	
	public static void main(String[] args) throws IOException{
		
		Statistics correlator = new Statistics();
		float[] x = {(float)40.5,(float)43.8,(float)39.9,(float)42.2,(float)42.1,(float)41.5,(float)40.7,(float)38.7,(float)43.1,(float)39.3};
		float[] y = {(float)38.6,(float)38.7,(float)39.2,(float)41.9,(float)40,(float)39.4,(float)40,(float)40.2,(float)39.8,(float)39.1};
		// Runs computeTTest on two fixed samples of ten values each, passing 1 as the third
		// argument.
		correlator.computeTTest(x,y,(float)1);
	}
	
}
