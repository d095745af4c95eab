/*
 * Holds XML Schema restriction facets and builds sample strings that satisfy them. When a pattern
 * is set, generation goes to RegexpGeneratorUtils with any length bounds. Otherwise random
 * characters come from a fixed pool. The string is padded up to minLength, padded and cut to
 * exactly maxLength, and any space at either end is swapped for a letter.
 */
package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.utils.RegexpGeneratorUtils;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;

import java.math.BigDecimal;

public class ValueRestriction {

	public ValueRestriction() {
		
	}
	
	/**
	 * Copies each facet from the schema restriction, so schema must not be null.
	 */
	public ValueRestriction(WSDLSchemaRestriction schema) {
		this.length = schema.getLength();
		this.maxLength = schema.getMaxLength();
		this.minLength = schema.getMinLength();
		this.totalDigits = schema.getTotalDigits();
		this.fractionDigits = schema.getFractionDigits();
		this.pattern = schema.getPattern();
		this.maxExclusive = schema.getMaxExclusive();
		this.maxInclusive = schema.getMaxInclusive();
		this.minExclusive = schema.getMinExclusive();
		this.minInclusive = schema.getMinInclusive();
		this.whiteSpace = schema.getWhiteSpace();
	}
	
	public Integer length;
	public Integer maxLength;
	public Integer minLength;
	public Integer totalDigits;
	public Integer fractionDigits;
	public String pattern;
	public BigDecimal maxExclusive;
	public BigDecimal maxInclusive;
	public BigDecimal minExclusive;
	public BigDecimal minInclusive;
	public String whiteSpace;

	/**
	 * The pool ends with five spaces, and appendRandomChar uses that count to leave them out after
	 * a space.
	 */
	private static String RANDOM_CHARS = "qwertyuiopasdfghjklzxcvbnm1234567890     ";
	public String randomString(int seed) {
		if (pattern != null) {
			if (length != null) {
				// A fixed length is passed as both the minimum and the maximum.
				return RegexpGeneratorUtils.generate(pattern, length, length, seed, null); 
			} else if (minLength != null || maxLength != null) {
				// Either bound may still be null here.
				return RegexpGeneratorUtils.generate(pattern, minLength, maxLength, seed, null); 
			} else {
				return RegexpGeneratorUtils.generate(pattern, seed); 
			}
		} else {
			StringBuilder sb = new StringBuilder();
			if (length != null) {
				for(int i=0; i < length; i++) {
					appendRandomChar(sb);
				}
			} else {
				// With no length facet, the string starts at 10 characters before the min/max
				// adjustments.
				int nChars = 10;
				for(int i=0; i < nChars; i++) {
					appendRandomChar(sb);
				}
			}
			if (minLength != null) {
				while(sb.length() < minLength) {
					appendRandomChar(sb);
				}
			}
			if (maxLength != null) {
				// Padding up to maxLength and then cutting to it makes the length exactly
				// maxLength. For example, 10 starting characters with maxLength 4 end as 4.
				while(sb.length() < maxLength) {
					appendRandomChar(sb);
				}
				if (sb.length() > maxLength) {
					sb.setLength(maxLength);
				}
			}
			if (sb.length()>0) {
				// End spaces are replaced rather than removed, so the length from the steps above
				// is kept. A one-character " " becomes "a".
				if (Character.isSpaceChar(sb.charAt(0))) {
					sb.replace(0, 1, "a");
				}
				if (Character.isSpaceChar(sb.charAt(sb.length()-1))) {
					sb.replace(sb.length()-1, sb.length(), "z");
				}
			}
			return sb.toString();
		}
	}

	private void appendRandomChar(StringBuilder sb) {
		// The pool is 26 letters, 10 digits and 5 spaces, 41 in all. After a space the index range
		// is 0..35, so only letters or digits follow and two spaces never occur in a row.
		if (sb.length()>0 && Character.isSpaceChar(sb.charAt(sb.length()-1))) {
			sb.append(RANDOM_CHARS.charAt((int)(Math.random()*(RANDOM_CHARS.length() - 5))));
		} else {
			sb.append(RANDOM_CHARS.charAt((int)(Math.random()*RANDOM_CHARS.length())));
		}
	}

}
