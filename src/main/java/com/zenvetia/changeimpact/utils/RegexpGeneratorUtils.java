package com.zenvetia.changeimpact.utils;

import com.github.curiousoddman.rgxgen.RgxGen;

import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class RegexpGeneratorUtils {
	
	public static String generate(String pattern, int seed) {
		return generate(pattern, null, null, seed, null);
	}

	public static String generate(String pattern, Integer minLength, Integer maxLength, int seed, Set<String> exceptThese) {
		long start = System.currentTimeMillis();
		
		{ // Special: NCName pattern, generate ncname1, ncname2, ... skipping the excluded ones
			// Exact string match on the XSD NCName pattern only. Ends because the first name not
			// in exceptThese is returned.
			if (StringUtils.isEqual(pattern, "[\\i-[:]][\\c-[:]]*")) {
				int i = 1;
				while(true) {
					String ret = "ncname" + i;
					if (exceptThese == null || !exceptThese.contains(ret)) {
						return ret;
					}
					++i;
				}
			}
		}
		
		// Escape unescaped dots in the pattern, so they are taken literally instead of as wildcards
		if (pattern.contains(".")) { // quick check
			boolean backslash = false;
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pattern.length(); i++) {
				char c = pattern.charAt(i);
				if (c == '.') {
					if (!backslash) { // NOT escaped
						sb.append('\\');
						sb.append(c);
					} else { // escaped , ignore
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
				backslash = c == '\\';
			}
			pattern = sb.toString();
		}
		
		// Maximum number of attempts
		int n = 100;
		
		try {
			Random rnd = new Random(seed);
			RgxGen rgxGen = new RgxGen(pattern);
			
			Pattern pat = Pattern.compile(pattern);
	
			// The pre-decrement allows 99 attempts, not 100.
			while (--n > 0) {
				long now = System.currentTimeMillis();
				if (now - start > 1_000) {
					System.out.println("Regexp generate takes too long: " + pattern);
					// Pushes start 5 s ahead, so the next warning comes at least 6 s later.
					start = now + 5 * 1_000; // postpone the next warning
				}
				String s = rgxGen.generate(rnd);
				
				// Empty strings are rejected even if the pattern allows them.
				if (s.isEmpty()) continue;
				
				{ // Respect min length
					if (minLength != null && s.length() < minLength) continue;
				}

				{ // Respect max length
					if (maxLength != null && s.length() > maxLength) {
						// Truncation can break the match, which is why the string is checked again
						// below.
						s = s.substring(0, maxLength);
					}
				}
				
				// Truncation may break the match, so check it again
				if (!pat.matcher(s).matches()) {
					continue;
				}
			
				{ // Replace whitespace characters with plain spaces
					StringBuilder sb = new StringBuilder();
					
					int cps = s.codePointCount(0, s.length());
			        for (int i = 0; i < cps; i++) {
			            int cp = s.codePointAt(s.offsetByCodePoints(0, i));
			            if (Character.isWhitespace(cp)) {
			                sb.append(' ');
			            } else {
			                sb.appendCodePoint(cp);
			            }
			        }
					
					s = sb.toString();
				}
				
				return s;
			}
		} catch (Exception e) { // Generation failed, fall back to null
		}
		
		return null;
	}

}
