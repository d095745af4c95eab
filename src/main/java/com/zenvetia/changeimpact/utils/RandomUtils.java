/*
 * Returns string ids from one shared TSID factory built with node 0, and random bounded longs.
 */
package com.zenvetia.changeimpact.utils;

import com.github.f4b6a3.tsid.TsidFactory;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {
	
	private static TsidFactory factory = new TsidFactory(0);
	
	public static String tsid() {
		return factory.create().toString();
	}
	
	public static String randomId() {
		return tsid();
	}

	public static long randomLong(long maxValue) {
		// nextDouble(1) lies in [0, 1), so for maxValue 10 a draw of 0.97 gives 9.7, truncated to
		// 9.
		double ret = ThreadLocalRandom.current().nextDouble(1) * maxValue;
		return (long) ret;
	}

}
