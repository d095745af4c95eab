/*
 * Builds, compares, scores and serializes trees of ChangeItem nodes, each holding a path, old and
 * new value texts, and change types. The check, forceChange and mark factories create nodes;
 * checkMinOccurs and checkMaxOccurs add an occurrence-bound node to a given parent. Change types
 * are mapped to ImpactType values, where the input flag decides which direction of breakage is
 * serious and highestImpact keeps the more severe one. The distance methods walk the tree with a
 * weight that halves at each level. collectNestedChangeTypes caches each node's subtree types,
 * which getNestedChangeTypes only reads, so the first must run before the second.
 */
package com.zenvetia.changeimpact.changeitem;

import com.zenvetia.changeimpact.utils.Levenshtein;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdldiff.Explanation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ChangeItemUtils {
	
	/**
	 * Serializes recursively. With skipUnmodified, unchanged children are left out, and each run of
	 * them becomes one {"skip": true} entry placed before the next changed child.
	 */
	public static JSONObject changeToJSON(ChangeItem me, boolean skipUnmodified) {
		JSONObject ret = new JSONObject();
		
		ret.put("uuid", me.getUuid());
	
		ret.put("path", me.getPath());
		ret.put("oldValue", ChangeItemUtils.saferValues(me.getOldValue()));
		ret.put("nueValue", ChangeItemUtils.saferValues(me.getNewValue()));
		
		if (me.getExplanation() != null) {
			ret.put("expl", me.getExplanation());		
		}
		
		if (me.getPlainExplanation() != null) {
			ret.put("explanation", me.getPlainExplanation());		
		}
		
		ret.put("oldEff", me.getOldEffective());
		ret.put("nueEff", me.getNewEffective());
				
		ChangeItemUtils.setImpactToJson(ret, me);
		
		JSONArray children = new JSONArray();		
		// Set when at least one unchanged child was dropped since the last emitted one; a trailing
		// run adds no marker, so children [A changed, B and C unchanged, D changed, E unchanged]
		// give [A, skip, D].
		boolean prevIsSkipped = false;
		for (ChangeItem ci: me.getChildren()) {
			if (skipUnmodified && !ci.isChangedDownTheTree()) {
				prevIsSkipped = true;
				continue;
			}
			
			if (prevIsSkipped) {
				JSONObject skip = new JSONObject();
				skip.put("skip", true);
				
				children.add(skip);
			}
			prevIsSkipped = false;						
			children.add(changeToJSON(ci, skipUnmodified));
		}
		
		ret.put("children", children);
		return ret;
	}
	
	/**
	 * Values over 1024 characters keep their first 1000 plus a truncation note, and every
	 * backslash-slash pair becomes a plain slash.
	 */
	private static Object saferValues(String val) {
		if (val == null) return val;
		
		if (val.length() > 1024) {
			val = val.substring(0,1000) + "... (truncated)";
		}
		return val.replaceAll("\\\\\\/", "/");
	}
	
	private static void setImpactToJson(JSONObject ret, ChangeItem diff) {
		// Both impacts are written as their labels, such as "4-OHOH", not as enum names.
		ret.put("otonImpact", diff.getImpactForInput().toString());
		ret.put("ownOtonImpact", diff.getOwnImpactForInput().toString());
	}
	
	/**
	 * Folds the impacts of all types into the most severe one; an empty set returns null.
	 */
	public static ImpactType changeTypesToImpactType(Set<ChangeType> cts, boolean input) {
		ImpactType ret = null;
		for (ChangeType ct : cts) {
			ImpactType it = ChangeItemUtils.changeTypeToImpactType(ct, input);
			if (ret != null) {
				ret = ChangeItemUtils.highestImpact(it, ret);
			} else {
				ret = it;
			}			
		}
		return ret;
	}
	
	/**
	 * Works like the set version and returns null for a null or empty array.
	 */
	public static ImpactType changeTypesToImpactType(ChangeType[] cts, boolean input) {
		ImpactType ret = null;
		
		if (cts != null) {
			for (ChangeType ct : cts) {
				ImpactType it = ChangeItemUtils.changeTypeToImpactType(ct, input);
				if (ret != null) {
					ret = ChangeItemUtils.highestImpact(it, ret);
				} else {
					ret = it;
				}			
			}
		}
		return ret;
	}
	
	/**
	 * On the input side OLD_TO_NEW_BREAKS is OHOH and NEW_TO_OLD_BREAKS is FINE; on the output
	 * side the two swap. BREAKING is OHOH on both sides, and NO_CHANGE falls through to OK. ct
	 * must not be null.
	 */
	public static ImpactType changeTypeToImpactType(ChangeType ct, boolean isInput) {
			
		if (ct.equals(ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH)
				|| ct.equals(ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO)) {
			return ImpactType.MAYBE_BREAKING;
		} else if (ct.equals(ChangeType.NOT_BREAKING)) {
			return ImpactType.FINE;
		} else {
			if (isInput) {
				if (ct.equals(ChangeType.OLD_TO_NEW_BREAKS)) {
					return ImpactType.OHOH;
				} else if (ct.equals(ChangeType.NEW_TO_OLD_BREAKS)) {
					return ImpactType.FINE;
				} else if (ct.equals(ChangeType.BREAKING)) {
					return ImpactType.OHOH;
				} else if (ct.equals(ChangeType.JUST_FOR_YOUR_INFORMATION)) {
					return ImpactType.INFO;
				}
				
			} else {
				if (ct.equals(ChangeType.OLD_TO_NEW_BREAKS)) {
					return ImpactType.FINE;
				} else if (ct.equals(ChangeType.NEW_TO_OLD_BREAKS)) {
					return ImpactType.OHOH;
				} else if (ct.equals(ChangeType.BREAKING)) {
					return ImpactType.OHOH;
				} else if (ct.equals(ChangeType.JUST_FOR_YOUR_INFORMATION)) {
					return ImpactType.INFO;
				}
			}
		}
		
		return ImpactType.OK;
	}
	
	/**
	 * A null argument yields the other one. Otherwise the labels are compared as strings, so
	 * "4-OHOH" against "2-FINE" returns OHOH; on a tie, val is returned.
	 */
	public static ImpactType highestImpact(ImpactType newVal, ImpactType val) {
		if (newVal == null && val == null) {
			return null;
		} else if (newVal == null && val != null) {
			return val;
		} else if (newVal != null && val == null) {
			return newVal;
		} else if (newVal.toString().compareTo(val.toString()) > 0) {
			return newVal;
		} else {
			return val;
		}
	}
	
	/**
	 * "unbounded" counts as Long.MAX_VALUE; otherwise the text goes to Long.parseLong, which
	 * throws NumberFormatException on non-numeric input. Raising the minimum, say from 0 to 1, is
	 * marked OLD_TO_NEW_BREAKS, and lowering it NEW_TO_OLD_BREAKS.
	 */
	public static void checkMinOccurs(ChangeItem all, String mo1, String mo2) {
		Long val1 = Utils.isEqual("unbounded", mo1) ? Long.MAX_VALUE : Long.parseLong(mo1);
		Long val2 = Utils.isEqual("unbounded", mo2) ? Long.MAX_VALUE : Long.parseLong(mo2);
		ChangeItem min = null;
		if (val1 < val2) {
			min = check("MIN-OCCURS", mo1, mo2, Explanation.MINOCCURS_INCREASED, ChangeType.OLD_TO_NEW_BREAKS);
		} else if (val1 > val2) {
			min = check("MIN-OCCURS", mo1, mo2, Explanation.MINOCCURS_DECREASED, ChangeType.NEW_TO_OLD_BREAKS);
		} else {
			// Equal bounds go through check with no change type, giving NO_CHANGE when
			// Utils.isEqual accepts the two texts and NOT_BREAKING otherwise.
			min = check("MIN-OCCURS", mo1, mo2);
		}
		all.add(min);
	}

	/**
	 * Null-safe string equality in which two nulls count as equal.
	 */
	static boolean isEqual(String s1, String s2) {
		if (s1 != null) {
			return s1.equals(s2);
		} else if (s2 != null ) {
			return s2.equals(s1);
		} else {
			return true;
		}
	}

	/**
	 * Like forceChange without effective values; with no change types, the node gets NO_CHANGE.
	 */
	public static ChangeItem mark(String path, Object value, Object value2, Explanation et, ChangeType... ct) {
		return forceChange(path, value, value2, et, null, null, ct);
	}

	//unconditionally mark it as changed
	public static ChangeItem forceChange(String path, Object value, Object value2, Explanation et, 
			String eff1, String eff2,			
			ChangeType... ct) {

		// Unlike check, the values are not compared: the given types are kept even when old and
		// new match, and an empty list becomes NO_CHANGE rather than NOT_BREAKING.
		if (ct == null || ct.length == 0) {
			ct = new ChangeType[] {
				ChangeType.NO_CHANGE		
			};
		}
		return new ChangeItem(path, 
				value == null ? null :value.toString(), 
				value2 == null ? null :value2.toString(), et, eff1, eff2, ct);
	}
	/**
	 * Same as the Explanation overload above, but takes the explanation as a plain string.
	 */
	public static ChangeItem forceChange(String path, Object value, Object value2, String et, 
			String eff1, String eff2,			
			ChangeType... ct) {

		if (ct == null || ct.length == 0) {
			ct = new ChangeType[] {
				ChangeType.NO_CHANGE		
			};
		}
		return new ChangeItem(path, 
				value == null ? null :value.toString(), 
				value2 == null ? null :value2.toString(), et, eff1, eff2, ct);
	}
	
	
	/**
	 * Delegates to the full check with no effective values.
	 */
	public static ChangeItem check(String path, Object value, Object value2, Explanation et, ChangeType... ct) {
		return check(path, value, value2, et, null, null, ct);
	}
	
	/**
	 * For each change type of a node other than JUST_FOR_YOUR_INFORMATION and NOT_BREAKING, adds
	 * the Levenshtein distance of its old and new values, times the weight. Each child gets the
	 * weight halved and split among its siblings: weight 1 with four children gives each child
	 * 0.125.
	 */
	public static double distance(ChangeItem root, double weight) {
		double ret = 0;
		
		double modified = 0;
		
		for (int i=0;i<root.getChangeTypes().length;i++) {
			ChangeType ct = root.getChangeTypes()[i];
			if (ct.equals(ChangeType.NO_CHANGE)) {
				modified+= 0;	
			} 
			if (ct.equals(ChangeType.JUST_FOR_YOUR_INFORMATION)) {
				modified += 0;					
			} else if (ct.equals(ChangeType.NOT_BREAKING)) {
				modified += 0;					
			} else {
				modified += Levenshtein.distance(root.getOldValue(), root.getNewValue());					
			}
		}
		ret += weight * modified;
		
		for (ChangeItem ci: root.getChildren()) {			
			ret += distance(ci, weight / 2 / root.getChildren().size());
		}
		
		return ret;
	}
	
	/**
	 * Mirrors checkMinOccurs with the directions swapped: raising the maximum, say from 1 to
	 * unbounded, is NEW_TO_OLD_BREAKS, and lowering it is OLD_TO_NEW_BREAKS.
	 */
	public static void checkMaxOccurs(ChangeItem all, String mo1, String mo2) {
		Long val1 = Utils.isEqual("unbounded", mo1) ? Long.MAX_VALUE : Long.parseLong(mo1);
		Long val2 = Utils.isEqual("unbounded", mo2) ? Long.MAX_VALUE : Long.parseLong(mo2);
		
		ChangeItem max = null;
		if (val1 < val2) {
			max = check("MAX-OCCURS", mo1, mo2, Explanation.MAXOCCURS_INCREASES, ChangeType.NEW_TO_OLD_BREAKS);
		} else if (val1 > val2) {
			max = check("MAX-OCCURS", mo1, mo2, Explanation.MAXOCCURS_DECREASES, ChangeType.OLD_TO_NEW_BREAKS);
		} else {
			max = check("MAX-OCCURS", mo1, mo2);
		}
		all.add(max);
	}
	
	/**
	 * Returns the weighted distance divided by the total weight of the counted nodes, or 0.0 when
	 * no node was counted.
	 */
	public static double distanceRatio(ChangeItem root) {
		DistanceContext ctx = new DistanceContext();
		distance(root, 1.0, ctx);
		return ctx.maxSum > 0 ? ctx.distanceSum / ctx.maxSum : 0.0;
	}
	
	
	/**
	 * A node's level is the highest its types reach, whatever their order: 3 for
	 * OLD_TO_NEW_BREAKS, 2 for either maybe-breaking type, 1 for NOT_BREAKING. Other types leave
	 * it at 0.
	 */
	public static void distance(ChangeItem currentCi, double weight, DistanceContext ctx) {
		int LEVEL = 0;
		for (ChangeType ct: currentCi.getChangeTypes()) {
			if (ct.equals(ChangeType.OLD_TO_NEW_BREAKS)) {
				LEVEL = 3;
			}  
			if (ct.equals(ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH)
					|| ct.equals(ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO)    ) {
				if (LEVEL > 2) continue;
				LEVEL = 2;
			}  
			if (ct.equals(ChangeType.NOT_BREAKING)) {
				if (LEVEL <= 1)	LEVEL = 1;
			}					
			
		}
		
		int len1 = currentCi.getOldValue() != null ?  currentCi.getOldValue().length() : 0;
		int len2 =	currentCi.getNewValue() != null ? currentCi.getNewValue().length() : 0;
		
		double modified = 1.0;
		// Normalizes the edit distance by both lengths, so "abc" to "abd" gives 1 / 6. When both
		// values are null or empty, the node counts as fully modified (1.0).
		if (len1 + len2 > 0) {
			int dst = Levenshtein.distance(currentCi.getOldValue(), currentCi.getNewValue());
			modified = dst / (0.0 + len1 + len2);
		}
		
		
		
		// Levels 3, 2 and 1 scale the node's share by 1, 0.75 and 0.5, and each adds the full
		// weight to maxSum.
		if (LEVEL == 3) { //full weight of that node			
			ctx.distanceSum += weight * modified ;
			ctx.maxSum += weight;
		} else if (LEVEL == 2) {
			ctx.distanceSum += weight * modified * 0.75 ;
			ctx.maxSum += weight;
		} else if (LEVEL == 1) {
			ctx.distanceSum += weight * modified * 0.5 ;
			ctx.maxSum += weight;
		} else {			
			// A level-0 node adds only to the maximum, which lowers the ratio; it is ignored when
			// both values are null.
			if (currentCi.getOldValue() != null || currentCi.getNewValue() != null)  {
				ctx.distanceSum += 0 * weight ;
				ctx.maxSum += weight;
			}
		}
		List<ChangeItem> children = currentCi.getChildren();		
		for (ChangeItem ci : children) {			
			// Unlike the two-argument distance, the weight halves per level no matter how many
			// siblings there are.
			distance(ci, weight / 2.0, ctx);
		}		
	}

	public static ChangeItem check(String path, Object value, Object value2, String et, ChangeType... ct) {
		return check(path, value, value2, et, null, null, ct);
	}
	
	/**
	 * Values are compared through their toString texts; when Utils.isEqual finds them equal, the
	 * given types are replaced by NO_CHANGE. An empty type list defaults to NOT_BREAKING.
	 */
	public static ChangeItem check(String path, Object value, Object value2, Explanation et, 
			String effective1, String effective2, ChangeType... ct) {

		if (ct == null || ct.length == 0) {
			ct = new ChangeType[] {
				ChangeType.NOT_BREAKING		
			};
		}
		if (!Utils.isEqual(value == null ? null :value.toString(), 
				value2 == null ? null :value2.toString())) {
			return new ChangeItem(path, 
					value == null ? null :value.toString(), 
					value2 == null ? null :value2.toString(), et, 
							effective1, effective2, ct);			
		} else {
			return new ChangeItem(path, 
					value == null ? null :value.toString(), 
					value2 == null ? null :value2.toString(), et, 
					effective1, effective2, ChangeType.NO_CHANGE);
		}		
		
	}
	/**
	 * Same as the Explanation overload above, with the explanation given as a string.
	 */
	public static ChangeItem check(String path, Object value, Object value2, String et, 
			String effective1, String effective2, ChangeType... ct) {

		if (ct == null || ct.length == 0) {
			ct = new ChangeType[] {
				ChangeType.NOT_BREAKING		
			};
		}
		if (!Utils.isEqual(value == null ? null :value.toString(), 
				value2 == null ? null :value2.toString())) {
			return new ChangeItem(path, 
					value == null ? null :value.toString(), 
					value2 == null ? null :value2.toString(), et, 
							effective1, effective2, ct);			
		} else {
			return new ChangeItem(path, 
					value == null ? null :value.toString(), 
					value2 == null ? null :value2.toString(), et, 
					effective1, effective2, ChangeType.NO_CHANGE);
		}		
		
	}

	/**
	 * Shorthand with Explanation.NONE and no types, so a differing pair is marked NOT_BREAKING.
	 */
	public static ChangeItem check(String path, Object value, Object value2) {
		return check(path, value, value2, Explanation.NONE);
	}

	/**
	 * Counts nodes, not levels: the result is 1 plus the counts of all children, so a root with
	 * two leaf children gives 3.
	 */
	public static Integer calculateDepth(ChangeItem ci) {
		Integer d = 1;
		for (ChangeItem c: ci.getChildren()) {
			Integer dd = calculateDepth(c);
			d+=dd;
		}
		return d;
	}
	
	/**
	 * Returns this node's own types plus every type found below it.
	 */
	public static Set<ChangeType> collectNestedChangeTypes(ChangeItem me) {
		Set<ChangeType> ret = new HashSet<ChangeType>();				
		for(ChangeType ct: me.getChangeTypes()) {
			ret.add(ct);
		}
		
		// The subtree types are cached on the node on first use and reused afterwards, so children
		// changed after that are not reflected. A leaf gets an empty array that is not stored.
		ChangeType nct[] = me.getNestedChangeTypes();
		if (nct == null) {
			if (me.getChildren().size() > 0) {
				Set<ChangeType> nested = new HashSet<ChangeType>();
				for (ChangeItem c: me.getChildren()) {
					Set<ChangeType>nc = collectNestedChangeTypes(c);
					nested.addAll(nc);
				}
				// Each child's result includes its own types, so the cache covers the whole
				// subtree below this node.
				nct = nested.toArray(new ChangeType[0]);
				me.setNestedChangeTypes(nct);
			} else {
				nct = new ChangeType[0];
			}
		}
		
		for(ChangeType ct: nct) {
			ret.add(ct);
		}		
				
		return ret;
	}

	/**
	 * Searches depth-first for nodes whose path equals path1, which must not be null, and does not
	 * descend below a match. With path2 null, it returns the match's own and cached nested types;
	 * otherwise it returns only the cached nested types of those children whose path is path2, not
	 * their own types.
	 */
	public static Set<ChangeType> getNestedChangeTypes(ChangeItem ci, String path1, String path2) {
		Set<ChangeType> sct = new HashSet<ChangeType>();
		
		List<ChangeItem> children = ci.getChildren();
		if (path1.equals(ci.getPath())) {
			if (path2!= null) {
				for (ChangeItem cc: children) {
					 if (path2.equals(cc.getPath())) {
						 // Reads the cache only, so without an earlier collectNestedChangeTypes
						 // call nothing is added here.
						 ChangeType cts[] =  cc.getNestedChangeTypes();
						 if (cts != null) {
							 for (ChangeType ct: cts) {
								 sct.add(ct);
							 }
						 }
					 }
				}
			} else {
				ChangeType cts[] = ci.getChangeTypes();
				if (cts != null) {
					for (ChangeType ct: cts) {
						sct.add(ct);
					}
				}				
				cts = ci.getNestedChangeTypes();
				if (cts != null) {
					for (ChangeType ct: cts) {
						sct.add(ct);
					}
				}
				
			}	
		} else {
			for(ChangeItem cc: children) {
				Set<ChangeType> nested = getNestedChangeTypes(cc, path1, path2);
				if (nested != null) {
					for (ChangeType ct: nested) {
						sct.add(ct);
					}
				}
			}
		}
		return sct;
	}
	
}
