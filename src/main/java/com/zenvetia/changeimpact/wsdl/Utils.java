/*
 * Static helpers for the WSDL model: equality that tolerates null, building a "{namespace}name"
 * string, and sorting a whitespace-separated token list.
 */
package com.zenvetia.changeimpact.wsdl;

import java.util.Arrays;

public class Utils {
	
	/**
	 * Compares two objects. 
	 * @param obj1
	 * @param obj2
	 * @return True if two object are equal.
	 */
	public static boolean isEqual(final Object obj1, final Object obj2) {
		if (obj1 != null) {
			return obj1.equals(obj2);
		} else if (obj2 != null) {
			return obj2.equals(obj1);
		}
		// Both arguments are null here, so two nulls count as equal.
		return true;
	}
	
	public static String toQName(final String ns, final String name) {
		// For example, ns "urn:a" and name "X" give "{urn:a}X". A null ns drops the braces, and a
		// null name gives an empty tail.
		return (ns != null ? "{" + ns + "}" : "") + (name != null ? name : "");
	}
	
	public static String sortSpaceSeparateString(String str) {
		if (str == null) {
			return null;
		}
		// For example, "c  a b" splits to [c, a, b] and sorts to "a b c". A leading blank yields
		// an empty token that sorts first and adds no separator.
		String[] typeArr = str.split("\\s+");
		Arrays.sort(typeArr);
		StringBuilder sb = new StringBuilder();
		for (String type : typeArr) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(type);
		}
		return sb.toString();
	}
}
