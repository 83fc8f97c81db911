package de.zalbefen.bootstrap;

import de.zalbefen.myfm.util.IntRange;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the @Parameter fields of an object from "-<cmdline> <value>" pairs. Fields that are not
 * given keep their defaults.
 */
public class CommandLineParser {

	/**
	 * On an unknown name, a missing value or a value that does not parse, prints what was wrong
	 * and the known parameters, then ends the program with status 1.
	 */
	public static void parseCommandLine(String[] args, Object target) {
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Parameter parameter = field.getAnnotation(Parameter.class);
				if (parameter != null) {
					field.setAccessible(true);
					fields.put(parameter.cmdline(), field);
				}
			}
		}

		for (int i = 0; i < args.length; i += 2) {
			Field field = args[i].startsWith("-") ? fields.get(args[i].substring(1)) : null;
			if (field == null) {
				fail("Unknown parameter: " + args[i], fields);
			}
			if (i + 1 >= args.length) {
				fail("Missing value for parameter: " + args[i], fields);
			}
			try {
				field.set(target, parse(field.getType(), args[i + 1]));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				fail("Illegal value for parameter " + args[i] + ": " + args[i + 1], fields);
			}
		}
	}

	private static Object parse(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.parseInt(value);
		} else if (type == float.class) {
			return Float.parseFloat(value);
		} else if (type == boolean.class) {
			if (!value.equals("true") && !value.equals("false")) {
				throw new IllegalArgumentException(value);
			}
			return Boolean.parseBoolean(value);
		} else if (type == IntRange.class) {
			return new IntRange(value);
		}
		return value;
	}

	private static void fail(String message, Map<String, Field> fields) {
		System.err.println(message);
		System.err.println("Known parameters:");
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			System.err.println("  -" + entry.getKey() + "  "
					+ entry.getValue().getAnnotation(Parameter.class).description());
		}
		System.exit(1);
	}
}
