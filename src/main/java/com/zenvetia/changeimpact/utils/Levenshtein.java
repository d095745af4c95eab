package com.zenvetia.changeimpact.utils;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class Levenshtein {

	/**
	 * Edit distance between the two strings. null counts as "", so distance(null, "abc") is 3.
	 */
	public static int distance(String s1, String s2) {
		return LevenshteinDistance.getDefaultInstance().apply(
				s1 != null ? s1 : "",
				s2 != null ? s2 : "");
	}
}
