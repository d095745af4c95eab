package com.zenvetia.changeimpact.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The distance and similarity rules behind WSDL pairing and schema lookup, through their sample mains. */
public class SampleFiguresTest {
	private static String[] runMain(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim().split("\\R");
	}

	@Test
	public void mainsPrintTheirSampleFigures() {
		// stuttering weighs the first letter five times; ".V2" costs three; the file names are too far apart
		assertArrayEquals(new String[] { "5", "3", "23", "29", String.valueOf(Integer.MAX_VALUE) },
				runMain(() -> HumanoidDistance.main(new String[0])));

		String[] cos = runMain(() -> CosineSimilarity.main(new String[0]));
		double s0 = Double.parseDouble(cos[0].substring("SS to S0 ".length()));
		double s1 = Double.parseDouble(cos[1].substring("SS to S1 ".length()));
		double s2 = Double.parseDouble(cos[2].substring("SS to S2 ".length()));
		// 2 of 7 and 22 words shared for xsd0/xsd1, 3 for xsd2, which must win
		assertTrue(Math.abs(s0 - 2 / Math.sqrt(7 * 22)) < 1e-9);
		assertTrue(s0 == s1 && s2 > s1);
		assertTrue(Math.abs(s2 - 3 / Math.sqrt(7 * 22)) < 1e-9);
	}
}
