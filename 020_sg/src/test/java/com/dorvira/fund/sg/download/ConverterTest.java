/*
 * Tests the SG Converter, whose input rows are date, symbol, name and close, so no symbol file is
 * needed. The convert helper writes the rows to a temporary file, runs the converter and flattens
 * the three output files into one list, which allows a single equality check.
 */
package com.dorvira.fund.sg.download;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConverterTest {

	/** Converts the lines, then gives the symbol lines without their ids and the quotes as "date symbol close". */
	static List<String> convert(String lines) throws Exception {
		File dir = Files.createTempDirectory("sg").toFile();
		File old = new File(dir, "old.txt");
		Files.writeString(old.toPath(), lines);
		Converter.main(new String[] { old.getPath(), dir.getPath() });
		// Every run writes the same single exchange line, so it is checked here once for all the
		// tests.
		assertEquals(Arrays.asList("\"sgfund\",\"SG Fund\","), Files.readAllLines(new File(dir, "gv_exchange.dat").toPath()));
		List<String> out = new ArrayList<String>();
		Map<String, String> symbols = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File(dir, "gv_symbol.dat").toPath())) {
			String[] f = line.split(",", 2);
			// The map turns a quote's symbol id back into the quoted symbol, for example 622141.
			symbols.put(f[0], f[1].substring(1, f[1].indexOf('"', 1)));
			out.add(f[1]);
		}
		for (String line : Files.readAllLines(new File(dir, "gv_quote.dat").toPath())) {
			// Limit -1 keeps empty trailing fields, so field 5 stays the close.
			String[] f = line.split(",", -1);
			out.add(f[1] + " " + symbols.get(f[2]) + " " + f[5]);
		}
		return out;
	}

	@Test
	public void convertsAnOldFileIntoBackupFiles() throws Exception {
		// Day/month/year dates such as 30/05/2007 become 2007-05-30, and a close of 1.2 is written
		// unchanged.
		assertEquals(Arrays.asList("\"622141\",\"Barings Global Frontiers Fd Cl A\",\"sgfund\",",
				"\"622150\",\"Lion Income Fund\",\"sgfund\",", "2007-05-30 622141 0.85", "2007-05-31 622150 1.2"),
				convert("30/05/2007,622141,Barings Global Frontiers Fd Cl A,0.85\n31/05/2007,622150,Lion Income Fund,1.2\n"));
	}

	@Test
	public void writesAFundOnceForAllItsQuotes() throws Exception {
		// Two quotes of fund 622141 must give one symbol line, so a fund already written is not
		// written again.
		assertEquals(Arrays.asList("\"622141\",\"Barings Global Frontiers Fd Cl A\",\"sgfund\",",
				"2007-05-30 622141 0.85", "2007-05-31 622141 0.86"),
				convert("30/05/2007,622141,Barings Global Frontiers Fd Cl A,0.85\n31/05/2007,622141,Barings Global Frontiers Fd Cl A,0.86\n"));
	}
}
