/*
 * Tests the UK Converter on eight-field rows and on an input file that does not exist. For a real
 * file it checks the exchange, symbol and quote files. For a missing file, main returns and an
 * error naming the file is expected in the plug-in log.
 */
package com.dorvira.fund.uk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.log.PluginLogManager;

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
		File dir = Files.createTempDirectory("uk").toFile();
		File old = new File(dir, "old.txt");
		// date, fund id, manager, name, symbol, NAV, high, price used when the NAV is 0
		Files.writeString(old.toPath(), "30/05/2007,1,E,Alpha Unit Trust,UKA001,70.49,70.70,0\n"
				+ "31/05/2007,1,E,Alpha Unit Trust,UKA001,70.60,70.80,0\n31/05/2007,2,E,Beta Income,UKB002,0,0,55.5\n");
		Converter.main(new String[] { old.getPath(), dir.getPath() });

		assertEquals(Arrays.asList("\"ukfund\",\"UK Fund\","), Files.readAllLines(new File(dir, "gv_exchange.dat").toPath()));
		List<String> out = new ArrayList<String>();
		Map<String, String> symbols = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File(dir, "gv_symbol.dat").toPath())) {
			String[] f = line.split(",", 2);
			symbols.put(f[0], f[1].substring(1, f[1].indexOf('"', 1)));
			out.add(f[1]);
		}
		for (String line : Files.readAllLines(new File(dir, "gv_quote.dat").toPath())) {
			String[] f = line.split(",", -1);
			// Field 3 is printed beside field 5, so each quote shows the high and then the value
			// taken from the NAV or the fallback price.
			out.add(f[1] + " " + symbols.get(f[2]) + " " + f[3] + " " + f[5]);
		}
		// Traced: 70.70 and 70.80 lose their trailing zero. For UKB002 the NAV is 0, so the price
		// 55.5 fills field 5, and field 3 stays empty, hence two spaces.
		assertEquals(Arrays.asList("\"UKA001\",\"Alpha Unit Trust\",\"ukfund\",", "\"UKB002\",\"Beta Income\",\"ukfund\",",
				"2007-05-30 UKA001 70.7 70.49", "2007-05-31 UKA001 70.8 70.6", "2007-05-31 UKB002  55.5"), out);
	}

	@Test
	public void reportsAMissingInputFileInTheLog() throws Exception {
		File dir = Files.createTempDirectory("uk").toFile();
		String missing = new File(dir, "missing.txt").getPath();
		Converter.main(new String[] { missing, dir.getPath() });
		// PluginLogManager names the log file, so the check reads the same file the converter
		// wrote its error to.
		String log = Files.readString(new File(PluginLogManager.getLogFilename()).toPath());
		assertTrue(log, log.contains("ERROR") && log.contains("The file " + missing + " does not exist."));
	}
}
