package com.zenvetia.changeimpact.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

public class StringUtils {

	/**
	 * Number of ' ' characters before the first other character. null gives 0, and tabs are not
	 * counted.
	 */
	public static int countLeadSpaces(String s) {
		if (s == null) return 0;
		return s.length() - org.apache.commons.lang3.StringUtils.stripStart(s, " ").length();
	}

	/**
	 * Escapes &amp;, &lt;, &gt;, &quot; and &apos; (XML 1.0 rules: characters that XML 1.0 cannot
	 * hold are dropped). The diff markers "-~-~-" and "+~+~+" pass unchanged. null gives null.
	 */
	public static String escapeXML(String s) {
		return StringEscapeUtils.escapeXml10(s);
	}

	/**
	 * True when s is a decimal number that new BigDecimal(s) accepts: optional sign, fraction and
	 * exponent, no surrounding spaces. NaN, infinities, hex and type suffixes give false, as does
	 * null.
	 */
	public static boolean isDouble(String s) {
		if (s == null) return false;
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * True when Integer.parseInt(s) succeeds, so a value outside the int range gives false.
	 */
	public static boolean isInteger(String s) {
		if (s == null) return false;
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Null-safe and case-sensitive: two nulls are equal, null and a string are not.
	 */
	public static boolean isEqual(String s1, String s2) {
		return Objects.equals(s1, s2);
	}

	/**
	 * Like isEqual, but ignoring case.
	 */
	public static boolean isEqualIgnoreCase(String s1, String s2) {
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(s1, s2);
	}

	/**
	 * True when s is equal (case-sensitive, as in isEqual) to one of the candidates. A null array
	 * gives false.
	 */
	public static boolean isIn(String s, String... candidates) {
		if (candidates == null) return false;
		for (String candidate : candidates) {
			if (isEqual(s, candidate)) return true;
		}
		return false;
	}

	/**
	 * No trimming: " " is not empty.
	 */
	public static boolean isNotNullOrEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
	}

	/**
	 * No trimming: " " is not empty.
	 */
	public static boolean isNullOrEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String read(InputStream is) throws IOException {
		try (InputStream in = is) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * A count of zero or less gives "".
	 */
	public static String repeat(String s, int count) {
		return org.apache.commons.lang3.StringUtils.repeat(s, count);
	}
}
