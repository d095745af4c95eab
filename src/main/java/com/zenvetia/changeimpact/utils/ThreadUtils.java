package com.zenvetia.changeimpact.utils;

public class ThreadUtils {

	/**
	 * Sleeps without a checked exception; an interrupt ends the sleep early and is kept on the
	 * thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
