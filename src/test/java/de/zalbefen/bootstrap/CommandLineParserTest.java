/*
 * Tests CommandLineParser on real parameter holders. It covers filling int, float, boolean, String
 * and IntRange fields while untouched fields keep their defaults, the inclusive IntRange
 * expansion, and the exit with status 1 on bad input. The failure cases start SplitMain in a
 * separate JVM through TestSupport.runJava, because the parser ends the whole process with
 * System.exit.
 */
package de.zalbefen.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalbefen.myfm.TestSupport;
import de.zalbefen.myfm.scot.RunBPRFM;
import de.zalbefen.myfm.util.IntRange;
import de.zalbefen.myfm.util.SCOTSplitCreator;
import de.zalbefen.myfm.util.SplitMain;

import org.junit.Test;

public class CommandLineParserTest {

	@Test
	public void fillsEachFieldTypeAndKeepsDefaults() {
		RunBPRFM run = new RunBPRFM();
		CommandLineParser.parseCommandLine(new String[] { "-iter", "7", "-learnRate", "0.25",
				"-validationRun", "true", "-splitDirectory", "/data/split0" }, run);
		assertEquals(7, run.getParam_iter());
		assertEquals(0.25f, run.getParam_learnRate(), 0f);
		assertTrue(run.isValidationRun());
		assertEquals("/data/split0", run.getSplitDirectory());
		// Neither -dim nor -init_stdev was given, so these are the field defaults of RunBPRFM.
		assertEquals("0,1,100", run.getParam_dim());
		assertEquals(0.01f, run.getParam_init_stdev(), 0f);

		SCOTSplitCreator creator = new SCOTSplitCreator();
		CommandLineParser.parseCommandLine(new String[] { "-columns", "1,4" }, creator);
		// -columns fills an IntRange field, so "1,4" arrives expanded.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, creator.getColumns().getUsedIndexes());
		assertEquals(" ", creator.getDelimiter());
	}

	@Test
	public void intRangeIsInclusive() {
		assertArrayEquals(new int[] { 10 }, new IntRange("10,10").getUsedIndexes());
		assertArrayEquals(new int[] { 0, 1, 2 }, new IntRange("0,2").getUsedIndexes());
	}

	@Test
	public void unknownNameOrBadValueEndsWithStatusOne() throws Exception {
		String[] unknown = TestSupport.runJava(SplitMain.class, "-bogus", "1");
		// runJava returns the exit code first and the merged output second; the printed list of
		// known parameters must include -resultDirectory.
		assertEquals("1", unknown[0]);
		assertTrue(unknown[1], unknown[1].contains("Unknown parameter: -bogus"));
		assertTrue(unknown[1], unknown[1].contains("-resultDirectory"));

		String[] badValue = TestSupport.runJava(SplitMain.class, "-foldSize", "many");
		assertEquals("1", badValue[0]);
		assertTrue(badValue[1], badValue[1].contains("Illegal value for parameter -foldSize"));

		// A name given as the last argument has no value after it.
		String[] missing = TestSupport.runJava(SplitMain.class, "-foldSize");
		assertEquals("1", missing[0]);
		assertTrue(missing[1], missing[1].contains("Missing value"));
	}
}
