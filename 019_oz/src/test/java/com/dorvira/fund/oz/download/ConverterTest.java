/*
 * Converts a three-row old OZ file and checks the exchange, symbol and quote files. The dates are
 * written like "30 May 07" and must come out as 2007-05-30. The shortened Beta name must still
 * find OZ0002AU in ./symbol.dat.
 */
package com.dorvira.fund.oz.download;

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

	@Test
	public void convertsAnOldFileIntoBackupFiles() throws Exception {
		// the converter reads the funds' symbols from ./symbol.dat
		Files.writeString(new File("symbol.dat").toPath(),
				"\"Alpha Growth Fund\",\"OZ0001AU\"\n\"Beta Fund - Accumulating Class A\",\"OZ0002AU\"\n");
		File dir = Files.createTempDirectory("oz").toFile();
		File old = new File(dir, "old.txt");
		Files.writeString(old.toPath(), "30 May 07,Alpha Growth Fund,1.15\n31 May 07,Alpha Growth Fund,1.17\n"
				+ "31 May 07,Beta Fund - Class A,2.01\n");
		Converter.main(new String[] { old.getPath(), dir.getPath() });

		assertEquals(Arrays.asList("\"ozfund\",\"OZ Fund\","), Files.readAllLines(new File(dir, "gv_exchange.dat").toPath()));
		List<String> out = new ArrayList<String>();
		Map<String, String> symbols = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File(dir, "gv_symbol.dat").toPath())) {
			String[] f = line.split(",", 2);
			// The text between the first two quotes after the id is the symbol, so the quote lines
			// can be shown by symbol instead of id.
			symbols.put(f[0], f[1].substring(1, f[1].indexOf('"', 1)));
			out.add(f[1]);
		}
		for (String line : Files.readAllLines(new File(dir, "gv_quote.dat").toPath())) {
			// Limit -1 keeps empty trailing fields, so field 5 is still the close.
			String[] f = line.split(",", -1);
			out.add(f[1] + " " + symbols.get(f[2]) + " " + f[5]);
		}
		// Symbol lines come first, one per fund, followed by the quotes in input order.
		assertEquals(Arrays.asList("\"OZ0001AU\",\"Alpha Growth Fund\",\"ozfund\",",
				"\"OZ0002AU\",\"Beta Fund - Class A\",\"ozfund\",",
				"2007-05-30 OZ0001AU 1.15", "2007-05-31 OZ0001AU 1.17", "2007-05-31 OZ0002AU 2.01"), out);
	}
}
