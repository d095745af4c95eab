/*
 * Builds the port-and-binding view of one matched WSDL change for the web client. get() finds the
 * Match with the requested id in the workset's cached Matches and builds a JSON tree from the
 * change's children: addProperty and putStandardProperties copy old and new values plus impacts
 * for the name, the target namespace, each PORT and each BINDING, and addBinding adds the sorted
 * operations with their input, output and fault impacts. A second pass then rewrites each property
 * through joToDiff, replacing old and new values with a diff tag and attaching a fixed impact
 * level and an explanation where the value changed. That second pass depends on the keys the first
 * pass creates.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.github.difflib.text.DiffRow;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdldiff.Explanation;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class GetWsdlMatchPorts {

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        JSONObject ret = new JSONObject();

        String id = (String) params.get("id");
        // Unlike GetWsdlMatch, a missing cache entry is an exception here, while an unknown id
        // becomes an "error" reply further down.
        Matches matches = (Matches) CacheWithAsyncDiskBacking.get(workset.getId() + ".MATCHES");
        if (matches == null) {
            throw new RuntimeException("Can't find the data");
        }

        // Only the first Match with the requested id is used; the break after filling "wsdl" ends
        // the search.
        for (Match m : matches.matches) {
            if (!StringUtils.isEqual(m.id, id)) {
                continue;
            }
            ChangeItem change = m.change;
            try (FileWriter fw = new FileWriter(change.getUuid() + ".change")) {
                fw.write(change.toString());
            }

            JSONObject wsdl = new JSONObject();
            addProperty(wsdl, "NAME", change);
            addProperty(wsdl, "TARGET_NAMESPACE", change);
            // A WSDL change can hold several PORT and BINDING children, so findAll gathers every
            // one of them in child order.
            List<ChangeItem> ports = findAll(change, "PORT");
            for (ChangeItem port : ports) {
                addPort(wsdl, port);
            }

            List<ChangeItem> bindings = findAll(change, "BINDING");
            for (ChangeItem binding : bindings) {
                addBinding(wsdl, binding);
            }
            ret.put("wsdl", wsdl);
            break;
        }

        // "wsdl" is only present when a Match was found, so its absence is the not-found signal.
        JSONObject wsdl = (JSONObject) ret.get("wsdl");
        if (wsdl == null) {
            ret.put("error", "Can't find this match: " + id);
            return ret;
        }
        // This key is the one addProperty wrote for TARGET_NAMESPACE; addProperty writes it even
        // when that child is missing, using the whole change's values instead.
        JSONObject tns = (JSONObject) wsdl.get("targetNamespace");
        // The aggregated "impact" is dropped and "ownOton" forced to OHOH, so a target namespace
        // difference is shown at that level regardless of the impacts computed for the change
        // item.
        tns.remove("impact");
        tns.put("ownOton", ImpactType.OHOH.toString());

        // joToDiff consumes "old" and "nue", so from here on the object carries only the diff
        // form; an explanation is added only when the values differ and formatExplanation returns
        // text.
        boolean isDifferent = joToDiff(tns);
        String val = Explanation.formatExplanation("INPUT", Explanation.WSDL_TNS_MISMATCH, ImpactType.OHOH);
        if (isDifferent && val != null) {
            tns.put("explanation", val);
        }

        // Port name, binding reference and location are each forced to FINE and get their own
        // mismatch explanation; these three keys are read without null checks because addPort
        // always creates them.
        JSONArray ports = (JSONArray) wsdl.get("ports");
        if (ports != null) {
            for (Object o : ports) {
                JSONObject jo = (JSONObject) o;

                JSONObject name = (JSONObject) jo.get("name");
                name.remove("impact");
                name.put("ownOton", ImpactType.FINE.toString());

                isDifferent = joToDiff(name);
                val = Explanation.formatExplanation("INPUT", Explanation.PORT_NAME_MISMATCH, ImpactType.FINE);
                if (isDifferent && val != null) {
                    name.put("explanation", val);
                }

                JSONObject bind = (JSONObject) jo.get("binding");
                bind.remove("impact");
                bind.put("ownOton", ImpactType.FINE.toString());

                isDifferent = joToDiff(bind);
                val = Explanation.formatExplanation("INPUT", Explanation.PORT_BINDING_MISMATCH, ImpactType.FINE);
                if (isDifferent && val != null) {
                    bind.put("explanation", val);
                }

                JSONObject loca = (JSONObject) jo.get("location");
                loca.remove("impact");
                loca.put("ownOton", ImpactType.FINE.toString());

                isDifferent = joToDiff(loca);
                val = Explanation.formatExplanation("INPUT", Explanation.PORT_LOCATION_MISMATCH, ImpactType.FINE);
                if (isDifferent && val != null) {
                    loca.put("explanation", val);
                }

            }
        }

        JSONArray bindings = (JSONArray) wsdl.get("bindings");
        if (bindings != null) {
            for (Object o : bindings) {
                JSONObject jo = (JSONObject) o;

                // Binding keys other than name come from addAllProperties, which only writes a key
                // for a child the binding has, hence the null checks; style, transport and SOAP
                // version are raised to OHOH while name and port type stay at FINE.
                JSONObject name = (JSONObject) jo.get("name");
                if (name != null) {
                    ImpactType it = ImpactType.FINE;
                    name.remove("impact");
                    name.put("ownOton", it.toString());

                    isDifferent = joToDiff(name);
                    val = Explanation.formatExplanation("INPUT", Explanation.BINDING_NAME_MISMATCH, it);
                    if (isDifferent && val != null) {
                        name.put("explanation", val);
                    }
                }

                JSONObject style = (JSONObject) jo.get("style");
                if (style != null) {
                    ImpactType it = ImpactType.OHOH;
                    style.remove("impact");
                    style.put("ownOton", it.toString());

                    isDifferent = joToDiff(style);
                    val = Explanation.formatExplanation("INPUT", Explanation.BINDING_STYLE_MISMATCH, it);
                    if (isDifferent && val != null) {
                        style.put("explanation", val);
                    }
                }

                JSONObject tr = (JSONObject) jo.get("transport");
                if (tr != null) {
                    ImpactType it = ImpactType.OHOH;
                    tr.remove("impact");
                    tr.put("ownOton", it.toString());

                    isDifferent = joToDiff(tr);
                    val = Explanation.formatExplanation("INPUT", Explanation.BINDING_TRANSPORT_MISMATCH, it);
                    if (isDifferent && val != null) {
                        tr.put("explanation", val);
                    }
                }

                JSONObject sv = (JSONObject) jo.get("soapVersion");
                if (sv != null) {
                    ImpactType it = ImpactType.OHOH;
                    sv.remove("impact");
                    sv.put("ownOton", it.toString());

                    isDifferent = joToDiff(sv);
                    val = Explanation.formatExplanation("INPUT", Explanation.SOAP_VER_MISMATCH, it);
                    if (isDifferent && val != null) {
                        sv.put("explanation", val);
                    }
                }

                JSONObject pt = (JSONObject) jo.get("portType");
                if (pt != null) {
                    ImpactType it = ImpactType.FINE;
                    pt.remove("impact");
                    pt.put("ownOton", it.toString());

                    isDifferent = joToDiff(pt);
                    val = Explanation.formatExplanation("INPUT", Explanation.BINDING_PORTTYPE_MISMATCH, it);
                    if (isDifferent && val != null) {
                        pt.put("explanation", val);
                    }
                }

                // Operation names are diffed after stripping namespace prefixes from both sides,
                // so the tag reflects local names only; a deleted operation overrides the impact
                // from calculateInputOutputImpact with "4-OHOH" and an added one with "2-FINE",
                // while changed or equal names keep it.
                JSONArray ops = (JSONArray) jo.get("operations");
                if (ops != null) {
                    for (Object oo : ops) {
                        JSONObject ojo = (JSONObject) oo;
                        JSONObject oname = (JSONObject) ojo.get("name");
                        removeNamespace(oname, "old");
                        removeNamespace(oname, "nue");
                        joToDiff(oname);
                        String tag = (String) oname.get("tag");
                        if (DiffRow.Tag.DELETE.toString().equals(tag)) {
                            ojo.put("inputOutputImpact", "4-OHOH"); // TOPDO hardcoded sucks. A lot.
                        }
                        if (DiffRow.Tag.INSERT.toString().equals(tag)) {
                            ojo.put("inputOutputImpact", "2-FINE"); // TOPDO hardcoded sucks. A lot.
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Strips everything up to and including the first "}", turning a qualified name such as
     * "{ns}getQuote" into "getQuote"; values without "}" are kept as they are, and a missing key
     * stays missing.
     */
    private static void removeNamespace(JSONObject oname, String name) {
        String val = (String) oname.get(name);
        if (val != null) {
            int n = val.indexOf("}");
            if (n >= 0) {
                val = val.substring(n + 1);
            }
            oname.put(name, val);
        }
    }

    /**
     * Replaces the "old" and "nue" entries with the diff of the two strings as computed by
     * DiffUtils, keeping only the first diff row: "ol" holds its old line, "tag" the row tag's
     * name, and "isDifferent" whether the tag is anything but EQUAL, which is also returned.
     * DiffUtils must return at least one row, since rows.get(0) is read unchecked.
     */
    private static boolean joToDiff(JSONObject jo) {
        String old = (String) jo.remove("old");
        String nue = (String) jo.remove("nue");
        List<DiffRow> rows = DiffUtils.diff(old, nue);
        DiffRow dr = rows.get(0);
        jo.put("ol", dr.getOldLine());
        jo.put("isDifferent", !DiffRow.Tag.EQUAL.equals(dr.getTag()));
        jo.put("tag", dr.getTag().name());
        return !DiffRow.Tag.EQUAL.equals(dr.getTag());
    }

    /**
     * Each port becomes an entry in the lazily created "ports" array; addProperty falls back to
     * the port's own values when it has no name, LOCATION or BINDING child, so all three keys are
     * always present.
     */
    private static void addPort(JSONObject wsdl, ChangeItem port) {
        JSONArray ports = (JSONArray) wsdl.get("ports");
        if (ports == null) {
            ports = new JSONArray();
            wsdl.put("ports", ports);
        }

        JSONObject po = new JSONObject();
        addProperty(po, "name", port);
        addProperty(po, "LOCATION", port);
        addProperty(po, "BINDING", port);
        ports.add(po);
    }

    /**
     * Builds one binding entry: every non-OPERATION child becomes a property, and each OPERATION
     * child becomes an entry with its own properties plus the impact found for its INPUT, OUTPUT
     * and FAULT children, where FAULT is rated with the output impact like a response.
     */
    private static void addBinding(JSONObject wsdl, ChangeItem binding) {
        JSONObject bo = new JSONObject();
        bo.put("id", binding.getUuid());
        addAllProperties(bo, binding, "OPERATION");
        addProperty(bo, "name", binding);

        JSONArray operations = new JSONArray();
        List<ChangeItem> ops = findAll(binding, "OPERATION");
        for (ChangeItem op : ops) {
            JSONObject opo = new JSONObject();
            opo.put("id", op.getUuid());
            addAllProperties(opo, op);
            addProperty(opo, "name", op);
            operations.add(opo);

            // findChild takes the first child with that path, so each of INPUT, OUTPUT and FAULT
            // is rated from a single child.
            ChangeItem input = findChild(op, "INPUT");
            if (input != null) {
                ImpactType highestImpact = input.getImpactForInput();
                opo.put("inputImpact", highestImpact.toString());
            }
            ChangeItem output = findChild(op, "OUTPUT");
            if (output != null) {
                ImpactType highestImpact = output.getImpactForOutput();
                opo.put("outputImpact", highestImpact.toString());
            }
            ChangeItem fault = findChild(op, "FAULT");
            if (fault != null) {
                ImpactType highestImpact = fault.getImpactForOutput();
                opo.put("faultImpact", highestImpact.toString());
            }

            // Runs after the three lookups because it combines the same children into the
            // operation's overall "inputOutputImpact".
            calculateInputOutputImpact(opo, input, output, fault);
        }

        // Operations are ordered case-insensitively by their old name, or by the new name for an
        // operation that only exists on the new side; this sort has to happen here, before get()
        // passes the names through joToDiff, which removes both "old" and "nue".
        Collections.sort((List) operations, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                //FIXME kludge here for the diff ops. Should be done in some structured way.
                JSONObject no1 = (JSONObject) o1.get("name");
                JSONObject no2 = (JSONObject) o2.get("name");
                String name1 = (String) no1.get("old");
                String name2 = (String) no2.get("old");
                if (name1 == null) {
                    name1 = (String) no1.get("nue");
                }
                if (name2 == null) {
                    name2 = (String) no2.get("nue");
                }
                return name1.compareToIgnoreCase(name2);
            }
        });

        bo.put("operations", operations);
        JSONArray ja = (JSONArray) wsdl.get("bindings");
        if (ja == null) {
            ja = new JSONArray();
            wsdl.put("bindings", ja);
        }
        ja.add(bo);
    }

    /**
     * Combines the input child's input impact with the output and fault children's output impacts
     * through nested ChangeItemUtils.highestImpact calls, passing null for absent children; if the
     * combined result is null the operation is reported as "1-OK".
     */
    private static void calculateInputOutputImpact(JSONObject opo, ChangeItem input, ChangeItem output, ChangeItem fault) {
        ImpactType operationImpact = ChangeItemUtils.highestImpact(
                input != null ? input.getImpactForInput() : null,
                ChangeItemUtils.highestImpact(
                        output != null ? output.getImpactForOutput() : null,
                        fault != null ? fault.getImpactForOutput() : null));
        opo.put("inputOutputImpact", operationImpact != null ? operationImpact.toString() : "1-OK");
    }

    /**
     * Exceptions are matched against the raw child path before camelizing, such as "OPERATION"
     * from addBinding; each remaining child is stored under its camelized path, and a later child
     * with the same path replaces an earlier one.
     */
    private static void addAllProperties(JSONObject bo, ChangeItem c, String... exceptions) {
        List<ChangeItem> children = c.getChildren();
        for (ChangeItem ci : children) {
            if (StringUtils.isIn(ci.getPath(), exceptions)) {
                continue;
            }
            String propertyName = AJAXUtils.camelize(ci.getPath());
            JSONObject ret = new JSONObject();
            putStandardProperties(ret, ci);
            bo.put(propertyName, ret);
        }
    }

    /**
     * Collects every direct child whose path equals name, in child order, and returns an empty
     * list when none match.
     */
    private static List<ChangeItem> findAll(ChangeItem change, String name) {
        List<ChangeItem> ret = new ArrayList<>();
        List<ChangeItem> children = change.getChildren();
        for (ChangeItem ci : children) {
            if (StringUtils.isEqual(ci.getPath(), name)) {
                ret.add(ci);
            }
        }
        return ret;
    }

    /**
     * Returns the first direct child whose path equals name, or null; grandchildren are not
     * searched.
     */
    private static ChangeItem findChild(ChangeItem change, String name) {
        List<ChangeItem> children = change.getChildren();
        for (ChangeItem ci : children) {
            if (StringUtils.isEqual(ci.getPath(), name)) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Adds a property for the given child under the change. Will add the new
     * property to the wsdl json. If the property doesn't exist, creates one
     * anyway.
     */
    private static JSONObject addProperty(JSONObject wsdl, String childName, ChangeItem change) {
        JSONObject ret = new JSONObject();
        ChangeItem found = null;
        List<ChangeItem> children = change.getChildren();
        for (ChangeItem ci : children) {
            if (StringUtils.isEqual(ci.getPath(), childName)) {
                found = ci;
                break;
            }
        }

        if (found != null) {
            putStandardProperties(ret, found);
        } else { // missing child, it was likely deleted, so we use the parent's values
            putStandardProperties(ret, change);
        }

        String propertyName = AJAXUtils.camelize(childName);
        wsdl.put(propertyName, ret);
        return ret;
    }

    /**
     * Writes the aggregated impact (highest of input and output impact) as both "impact" and
     * "oton" and the item's own impact as both "ownImpact" and "ownOton"; get() later drops
     * "impact" and overwrites "ownOton" for the fields it post-processes.
     */
    private static void putStandardProperties(JSONObject ret, ChangeItem ci) {
        ret.put("old", ci.getOldValue());
        ret.put("nue", ci.getNewValue());
        ImpactType highestImpact = ChangeItemUtils.highestImpact(ci.getImpactForInput(), ci.getImpactForOutput());
        ret.put("impact", highestImpact.toString());
        ret.put("oton", highestImpact.toString());
        highestImpact = ChangeItemUtils.highestImpact(ci.getOwnImpactForInput(), ci.getOwnImpactForOutput());
        ret.put("ownImpact", highestImpact.toString());
        ret.put("ownOton", highestImpact.toString());
    }

}
