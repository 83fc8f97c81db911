package de.zalbefen.myfm.core;

/**
 * The average rank of every instance, in instance order, and the best average rank.
 */
public class AverageRankResult {

	private float[] allAverageRanks;
	private float bestAverageRank;

	public float[] getAllAverageRanks() {
		return allAverageRanks;
	}

	public void setAllAverageRanks(float[] allAverageRanks) {
		this.allAverageRanks = allAverageRanks;
	}

	public float getBestAverageRank() {
		return bestAverageRank;
	}

	public void setBestAverageRank(float bestAverageRank) {
		this.bestAverageRank = bestAverageRank;
	}
}
