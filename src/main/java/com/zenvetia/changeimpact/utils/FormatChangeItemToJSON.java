/*
 * Renders a ChangeItem diff tree as a JSON object of nested nodes that carry type, old and new
 * values, impacts and explanations. A formatter is set up through the factory methods or setters,
 * and then format walks the tree with the recursive innerFormat. During a pass, shared state lives
 * in fields: the input/output direction, the referenced items already expanded, and the stashed
 * object of the kept operation. With an operation uuid set, format first renders that operation's
 * request, response and fault on their own, then the whole tree with messages unexpanded and
 * operations childless. Short format drops unchanged children, except some context around changes.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdldiff.Explanation;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.AJAXUtils;

import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class FormatChangeItemToJSON {

	private ChangeItem top;

	/**
	 * Uuids of referenced items already expanded in the current pass; a later child pointing at
	 * one of them gets a stub from referenceToJSON instead.
	 */
	private Set<String> seenRefs = new HashSet<String>();
	/**
	 * Picks input or output impacts; innerFormat switches it on INPUT, OUTPUT and FAULT nodes.
	 */
	private boolean isInput;

	/**
	 * Paths whose node is emitted without its children.
	 */
	private Set<String> stopAt = new HashSet<String>();
	private String keepOperationId;
	/**
	 * Full JSON of the kept operation, children included, caught by innerFormat at the OPERATION
	 * node with that uuid; format adds the request, response, fault and operation keys only when
	 * it is set.
	 */
	private JSONObject keepOperationIdObject;
	private boolean isShortFormat;
	/**
	 * When set, a node whose path is not listed is dropped with its whole subtree; the "..."
	 * spacer is exempt.
	 */
	private String[] onlyIncludeTheseOrDirectChildren;

	/**
	 * Child paths left out entirely, subtree included.
	 */
	private Set<String> skips = new HashSet<>();

	public FormatChangeItemToJSON(ChangeItem top) {
		this.top = top;
	}

	public JSONObject format(ChangeItem wd) {
		JSONObject formattedInput = null;
		JSONObject formattedOutput = null;
		JSONObject formattedFault = null;
		// The messages are those of the kept operation, not the first ones in the whole tree.
		ChangeItem op = keepOperationId != null ? AJAXUtils.scanForOpId(wd, keepOperationId) : null;
		if (op != null) {
			ChangeItem input = findByPath(op, "INPUT");
			if (input != null) {
				// Each message pass starts with an empty seenRefs, so a type shared by two
				// messages is expanded in both rather than stubbed in the second.
				seenRefs = new HashSet<String>();
				formattedInput = innerFormat(input);
			}
			ChangeItem output = findByPath(op, "OUTPUT");
			if (output != null) {
				seenRefs = new HashSet<String>();
				formattedOutput = innerFormat(output);
			}
			ChangeItem fault = findByPath(op, "FAULT");
			if (fault != null) {
				seenRefs = new HashSet<String>();
				formattedFault = innerFormat(fault);
			}
		}

		seenRefs = new HashSet<String>();
		// Adding the message paths keeps the main pass from expanding messages already rendered
		// above; they stay in stopAt for later calls.
		if (keepOperationId != null) {
			stopAt.add("INPUT");
			stopAt.add("OUTPUT");
			stopAt.add("FAULT");
		}
		JSONObject formatted = innerFormat(wd);

		JSONObject result = new JSONObject();
		// keepOperationIdObject is filled during the innerFormat call above, so this check must
		// come after it.
		if (keepOperationIdObject != null) {
			if (formattedInput != null) {
				result.put("request", formattedInput);
			}
			if (formattedOutput != null) {
				result.put("response", formattedOutput);
			}
			if (formattedFault != null) {
				result.put("fault", formattedFault);
			}
			result.put("operation", keepOperationIdObject);
		}
		result.put("wsdl", formatted);

		return result;
	}

	/**
	 * Depth-first, pre-order search returning the first node whose path equals type, or null.
	 */
	private ChangeItem findByPath(ChangeItem wd, String type) {
		if (type.equals(wd.getPath())) {
			return wd;
		}

		for (ChangeItem c : wd.getChildren()) {
			ChangeItem found = findByPath(c, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private JSONObject innerFormat(ChangeItem wd) {
		// In short format an unchanged boolean leaf, true to true or false to false, returns null,
		// so its parent drops it.
		if (isShortFormat && wd.getChildren().isEmpty()) {
			if ("true".equals(wd.getOldValue()) && "true".equals(wd.getNewValue())) {
				return null;
			}
			if ("false".equals(wd.getOldValue()) && "false".equals(wd.getNewValue())) {
				return null;
			}
		}

		JSONObject ret = new JSONObject();

		String path = wd.getPath();

		if (onlyIncludeTheseOrDirectChildren != null) {
			boolean skip = true;
			for (String oi : onlyIncludeTheseOrDirectChildren) {
				if (path.equals(oi)) {
					skip = false;
					break;
				}
			}

			if ("...".equals(path)) {
				skip = false;
			}

			if (skip) {
				return null;
			}
		}

		// MIN-OCCURS and MAX-OCCURS children become this node's properties rather than children.
		// For example, a MAX-OCCURS going from "1" to "unbounded" gives maxOccursOld "1" and
		// maxOccursNue the infinity sign.
		for (ChangeItem c : wd.getChildren()) {
			if ("MIN-OCCURS".equals(c.getPath())) {
				JSONObject props = (JSONObject) ret.get("properties");
				if (props == null) {
					props = new JSONObject();
					ret.put("properties", props);
				}
				props.put("minOccursOld", c.getOldValue());
				props.put("minOccursNue", c.getNewValue());
			}
			if ("MAX-OCCURS".equals(c.getPath())) {
				JSONObject props = (JSONObject) ret.get("properties");
				if (props == null) {
					props = new JSONObject();
					ret.put("properties", props);
				}
				props.put("maxOccursOld", orInfinity(c.getOldValue()));
				props.put("maxOccursNue", orInfinity(c.getNewValue()));
			}
		}

		ret.put("uuid", wd.getUuid());

		ret.put("type", path);

		ret.put("old", wd.getOldValue());
		ret.put("nue", wd.getNewValue());

		// The direction holds for this node's subtree only; the nodes after it get the outer one back.
		boolean outerIsInput = this.isInput;
		if ("INPUT".equals(wd.getPath())) {
			this.isInput = true;
		} else if ("OUTPUT".equals(wd.getPath())) {
			this.isInput = false;
		} else if ("FAULT".equals(wd.getPath())) {
			this.isInput = false;
		}

		setImpactToJson(ret, wd, isInput);

		Explanation exp = wd.getExplanation();
		ImpactType ownOton = isInput ? wd.getOwnImpactForInput() : wd.getOwnImpactForOutput();
		// The explanation is added only when one exists and the own impact in the current
		// direction is not OK, worded for that direction.
		if (exp != null && !ImpactType.OK.equals(ownOton)) {
			String val = Explanation.formatExplanation(isInput ? "INPUT" : "OUTPUT", exp, ownOton);
			if (val != null) {
				ret.put("explanation", val);
			}
		}

		Set<ChangeType> nestedChanges = new HashSet<>();

		// Children are rendered only when the node has any and its path is not in stopAt;
		// otherwise the children key is absent.
		if (wd.getChildren().size() > 0 && (stopAt == null || !stopAt.contains(path))) {
			JSONArray children = new JSONArray();

			// The two latest unchanged siblings, used in short format to show one item of context
			// before a change and a "..." spacer for the run before it.
			ChangeItem previousPreviousNonChanged = null;
			ChangeItem previousNonChanged = null;
			boolean inEllipsis = false;
			Set<ChangeItem> addedAlready = new HashSet<>();
			for (int n = 0; n < wd.getChildren().size(); n++) {
				ChangeItem c = wd.getChildren().get(n);
				if (skips.contains(c.getPath())) {
					continue;
				}
				if ("MIN-OCCURS".equals(c.getPath()) || "MAX-OCCURS".equals(c.getPath())) {
					continue;
				}
				// A child with neither an old nor a new value has nothing to show.
				if (c.getOldValue() == null && c.getNewValue() == null) {
					continue;
				}
				// Structural flags that are false on both sides are left out.
				if ("false".equals(c.getOldValue()) && "false".equals(c.getNewValue())) {
					String p = c.getPath();
					if (StringUtils.isIn(p,
							"NILLABLE",
							"ABSTRACT",
							"UNIQUE",
							"GROUP",
							"SEQUENCE",
							"ALL",
							"CHOICE",
							"RESTRICTION",
							"LIST",
							"UNION",
							"URL_ENCODED",
							"URL_REPLACEMENT",
							"FAULT"
					)) {

						continue;
					}
				}

				JSONObject cret = null;

				ChangeItem ref = c.getRef();
				// The first time a target uuid is met in this pass, the reference is expanded in
				// full. The uuid is recorded before recursing, so a reference back to an item
				// still being expanded becomes a stub.
				if (ref != null) {
					if (!seenRefs.contains(ref.getUuid())) {
						seenRefs.add(ref.getUuid());
						cret = innerFormat(ref);
					} else {
						cret = referenceToJSON(ref);
					}
				} else {
					cret = innerFormat(c);
				}

				if (cret != null) {
					boolean hasChange = false;

					// A child counts as changed if any own or nested change type is not NO_CHANGE;
					// a null array counts as none.
					ChangeType[] changeTypes = c.getChangeTypes();
					if (changeTypes != null) {
						for (ChangeType ct : changeTypes) {
							if (!ChangeType.NO_CHANGE.equals(ct)) {
								hasChange = true;
							}
						}
					}
					changeTypes = c.getNestedChangeTypes();
					if (changeTypes != null) {
						for (ChangeType ct : changeTypes) {
							if (!ChangeType.NO_CHANGE.equals(ct)) {
								hasChange = true;
							}
						}
					}

					// Long format keeps every child that rendered to non-null.
					if (!isShortFormat) {
						if (cret != null) {
							children.add(cret);
							addedAlready.add(c);

							Set<ChangeType> nc = ChangeItemUtils.collectNestedChangeTypes(c);
							nestedChanges.addAll(nc);
						}
					} else {
						// In short format only SEQUENCE and MESSAGE parents keep context; under
						// other parents unchanged children are dropped. Trace under a SEQUENCE
						// with unchanged U1, U2, U3 then changed C: U1 is added as first
						// unchanged, U2 adds a "..." spacer and sets inEllipsis, U3 is only
						// tracked, then C adds U3 and itself, giving U1, ..., U3, C.
						if (hasChange) {
							if (hasToShowContext(wd)) {
								if (previousPreviousNonChanged != null && !inEllipsis) {
									if (!addedAlready.contains(previousPreviousNonChanged)) {
										ChangeItem spacer = new ChangeItem("...", "", "", (Explanation) null, null, null,
												ChangeType.NO_CHANGE);
										JSONObject jo = innerFormat(spacer);
										if (jo != null) {
											children.add(jo);
											inEllipsis = true;
										}
									}
								}
							}

							if (hasToShowContext(wd)) {
								if (previousNonChanged != null) {
									if (!addedAlready.contains(previousNonChanged)) {
										JSONObject jo = innerFormat(previousNonChanged);
										if (jo != null) {
											children.add(jo);
											addedAlready.add(previousNonChanged);
										}
									}
								}
							}
							if (cret != null) {
								children.add(cret);
								addedAlready.add(c);

								Set<ChangeType> nc = ChangeItemUtils.collectNestedChangeTypes(c);
								nestedChanges.addAll(nc);
							}
							// Clearing the trackers makes the next unchanged sibling show again as
							// trailing context.
							previousPreviousNonChanged = null;
							previousNonChanged = null;
							inEllipsis = false;
						} else {
							boolean minMax = c.getPath().equals("MIN-OCCURS") || c.getPath().equals("MAX-OCCURS");
							if (hasToShowContext(wd)) {
								if (previousNonChanged == null) {
									if (!addedAlready.contains(c)) {
										// verwerk de huidige
										JSONObject jo = innerFormat(c);
										if (jo != null) {
											children.add(jo);
											addedAlready.add(c);
										}
									}
								}
							}
							if (minMax) {
								previousNonChanged = null;
							} else {
								previousPreviousNonChanged = previousNonChanged;
								previousNonChanged = c;
							}
						}

						// An unchanged tracked item that was not shown opens a spacer; inEllipsis
						// limits this to one per run.
						if (hasToShowContext(wd)) {
							if (previousNonChanged != null && !inEllipsis) {
								if (!addedAlready.contains(previousNonChanged)) {
									ChangeItem spacer = new ChangeItem("...", "", "", (Explanation) null, null, null,
											ChangeType.NO_CHANGE);
									JSONObject jo = innerFormat(spacer);
									if (jo != null) {
										children.add(jo);
										inEllipsis = true;
									}
								}
							}
						}

					}
				}
			}

			ret.put("children", children);
		}
		this.isInput = outerIsInput;

		// When an operation uuid is set, every OPERATION node returns as a shallow copy without
		// children. The matching one is also stashed with its children for format.
		if (keepOperationId != null && "OPERATION".equals(ret.get("type"))) {
			if (keepOperationId.equals(ret.get("uuid"))) {
				keepOperationIdObject = ret;
			}
			JSONObject clone = new JSONObject();
			for (String key : ret.keySet()) {
				if ("children".equals(key)) {
					continue;
				}
				clone.put(key, ret.get(key));
			}

			return clone;
		}

		return ret;
	}

	/**
	 * "unbounded" becomes the infinity sign; any other value, null included, passes through.
	 */
	private Object orInfinity(String v) {
		if ("unbounded".equals(v)) {
			return "\u221E";
		}

		return v;
	}

	/**
	 * Stub for an already expanded reference: its own fresh tsid uuid, the target uuid under ref,
	 * empty properties, and ownOtonImpact overwritten with the total impact.
	 */
	private JSONObject referenceToJSON(ChangeItem ref) {
		JSONObject rjo = new JSONObject();
		rjo.put("type", ref.getPath());
		rjo.put("uuid", RandomUtils.tsid());
		rjo.put("ref", ref.getUuid());

		rjo.put("old", ref.getOldValue());
		rjo.put("nue", ref.getNewValue());

		rjo.put("properties", new JSONObject());

		setImpactToJson(rjo, ref, isInput);
		rjo.put("ownOtonImpact", rjo.get("otonImpact"));

		return rjo;
	}

	/**
	 * Public entry that uses input-direction impacts.
	 */
	public static void setImpactToJson(JSONObject ret, ChangeItem diff) {
		setImpactToJson(ret, diff, true);
	}

	/**
	 * Writes own and total impact for the chosen direction, with "-" for a missing value.
	 */
	private static void setImpactToJson(JSONObject ret, ChangeItem diff, boolean isInput) {
		ImpactType own = isInput ? diff.getOwnImpactForInput() : diff.getOwnImpactForOutput();
		ImpactType oton = isInput ? diff.getImpactForInput() : diff.getImpactForOutput();
		ret.put("ownOtonImpact", own != null ? own.toString() : "-");
		ret.put("otonImpact", oton != null ? oton.toString() : "-");
	}

	/**
	 * Parents whose unchanged children keep context in short format.
	 */
	private boolean hasToShowContext(ChangeItem wd) {
		return wd.getPath().equals("SEQUENCE") || wd.getPath().equals("MESSAGE");
	}

	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}

	/**
	 * Replaces earlier stop paths with this one; a null argument leaves a set holding only null.
	 */
	public void setStopAt(String stopAt) {
		this.stopAt = new HashSet<String>();
		this.stopAt.add(stopAt);
	}

	public void setStopAtKeep(String uuid) {
		this.keepOperationId = uuid;
	}

	public void setShortFormat(boolean isShortFormat) {
		this.isShortFormat = isShortFormat;
	}

	public void setOnlyIncludeTheseOrDirectChildren(String... onlyInclude) {
		this.onlyIncludeTheseOrDirectChildren = onlyInclude;
	}

	/**
	 * Depth-first search over rendered JSON that removes the first node of the given type from its
	 * parent's children array and returns it, or null when none matches.
	 */
	private JSONObject findAndCut(JSONObject jo, String type) {
		JSONArray children = (JSONArray) jo.get("children");
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				JSONObject co = (JSONObject) children.get(i);
				if (type.equals(co.get("type"))) {
					children.remove(i);
					return co;
				}
				JSONObject found = findAndCut(co, type);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * With an operation uuid: short format, that operation's messages pulled out by format, and no
	 * single stop path. Without one: full format stopping at every operation.
	 */
	public static FormatChangeItemToJSON getFormatterForOperation(ChangeItem top, String opid) {
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(top);
		fmt.setInput(true);
		fmt.setStopAt(opid != null ? null : "OPERATION");
		fmt.setStopAtKeep(opid != null ? opid : null);
		fmt.setShortFormat(opid != null);
		return fmt;
	}

	/**
	 * Full format, stopping at nodes whose path is type.
	 */
	public static FormatChangeItemToJSON getFormatterForType(ChangeItem top, String type) {
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(top);
		fmt.setInput(true);
		fmt.setStopAt(type);
		fmt.setShortFormat(false);
		return fmt;
	}

	/**
	 * Full format stopping at operations, with PORT_TYPE children left out.
	 */
	public static FormatChangeItemToJSON getFormatterForWsdlMatch(ChangeItem top) {
		FormatChangeItemToJSON fmt = new FormatChangeItemToJSON(top);
		fmt.setInput(true);
		fmt.setStopAt("OPERATION");
		fmt.setShortFormat(false);
		fmt.addSkip("PORT_TYPE");
		return fmt;
	}

	private void addSkip(String nodeName) {
		skips.add(nodeName);
	}
}
