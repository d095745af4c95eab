/*
 * Generates sample text values for an XML schema simple type, for use in example payloads.
 * oneValue hashes the element path into a seed. values gathers candidates from the type's
 * restriction, from its union members, or from a fixed value for a built-in type name, and the
 * seed then picks one, so the same path yields the same value. Restriction facets are looked up
 * along the chain of base types resolved through the WSDL. generateRestriction tries enumerations,
 * numeric bounds, a pattern, the built-in name and finally a random string, in that order, and
 * each stage runs only while nothing has been produced. Union members are handled by fresh
 * instances of this class, one per member type.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.RegexpGeneratorUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.ValueRestriction;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnion;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Holds only the simple type and the WSDL used to resolve names, so creating one instance per
 * union member costs little and shares no state between members.
 */
public class RestrictionValueGenerator
{
	/**
	 * Used to resolve restriction base names and union member type names through findType.
	 */
	private WSDL wsdl;
	/**
	 * The simple type whose restriction and union drive every lookup made by this instance.
	 */
	private WSDLSchemaSimpleType sst;

	RestrictionValueGenerator(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		this.wsdl = wsdl;
		this.sst = sst;
	}

	RestrictionValueGenerator(WSDL wsdl, WSDLSchemaComplexType sct)
	{
		throw new RuntimeException("WSDLSchemaComplexType is not supported yet");
	}

	/**
	 * Builds a generator for one simple type; oneValue is the public entry point on the result.
	 */
	public static RestrictionValueGenerator getInstance(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		return new RestrictionValueGenerator(wsdl, sst);
	}

	public static RestrictionValueGenerator getInstance(WSDL wsdl, WSDLSchemaComplexType sct)
	{
		return new RestrictionValueGenerator(wsdl, sct);
	}

	/**
	 * Adds restriction values and union values together when a type has both. The built-in
	 * fallback runs only when both give nothing. The result may be empty but is never null.
	 */
	private List<String> values(int hc, Set<String> alreadyUsed)
	{
		List<String> ret = new ArrayList<String>();

		WSDLSchemaRestriction restriction = sst.getRestriction();
		if (restriction != null)
		{
			List<String> values = generateRestriction(wsdl, sst, restriction, hc, alreadyUsed);
			if(values != null)
			{
				ret.addAll(values);
			}
		}

		WSDLSchemaUnion union = sst.getUnion();
		if (union != null)
		{
			List<String> values = generateUnion(wsdl, union, hc, alreadyUsed);
			if(values != null)
			{
				ret.addAll(values);
			}
		}

		if (ret.isEmpty())
		{
			// When alreadyUsed is not null, valueFromSimpleType returns the first "ncnameN"
			// missing from the set, whatever the type name. For example, a set holding ncname1
			// gives ncname2.
			String val = valueFromSimpleType(sst.getNamespaceAndName(), null, hc, alreadyUsed);
			if (StringUtils.isNullOrEmpty(val) == false)
			{
				ret.add(val);
			}
		}

		return ret;
	}

	/**
	 * Returns one deterministic candidate for the element at the given path, or null when no
	 * candidate could be produced. The chosen value is added to alreadyUsed so that later calls
	 * sharing the set can avoid it.
	 */
	public String oneValue(List<String> path, Set<String> alreadyUsed)
	{
		int hc = randomSeed(path);
		List<String> vals = values(hc, alreadyUsed);
		if(vals == null || vals.size() == 0)
		{
			return null;
		}
		// The seed picks the candidate. For example, with three candidates and a seed of 10, index
		// 1 is taken.
		String val = vals.get(hc % vals.size());
		// Recording the choice lets the regexp generator and the ncname numbering skip it on later
		// calls that share the same set.
		if (alreadyUsed != null)
		{
			alreadyUsed.add(val);
		}
		return val;
	}

	/**
	 * Joins the path after the prefix "randomvalue", with "/" after each segment, and takes the
	 * absolute value of the string's hash. Paths ["a/b"] and ["a","b"] both produce
	 * "randomvaluea/b/" and therefore the same seed.
	 */
	public static int randomSeed(List<String> path)
	{
		StringBuilder sb = new StringBuilder("randomvalue");
		path.stream().forEach(p -> sb.append(p).append("/"));
		String s = sb.toString();
		return Math.abs(s.hashCode());
	}

	/**
	 * Builds candidates for one restriction. Each facet is the nearest value found along the base
	 * chain, so a facet on the derived type hides the same facet on its bases. The stages run in
	 * order, and each one runs only while ret is still empty. A whiteSpace collapse and a length
	 * filter then apply to whatever was produced, which can leave the list empty.
	 */
	private List<String> generateRestriction(WSDL wsdl, WSDLSchemaSimpleType sst, WSDLSchemaRestriction r, int hc, Set<String> exceptThese)
	{
		List<String> ret = new ArrayList<>();

		WSDLPayloadGenerator.notImplementedUnlessAbsent(r.getAll());
		WSDLPayloadGenerator.notImplementedUnlessAbsent(r.getChoice());
		WSDLPayloadGenerator.notImplementedUnlessAbsent(r.getGroup());
		WSDLPayloadGenerator.notImplementedUnlessAbsent(r.getSequence());

		// 4.3.6 Rep Enumeration

		ret.addAll(accumulateEnumerations(wsdl, sst));

		// 4.3.9 Rep minExclusive/maxExclusive/minInclusive/maxInclusive

		BigDecimal minInclusive = recursiveMinInclusive(wsdl, sst);
		BigDecimal minExclusive = recursiveMinExclusive(wsdl, sst);
		BigDecimal maxInclusive = recursiveMaxInclusive(wsdl, sst);
		BigDecimal maxExclusive = recursiveMaxExclusive(wsdl, sst);

		// fractionDigits
		Integer fractionDigits = recursiveFractionDigits(wsdl, sst);

		// totalDigits
		Integer totalDigits = recursiveTotalDigits(wsdl, sst);

		// length
		Integer length = recursiveLength(wsdl, sst);
		Integer minLength = recursiveMinLength(wsdl, sst);
		Integer maxLength = recursiveMaxLength(wsdl, sst);

		// pattern
		String pattern = recursivePattern(wsdl, sst);

		// Seeding with hc makes the numeric pick repeat for the same path.
		Random rnd = new Random(hc);

		// numeric value: the range from the bounds is narrowed by totalDigits,
		// which may leave few or no values that satisfy all facets
		if (ret.isEmpty()
				&& (minInclusive != null || maxInclusive != null || minExclusive != null || maxExclusive != null
						|| fractionDigits != null || totalDigits != null))
		{
			// 1 defaults: explicit bounds, otherwise the range of long
			BigDecimal lower = minInclusive != null ? minInclusive
					: (minExclusive != null ? minExclusive.add(new BigDecimal(1)) : new BigDecimal(Long.MIN_VALUE));
			// An inclusive bound wins over an exclusive one. An exclusive bound is moved inward by
			// exactly 1, even for decimals, so minExclusive 5 gives a lower bound of 6.
			BigDecimal high = maxInclusive != null ? maxInclusive
					: (maxExclusive != null ? maxExclusive.subtract(new BigDecimal(1)) : new BigDecimal(Long.MAX_VALUE));

			// 2 constrain with digits
			// raise the lower bound to what totalDigits allows
			if (totalDigits != null)
			{
				// Digits allowed before the point. For example, totalDigits 5 and fractionDigits 2
				// give 3, so the lower limit is -1000 + 1 = -999.
				int overallDigits = totalDigits - (fractionDigits != null ? fractionDigits.intValue() : 0);
				double minValue = -Math.pow(10, overallDigits);
				BigDecimal minInclusiveTotalDigits = new BigDecimal(minValue).add(new BigDecimal(1));
				if (minInclusiveTotalDigits.compareTo(lower) > 0)
				{
					lower = minInclusiveTotalDigits;
				}
			}

			// lower the upper bound to what totalDigits allows
			if (totalDigits != null)
			{
				int overallDigits = totalDigits - (fractionDigits != null ? fractionDigits.intValue() : 0);
				{
					double maxValue = Math.pow(10, overallDigits);;
					// With the same 3 digits, the upper limit is 1000 - 1 = 999. It replaces high
					// only when it is tighter than the bound from the facets.
					BigDecimal maxInclusiveTotalDigits = new BigDecimal(maxValue).subtract(new BigDecimal(1));
					if (maxInclusiveTotalDigits.compareTo(high) < 0)
					{
						high = maxInclusiveTotalDigits;
					}
				}

			}

			// 3 if 0 falls within the range, start the range at 0
			if (high.compareTo(new BigDecimal(0)) > 0 && lower.compareTo(new BigDecimal(0)) < 0)
			{
				// For example, the range [-999, 999] becomes [0, 999]. A range lying wholly on one
				// side of 0 is left as it is.
				lower = new BigDecimal(0);
			}

			// only as good as the regexp generator for the given pattern; the result is clamped to the range
			BigDecimal dv = null;
			if (pattern != null)
			{
				// The pattern output is parsed as a number. A non-numeric result makes the
				// BigDecimal constructor throw NumberFormatException instead of falling through.
				String val = RegexpGeneratorUtils.generate(pattern, minLength, maxLength, hc, exceptThese);
				if (val != null)
				{
					dv = new BigDecimal(val);
					if (dv.compareTo(lower) < 0)
					{
						dv = lower;
					}
					if (dv.compareTo(high) > 0)
					{
						dv = high;
					}
				}
			}

			if (dv == null)
			{
				// A seeded point inside the range. For example, lower 0, high 999 and nextDouble
				// 0.5 give 499.5.
				dv = lower.add((high.subtract(lower)).multiply(new BigDecimal(rnd.nextDouble())));
			}

			String val;

			if (fractionDigits != null)
			{
				if (0 == fractionDigits.intValue())
				{
					String fmt = "%" + (totalDigits != null ? "0" + totalDigits : "") + "d";
					// Zero fraction digits means an integer, zero-padded to totalDigits. For
					// example, totalDigits 4 and dv 12.7 give longValue 12 and the text "0012".
					val = String.format(Locale.ROOT, fmt, dv.longValue());
				} else
				{
					String fmt = "%" + (totalDigits != null ? totalDigits : "") + "." + fractionDigits + "f";
					// totalDigits is used only as a minimum field width. For example, "%5.2f"
					// applied to 123.456 gives "123.46", six characters, so no padding is added.
					val = String.format(Locale.ROOT, fmt, dv.doubleValue());
				}

			} else
			{
				// toBigInteger drops the fraction. With totalDigits 3, "%3d" turns 42.9 into "
				// 42", padded with a space.
				BigInteger dvi = dv.toBigInteger();
				String fmt = "%" + (totalDigits != null ? totalDigits : "") + "d";
				val = String.format(Locale.ROOT, fmt, dvi);
			}

			ret.add(val);
		}

		if (ret.isEmpty())
		{
			if (pattern != null)
			{
				// Reached only when there were no enumerations and no numeric facets, so here the
				// pattern output is used as text, limited by minLength and maxLength.
				String val = RegexpGeneratorUtils.generate(pattern, minLength, maxLength, hc, exceptThese);
				if (val != null)
				{
					ret.add(val);
				}
			}
		}

		// fall back to a value for the built-in type name, walking the restriction bases
		if (ret.isEmpty())
		{
			// Passing null for the used set skips the ncname branch, so only a recognized built-in
			// local name produces a value here.
			String val = valueFromSimpleType(sst.getNamespaceAndName(), null, hc, null);
			if (val == null)
			{
				WSDLSchemaSimpleType bsst = sst;
				WSDLSchemaRestriction br = r;
				// Each pass tries the current type's own name and then steps to its restriction
				// base; a base that is not a simple type ends the walk. The first pass repeats the
				// lookup already done for sst.
				while (bsst != null && br != null)
				{
					String b = br.getBase();
					if (b == null)
					{
						break;
					}

					// The base name is resolved before the current type's name is tried, so the
					// walk can continue if the current name is not recognized.
					WSDLSchemaType bst = wsdl.findType(b);
					val = valueFromSimpleType(bsst.getNamespaceAndName(), null, hc, null);
					if (val != null)
					{
						ret.add(val);
						break;
					} 
					else if (bst instanceof WSDLSchemaSimpleType)
					{
						// The next pass tries the base type's own name and then follows that
						// base's restriction. A base without a restriction ends the loop.
						bsst = (WSDLSchemaSimpleType) bst;
						br = bsst.getRestriction();
					}
					else
					{
						break;
					}
				}
			} 
			else
			{
				ret.add(val);
			}
		}

		if (ret.isEmpty())
		{
			// A plain length facet acts as both minimum and maximum when those are absent. For
			// example, length 4 gives exactly 4 characters, while no length facets give 10.
			String val = randomString(minLength != null ? minLength : length, maxLength != null ? maxLength : length, hc);
			if (val != null)
			{
				ret.add(val);
			}
		}

		// 4.3.6 whiteSpace
		String whiteSpace = r.getWhiteSpace();
		// Each run of whitespace becomes one space. Leading and trailing spaces are kept, not
		// trimmed.
		if (StringUtils.isEqual(whiteSpace, "collapse"))
		{
			for (int i = 0; i < ret.size(); i++)
			{
				String val = ret.get(i);
				val = val.replaceAll("\\s+", " ");
				ret.set(i, val);
			}
		}

		// drop values that violate length/minLength/maxLength
		if (length != null || minLength != null || maxLength != null)
		{
			// Removing through the iterator avoids a concurrent modification error. If every value
			// fails, the empty list makes values fall back to the built-in name.
			Iterator<String> it = ret.iterator();
			while (it.hasNext())
			{
				String val = it.next();
				if (length != null && val.length() != length)
				{
					it.remove();
				} 
				else if (minLength != null && val.length() < minLength.intValue())
				{
					it.remove();
				} 
				else if (maxLength != null && val.length() > maxLength.intValue())
				{
					it.remove();
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the nearest minInclusive along the base chain. The search stops with null at a type
	 * without a restriction, at a restriction without a base, or at a base that findType does not
	 * resolve to a simple type.
	 */
	private BigDecimal recursiveMinInclusive(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			BigDecimal mi = r.getMinInclusive();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMinInclusive(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}

	/**
	 * Same base-chain search as for minInclusive, for minExclusive.
	 */
	private BigDecimal recursiveMinExclusive(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			BigDecimal mi = r.getMinExclusive();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMinExclusive(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}

	/**
	 * Same base-chain search, for maxInclusive.
	 */
	private BigDecimal recursiveMaxInclusive(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			BigDecimal mi = r.getMaxInclusive();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMaxInclusive(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}

	/**
	 * Same base-chain search, for maxExclusive.
	 */
	private BigDecimal recursiveMaxExclusive(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			BigDecimal mi = r.getMaxExclusive();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMaxExclusive(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}

	/**
	 * Same base-chain search, for fractionDigits. The result feeds both the digit limits and the
	 * format string.
	 */
	private Integer recursiveFractionDigits(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			Integer mi = r.getFractionDigits();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveFractionDigits(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}

	/**
	 * Same base-chain search, for totalDigits.
	 */
	private Integer recursiveTotalDigits(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			Integer mi = r.getTotalDigits();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveTotalDigits(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}
	
	/**
	 * Same base-chain search, for the exact length facet.
	 */
	private Integer recursiveLength(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			Integer mi = r.getLength();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveLength(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}
	
	/**
	 * Same base-chain search, for minLength. The result is also passed to the regexp generator.
	 */
	private Integer recursiveMinLength(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			Integer mi = r.getMinLength();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMinLength(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}
	
	/**
	 * Same base-chain search, for maxLength.
	 */
	private Integer recursiveMaxLength(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			Integer mi = r.getMaxLength();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					return recursiveMaxLength(wsdl, baseSimpleType);
				}
			}
		}

		return null;
	}
	
	/**
	 * Like the other facet lookups, but when a base has no restriction and is a union, the search
	 * continues into the first nested member type that has a restriction. Later members are not
	 * consulted, even if that first member yields no pattern.
	 */
	private String recursivePattern(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		WSDLSchemaRestriction r = sst.getRestriction();
		if (r != null)
		{
			String mi = r.getPattern();
			if (mi != null)
			{
				return mi;
			}
			String base = r.getBase();
			if (base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if (baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					WSDLSchemaRestriction br = baseSimpleType.getRestriction();
					if(br != null)
					{
						return recursivePattern(wsdl, baseSimpleType);
					}
					else
					{
						WSDLSchemaUnion union = baseSimpleType.getUnion();
						if(union != null)
						{
							List<WSDLSchemaSimpleType> nts = union.getNestedTypes();
							for(WSDLSchemaSimpleType nt: nts)
							{
								WSDLSchemaRestriction ntbr = nt.getRestriction();
								if (ntbr != null)
								{
									return recursivePattern(wsdl, nt);
								}
							}
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Unlike the facet lookups, collects enumerations from every level of the base chain instead
	 * of stopping at the nearest one. The set removes duplicates, and its iteration order then
	 * decides the candidate order that oneValue indexes into.
	 */
	private Set<String> accumulateEnumerations(WSDL wsdl, WSDLSchemaSimpleType sst)
	{
		Set<String> ret = new HashSet<String>();
		
		WSDLSchemaRestriction r = sst.getRestriction();
		if(r != null)
		{
			ret.addAll(r.getEnumeration());
			
			String base = r.getBase();
			if(base != null)
			{
				WSDLSchemaType baseType = wsdl.findType(base);
				if(baseType instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType baseSimpleType = (WSDLSchemaSimpleType) baseType;
					ret.addAll(accumulateEnumerations(wsdl, baseSimpleType));
				}
			}
		}
		
		return ret;
	}

	/**
	 * Concatenates the candidates of the inline nested types and then of the named member types.
	 * Every member receives the same seed and the same used set, so the seed's pick in oneValue
	 * spans the members' values combined.
	 */
	private List<String> generateUnion(WSDL wsdl, WSDLSchemaUnion union, int hc, Set<String> alreadyUsed)
	{
		List<String> ret = new ArrayList<>();

		List<WSDLSchemaSimpleType> nestedTypes = union.getNestedTypes();
		if (nestedTypes != null)
		{
			for (WSDLSchemaSimpleType st : nestedTypes)
			{
				List<String> val = RestrictionValueGenerator.getInstance(wsdl, st).values(hc, alreadyUsed);
				if(val != null)
				{
					ret.addAll(val);
				}
			}
		}

		String memberTypes = union.getMemberTypes();
		if (memberTypes != null)
		{
			// memberTypes is a whitespace-separated list of type names, each of which is resolved
			// separately through findType.
			String[] mt = memberTypes.split("\\s+");

			// Set when a named member resolves to a simple or complex type and its candidate list
			// is not null. Names that findType does not resolve leave it unchanged.
			boolean foundOne = false;
			for (String m : mt)
			{
				WSDLSchemaType type = wsdl.findType(m);
				if (type instanceof WSDLSchemaSimpleType)
				{
					WSDLSchemaSimpleType sst = (WSDLSchemaSimpleType) type;
					List<String> val = RestrictionValueGenerator.getInstance(wsdl, sst).values(hc, alreadyUsed);
					if(val != null)
					{
						foundOne = true;
						ret.addAll(val);
					}
				} 
				else if (type instanceof WSDLSchemaComplexType)
				{
					WSDLSchemaComplexType sct = (WSDLSchemaComplexType) type;
					List<String> val = RestrictionValueGenerator.getInstance(wsdl, sct).values(hc, alreadyUsed);
					if(val != null)
					{
						foundOne = true;
						ret.addAll(val);
					}
				}
			}

			if(foundOne == false)
			{
				if(ret.isEmpty())
				{
					throw new RuntimeException("RestrictionValueGenerator doesn't support memberTypes yet");
				}
			}
		}

		return ret;
	}

	/**
	 * Maps a built-in type's local name to a fixed sample value. The namespace is not compared.
	 * Returns null for a missing type or name and for unrecognized names, which lets callers move
	 * on to their next fallback.
	 */
	private String valueFromSimpleType(WSDLNamespaceAndName type, ValueRestriction vr, int hc, Set<String> exceptThese)
	{
		if (type == null)
		{
			return null;
		} 
		else if (type.getName() == null)
		{
			return null;
		} 
		else
		{
			// first unused "ncnameN"
			if (exceptThese != null)
			{
				// Counts upward until it finds a name not in the set. For example, a set holding
				// ncname1 and ncname2 gives ncname3.
				int i = 1;
				while (true)
				{
					String ret = "ncname" + i;
					if (exceptThese.contains(ret) == false)
					{
						return ret;
					}
					i++;
				}
			}

			// The branches match on exact, case-sensitive local names, and the first match
			// returns.
			if (type.getName().equals("string") && vr != null)
			{
				return vr.randomString(hc);
			} 
			else if (type.getName().equals("normalizedString") && vr != null)
			{
				return vr.randomString(hc);
			} 
			else if (type.getName().equals("token") && vr != null)
			{
				// TODO follow restrictions
				return vr.randomString(hc);
			} 
			else if (type.getName().equals("language"))
			{
				return "en_CA";
			} 
			else if (type.getName().equals("date"))
			{
				return "2020-01-01";
			} 
			else if (type.getName().equals("time"))
			{
				return "11:12:13";
			} 
			else if (type.getName().equals("dateTime"))
			{
				return "2020-01-01T00:00:00";

			} 
			else if (type.getName().equals("duration"))
			{
				return "PT1004199059S";
			} 
			else if (type.getName().equals("decimal"))
			{
				return "1.2";

			} 
			else if (type.getName().equals("integer"))
			{
				return "100";
			} 
			else if (type.getName().equals("byte"))
			{
				return "1";
			} 
			else if (type.getName().equals("int"))
			{
				return "500";

				
			} 
			else if (type.getName().equals("long"))
			{
				return "10000";

			} 
			else if (type.getName().equals("negativeInteger"))
			{
				return "-100";

			} 
			else if (type.getName().equals("nonNegativeInteger"))
			{
				return "0";

			} 
			else if (type.getName().equals("nonPositiveInteger"))
			{
				return "0";

			} 
			else if (type.getName().equals("positiveInteger"))
			{
				return "100";
			} 
			else if (type.getName().equals("short"))
			{
				return "100";
			} 
			else if (type.getName().equals("unsignedLong"))
			{
				return "100";
			} 
			else if (type.getName().equals("unsignedInt"))
			{
				return "100";
			} 
			else if (type.getName().equals("unsignedShort"))
			{
				return "100";
			} 
			else if (type.getName().equals("unsignedByte"))
			{
				return "10";

			} 
			else if (type.getName().equals("boolean"))
			{
				return "true";
			} 
			else if (type.getName().equals("hexBinary"))
			{
				return "3f3c6d78206c657673726f693d6e3122302e20226e656f636964676e223d54552d4622383e3f";
			} 
			else if (type.getName().equals("anyURI"))
			{
				return "http://sample-host.example";
			} 
			else if (type.getName().equals("double"))
			{
				return "100.5001";

			} 
			else if (type.getName().equals("base64Binary"))
			{
				return "SGVsbG9Xb3JsZA==";

			} 
			else if (type.getName().equals("float"))
			{
				return "1.2";

			} 
			else if (type.getName().equals("anyType"))
			{
				return "let it be string";
			} 
			else if (type.getName().equals("anySimpleType"))
			{
				return "1";
			} 
			else if (type.getName().equals("gYear"))
			{
				return "2020";
			} 
			else if (type.getName().equals("gYearMonth"))
			{
				return "2020-10";
			} // gMonth, gMonthDay, gDay

			else if (type.getName().equals("gMonth"))
			{
				return "--05";
			} 
			else if (type.getName().equals("gMonthDay"))
			{
				return "--05-01";
			} 
			else if (type.getName().equals("gDay"))
			{
				return "---01";

			} 
			else if (type.getName().equals("yearMonthDuration"))
			{
				return "P2Y6M";
			} 
			else if (type.getName().equals("dayTimeDuration"))
			{
				return "P1DT2H";
			} 
			else if (type.getName().equals("dateTimeStamp"))
			{
				// the time zone is required
				return "2004-04-12T13:20:00-05:00";
			} 
			else if (type.getName().equals("NOTATION"))
			{
				// refers to a notation name as declared by a <xs:notation> element in the schema
				return "foo:bar";

			} 
			else if (type.getName().equals("Name"))
			{
				// any valid XML name (starts with a letter or underscore)
				return "_Name";
			} 
			else if (type.getName().equals("QName"))
			{
				// a qualified name: optional prefix, a colon and a name
				return "pre:myElement";
			} 
			else if (type.getName().equals("NMTOKEN"))
			{
				return "ABCD";
			} 
			else if (type.getName().equals("NCName"))
			{
				return "myElement";
			} 
			else if (type.getName().equals("NMTOKENS"))
			{
				return "ABCD 123";
			} 
			else if (type.getName().equals("ID"))
			{
				return "ID1234546";
			} 
			else if (type.getName().equals("IDREF"))
			{
				return "ns1-foo";
			}
			else if (type.getName().equals("ENTITY"))
			{
				return "prod557";
			} 
			else if (type.getName().equals("IDREFS"))
			{
				return "ns1-foo ns1-bar";
			} 
			else if (type.getName().equals("ENTITIES"))
			{
				return "prod557a prod557b";
			} 
			else if (type.getName().equals("schema"))
			{
				return "any";
			}

			// Reached only when no name matched. A pattern from the restriction object is then the
			// last source tried before null.
			if (vr != null && vr.pattern != null)
			{
				return RegexpGeneratorUtils.generate(vr.pattern, hc);
			}

			return null;
		}
	}

	/**
	 * Made of 36 letters and digits followed by 5 spaces, and the order matters: the non-space
	 * picks in randomString use only the first 36 positions.
	 */
	private static String RANDOM_CHARS = "qwertyuiopasdfghjklzxcvbnm1234567890     ";

	/**
	 * Builds a seeded string of 10 characters, raised to minLength and then lowered to maxLength,
	 * so maxLength wins if the two conflict. For example, min 3 and max 5 give 5, and min 20 gives
	 * 20. Consecutive spaces are avoided, and the first and last characters are never spaces.
	 */
	public static String randomString(Integer minLength, Integer maxLength, int hc)
	{
		Random rnd = new Random(hc);
		StringBuilder sb = new StringBuilder();
		int length = 10;
		if (minLength != null && length < minLength)
		{
			length = minLength;
		}
		if (maxLength != null && length > maxLength)
		{
			length = maxLength;
		}
		for (int i = 0; i < length; i++)
		{
			// after a space pick only from the non-space characters
			if (sb.length() > 0 && Character.isSpaceChar(sb.charAt(sb.length() - 1)))
			{
				// Scaling by the length minus 5 keeps the index below 36, which excludes the five
				// trailing spaces, so no two spaces can be adjacent.
				sb.append(RANDOM_CHARS.charAt((int) (rnd.nextDouble() * (RANDOM_CHARS.length() - 5))));
			} 
			else
			{
				sb.append(RANDOM_CHARS.charAt((int) (rnd.nextDouble() * RANDOM_CHARS.length())));
			}
		}
		if (sb.length() > 0)
		{
			if (Character.isSpaceChar(sb.charAt(0)))
			{
				// The first and last characters are replaced after the loop, so a space there
				// becomes "a" at the start and "z" at the end without changing the length.
				sb.replace(0, 1, "a");
			}
			if (Character.isSpaceChar(sb.charAt(sb.length() - 1)))
			{
				sb.replace(sb.length() - 1, sb.length(), "z");
			}
		}

		return sb.toString();
	}
}
