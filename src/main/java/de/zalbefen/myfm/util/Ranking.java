/*
 * Ranking and evaluation helpers comparing model predictions with labels. The bubble sorts return
 * either a sorted copy or the original positions in sorted order; the position form feeds
 * getTopRanked, computeAverageRank and getOrderedPairs. getAverageRank chains these, looking up
 * the instance the model scores highest in tie-averaged ranks of the true labels. getOrderedPairs
 * maps instances to those with strictly smaller value, which both computeAUC versions score.
 */
package de.zalbefen.myfm.util;

import de.zalbefen.myfm.core.AverageRankResult;
import de.zalbefen.myfm.core.FmDataset;
import de.zalbefen.myfm.core.FmModel;

import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

public class Ranking {

	/**
	 * Copies the first k entries; k must not exceed the array length.
	 */
	public static int[] getTopRanked (int k, int[] sortedIndices){
		int[] ret= new int[k];
		
		for (int line=0; line<k; line++){
			ret[line]=sortedIndices[line];
		}
		
		return ret;
	}
	
	
	public static int getTopRanked (int[] sortedIndices){
		int ret= sortedIndices[0];
		
		return ret;
	}
	
	
	/**
	 * E.g. labels {3, 5, 5} give average ranks {3, 1.5, 1.5}, so the result is 3 if the model
	 * scores instance 0 highest and 1.5 if it picks either tied best.
	 */
	public static float getAverageRank (FmDataset data, FmModel model){
				
		float [] predicted = model.predict(data.getValues());
		int [] sortedPred = sortDescendingIndices(predicted);
		
		int bestIndexPred= getTopRanked(sortedPred);
		
		int [] sortedLabels= sortDescendingIndices(data.getLabels());
		float[] averageRanks = computeAverageRank(data.getLabels(), sortedLabels).getAllAverageRanks();
		float ret = averageRanks[bestIndexPred];
		
		return ret;
	}
	
	
	
	/**
	 * Bubble sort on a copy, leaving the argument untouched; each pass stops one slot earlier
	 * because the largest remaining value has settled at the end, and sorting ends after a pass
	 * with no swap.
	 */
	public static float[] sortAscending (float[] array){
		float [] arrayCopy= new float[array.length];
		
		for (int i=0; i<array.length; i++){
			arrayCopy[i]= array[i];
		}
		
		boolean swapped=true;
		int j=0;
		
		while (swapped){
			swapped=false;
			j++;
			
			for (int i=0; i<array.length-j; i++){
				
				if (arrayCopy[i]>arrayCopy[i+1]){
					float tmp= arrayCopy[i];
					arrayCopy[i]=arrayCopy[i+1];
					arrayCopy[i+1]=tmp;
					
					swapped=true;
				}
			}
		}
		
		return arrayCopy;
		
	}
	
	public static float[] sortDescending (float[] array){
		float [] arrayCopy= new float[array.length];
		
		for (int i=0; i<array.length; i++){
			arrayCopy[i]= array[i];
		}
		
		boolean swapped=true;
		int j=0;
		
		while (swapped){
			swapped=false;
			j++;
			
			for (int i=0; i<array.length-j; i++){
				
				if (arrayCopy[i]<arrayCopy[i+1]){
					float tmp= arrayCopy[i];
					arrayCopy[i]=arrayCopy[i+1];
					arrayCopy[i+1]=tmp;
					
					swapped=true;
				}
			}
		}
		
		return arrayCopy;
		
	}
	
	/**
	 * Returns original positions ordered by value, e.g. {0.5, 0.1, 0.9} gives {1, 0, 2}; values
	 * and positions are swapped together so they stay aligned, and equal neighbours are swapped
	 * too.
	 */
	public static int[] sortAscendingIndices (float[] array){
		int[] ret= new int[array.length];
		float[] arrayCopy = new float[array.length];
		
		for (int i=0; i<array.length; i++){
			arrayCopy[i]= array[i];
		}
		
		for (int i=0; i<ret.length; i++){
			ret[i]=i;
		}
		
		boolean swapped=true;
		int j=0;
		
		while (swapped){
			swapped=false;
			j++;
			
			for (int i=0; i<array.length-j; i++){
				
				if (arrayCopy[i]>=arrayCopy[i+1]){
					float tmp= arrayCopy[i];
					int intTmp= ret[i];
					
					arrayCopy[i]=arrayCopy[i+1];
					arrayCopy[i+1]=tmp;
					
					ret[i]= ret[i+1];
					ret[i+1]=intTmp;
					
					swapped=true;
				}
			}
		}
		
		return ret;
		
	}
	
	
	/**
	 * Descending form, e.g. {0.5, 0.1, 0.9} gives {2, 0, 1}.
	 */
	public static int[] sortDescendingIndices (float[] array){
		int[] ret= new int[array.length];
		float[] arrayCopy = new float[array.length];
		
		for (int i=0; i<array.length; i++){
			arrayCopy[i]= array[i];
		}
		
		for (int i=0; i<ret.length; i++){
			ret[i]=i;
		}
		
		boolean swapped=true;
		int j=0;
		
		while (swapped){
			swapped=false;
			j++;
			
			for (int i=0; i<array.length-j; i++){
				
				if (arrayCopy[i]<=arrayCopy[i+1]){
					float tmp= arrayCopy[i];
					int intTmp= ret[i];
					
					arrayCopy[i]=arrayCopy[i+1];
					arrayCopy[i+1]=tmp;
					
					ret[i]= ret[i+1];
					ret[i+1]=intTmp;
					
					swapped=true;
				}
			}
		}
		
		return ret;
		
	}
	
	/**
	 * labels is indexed by instance and ranks lists instances from best to worst label. Runs of
	 * equal labels at adjacent sorted positions share the mean of their 1-based positions, e.g.
	 * sorted labels 5, 5, 3 give 1.5, 1.5, 3.
	 */
	public static AverageRankResult computeAverageRank (float[] labels, int[] ranks){
		float[] ret= new float[labels.length];
				
		for (int row=0; row<labels.length-1; row++){
			int count=1;
			float retVal= row+1;
			while (labels[ranks[row]]==labels[ranks[row+1]]){
				row++;
				count++;
				retVal+=(row+1);
				
				// Stopping at the last position keeps ranks[row+1] in bounds.
				if(row==labels.length-1){
					break;
				}
			}
			
			float retValUse= retVal/count;
			
			for (int row2=0; row2<count; row2++){
				ret[row-row2]=retValUse;
			}
		}
		

		// The outer loop stops before the last position, so a last element outside any run still
		// holds 0 and gets rank n.
		if(ret[labels.length-1]==0){			
			ret[labels.length-1]=labels.length;
		}
		
		System.out.println("Best average Rank is: "+ret[0]);

		float[] ret2 = new float[ret.length];

		// Moves ranks from sorted position back to instance order, which getAverageRank indexes by
		// instance.
		for (int row=0; row<ret.length; row++){			
			ret2[ranks[row]]=ret[row];			
		}
		
		AverageRankResult averageRankResult= new AverageRankResult();
		averageRankResult.setAllAverageRanks(ret2);
		averageRankResult.setBestAverageRank(ret[0]);
		
		return averageRankResult;
	}
	
	
	/**
	 * Expects sortedValues ascending with indices aligned to it. From the end down to position 1,
	 * each instance maps to every instance lower down with a strictly smaller value; e.g. values
	 * {1, 2, 2, 4} at instances {7, 3, 5, 9} give 9 to {5, 3, 7}, 5 to {7} and 3 to {7}, and
	 * position 0 never becomes a key.
	 */
	public static TIntObjectHashMap<int[]> getOrderedPairs (float[] sortedValues, int[] indices){
		TIntObjectHashMap<int[]> ret = new TIntObjectHashMap<int[]>();
			
		for(int i=1; i<=sortedValues.length-1; i++){
			int j=1;
			float accLast= sortedValues[sortedValues.length-i];
			int lastInstance= indices[sortedValues.length-i];
			
			while (accLast<= sortedValues[sortedValues.length-i-j]){
				// Reaching position 0 without finding a smaller value means nothing lies below;
				// the extra increment makes the array length zero.
				if(sortedValues.length-i-j==0){
					j++;
					break;
				}
				j++;
			}
			
			int[] indexes = new int[sortedValues.length-i-j+1];
			
			for(int t=0; t<sortedValues.length-i-j+1; t++){
				int thisInstance = indices[sortedValues.length-i-j-t];
				indexes[t]=thisInstance;
			}
			
			ret.put(lastInstance, indexes);
		}
		
		return ret;
	}
	
	/**
	 * Share of ordered pairs where the higher instance is scored strictly above the lower one;
	 * ties count as misses, and a map with no pairs gives 0/0, which is NaN in float arithmetic.
	 */
	public static float computeAUC (TIntObjectHashMap<int[]> orderedPairs, FmDataset fmData, FmModel fmmodel){
		float ret=0;
		
		TIntFloatHashMap[] values = fmData.getValues();
		
		int[] keys= orderedPairs.keys();
		int nrOrderedPairs=0;
		
		for (int i=0; i<keys.length; i++){
			int instance= keys[i];
			int[] negativeInstances= orderedPairs.get(instance);
			
			nrOrderedPairs+=negativeInstances.length;
			float predictPos=fmmodel.predict(values[instance]);
			for (int j=0; j<negativeInstances.length; j++){
				float predictNeg= fmmodel.predict(values[negativeInstances[j]]);
				
				if (predictPos>predictNeg){
					ret+=1;
				}
			}
		}
		return ret/nrOrderedPairs;
		
	}
	
	public static float computeAUC (TIntObjectHashMap<int[]> orderedPairs, float[] predicted){
		float ret=0;
		
		int[] keys= orderedPairs.keys();
		int nrOrderedPairs=0;
		
		for (int i=0; i<keys.length; i++){
			int instance= keys[i];
			int[] negativeInstances= orderedPairs.get(instance);
			
			nrOrderedPairs+=negativeInstances.length;
			float predictPos=predicted[instance];
			for (int j=0; j<negativeInstances.length; j++){
				float predictNeg= predicted[negativeInstances[j]];
				
				if (predictPos>predictNeg){
					ret+=1;
				}
			}
		}
		return ret/nrOrderedPairs;
		
	}
	
	
	
	/**
	 * Counts the first atWhat true-ranked instances that also appear among the first atWhat
	 * predicted, over atWhat; e.g. atWhat 2, true {4, 1}, predicted {1, 7} gives 0.5.
	 */
	public static float computePrecision(int atWhat ,int[] predictedRanked, int[] trueRanked){
		float precision=0;
		
		for(int i=0; i<atWhat; i++){
			int currentInstance= trueRanked[i];
			
			for (int j=0; j<atWhat; j++){
				int currentPredictedInstance= predictedRanked[j];
				
				if (currentInstance==currentPredictedInstance){
					precision++;
					break;
				}
			}
		}
		
		return precision/atWhat;
	}
	
	/**
	 * Same overlap count, divided by relevant instead of atWhat.
	 */
	public static float computeRecall(int atWhat, int[] predictedRanked, int[] trueRanked, int relevant){
		float recall=0;
		
		for(int i=0; i<atWhat; i++){
			int currentInstance= trueRanked[i];
			
			for (int j=0; j<atWhat; j++){
				int currentPredictedInstance= predictedRanked[j];
				
				if (currentInstance==currentPredictedInstance){
					recall++;
					break;
				}
			}
		}
		
		return recall/relevant;
	}
	
	/**
	 * Instance method that divides the overlap by the full length of predictedRanked.
	 */
	public float computeRecall(int atWhat, int[] predictedRanked, int[] trueRanked){
		float recall=0;
		
		for(int i=0; i<atWhat; i++){
			int currentInstance= trueRanked[i];
			
			for (int j=0; j<atWhat; j++){
				int currentPredictedInstance= predictedRanked[j];
				
				if (currentInstance==currentPredictedInstance){
					recall++;
					break;
				}
			}
		}
		
		return recall/predictedRanked.length;
	}
	
	public static void printOrderedPairs (TIntObjectHashMap<int[]> orderedPairs){
		
		int[] keys= orderedPairs.keys();
		
		for(int i=0; i<keys.length; i++){
			int idx=keys[i];
			System.out.println("indices lower than index: "+idx);
			
			for(int j=0; j<orderedPairs.get(idx).length; j++){
				System.out.println(orderedPairs.get(idx)[j]);
			}
			System.out.println(" ");
		}
	}
	
}
