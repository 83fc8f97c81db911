package de.zalbefen.myfm;

import de.zalbefen.myfm.util.SplitMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the tests: capture what a run prints, start a main class in its own JVM, and
 * write small input files.
 */
public class TestSupport {

	public interface Job {
		void run() throws Exception;
	}

	/** Runs the job and returns what it printed to System.out. */
	public static String capture(Job job) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.out.flush();
			System.setOut(original);
		}
		return out.toString();
	}

	/** Starts the main class in a new JVM; returns its exit code followed by its output. */
	public static String[] runJava(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(main.getName());
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	/** All numbers that follow the label in the text, in order. */
	public static List<Float> values(String text, String label) {
		List<Float> ret = new ArrayList<Float>();
		Matcher matcher = Pattern.compile(Pattern.quote(label) + "\\s*(\\S+)").matcher(text);
		while (matcher.find()) {
			ret.add(Float.parseFloat(matcher.group(1)));
		}
		return ret;
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * A libfm file whose label 1 + 2 x0 - x1 + x0 x2 is learnable by an FM; binary features
	 * among the given four attribute ids.
	 */
	public static File learnableLibfm(File file, int rows, int... ids) throws IOException {
		Random random = new Random(7);
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < rows; row++) {
			int[] x = new int[4];
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				x[i] = random.nextInt(2);
				if (x[i] == 1) {
					line.append(" ").append(ids[i]).append(":1");
				}
			}
			text.append(1 + 2 * x[0] - x[1] + x[0] * x[2]).append(line).append("\n");
		}
		return write(file, text.toString());
	}

	/**
	 * A software folder whose svm_rank and GP stand-ins first write 200 kB, more than a pipe
	 * holds; the GP script is GP/run_GP.sh.
	 */
	public static String loudStubs(File dir) throws IOException {
		for (String name : new String[] { "svm_rank/svm_rank_learn", "svm_rank/svm_rank_classify", "GP/run_GP.sh" }) {
			write(new File(dir, name), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' .\necho\nexec "
					+ new File("stubs", name).getAbsolutePath() + " \"$@\"\n").setExecutable(true);
		}
		return dir.getPath();
	}

	/**
	 * Four result files of 25 configurations each ("accuracy C gamma", space-delimited) in
	 * dir/results, split by SplitMain with z-norm and foldSize 5; returns dir/results.
	 */
	public static File scotSplits(File dir) throws Exception {
		File results = new File(dir, "results");
		Random random = new Random(11);
		for (int n = 0; n < 4; n++) {
			StringBuilder text = new StringBuilder();
			for (int line = 0; line < 25; line++) {
				float c = random.nextFloat() * 4 - 2;
				float gamma = random.nextFloat() * 4 - 2;
				float accuracy = 0.9f - 0.05f * (c - n) * (c - n) - 0.03f * gamma * gamma;
				text.append(accuracy).append(" ").append(c).append(" ").append(gamma).append("\n");
			}
			write(new File(results, "data" + n), text.toString());
		}
		// a leftover folder, which is no dataset
		new File(results, "splits-old").mkdirs();
		capture(() -> SplitMain.main(new String[] { "-resultDirectory", results.getPath(),
				"-foldSize", "5", "-columns", "0,1", "-normalization", "z-norm" }));
		return results;
	}
}
