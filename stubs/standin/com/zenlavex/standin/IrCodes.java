package com.zenlavex.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Stand-in for the cloud's standard IR code library: a small table of code sets by device type
 * and brand, and the code files StandardIR.jsp names. A file is UTF-8 text, one code a line:
 * {@code <command>\t<IR bytes as upper-case hex>}. The bytes are generated: the same file and
 * command always give the same bytes, different ones differ.
 */
public final class IrCodes {

	/** Type ("5" air conditioner, "6" TV: the device types WUrl.getLoadIrURLByFileName takes), brand, file. */
	static final String[][] SETS = {
			{"5", "Polaris", "AC_POLARIS_1.db"}, {"5", "Polaris", "AC_POLARIS_2.db"}, {"5", "Zephyr", "AC_ZEPHYR_1.db"},
			{"6", "Lumina", "TV_LUMINA_1.db"}, {"6", "Orbis", "TV_ORBIS_1.db"}, {"6", "Orbis", "TV_ORBIS_2.db"}};

	/**
	 * The TV key tags (android:tag in tv_layout): 100001 power, 100002 mute, 100003/100004 volume
	 * up/down, 100005/100006 channel up/down, 100007 menu, 100008 ok, 100009..100012 up/down/left/right,
	 * 100013 return, 100014 input, 100020..100029 digits 0..9.
	 */
	public static final List<String> TV_KEYS = IntStream.concat(IntStream.rangeClosed(100001, 100014),
			IntStream.rangeClosed(100020, 100029)).mapToObj(String::valueOf).toList();

	private IrCodes() { }

	/** Every command of a type: for air each "2"+power(1..2)+mode(0..4)+wind(0..3)+direction(0..1)+temp(16..30). */
	public static List<String> commands(String type) {
		if ("6".equals(type)) {
			return TV_KEYS;
		}
		List<String> air = new ArrayList<>();
		for (int p = 1; p <= 2; p++)
			for (int m = 0; m <= 4; m++)
				for (int w = 0; w <= 3; w++)
					for (int d = 0; d <= 1; d++)
						for (int t = 16; t <= 30; t++)
							air.add("2" + p + m + w + d + t);
		return "5".equals(type) ? air : List.of();
	}

	/** The IR bytes of one command in one code file (32 bytes for air, 16 for TV). */
	public static byte[] code(String file, String command) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((file + "\n" + command).getBytes(StandardCharsets.UTF_8));
			return file.startsWith("TV_") ? Arrays.copyOf(d, 16) : d;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The set row of a file name, or null. */
	static String[] set(String file) {
		for (String[] s : SETS) {
			if (s[2].equals(file)) {
				return s;
			}
		}
		return null;
	}

	/** The file's text, or null when the library has no such file. */
	static String fileText(String file) {
		String[] set = set(file);
		if (set == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String command : commands(set[0])) {
			sb.append(command).append('\t').append(StandIn.hex(code(file, command))).append('\n');
		}
		return sb.toString();
	}

	/** Where the app downloads a set's file (WUrl's paths: irCode/ for air, irCode/tv/ for TV). */
	static String url(String[] set) {
		return "http://irhost.example" + path(set);
	}

	static String path(String[] set) {
		return "/irCode/" + ("6".equals(set[0]) ? "tv/" : "") + set[2];
	}

	/** Percentage of equal bytes between a learned code and a library code. */
	static int match(byte[] learned, byte[] code) {
		int same = 0;
		for (int i = 0; i < Math.min(learned.length, code.length); i++) {
			same += learned[i] == code[i] ? 1 : 0;
		}
		return same * 100 / Math.max(learned.length, code.length);
	}
}
