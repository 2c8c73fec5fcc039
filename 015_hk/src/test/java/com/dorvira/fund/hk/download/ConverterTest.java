/*
 * Runs the HK Converter on small old-format files and checks the three files it writes: one
 * exchange line, one symbol line per fund and one quote line per input row. Input rows are date,
 * name and close. Each name is matched against ./symbol.dat, which the class writes once, to find
 * the fund's symbol.
 */
package com.dorvira.fund.hk.download;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConverterTest {

	/** The converter reads the funds' symbols from ./symbol.dat, once. */
	@BeforeClass
	public static void symbolFile() throws Exception {
		Files.writeString(new File("symbol.dat").toPath(),
				"\"Alpha Growth Fund\",\"HK0001\"\n\"Beta Fund - Accumulating Class A\",\"HK0002\"\n");
	}

	/** Converts the lines, then gives the symbol lines without their ids and the quotes as "date symbol close". */
	static List<String> convert(String lines) throws Exception {
		File dir = Files.createTempDirectory("hk").toFile();
		File old = new File(dir, "old.txt");
		Files.writeString(old.toPath(), lines);
		Converter.main(new String[] { old.getPath(), dir.getPath() });
		assertEquals(Arrays.asList("\"hkfund\",\"HK Fund\","), Files.readAllLines(new File(dir, "gv_exchange.dat").toPath()));
		List<String> out = new ArrayList<String>();
		Map<String, String> symbols = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File(dir, "gv_symbol.dat").toPath())) {
			// Splitting at the first comma only drops the leading id and keeps the rest whole. The
			// symbol is the text between the first two quotes of the rest, so an id maps to, for
			// example, HK0001.
			String[] f = line.split(",", 2);
			symbols.put(f[0], f[1].substring(1, f[1].indexOf('"', 1)));
			out.add(f[1]);
		}
		for (String line : Files.readAllLines(new File(dir, "gv_quote.dat").toPath())) {
			// Limit -1 keeps empty trailing fields, so the positions hold: field 1 is the date,
			// field 2 the symbol id and field 5 the close.
			String[] f = line.split(",", -1);
			out.add(f[1] + " " + symbols.get(f[2]) + " " + f[5]);
		}
		return out;
	}

	@Test
	public void convertsAnOldFileIntoBackupFiles() throws Exception {
		assertEquals(Arrays.asList("\"HK0001\",\"Alpha Growth Fund\",\"hkfund\",",
				"2007-05-30 HK0001 11.5", "2007-05-31 HK0001 11.7"),
				convert("2007-05-30,Alpha Growth Fund,11.5\n2007-05-31,Alpha Growth Fund,11.7\n"));
	}

	@Test
	public void findsANameByThePartAfterTheSeparator() throws Exception {
		// The input name is not in symbol.dat as written, yet it must find HK0002 through "Beta
		// Fund - Accumulating Class A", while the symbol line keeps the input's own name.
		assertEquals(Arrays.asList("\"HK0002\",\"Beta Fund - Class A\",\"hkfund\",", "2007-05-31 HK0002 20.1"),
				convert("2007-05-31,Beta Fund - Class A,20.1\n"));
	}
}
