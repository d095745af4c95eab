package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.github.difflib.text.DiffRow;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.PayloadCacheUtils;
import com.zenvetia.changeimpact.utils.PayloadLineDiff;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdldiff.Explanation;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.w3c.dom.Document;

/**
 * Build the JSON for the payload diff and the explanation list.
 */
public class BuildPayloadAndExplanationJson implements Callable<JSONObject> {

    /**
     * WorkSet params
     */
    private Workset workset;
    /**
     * The WSDL part being analized
     */
    private String id;
    /**
     * The operation name
     */
    private String opid;
    /**
     * The payload type (must be request, response or fault)
     */
    private String payload;
    /**
     * Do we show only the changes or the whole payload (BREAKING means change/explanation only for breaking changes)
     */
    private GetWsdlPayloadDiff.DIFF_FORMAT showonlychanges;

    /**
     * Cache key for storing it in the workset after it has been build
     */
    private String cacheKey;

    /**
     * Default constructor
     *
     * @param workset         The workset params
     * @param id              The WSDL part being analized
     * @param opid            The operation name
     * @param payload         The payload type (must be request, response or fault)
     * @param showonlychanges Do we show only the changes or the whole payload (BREAKING means change/explanation only
     *                        for breaking changes)
     * @param cacheKey        Cache key for storing the resulting JSONObject in the workset after it has been build
     */
    public BuildPayloadAndExplanationJson(Workset workset, String id, String opid, String payload, GetWsdlPayloadDiff.DIFF_FORMAT showonlychanges, String cacheKey) {
        this.workset = workset;
        this.id = id;
        this.opid = opid;
        this.payload = payload;
        this.showonlychanges = showonlychanges;
        this.cacheKey = cacheKey;
    }

    /**
     * Runs on a worker thread; the result is cached and returned. Reads workset, id, opid, payload
     * and the format only.
     */
    @Override
    public JSONObject call() throws Exception {
        JSONObject ret = new JSONObject();

        GetWsdlPayloadDiff.PortTypeBindingOperation foundOld = null;
        String oldPayload = null;
        JSONObject oldPayloads = new JSONObject();
        ret.put("old", oldPayloads);
        GetWsdlPayloadDiff.PortTypeBindingOperation foundNew = null;
        String nuePayload = null;
        JSONObject nuePayloads = new JSONObject();
        ret.put("nue", nuePayloads);

        //Generate the old and new payloads..
        Future<JSONObject> oldPayloadDescriptorFuture = PayloadCacheUtils.getOrGeneratePayload(workset, id, opid, payload, "old");
        // Both generations are requested before either get(), so the two can overlap instead of
        // running one after the other.
        Future<JSONObject> newPayloadDescriptorFuture = PayloadCacheUtils.getOrGeneratePayload(workset, id, opid, payload, "new");

        //Now waits for the both completions, then gets the result..
        JSONObject oldPayloadDescriptor = oldPayloadDescriptorFuture.get();
        JSONObject newPayloadDescriptor = newPayloadDescriptorFuture.get();

        // The descriptor is expected to always hold a portBindingOp; only its bindingOperation may
        // be null, which means the operation is absent on that side.
        foundOld = (GetWsdlPayloadDiff.PortTypeBindingOperation) oldPayloadDescriptor.get("portBindingOp");
        if (foundOld.bindingOperation != null) {
            //If we have the binding operation itself, then we get the actual payload
            String oldFileName = (String) oldPayloadDescriptor.get("tmpName");
            // A missing tmpName leaves the payload null, so this side then counts as having no
            // payload.
            if (oldFileName != null) {
                Document oldXml = XMLUtils.parseXML(new File(oldFileName));
                oldPayload = XMLUtils.formatXML(oldXml);
            }
        }
        foundNew = (GetWsdlPayloadDiff.PortTypeBindingOperation) newPayloadDescriptor.get("portBindingOp");
        if (foundNew.bindingOperation != null) {
            //If we have the binding operation itself, then we get the actual payload
            String newFileName = (String) newPayloadDescriptor.get("tmpName");
            if (newFileName != null) {
                Document newXml = XMLUtils.parseXML(new File(newFileName));
                nuePayload = XMLUtils.formatXML(newXml);
            }
        }
        // Added means only the new side has a payload, removed means only the old side has one.
        // Both false when both or neither exist.
        boolean isNewOperation = oldPayload == null && nuePayload != null;
        boolean isDeletedOperation = oldPayload != null && nuePayload == null;

        if ("request".equals(payload)) {
            //Check if the SOAP-ACTION and the MEP are identical..
            String oldSoapAction = foundOld.bindingOperation != null ? foundOld.bindingOperation.getSoapAction() : "";
            String nueSoapAction = foundNew.bindingOperation != null ? foundNew.bindingOperation.getSoapAction() : "";
            // The SOAP action row is emitted when at least one side has a non-empty action, even
            // if both are equal.
            if (StringUtils.isNotNullOrEmpty(oldSoapAction) || StringUtils.isNotNullOrEmpty(nueSoapAction)) {
                List<DiffRow> rows = DiffUtils.diff(oldSoapAction, nueSoapAction);
                JSONObject sa = new JSONObject();
                // Only the first diff row is read, since each side here is a single value.
                sa.put("ol", rows.get(0).getOldLine());
                sa.put("tag", rows.get(0).getTag().name());
                sa.put("isDifferent", !DiffRow.Tag.EQUAL.equals(rows.get(0).getTag()));
                // OHOH only when the values differ and the operation exists on both sides; an
                // added or removed operation always reports OK.
                sa.put("oton", (!DiffRow.Tag.EQUAL.equals(rows.get(0).getTag())) && !isNewOperation && !isDeletedOperation ? ImpactType.OHOH.toString() : ImpactType.OK.toString());
                sa.put("ownOton", (!DiffRow.Tag.EQUAL.equals(rows.get(0).getTag())) && !isNewOperation && !isDeletedOperation ? ImpactType.OHOH.toString() : ImpactType.OK.toString());
                if (!DiffRow.Tag.EQUAL.equals(rows.get(0).getTag()) && !isNewOperation && !isDeletedOperation) {
                    String val = Explanation.formatExplanation("INPUT", Explanation.SOAPACTION_MISMATCH, ImpactType.OHOH);
                    if (val != null) {
                        sa.put("explanation", val);
                    }
                }
                ret.put("soapAction", sa);
            }

            String oldMEP = foundOld.portTypeOperation != null ? foundOld.portTypeOperation.getMessageExchangePattern() : "";
            String nueMEP = foundNew.portTypeOperation != null ? foundNew.portTypeOperation.getMessageExchangePattern() : "";
            // Unlike the SOAP action, the MEP row is emitted only when the two patterns differ.
            if (!StringUtils.isEqual(oldMEP, nueMEP)) {
                List<DiffRow> rows = DiffUtils.diff(oldMEP, nueMEP);
                JSONObject mep = new JSONObject();
                mep.put("ol", rows.get(0).getOldLine());
                mep.put("tag", rows.get(0).getTag().name());
                mep.put("isDifferent", !DiffRow.Tag.EQUAL.equals(rows.get(0).getTag()));
                mep.put("oton", (!DiffRow.Tag.EQUAL.equals(rows.get(0).getTag())) && !isNewOperation && !isDeletedOperation ? ImpactType.OHOH.toString() : ImpactType.OK.toString());
                mep.put("ownOton", (!DiffRow.Tag.EQUAL.equals(rows.get(0).getTag())) && !isNewOperation && !isDeletedOperation ? ImpactType.OHOH.toString() : ImpactType.OK.toString());
                if (!isNewOperation && !isDeletedOperation) {
                    String val = Explanation.formatExplanation("INPUT", Explanation.MEP_MISMATCH, ImpactType.OHOH);
                    if (val != null) {
                        mep.put("explanation", val);
                    }
                }
                ret.put("MEP", mep);
            }
        }//end of request based stuff (the and/or for soapaction vs mep).

        //Explanations per element id, filled while building the tree and used by the payload diff
        Map<String, List<GetWsdlPayloadDiff.ExplanationAndImpact>> allElementsExplanations = new HashMap<String, List<GetWsdlPayloadDiff.ExplanationAndImpact>>();
        /**
         * The requests and responses (if any) for this operation
         */
        ret.put("hasRequest", (foundOld.bindingOperation != null && foundOld.bindingOperation.getInput() != null) || (foundNew.bindingOperation != null && foundNew.bindingOperation.getInput() != null));
        ret.put("hasOldRequest", (foundOld.bindingOperation != null && foundOld.bindingOperation.getInput() != null));
        ret.put("hasNewRequest", (foundNew.bindingOperation != null && foundNew.bindingOperation.getInput() != null));
        ret.put("hasResponse", (foundOld.bindingOperation != null && foundOld.bindingOperation.getOutput() != null) || (foundNew.bindingOperation != null && foundNew.bindingOperation.getOutput() != null));
        ret.put("hasOldResponse", (foundOld.bindingOperation != null && foundOld.bindingOperation.getOutput() != null));
        ret.put("hasNewResponse", (foundNew.bindingOperation != null && foundNew.bindingOperation.getOutput() != null));
        ret.put("hasFault", (foundOld.bindingOperation != null && foundOld.bindingOperation.getFault() != null) || (foundNew.bindingOperation != null && foundNew.bindingOperation.getFault() != null));

        // The change tree is taken from the new side's descriptor only.
        ChangeItem foundOperation = (ChangeItem) newPayloadDescriptor.get("foundOperation");
        JSONArray explanations = null;
        if (foundOperation != null) {
            // This also fills allElementsExplanations, which generatePayloadDiff reads below, so
            // it must run first.
            explanations = formatExplanations(workset, foundOperation, payload, allElementsExplanations, showonlychanges);
        } else {
            //If no explanation list (probably no differences at all), then empty array ..
            explanations = new JSONArray();
        }
        ret.put("tree", explanations);
        // Guarantees the tree holds at least one row. A fault with no changes gets empty text
        // rather than the no-differences message.
        if (explanations.isEmpty()) {
            //The payload have no differences whatsoever, so no point
            //of attempting a diffing..
            //Or this is the request/response/fault for a new/deleted op...
            JSONObject el = new JSONObject();
            if (oldPayload == null && nuePayload != null) {
                el.put("ol", "This is an added operation. Old client is not calling it and is not impacted by it.");
                el.put("nl", el.get("ol"));
            } else if (oldPayload != null && nuePayload == null) {
                el.put("ol", "This is a removed operation. Old client fails if it calls it.");
                el.put("nl", el.get("ol"));
            } else if ("fault".equals(payload)) {
                el.put("ol", "");
                el.put("nl", "");
            } else {
                el.put("ol", "(The old and new payloads have no differences)");
                el.put("nl", el.get("ol"));
            }
            explanations.add(el);
        }

        List<PayloadLine> oldPayloadLinesList = Collections.emptyList();
        if (oldPayload != null) {
            oldPayloadLinesList = DiffUtils.splitPayload(oldPayload);
        }
        List<PayloadLine> nuePayloadLinesList = Collections.emptyList();
        if (nuePayload != null) {
            nuePayloadLinesList = DiffUtils.splitPayload(nuePayload);
        }
        JSONArray diff = generatePayloadDiff(oldPayloadLinesList, nuePayloadLinesList, showonlychanges, allElementsExplanations);
        ret.put("diff", diff);

        //Put the result into the cache so we don't have to process it over again each and everytime..
        CacheWithAsyncDiskBacking.put(workset.getId() + "." + cacheKey, ret);

        //Changes have been made to workset, so persist it out as state
        workset.saveState();

        return ret;
    }

    /**
     * Iterate over the explanation list of a specific direction (input, output or fault)
     *
     * @param workset             The workset params
     * @param foundOperation      The operation being explained
     * @param payload             The payload type (request, response, fault)
     * @param allElementExplanations The list of every explanation for every xsd/wsdl element
     * @param diffFormat          Do we show only the changes or the whole payload (BREAKING means change/explanation only for breaking changes)
     * @return The recorded differences as a JSONArray
     */
    private static JSONArray formatExplanations(Workset workset, ChangeItem foundOperation, String payload, Map<String, List<GetWsdlPayloadDiff.ExplanationAndImpact>> allElementExplanations, GetWsdlPayloadDiff.DIFF_FORMAT diffFormat) {
        // Any payload other than request or response is treated as FAULT.
        String direction = StringUtils.isEqual(payload, "request") ? "INPUT" : (StringUtils.isEqual(payload, "response") ? "OUTPUT" : "FAULT");
        ChangeItem dir = foundDirection(foundOperation, direction);
        int offset = 0;
        JSONArray explanations = new JSONArray();
        if (dir != null) {
            // The top call passes null ancestor ids and a null explanation list; the first item
            // with an id creates the list.
            addExplanations(workset, offset, explanations, dir, direction, allElementExplanations, null, diffFormat, null, null);
        }
        return explanations;
    }

    /**
     * Compute the differences for a specific change item and its children and register them in a master
     * explanation list during the recursion
     *
     * @param workset              The workset params
     * @param offset               The offset for indentation
     * @param explanations         The computed explanations (new ones are appended)
     * @param ci                   The change item being checked
     * @param direction            The direction (INPUT, OUTPUT, FAULT)
     * @param allElementExplanations The list of every explanation for every xsd/wsdl element
     * @param elementExplanations  The explanations for this element (and all its ancestors)
     * @param diffFormat           Do we show only the changes or the whole payload (BREAKING means change/explanation only for breaking changes)
     * @param parentOldId          The ComplexType/xsd:element/child that will be identified as the parent of this new explanation (the old version)
     * @param parentNewId          The ComplexType/xsd:element/child that will be identified as the parent of this new explanation (the new version)
     */
    private static void addExplanations(Workset workset, int offset, JSONArray explanations, ChangeItem ci, String direction, Map<String, List<GetWsdlPayloadDiff.ExplanationAndImpact>> allElementExplanations, List<GetWsdlPayloadDiff.ExplanationAndImpact> elementExplanations, GetWsdlPayloadDiff.DIFF_FORMAT diffFormat, String parentOldId, String parentNewId) {
        // OUTPUT and FAULT both use the output impact; only INPUT uses the input impact.
        ImpactType oton = StringUtils.isEqual(direction, "INPUT") ? ci.getImpactForInput() : ci.getImpactForOutput();
        String oldId = ci.getOldId();
        String newId = ci.getNewId();
        // An item without ids shares its nearest ancestor's ids and explanation list, so its
        // explanations attach to that ancestor's payload line.
        if (oldId == null && newId == null) {
            //Inherit (or not) from parent(s)
            oldId = parentOldId;
            newId = parentNewId;
        } else {
            //Create a new flag for this element (and its children)
            String key = ((oldId != null ? oldId : "") + (newId != null ? newId : ""));
            //We must record the (sub) explanations for the byId computing
            elementExplanations = new ArrayList<GetWsdlPayloadDiff.ExplanationAndImpact>();
            allElementExplanations.put(key, elementExplanations);
        }
        // BREAKING keeps only OHOH items; other formats keep FINE, OHOH and INFO. Items with any
        // other impact are not output, but their children are still visited.
        boolean breakingFormatAndBreakingChange =
                GetWsdlPayloadDiff.DIFF_FORMAT.BREAKING.equals(diffFormat) &&
                        (ImpactType.OHOH.equals(oton));
        boolean nonBreakingFormatAndAnyChange =
                !GetWsdlPayloadDiff.DIFF_FORMAT.BREAKING.equals(diffFormat) &&
                        (ImpactType.FINE.equals(oton) || ImpactType.OHOH.equals(oton) || ImpactType.INFO.equals(oton));
        /**
         * True if either ((ONLYCHANGES or FULL) and OHOH, FINE or INFO) or (BREAKING and OHOH)
         */
        JSONObject op = new JSONObject();
        if (breakingFormatAndBreakingChange || nonBreakingFormatAndAnyChange) {
            //Only output the change if it matches the diff format..
            StringBuilder sbo = new StringBuilder();
            // One space per nesting level, e.g. a depth of 3 gives three leading spaces.
            for (int n = 0; n < offset; n++) {
                sbo.append(' ');
            }
            sbo.append(ci.getPath());
            sbo.append(' ');
            sbo.append(emptyIfTrue(ci.getOldValue()));
            String oldLimits = appendMinMaxOccurs(ci, true);
            if (oldLimits != null) {
                sbo.append(oldLimits);
            }
            StringBuilder sbn = new StringBuilder();
            for (int n = 0; n < offset; n++) {
                sbn.append(' ');
            }
            sbn.append(ci.getPath());
            sbn.append(' ');
            sbn.append(emptyIfTrue(ci.getNewValue()));
            String newLimits = appendMinMaxOccurs(ci, false);
            if (newLimits != null) {
                sbn.append(newLimits);
            }

            String so = sbo.toString();
            if (so == null) {
                so = "";
            }
            String sn = sbn.toString();
            if (sn == null) {
                sn = "";
            }
            // Old and new renderings of the same item are diffed so the tag shows how this item
            // changed.
            List<DiffRow> rows = DiffUtils.diff(so, sn);

            op.put("ol", rows.get(0).getOldLine());
            op.put("tag", rows.get(0).getTag().name());
            op.put("isDifferent", !DiffRow.Tag.EQUAL.equals(rows.get(0).getTag()));
            if (StringUtils.isEqual(direction, "INPUT")) {
                op.put("oton", ci.getImpactForInput().toString());
                op.put("ownOton", ci.getOwnImpactForInput().toString());
            } else {
                op.put("oton", ci.getImpactForOutput().toString());
                op.put("ownOton", ci.getOwnImpactForOutput().toString());
            }
            Explanation exp = ci.getExplanation();
            // The explanation text uses the item's own impact, while the recorded impact is the
            // direction impact held in oton.
            ImpactType ti = StringUtils.isEqual(direction, "INPUT") ? ci.getOwnImpactForInput() : ci.getOwnImpactForOutput();
            String val = Explanation.formatExplanation(direction, exp, ti);
            if (val != null) {
                // Null only while no ancestor has had an id; the explanation then appears in the
                // tree but on no payload line.
                if (elementExplanations != null) {
                    GetWsdlPayloadDiff.ExplanationAndImpact ei = new GetWsdlPayloadDiff.ExplanationAndImpact();
                    ei.explanation = val;
                    ei.impact = oton;
                    elementExplanations.add(ei);
                }
                JSONArray exps = (JSONArray) op.get("explanations");
                if (exps == null) {
                    exps = new JSONArray();
                    op.put("explanations", exps);
                }
                JSONObject jo = new JSONObject();
                jo.put("explanation", val);
                jo.put("impact", oton.toString());
                exps.add(jo);
            }
            if (oldId != null) {
                //If set, we must add a link
                op.put("oldId", oldId);
            }
            if (newId != null) {
                //If set, we must add a link
                op.put("nueId", newId);
            }

            explanations.add(op);
        }

        /**
         * Add the child explanations
         */
        for (ChangeItem c : ci.getChildren()) {
            // Children are visited whether or not this item was output, one level deeper and with
            // the ids resolved above.
            addExplanations(workset, offset + 1, explanations, c, direction, allElementExplanations, elementExplanations, diffFormat, oldId, newId);
        }
    }

    /**
     * Get the minOccurs and maxOccurs of an ElementWrapper and returns them as a string if possible..
     * (will not if both are for <1,1> or any is missing)
     *
     * @param ci  The ElementWrapped being analized
     * @param old Get old values?
     * @return The [min,max] string (or null if no min max defined, or min,max is [1,1])
     */
    private static String appendMinMaxOccurs(ChangeItem ci, boolean old) {
        String ret = null;
        // Only ELEMENT items carry cardinality, read from their MIN-OCCURS and MAX-OCCURS
        // children.
        if ("ELEMENT".equals(ci.getPath())) {
            String minOccurs = null;
            String maxOccurs = null;
            List<ChangeItem> children = ci.getChildren();
            for (ChangeItem c : children) {
                if ("MIN-OCCURS".equals(c.getPath())) {
                    // If several children share a path, the last one wins.
                    minOccurs = old ? c.getOldValue() : c.getNewValue();
                }
                if ("MAX-OCCURS".equals(c.getPath())) {
                    maxOccurs = old ? c.getOldValue() : c.getNewValue();
                }
            }
            // Both bounds are needed; e.g. "0" and "unbounded" give "[0,unbounded]", and "1","1"
            // gives null.
            if (minOccurs != null && maxOccurs != null) {
                if ("1".equals(minOccurs) && "1".equals(maxOccurs)) {
                    //Cardinality == 1 (this is the default) so we omit it displaying it
                } else {
                    //Non default cardinality, we display it
                    ret = "[" + minOccurs + "," + maxOccurs + "]";
                }
            }
        }
        return ret;
    }

    /**
     * Return the empty string if the string is 'true'.. some components simplify non-null object as true so we don't
     * want to show garbage true everywhere
     *
     * @param s The String
     * @return The 'empty string' if s is 'true', null or empty, or s if it is not.
     */
    private static String emptyIfTrue(String s) {
        // Null, empty and "true" all print as nothing; every other value prints unchanged.
        if (StringUtils.isEqual(s, "true")) {
            return "";
        }
        if (StringUtils.isNullOrEmpty(s)) {
            return "";
        }
        return s;
    }

    /**
     * Recursive search of the direction explanation element
     *
     * @param ci   The element being analized
     * @param name The direction name (INPUT, OUTPUT, FAULT)
     * @return The found element or null
     */
    private static ChangeItem foundDirection(ChangeItem ci, String name) {
        if (ci == null) {
            return null;
        }
        // Depth-first, parent before children; the first match in child order is returned.
        if (StringUtils.isEqual(name, ci.getPath())) {
            return ci;
        }
        for (ChangeItem c : ci.getChildren()) {
            ChangeItem ret = foundDirection(c, name);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Generate the intra-payload diff
     *
     * @param oldPayloadLinesList       The old payload lines
     * @param nuePayloadLinesList       The new payload lines
     * @param diffFormat                Do we show only the changes or the whole payload
     * @param allElementsExplanations The list of every explanation for every xsd/wsdl element
     * @return The recorded differences as a JSONArray.,
     */
    public static JSONArray generatePayloadDiff(List<PayloadLine> oldPayloadLinesList, List<PayloadLine> nuePayloadLinesList, GetWsdlPayloadDiff.DIFF_FORMAT diffFormat, Map<String, List<GetWsdlPayloadDiff.ExplanationAndImpact>> allElementsExplanations) {
        // Each row carries its text, diff type and the element ids used to look up explanations.
        List<PayloadLineDiff> rows = DiffUtils.diffPayloads(oldPayloadLinesList, nuePayloadLinesList);

        //Now the logic for the "only changed lines" is.
        //If the type is already DELETE, INSERT, CHANGE (any diff) -> present.
        //Else if it contains a breaking impact from changes from an explanation -> present
        //Else and if onlyChanged or breaking -> not-present (and buffered for a possible ellipsis)

        //Then we add a fake "..." line whenever there is a gap between
        //2 elements of the same indentation which are not present in the output.

        //And lastly, the special "types do not exists" is assumed to be a warning (this is on first pass).

        //Calculate the offsets
        List<Integer> offsets = new ArrayList<Integer>();
        List<Boolean> differents = new ArrayList<Boolean>();
        List<Boolean> toShow = new ArrayList<Boolean>();
        List<Boolean> ellipsis = new ArrayList<Boolean>();
        for (int n = 0; n < rows.size(); n++) {
            PayloadLineDiff row = rows.get(n);
            // The indentation decides sibling and enclosing relations in the steps below.
            int offset = calculateOffset(row.text);
            offsets.add(offset);

            boolean isDifferent = !"EQUAL".equals(row.type);
            differents.add(isDifferent);

            boolean hasImpact = false;
            // An unresolved type always counts as impacting, in every format.
            if (row.text.contains("__WARNING_TypeNotFound")) {
                hasImpact = true;
            }

            //Look up the explanations recorded for this element id
            if (row.oldId != null || row.newId != null) {
                // Must match the key built in addExplanations: oldId followed by newId.
                String key = (row.oldId != null ? row.oldId : "") + (row.newId != null ? row.newId : "");
                List<GetWsdlPayloadDiff.ExplanationAndImpact> list = allElementsExplanations.get(key);
                if (list != null) {
                    for (GetWsdlPayloadDiff.ExplanationAndImpact ei : list) {
                        // FINE and INFO count only in ONLYCHANGES; OHOH counts in every format.
                        if (ei.impact.equals(ImpactType.FINE) || ei.impact.equals(ImpactType.INFO)) {
                            //Any change is shown in the diff space when doing onlychanges
                            if (GetWsdlPayloadDiff.DIFF_FORMAT.ONLYCHANGES.equals(diffFormat)) {
                                hasImpact = true;
                                break;
                            }
                        }
                        if (ei.impact.equals(ImpactType.OHOH)) {
                            hasImpact = true;
                            break;
                        }
                    }
                }
            }
            // In BREAKING, a changed line without an impact stays hidden; in FULL every line is
            // shown.
            if (GetWsdlPayloadDiff.DIFF_FORMAT.BREAKING.equals(diffFormat)) {
                toShow.add(hasImpact);
            } else {
                toShow.add(isDifferent || GetWsdlPayloadDiff.DIFF_FORMAT.FULL.equals(diffFormat) || hasImpact);
            }
            ellipsis.add(false);
        }
        if (!GetWsdlPayloadDiff.DIFF_FORMAT.FULL.equals(diffFormat)) {
            //Compute the artificial start/stop/ellipsis lines now..
            // (cut off the start/stop if offset is identical, else, keep start/start tag AND corresponding tag of same offset)

            //The trigger here is if the line we show is the same offset as a line we don't show, then we also add it.
            Set<Integer> toShowToo = new HashSet<Integer>();
            // Adds the hidden line just above a shown line of the same indentation, and any hidden
            // line just below a shown line.
            for (int n = toShow.size() - 1; n > 0; n--) {
                if (toShow.get(n) && (!toShow.get(n - 1)) && offsets.get(n).equals(offsets.get(n - 1))) {
                    //If the line above is not being shown in the output
                    //then we put it too
                    toShowToo.add(n - 1);
                }
                if (n < (toShow.size() - 1)) {
                    if (toShow.get(n) && (!toShow.get(n + 1))) {
                        //If the line below is not being shown in the output
                        //then we put it too
                        toShowToo.add(n + 1);
                    }
                }
            }

            //Also show every enclosing (less indented) line above a shown line
            for (int n = toShow.size() - 1; n > 0; n--) {
                if (toShow.get(n)) {
                    int maxOffset = offsets.get(n);
                    for (int m = n - 1; m >= 0; m--) {
                        int currentOffset = offsets.get(m);
                        if (currentOffset < maxOffset) {
                            toShowToo.add(m);
                            maxOffset = currentOffset;
                        }
                    }
                }
            }
            for (Integer n : toShowToo) {
                toShow.set(n, true);
            }

            //Now we can evaluate our ellipsis
            for (int n = toShow.size() - 2; n > 0; n--) {
                if (!toShow.get(n) && toShow.get(n + 1) && offsets.get(n).equals(offsets.get(n + 1))) {
                    ellipsis.set(n, true);

                }
            }
        }

        JSONArray diff = new JSONArray();
        for (int n = 0; n < rows.size(); n++) {
            PayloadLineDiff row = rows.get(n);
            JSONObject dr = new JSONObject();
            String ol = row.text;
            boolean isDifferent = differents.get(n);
            boolean isToBeShown = toShow.get(n);
            boolean isEllipsis = ellipsis.get(n);
            Integer offToAdd = offsets.get(n);
            if (isEllipsis) {
                // Ellipsis rows are written although toShow is false for them; every other hidden
                // row is dropped.
                String prefix = StringUtils.repeat(" ", offToAdd);
                //Does not need old, different, type, the html template manage all those..
                ol = prefix + "...";
                dr.put("ol", ol);
                dr.put("ellipsis", true);
                diff.add(dr);
            } else {
                if (isToBeShown) {
                    dr.put("ol", ol);
                    dr.put("isDifferent", isDifferent);
                    dr.put("tag", row.type);

                    // "!!! Cannot resolve" lines get this marker too, though only
                    // "__WARNING_TypeNotFound" made them shown. If the row also has ids, the block
                    // below overwrites these entries.
                    if (row.text.contains("__WARNING_TypeNotFound") || row.text.contains("!!! Cannot resolve")) {
                        //Special case where the type does not exists.
                        dr.put("refoldId", "TypeNotFound");
                        dr.put("refnueId", "TypeNotFound");
                        JSONArray ja = new JSONArray();
                        JSONObject jo = new JSONObject();
                        jo.put("explanation", "Schema is incomplete");
                        jo.put("impact", ImpactType.MAYBE_BREAKING.toString());
                        ja.add(jo);
                        dr.put("explanations", ja);
                        dr.put("explanationsMaxImpact", ImpactType.MAYBE_BREAKING.toString());
                    }
                    if (row.oldId != null || row.newId != null) {
                        if (row.oldId != null) {
                            dr.put("refoldId", row.oldId);
                        }
                        if (row.newId != null) {
                            dr.put("refnueId", row.newId);
                        }

                        String key = (row.oldId != null ? row.oldId : "") + (row.newId != null ? row.newId : "");
                        List<GetWsdlPayloadDiff.ExplanationAndImpact> list = allElementsExplanations.get(key);
                        JSONArray ja = new JSONArray();
                        // Ranking is OHOH, then FINE, then INFO, then OK. E.g. INFO and FINE give
                        // FINE. Other impacts leave the maximum unchanged.
                        ImpactType maxImpact = ImpactType.OK;
                        if (list != null) {
                            for (GetWsdlPayloadDiff.ExplanationAndImpact ei : list) {
                                JSONObject jo = new JSONObject();
                                jo.put("explanation", ei.explanation);
                                jo.put("impact", ei.impact.toString());
                                ja.add(jo);
                                if (ei.impact.equals(ImpactType.INFO) && (!maxImpact.equals(ImpactType.OHOH)) && (!maxImpact.equals(ImpactType.FINE))) {
                                    maxImpact = ImpactType.INFO;
                                }
                                if (ei.impact.equals(ImpactType.FINE) && (!maxImpact.equals(ImpactType.OHOH))) {
                                    maxImpact = ImpactType.FINE;
                                }
                                if (ei.impact.equals(ImpactType.OHOH)) {
                                    maxImpact = ImpactType.OHOH;
                                }
                            }
                        }
                        dr.put("explanations", ja);
                        dr.put("explanationsMaxImpact", maxImpact.toString());
                    }
                    diff.add(dr);
                }
            }
        }
        // Ensures the client always receives at least one row; the message depends on whether only
        // breaking changes were requested.
        if (diff.isEmpty()) {
            //Nothing to show for this payload in the selected format
            JSONObject el = new JSONObject();
            if (GetWsdlPayloadDiff.DIFF_FORMAT.BREAKING.equals(diffFormat)) {
                el.put("ol", "(The old and updated payloads have no breaking changes)");
            } else {
                el.put("ol", "(The old and updated payloads have no differences)");
            }
            el.put("nl", el.get("ol"));
            diff.add(el);
        }
        return diff;
    }

    /**
     * Calculate the offset of a line and eventually remove the diff starting markup
     *
     * @param s a line being searched
     * @return The offset in spaces
     */
    private static int calculateOffset(String s) {
        // The 5-character "+~+~+" or "-~-~-" diff marker is removed first, so it does not count as
        // indentation.
        s = (s.startsWith("+~+~+") || s.startsWith("-~-~-")) ? s.substring(5) : s;
        // Counts the whitespace trim removes from both ends; e.g. "+~+~+   <a>" gives 3.
        return s.length() - s.trim().length();
    }
}
