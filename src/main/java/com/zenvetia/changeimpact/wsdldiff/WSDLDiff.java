/*
 * Walks two parsed WSDL models side by side and builds a tree of ChangeItems under a single WSDL
 * root. Ports and then bindings are paired greedily by a weighted mismatch score, and the
 * operations inside each binding are paired by SOAP action or top body element. The walk then
 * descends through inputs, outputs, faults, headers and message parts down to XML Schema elements,
 * types, particles, attributes and facets. Two Context objects, one per version, hold the current
 * node of each side, and every compare method reads the fields its caller assigned just before the
 * call, so those assignments are part of the call's input. Trial comparisons used for scoring run
 * on Context.clone results into throwaway ROOT items, and complex-type results and operation
 * pairings are cached for reuse.
 */
package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.HumanoidDistance;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingHttpBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationMimeContent;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPort;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLService;
import com.zenvetia.changeimpact.wsdl.schema.WSDLAnyAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAll;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAny;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaChoice;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaExtension;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSequence;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleTypeList;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnion;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnique;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUniqueField;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Compares the services, ports and bindings of two WSDL documents and pairs
 * up their binding operations by similarity.
 *
 * Compares a binding from an old WSDL (c1) with one from a new WSDL (c2) and records every
 * difference as ChangeItem children under a caller-supplied parent. Each item carries a change
 * type that says which direction of the change breaks.
 *
 * Compares two WSDL definitions and records the differences as change items.
 *
 * Compares two versions of a WSDL into a tree of ChangeItems. Each Context carries the state of
 * one version and is overwritten as the walk goes down, so each compare method reads the fields
 * its caller set just before the call.
 *
 * Each compare method takes the base version's side first (c1, w1, ...1) and the new version's
 * second (c2, w2, ...2), and appends its ChangeItems under the parent item passed in.
 */
public class WSDLDiff {
    /**
     * Results of comparing named complex-type pairs, keyed by the two types' namespace-and-name
     * strings joined with "<=>". A later encounter of the same pair reuses the stored item instead
     * of walking both types again. Only pairs where neither type is embedded are stored, and the
     * map lives as long as this WSDLDiff instance.
     */
    private Map<String, ChangeItem> cachedChangeItems = new HashMap<>();

    /**
     * A fresh WSDLDiff is built for each call, so the complex-type cache never carries results
     * from one pair of documents into another.
     */
    public static ChangeItem diff(WSDL w1, WSDL w2) {
        return new WSDLDiff().makeDiff(w1, w2);
    }

    /**
     * The root starts as NO_CHANGE. The WSDL name and target namespace are recorded as not
     * affecting the wire format, and then ports and bindings are added beneath the root.
     */
    public ChangeItem makeDiff(WSDL w1, WSDL w2) {
        ChangeItem top = new ChangeItem("WSDL", null, null, Explanation.NONE, null, null, ChangeType.NO_CHANGE);
        WSDLNamespaceAndName name1 = w1.getName();
        WSDLNamespaceAndName name2 = w2.getName();
        ChangeItem name = ChangeItemUtils.check("NAME", name1, name2, Explanation.NOT_WIRE_FORMAT,
                ChangeType.NOT_BREAKING);
        ChangeItem ns = ChangeItemUtils.check("TARGET_NAMESPACE", w1.getTargetNamespace(), w2.getTargetNamespace(),
                Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        top.add(name);
        top.add(ns);

        // These two contexts persist for the whole walk; every compare method below overwrites
        // their fields rather than creating new ones.
        Context c1 = new Context(w1);
        Context c2 = new Context(w2);
        compareServices(top, c1, c2);
        // Must stay after compareServices, so the impact calculation sees the finished tree with
        // every child in place.
        top.calculateDirectionalImpact(null);
        return top;
    }

    /**
     * Ports are compared before bindings. Both passes write binding into the contexts, and the
     * binding pass overwrites whatever the port pass left behind.
     */
    private void compareServices(ChangeItem top, Context c1, Context c2) {
        compareAllPorts(top, c1, c2);
        compareAllBindings(top, c1, c2);
    }

    /**
     * Pairs old bindings with new ones in three stages: a full mismatch matrix, a greedy pass that
     * repeatedly takes the lowest remaining cell, and two sweeps that report bindings left without
     * a partner. Selection uses a strict less-than against Integer.MAX_VALUE, so a pair scored
     * MAX_VALUE is never chosen. Bindings with no usable counterpart therefore end up in the
     * missing sweeps rather than being forced together.
     */
    private void compareAllBindings(ChangeItem top, Context c1, Context c2) {
        List<WSDLBinding> bindings1 = c1.wsdl.getBindings();
        List<WSDLBinding> bindings2 = c2.wsdl.getBindings();

        // Rows are old bindings and columns are new ones. calculateMismatchBetweenBindings reads
        // the pair from the contexts, so each pair is placed there before scoring.
        int[][] mismatches = new int[bindings1.size()][bindings2.size()]; // b1 by b2
        for (int i = 0; i < bindings1.size(); i++) {
            for (int j = 0; j < bindings2.size(); j++) {
                WSDLBinding b1 = bindings1.get(i);
                WSDLBinding b2 = bindings2.get(j);
                c1.binding = b1;
                c2.binding = b2;
                int mismatch = calculateMismatchBetweenBindings(c1, c2);
                mismatches[i][j] = mismatch;
            }
        }

        Set<WSDLBinding> matched1 = new HashSet<>();
        Set<WSDLBinding> matched2 = new HashSet<>();

        // Each round scans the matrix in row-major order, and on a tie the first cell found wins.
        // Example with scores [[5,3],[2,9]]: round one pairs old 1 with new 0 (score 2) and blanks
        // row 1 and column 0. Round two pairs old 0 with new 1 (score 3). Round three finds only
        // MAX_VALUE and stops.
        while (true) {
            int mini = -1;
            int minj = -1;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < bindings1.size(); i++) {
                for (int j = 0; j < bindings2.size(); j++) {
                    if (mismatches[i][j] < min) {
                        min = mismatches[i][j];
                        mini = i;
                        minj = j;
                    }
                }
            }
            // mini stays -1 only when every remaining cell is MAX_VALUE. An empty list on either
            // side ends the loop at once the same way.
            if (mini < 0) {
                break;
            }
            // Blanking the chosen column and row keeps each binding in at most one pair.
            for (int i = 0; i < bindings1.size(); i++) {
                mismatches[i][minj] = Integer.MAX_VALUE;
            }
            for (int j = 0; j < bindings2.size(); j++) {
                mismatches[mini][j] = Integer.MAX_VALUE;
            }

            WSDLBinding b1 = bindings1.get(mini);
            WSDLBinding b2 = bindings2.get(minj);
            matched1.add(b1);
            matched2.add(b2);

            // A paired binding's name change is recorded as not breaking; its contents are
            // compared beneath this item.
            ChangeItem bindingCi = ChangeItemUtils.check("BINDING", b1.getName(), b2.getName(),
                    Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
            top.add(bindingCi);
            c1.binding = b1;
            c2.binding = b2;
            compareBindings(bindingCi, c1, c2);

        }

        // An old binding without a partner is compared against null, so compareBindings lists
        // every one of its operations as missing. The removal itself is marked OLD_TO_NEW_BREAKS.
        for (WSDLBinding b1 : bindings1) {
            if (matched1.contains(b1)) {
                continue;
            }
            ChangeItem ci = ChangeItemUtils.check("BINDING", b1.getName(), null, Explanation.MISSING_BINDING,
                    ChangeType.OLD_TO_NEW_BREAKS);
            top.add(ci);
            c1.binding = b1;
            c2.binding = null;
            compareBindings(ci, c1, c2);
        }

        // A binding that exists only in the new version is also compared against null; its
        // addition is marked not breaking.
        for (WSDLBinding b2 : bindings2) {
            if (matched2.contains(b2)) {
                continue;
            }
            ChangeItem ci = ChangeItemUtils.check("BINDING", null, b2.getName(), Explanation.MISSING_BINDING,
                    ChangeType.NOT_BREAKING);
            top.add(ci);
            c1.binding = null;
            c2.binding = b2;
            compareBindings(ci, c1, c2);
        }
    }

    /**
     * Ports from every service are gathered into one flat list per version, so a port may be
     * paired with a port of a differently named service. Scoring reuses the mismatch of the
     * bindings the two ports point at. A port whose binding cannot be resolved scores MAX_VALUE
     * and ends up reported as missing on its side.
     */
    private void compareAllPorts(ChangeItem top, Context c1, Context c2) {
        List<WSDLService> ss1 = c1.wsdl.getServices();
        List<WSDLService> ss2 = c2.wsdl.getServices();

        List<WSDLPort> ports1 = new ArrayList<>();
        List<WSDLPort> ports2 = new ArrayList<>();

        for (WSDLService s1 : ss1) {
            ports1.addAll(s1.getPorts());
        }
        for (WSDLService s2 : ss2) {
            ports2.addAll(s2.getPorts());
        }

        int[][] mismatches = new int[ports1.size()][ports2.size()]; // p1 by p2
        for (int i = 0; i < ports1.size(); i++) {
            for (int j = 0; j < ports2.size(); j++) {
                WSDLPort p1 = ports1.get(i);
                WSDLPort p2 = ports2.get(j);
                c1.port = p1;
                c2.port = p2;
                // The port's binding name is wrapped in a WSDLNamespaceAndName and resolved in
                // that port's own document before scoring.
                String bindingName1 = p1.getBindingName();
                WSDLBinding b1 = c1.wsdl.findBinding(new WSDLNamespaceAndName(bindingName1));
                c1.binding = b1;
                String bindingName2 = p2.getBindingName();
                WSDLBinding b2 = c2.wsdl.findBinding(new WSDLNamespaceAndName(bindingName2));
                c2.binding = b2;
                int mismatch = calculateMismatchBetweenBindings(c1, c2);
                mismatches[i][j] = mismatch;
            }
        }

        Set<WSDLPort> matched1 = new HashSet<>();
        Set<WSDLPort> matched2 = new HashSet<>();

        // This is the same greedy lowest-cell selection as for bindings, with the same row-major
        // tie rule and the same MAX_VALUE stop.
        while (true) {
            int mini = -1;
            int minj = -1;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < ports1.size(); i++) {
                for (int j = 0; j < ports2.size(); j++) {
                    if (mismatches[i][j] < min) {
                        min = mismatches[i][j];
                        mini = i;
                        minj = j;
                    }
                }
            }
            if (mini < 0) {
                break;
            }
            for (int i = 0; i < ports1.size(); i++) {
                mismatches[i][minj] = Integer.MAX_VALUE;
            }
            for (int j = 0; j < ports2.size(); j++) {
                mismatches[mini][j] = Integer.MAX_VALUE;
            }

            WSDLPort p1 = ports1.get(mini);
            WSDLPort p2 = ports2.get(minj);
            matched1.add(p1);
            matched2.add(p2);

            // Port name changes are recorded as not breaking; location and binding reference are
            // compared beneath this item.
            ChangeItem portCi = ChangeItemUtils.check("PORT", p1.getName(), p2.getName(), Explanation.NOT_WIRE_FORMAT,
                    ChangeType.NOT_BREAKING);
            top.add(portCi);
            c1.port = p1;
            c2.port = p2;
            compareServicePorts(portCi, c1, c2);
        }

        // Leftover old ports are marked OLD_TO_NEW_BREAKS and leftover new ports not breaking.
        // Their location and binding reference are still listed, with null on the missing side.
        for (WSDLPort p1 : ports1) {
            if (matched1.contains(p1)) {
                continue;
            }
            ChangeItem portCi = ChangeItemUtils.check("PORT", p1.getName(), null, Explanation.MISSING_PORT,
                    ChangeType.OLD_TO_NEW_BREAKS);
            top.add(portCi);
            c1.port = p1;
            c2.port = null;
            compareServicePorts(portCi, c1, c2);
        }

        for (WSDLPort p2 : ports2) {
            if (matched2.contains(p2)) {
                continue;
            }
            ChangeItem portCi = ChangeItemUtils.check("PORT", null, p2.getName(), Explanation.MISSING_PORT,
                    ChangeType.NOT_BREAKING);
            top.add(portCi);
            c1.port = null;
            c2.port = p2;
            compareServicePorts(portCi, c1, c2);
        }

    }

    /**
     * Either port may be null for a one-sided port, and its values are then read as null. Both
     * location and binding name are recorded as not affecting the wire format.
     */
    private void compareServicePorts(ChangeItem top, Context c1, Context c2) {
        top.add(ChangeItemUtils.check("LOCATION", c1.port == null ? null : c1.port.getLocation(),
                c2.port == null ? null : c2.port.getLocation(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));
        top.add(ChangeItemUtils.check("BINDING", c1.port == null ? null : c1.port.getBindingName(),
                c2.port == null ? null : c2.port.getBindingName(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

    }

    /**
     * Scores how unlike two bindings are: lower means more alike, and MAX_VALUE means the pair is
     * never taken. The score adds the local-name edit distance, 10000 when the binding kinds are
     * different classes, 1000 for each SOAP version or transport difference, 100 for a style
     * difference, 1000 for a different HTTP verb, and 10 for each operation without a partner.
     */
    private int calculateMismatchBetweenBindings(Context c1, Context c2) {
        WSDLBinding binding1 = c1.binding;
        WSDLBinding binding2 = c2.binding;

        // A binding missing on either side, such as one a port names but that does not resolve,
        // can never be paired.
        if (binding1 == null) {
            return Integer.MAX_VALUE;
        }
        if (binding2 == null) {
            return Integer.MAX_VALUE;
        }

        int mismatch = 0;

        // The default Levenshtein instance has no threshold, so apply returns the full edit count.
        // A null name is measured as the empty string, so "Order" against a missing name adds 5.
        LevenshteinDistance ld = LevenshteinDistance.getDefaultInstance();
        WSDLNamespaceAndName nname1 = c1.binding.getName();
        WSDLNamespaceAndName nname2 = c2.binding.getName();
        mismatch += ld.apply(nname1 == null ? "" : nname1.getName(), nname2 == null ? "" : nname2.getName());

        WSDLNamespaceAndName bname1 = binding1.getName();
        WSDLNamespaceAndName bname2 = binding2.getName();
        String name1 = bname1.getName();
        if (name1 == null) {
            name1 = "";
        }
        String name2 = bname2.getName();
        if (name2 == null) {
            name2 = "";
        }
        mismatch += ld.apply(name1, name2);

        WSDLBindingBinding bb1 = binding1.getBinding();
        WSDLBindingBinding bb2 = binding2.getBinding();

        // Comparing classes detects a change of binding kind. An absent binding element is
        // represented by the empty string, so two absent ones compare equal, while an absent one
        // against a present one does not.
        Object bbc1 = bb1 == null ? "" : bb1.getClass();
        Object bbc2 = bb2 == null ? "" : bb2.getClass();
        if (!bbc1.equals(bbc2)) {
            mismatch += 10000;
        } else {
            // Both sides are the same class in this branch, so the cast of the second binding
            // holds. A missing style counts as "document" before the comparison, so null against
            // "document" adds nothing.
            if (bb1 instanceof WSDLBindingSoapBinding) {
                WSDLBindingSoapBinding bs1 = (WSDLBindingSoapBinding) bb1;
                WSDLBindingSoapBinding bs2 = (WSDLBindingSoapBinding) bb2;
                String sv1 = bs1.getSoapVersion();
                String sv2 = bs2.getSoapVersion();
                if (!StringUtils.isEqual(sv1, sv2)) {
                    mismatch += 1000;
                }
                String tr1 = bs1.getTransport();
                String tr2 = bs2.getTransport();
                if (!StringUtils.isEqual(tr1, tr2)) {
                    mismatch += 1000;
                }
                String s1 = bs1.getStyle();
                String s2 = bs2.getStyle();
                if (s1 == null) {
                    s1 = "document";
                }
                if (s2 == null) {
                    s2 = "document";
                }
                if (!StringUtils.isEqual(s1, s2)) {
                    mismatch += 100;
                }
            }
            if (bb1 instanceof WSDLBindingHttpBinding) {
                WSDLBindingHttpBinding bh1 = (WSDLBindingHttpBinding) bb1;
                WSDLBindingHttpBinding bh2 = (WSDLBindingHttpBinding) bb2;
                String v1 = bh1.getVerb();
                String v2 = bh2.getVerb();
                if (!StringUtils.isEqual(v1, v2)) {
                    mismatch += 1000;
                }
            }
        }

        // Identical names and identical binding settings return 0 at once, without looking at
        // operations. The greedy selection therefore takes such a pair first.
        if (mismatch == 0) {
            return 0;
        }

        List<WSDLBindingOperation> operations1 = binding1.getOperations();
        List<WSDLBindingOperation> operations2 = binding2.getOperations();

        // The pairing is computed once in each direction, with the contexts swapped for the
        // reverse call. Each direction's operations without a partner add 10 apiece.
        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches12 = findBestMatchingBindingOperations(c1, c2,
                operations1, operations2);
        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches21 = findBestMatchingBindingOperations(c2, c1,
                operations2, operations1);
        int mismatchedOps = 0;
        for (WSDLBindingOperation op1 : operations1) {
            c1.bindingOperation = op1;
            WSDLBindingOperation op2 = bestMatches12.get(op1);
            if (op2 == null) {
                mismatch += 10;
                mismatchedOps++;
            }
        }
        for (WSDLBindingOperation op2 : operations2) {
            c2.bindingOperation = op2;
            WSDLBindingOperation op1 = bestMatches21.get(op2);
            if (op1 == null) {
                mismatch += 10;
                mismatchedOps++;
            }
        }

        // When no operation on either side found a partner, the bindings are treated as unrelated.
        // Example: 2 old and 3 new operations with none paired give mismatchedOps 5, which equals
        // 2 + 3, so the score becomes MAX_VALUE. Bindings with no operations at all keep their
        // computed score.
        if (operations1.size() > 0 || operations2.size() > 0) {
            if (mismatchedOps == operations1.size() + operations2.size()) {
                mismatch = Integer.MAX_VALUE;
            }
        }

        return mismatch;
    }

    /**
     * Pairs the operations of c1.binding with those of c2.binding. The returned map runs from a
     * first-list operation to its partner, and operations without a partner have no entry. The
     * result is cached in c1.bestMatchingBindingOperations under binding1 and then binding2, so
     * the reverse call stores its map on the other context.
     */
    private Map<WSDLBindingOperation, WSDLBindingOperation> findBestMatchingBindingOperations(Context c1, Context c2,
            List<WSDLBindingOperation> operations1, List<WSDLBindingOperation> operations2) {
        WSDLBinding binding1 = c1.binding;
        WSDLBinding binding2 = c2.binding;
        Map<WSDLBinding, Map<WSDLBindingOperation, WSDLBindingOperation>> cachedBestB1 = c1.bestMatchingBindingOperations
                .get(binding1);
        if (cachedBestB1 != null) {
            Map<WSDLBindingOperation, WSDLBindingOperation> cached = cachedBestB1.get(binding2);
            if (cached != null) {
                return cached;
            }
        }
        // On a cache miss, a new inner map is registered for binding1 before the pairing is
        // computed; the result is stored in it at the end.
        cachedBestB1 = new HashMap<>();
        c1.bestMatchingBindingOperations.put(binding1, cachedBestB1);

        // Every cell starts at MAX_VALUE, meaning "do not pair", and is lowered only by the rules
        // below.
        int[][] distance = new int[operations1.size()][operations2.size()]; // op1 by op2

        for (int i = 0; i < operations1.size(); i++) {
            for (int j = 0; j < operations2.size(); j++) {
                distance[i][j] = Integer.MAX_VALUE;
            }
        }
        // Each operation is keyed by its SOAPAction, or by its HTTP location when the SOAPAction
        // is null or empty. Leading segments shared by all keys are stripped, so only the
        // distinguishing tail is compared. The lists keep one entry per operation in order, so
        // index i still refers to operations1.get(i).
        List<String> distinctActions1 = collectDistinctActions(operations1);
        List<String> distinctActions2 = collectDistinctActions(operations2);
        Set<String> uniqueAction1 = new HashSet<>(distinctActions1);
        Set<String> uniqueAction2 = new HashSet<>(distinctActions2);
        // Actions count as unique only when no two operations on a side share one and none is
        // null. Only then is an exact action match decisive.
        boolean allSoapActionsAreUnique = uniqueAction1.size() == distinctActions1.size() && !uniqueAction1.contains(null)
                && uniqueAction2.size() == distinctActions2.size() && !uniqueAction2.contains(null);

        // The same idea applies to each operation's top body element. A null is allowed, but two
        // nulls on one side make the set smaller than the list and switch this rule off.
        List<String> distinctElements1 = collectDistinctElements(c1, operations1);
        List<String> distinctElements2 = collectDistinctElements(c2, operations2);
        Set<String> uniqueElements1 = new HashSet<>(distinctElements1);
        Set<String> uniqueElements2 = new HashSet<>(distinctElements2);
        boolean allElementsAreUnique = uniqueElements1.size() == distinctElements1.size()
                && uniqueElements2.size() == distinctElements2.size();

        for (int i = 0; i < operations1.size(); i++) {
            WSDLBindingOperation op1 = operations1.get(i);
            String action1 = distinctActions1.get(i);
            WSDLNamespaceAndName element1 = getTopBodyElement(c1.wsdl, c1.binding, op1);
            for (int j = 0; j < operations2.size(); j++) {
                WSDLBindingOperation op2 = operations2.get(j);
                String action2 = distinctActions2.get(j);
                WSDLNamespaceAndName element2 = getTopBodyElement(c2.wsdl, c2.binding, op2);

                int dist = Integer.MAX_VALUE;

                boolean done = false;

                // With unique actions, equal actions pair at distance 0. Differing actions where
                // one of them exists on the other side leave the cell at MAX_VALUE, because that
                // action has its own exact partner. Only when neither action appears on the other
                // side does the cell fall through to the next rules.
                if (allSoapActionsAreUnique) {
                    if (StringUtils.isEqual(action1, action2)) {
                        dist = 0;
                        done = true;
                    } else if (!uniqueAction2.contains(action1) && !uniqueAction1.contains(action2)) {
                    } else {
                        done = true;
                    }
                }

                // With unique top elements the decision is final: equal names give 0, and anything
                // else leaves MAX_VALUE.
                if (!done && allElementsAreUnique) {
                    if (StringUtils.isEqual(distinctElements1.get(i), distinctElements2.get(j))) {
                        dist = 0;
                    }
                    done = true;
                }

                // This is the fuzzy fallback. The action distance dominates by a factor of one
                // million, and the element distance plus one breaks ties. Example: action distance
                // 2 and element distance 3 give 2 * 1000000 + 3 + 1 = 2000004. The element
                // distance is only computed when actions are not all unique and both elements
                // resolved. With non-unique actions and no element distance, the cell stays
                // MAX_VALUE even if the actions were close.
                if (!done) {
                    int actionMatch = HumanoidDistance.distance(action1, action2, 0.5);

                    int topElementMatchNoNs = Integer.MAX_VALUE;

                    if (!allSoapActionsAreUnique && element1 != null && element2 != null) {
                        String elementName1 = distinctElements1.get(i);
                        String elementName2 = distinctElements2.get(j);
                        topElementMatchNoNs = HumanoidDistance.distance(elementName1, elementName2, 0.5);
                    }

                    if (actionMatch != Integer.MAX_VALUE) {
                        dist = actionMatch * 1000000;
                        if (topElementMatchNoNs != Integer.MAX_VALUE) {
                            dist += topElementMatchNoNs + 1;
                        } else if (!allSoapActionsAreUnique) {
                            dist = topElementMatchNoNs;
                        }
                    } else {
                        if (topElementMatchNoNs != Integer.MAX_VALUE) {
                            dist = topElementMatchNoNs + 1;
                        }
                    }
                }
                distance[i][j] = dist;
            }
        }

        // Greedy pairing as for bindings: the smallest cell wins, with the first in row-major
        // order taken on a tie, and its row and column are then blanked. Cells at MAX_VALUE are
        // never taken, so operations whose cells are all MAX_VALUE stay unpaired.
        HashMap<WSDLBindingOperation, WSDLBindingOperation> ret = new HashMap<>();
        while (true) {
            int min = Integer.MAX_VALUE;
            int iPos = 0;
            int jPos = 0;
            for (int i = 0; i < operations1.size(); i++) {
                for (int j = 0; j < operations2.size(); j++) {
                    int d = distance[i][j];
                    if (d < min) {
                        min = d;
                        iPos = i;
                        jPos = j;
                    }
                }
            }
            if (min == Integer.MAX_VALUE) {
                break;
            }
            WSDLBindingOperation key = operations1.get(iPos);
            WSDLBindingOperation val = operations2.get(jPos);
            ret.put(key, val);

            for (int i = 0; i < operations1.size(); i++) {
                distance[i][jPos] = Integer.MAX_VALUE;
            }
            for (int j = 0; j < operations2.size(); j++) {
                distance[iPos][j] = Integer.MAX_VALUE;
            }
        }

        // The map is stored under binding2 in the inner map created above, so the next call for
        // the same binding pair returns it directly.
        if (cachedBestB1 != null && ret != null) {
            cachedBestB1.put(binding2, ret);
        }
        return ret;
    }

    /**
     * Builds one action string per operation, in list order, before prefix stripping. Example: an
     * empty soapAction with location "/orders/get" yields "/orders/get".
     */
    private List<String> collectDistinctActions(List<WSDLBindingOperation> operations1) {
        ArrayList<String> ret = new ArrayList<>();
        for (int j = 0; j < operations1.size(); j++) {
            WSDLBindingOperation op1 = operations1.get(j);
            String soapAction1 = op1.getSoapAction();
            String location1 = op1.getLocation();
            String action1 = StringUtils.isNullOrEmpty(soapAction1) ? location1 : soapAction1;
            ret.add(action1);
        }
        return collectDistinctValues(ret);
    }

    /**
     * Yields one entry per operation, with null where no top body element can be found, so indexes
     * line up with the operation list.
     */
    private List<String> collectDistinctElements(Context c2, List<WSDLBindingOperation> operations2) {
        ArrayList<String> ret = new ArrayList<>();
        for (int j = 0; j < operations2.size(); j++) {
            WSDLBindingOperation op2 = operations2.get(j);
            WSDLNamespaceAndName element2 = getTopBodyElement(c2.wsdl, c2.binding, op2);
            if (element2 != null) {
                ret.add(element2.getName());
            } else {
                ret.add(null);
            }
        }
        return collectDistinctValues(ret);
    }

    // Repeatedly strips a leading identifier segment and its separator shared by all values.
    private List<String> collectDistinctValues(List<String> ret) {
        // Example: ["api.orders.getA", "api.orders.getB"] loses "api." in the first round and
        // "orders." in the second, giving ["getA", "getB"]. "getA" contains no separator, so the
        // loop then ends. The list is changed in place and returned.
        if (ret.isEmpty()) {
            return ret;
        }

        while (true) {
            String a1 = ret.get(0);
            // The loop stops as soon as the first value is null or empty. It also stops, further
            // down, when any value is null, any value lacks the prefix, or the first value has no
            // separator.
            if (a1 == null || a1.isEmpty()) {
                return ret;
            }

            int n = 0;
            for (; n < a1.length(); n++) {
                if (Character.isJavaIdentifierPart(a1.charAt(n))) {
                    continue;
                }
                break;
            }

            if (n == a1.length()) {
                return ret;
            }

            // The prefix includes the separator character itself, so a value equal to the prefix
            // becomes empty, which ends the next round.
            String prefix = a1.substring(0, n + 1);
            boolean samePrefix = true;
            for (String s : ret) {
                if (s == null) {
                    return ret;
                }
                if (!s.startsWith(prefix)) {
                    samePrefix = false;
                    break;
                }
            }
            if (!samePrefix) {
                return ret;
            }
            for (int i = 0; i < ret.size(); i++) {
                String s = ret.get(i);
                ret.set(i, s.substring(prefix.length()));
            }
        }
    }

    /**
     * Prints the distance matrix to standard output, with one 50-character column per new
     * operation and one row per old operation. The header row of new names is printed just before
     * the first row, so an empty old list prints only a blank line.
     */
    private void logDistanceTable(List<WSDLBindingOperation> operations1, List<WSDLBindingOperation> operations2, int[][] distance)
    {
        for (int i = 0; i < operations1.size(); i ++)
        {
            if (i == 0)
            {
                System.out.printf("%50s", "");
                for (int j = 0; j < operations2.size(); j ++)
                {
                    System.out.printf("%50s", operations2.get(j).getName());
                }
                System.out.println();
            }

            System.out.printf("%50s", operations1.get(i).getName());
            for (int j = 0; j < operations2.size(); j ++)
            {
                System.out.printf("%50d", distance[i][j]);
            }
            System.out.println();
        }
        System.out.println();
    }

    private WSDLNamespaceAndName getTopBodyElement(WSDL wsdl, WSDLBinding binding, WSDLBindingOperation bindingOp)
    {
        /*
         * This method tries to guess what input Body element the operation
         * has. The result is cached on the binding operation.
         */
        if (bindingOp.topBodyElement != null)
            return bindingOp.topBodyElement;

        // A body without a parts attribute falls back to the part named "body"; single-part
        // messages ignore the name, as shown below.
        WSDLBindingOperationIOF input = bindingOp.getInput();
        WSDLBindingOperationIOF.MessageBody body = (input != null) ? input.getBody() : null;
        String partName = (body != null) ? body.getParts() : null;
        if (partName == null)
            partName = "body";

        // The chain binding, port type, port-type operation of the same name, then input message
        // must resolve completely. Any missing link returns null, which is not cached, so the
        // lookup is repeated on the next call.
        WSDLNamespaceAndName pt = binding.getPortType();
        WSDLPortType portType = wsdl.findPortType(pt);
        if (portType == null)
            return null;

        WSDLPortTypeOperation portTypeOp = portType.findOperation(bindingOp.getName());
        if (portTypeOp == null)
            return null;
        WSDLNamespaceAndName msg = (portTypeOp.getInput() != null) ? portTypeOp.getInput().getMessage() : null;
        WSDLMessage message = wsdl.findMessage(msg);
        if (message == null)
            return null;

        // In rpc style the port-type operation's name is returned instead of a part element, and
        // this result is not cached.
        if (binding.getBinding() instanceof WSDLBindingSoapBinding)
        {
            WSDLBindingSoapBinding soapBinding = (WSDLBindingSoapBinding)binding.getBinding();
            if ("rpc".equals(soapBinding.getStyle()))
            {
                return portTypeOp.getName();
            }
        }
		
		/*
		 * Query the WSDL for the part - try to match unspecified name (#1) or 
		 * specified name in the case of multiple parts
		 */
        List<WSDLMessagePart> parts = message.getParts();
        // Parts without a name are skipped. Example: a one-part message returns its element
        // whatever the part is called. A two-part message with parts "hdr" and "body" and no parts
        // attribute returns the element of "body". The element may itself be null for a type-based
        // part.
        for (WSDLMessagePart part : parts)
        {
            WSDLNamespaceAndName pn = part.getName();
            if (pn == null)
                continue;
            if (parts.size() == 1 || partName.equals(pn.getName()))
            {
                WSDLNamespaceAndName element = part.getElement();
                bindingOp.topBodyElement = element;
                return element;
            }
        }

        return null;
    }

    /**
     * Compares one pair of bindings, either of which may be null for a binding present on one side
     * only. A change of binding kind is recorded first. Settings are compared only when both
     * bindings are exactly the SOAP class or both exactly the HTTP class.
     */
    private void compareBindings(ChangeItem top, Context c1, Context c2)
    {
        WSDLBindingBinding bb1 = (c1.binding != null) ? c1.binding.getBinding() : null;
        WSDLBindingBinding bb2 = (c2.binding != null) ? c2.binding.getBinding() : null;

        // Port types are compared before the binding kinds.
        compareReferencedPortTypes(top, c1.wsdl, c2.wsdl, c1.binding, c2.binding);

        /*
		 * Different classes means at least different transports (SOAP vs.
		 * HTTP).
		 */
        if (bb1 != null
            && bb2 != null
            && !bb1.getClass().equals(bb2.getClass()))
        {
            top.add(ChangeItemUtils.check("BINDING",
                bb1.getClass().getSimpleName(),
                bb2.getClass().getSimpleName(),
                Explanation.BINDING_TRANSPORT_MISMATCH,
                ChangeType.breaking()));
        }

        // Exact class equality is used here, so a subclass of either binding kind takes neither
        // branch.
        if (bb1 != null
            && bb1.getClass().equals(WSDLBindingSoapBinding.class)
            && bb2 != null
            && bb2.getClass().equals(WSDLBindingSoapBinding.class))
        {
            WSDLBindingSoapBinding bs1 = (WSDLBindingSoapBinding)bb1;
            WSDLBindingSoapBinding bs2 = (WSDLBindingSoapBinding)bb2;
            String soapVersion1 = bs1.getSoapVersion();
            String style1 = bs1.getStyle();
            String transport1 = bs1.getTransport();
            String soapVersion2 = bs2.getSoapVersion();
            String style2 = bs2.getStyle();
            String transport2 = bs2.getTransport();

            // Style example: "document" against a missing style is not breaking. "rpc" against a
            // missing style, or "rpc" against "document", takes the breaking branch, and so do two
            // missing styles.
            top.add(ChangeItemUtils.check("SOAP_VERSION",
                soapVersion1,
                soapVersion2,
                Explanation.SOAP_VER_MISMATCH,
                ChangeType.breaking()));
            top.add(ChangeItemUtils.check("TRANSPORT",
                transport1,
                transport2,
                Explanation.TRANSPORT_MISMATCH,
                ChangeType.breaking()));

            /*
			 * A missing soap:binding/@style is treated as 'document'.
			 */
            if ((Utils.isEqual(style1, "document")
                 && style2 == null)
                || (Utils.isEqual(style2, "document")
                    && style1 == null))
                top.add(ChangeItemUtils.check("STYLE",
                    style1,
                    style2,
                    Explanation.MISSING_STYLE_IS_DOCUMENT,
                    ChangeType.NOT_BREAKING));
            else
                top.add(ChangeItemUtils.check("STYLE",
                    style1,
                    style2,
                    Explanation.BINDING_STYLE_MISMATCH,
                    ChangeType.breaking()));
        }
        else
            if (bb1 != null
                && bb1.getClass().equals(WSDLBindingHttpBinding.class)
                && bb2 != null
                && bb2.getClass().equals(WSDLBindingHttpBinding.class))
            {
                WSDLBindingHttpBinding bh1 = (WSDLBindingHttpBinding)bb1;
                WSDLBindingHttpBinding bh2 = (WSDLBindingHttpBinding)bb2;
                top.add(ChangeItemUtils.check("VERB",
                    bh1.getVerb(),
                    bh2.getVerb(),
                    Explanation.VERB_MISMATCH,
                    ChangeType.breaking()));
            }

        // Runs for every binding pair, including pairs where either binding is null.
        compareBindingOperations(top, c1, c2);
    }

    /**
     * Checks that each binding's port type resolves in its own document. One side resolving and
     * the other not is flagged as possibly breaking for lack of information. Both resolving, or
     * neither, records just the port-type names as not affecting the wire format.
     */
    private void compareReferencedPortTypes(ChangeItem top, WSDL w1, WSDL w2, WSDLBinding binding1, WSDLBinding binding2)
    {
        WSDLNamespaceAndName type1 = (binding1 != null) ? binding1.getPortType() : null;
        WSDLNamespaceAndName type2 = (binding2 != null) ? binding2.getPortType() : null;
        WSDLPortType portType1 = w1.findPortType(type1);
        WSDLPortType portType2 = w2.findPortType(type2);
        if (portType1 != null
            && portType2 == null)
        {
            top.add(ChangeItemUtils.mark("PORT_TYPE_NOT_RESOLVED", type1, type2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
        }
        else
            if (portType1 == null
                && portType2 != null)
            {
                top.add(ChangeItemUtils.mark("PORT_TYPE_NOT_RESOLVED", type1, type2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }
            else
            {
                ChangeItem portCi = ChangeItemUtils.check("PORT_TYPE", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
                top.add(portCi);
            }
    }

    /**
     * Each old operation is either reported missing or compared with its partner. New operations
     * are visited only to report those without a partner, since paired ones were already covered
     * from the old side. A null binding contributes an empty list, so every operation on the other
     * side is reported.
     */
    private void compareBindingOperations(ChangeItem top, Context c1, Context c2)
    {
        ChangeItem ci = null;

        List<WSDLBindingOperation> bops1 = (c1.binding != null) ? c1.binding.getOperations() : Collections.EMPTY_LIST;
        List<WSDLBindingOperation> bops2 = (c2.binding != null) ? c2.binding.getOperations() : Collections.EMPTY_LIST;

        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches12 = findBestMatchingBindingOperations(c1, c2, bops1, bops2);
        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches21 = findBestMatchingBindingOperations(c2, c1, bops2, bops1);

        for (WSDLBindingOperation bop1 : bops1)
        {
            c1.bindingOperation = bop1;
            WSDLBindingOperation foundOp = bestMatches12.get(bop1);

            if (foundOp == null)
            {
                // The missing operation object is attached as oldEntity; additions below attach
                // newEntity instead.
                ci = ChangeItemUtils.check("OPERATION", bop1.getName(), null, Explanation.OPERATION_MISSING, ChangeType.OLD_TO_NEW_BREAKS);
                top.add(ci);
                ci.oldEntity = bop1;
                continue;
            }

            // Both contexts must hold the pair before compareBindingOperation, which reads binding
            // and bindingOperation from them.
            c1.bindingOperation = bop1;
            c2.bindingOperation = foundOp;
            compareBindingOperation(top, c1, c2);
        }

        for (WSDLBindingOperation bop2 : bops2)
        {
            c2.bindingOperation = bop2;
            WSDLBindingOperation foundOp = bestMatches21.get(bop2);

            if (foundOp == null)
            {
                ci = ChangeItemUtils.check("OPERATION", null, bop2.getName(), Explanation.OPERATION_MISSING, ChangeType.NOT_BREAKING);
                top.add(ci);
                ci.newEntity = bop2;
            }
        }
    }

    /**
     * Compares one paired operation: names, effective style, HTTP location, input with its
     * SOAPAction, output, fault, and the port-type operation behind it. c1.message and c2.message
     * are reassigned before each of the three diffBindingInputOutputFault calls, because that
     * method reads the message from the contexts.
     */
    private void compareBindingOperation(ChangeItem top, Context c1, Context c2)
    {
        WSDLNamespaceAndName name1 = c1.bindingOperation.getName();
        String soapAction1 = c1.bindingOperation.getSoapAction();
        WSDLNamespaceAndName name2 = c2.bindingOperation.getName();
        String soapAction2 = c2.bindingOperation.getSoapAction();
        ChangeItem opCi = ChangeItemUtils.check("OPERATION", name1, name2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        opCi.oldEntity = c1.bindingOperation;
        opCi.newEntity = c2.bindingOperation;
        top.add(opCi);
        opCi.add(ChangeItemUtils.check("NAME", name1, name2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

		/*
		 * Deal with computed operation style. If no style attribute is present
		 * on the binding operation, take the style from the binding tag. If no
		 * style attribute is present on the binding tag for SOAP, the style
		 * defaults to 'document'.
		 */
        String style1 = c1.bindingOperation.getStyle();
        // Example: an old operation with no style under a SOAP binding without a style computes to
        // "document", and the new operation states "document". The computed styles match while the
        // raw ones differ (null against "document"), so the change is not breaking. Computed
        // "document" against "rpc" takes the breaking branch.
        String computedStyle1 = getComputedOperationStyle(c1.binding, c1.bindingOperation);
        String style2 = c2.bindingOperation.getStyle();
        String computedStyle2 = getComputedOperationStyle(c2.binding, c2.bindingOperation);

        if (Utils.isEqual(computedStyle1, computedStyle2)
            && !Utils.isEqual(style1, style2))
            opCi.add(ChangeItemUtils.check("STYLE",
                c1.bindingOperation.getStyle(),
                c2.bindingOperation.getStyle(),
                Explanation.MISSING_STYLE_IS_DOCUMENT,
                ChangeType.NOT_BREAKING));
        else
            opCi.add(ChangeItemUtils.check("STYLE",
                c1.bindingOperation.getStyle(),
                c2.bindingOperation.getStyle(),
                Explanation.BINDING_STYLE_MISMATCH,
                ChangeType.breaking()));

        opCi.add(ChangeItemUtils.check("LOCATION",
            c1.bindingOperation.getLocation(),
            c2.bindingOperation.getLocation(),
            Explanation.HTTP_BINDING_LOCATION_MISMATCH,
            ChangeType.breaking()));

        WSDLBindingOperationIOF input1 = c1.bindingOperation.getInput();
        WSDLBindingOperationIOF input2 = c2.bindingOperation.getInput();
        // Input presence is compared as booleans, so a removed input shows true against false.
        ChangeItem inputci = ChangeItemUtils.check("INPUT", input1 != null, input2 != null, Explanation.INPUT_MISSING, ChangeType.breaking());
        opCi.add(inputci);
        c1.message = input1;
        c2.message = input2;
        diffBindingInputOutputFault(inputci, c1, c2, "I");

        /*
		 * A SOAPAction missing in the new WSDL is only reported as possibly
		 * breaking.
		 */

        if (soapAction1 != null
            && soapAction2 == null)
            inputci.add(ChangeItemUtils.check("SOAPACTION", soapAction1, soapAction2, Explanation.SOAPACTION_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
        else
            inputci.add(ChangeItemUtils.check("SOAPACTION", soapAction1, soapAction2, Explanation.SOAPACTION_MISMATCH, ChangeType.breaking()));

        // Only a change in soapActionRequired adds an item. True to false is not breaking, false
        // to true is OLD_TO_NEW_BREAKS, and equal flags add nothing.
        boolean sar1 = c1.bindingOperation.isSoapActionRequired();
        boolean sar2 = c2.bindingOperation.isSoapActionRequired();
        if (sar1
            && !sar2)
            inputci.add(ChangeItemUtils.check("SOAPACTION_REQUIRED", sar1, sar2, Explanation.SOAPACTION_REQUIRED_MISMATCH, ChangeType.NOT_BREAKING));
        else
            if (!sar1
                && sar2)
                inputci.add(ChangeItemUtils.check("SOAPACTION_REQUIRED", sar1, sar2, Explanation.SOAPACTION_REQUIRED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));

        WSDLBindingOperationIOF output1 = c1.bindingOperation.getOutput();
        WSDLBindingOperationIOF output2 = c2.bindingOperation.getOutput();
        ChangeItem outputci = ChangeItemUtils.check("OUTPUT", output1 != null, output2 != null, Explanation.OUTPUT_MISSING, ChangeType.breaking());
        opCi.add(outputci);
        c1.message = output1;
        c2.message = output2;
        diffBindingInputOutputFault(outputci, c1, c2, "O");

        // All three fault branches use breaking(); they differ only in the explanation,
        // FAULT_REMOVED, FAULT_ADDED, or FAULT when both or neither exist. Fault details are
        // compared only when both exist, because diffBindingInputOutputFault returns on a null
        // message.
        WSDLBindingOperationIOF fault1 = c1.bindingOperation.getFault();
        WSDLBindingOperationIOF fault2 = c2.bindingOperation.getFault();
        ChangeItem faultci = null;
        if (fault1 != null && fault2 == null)
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT_REMOVED, ChangeType.breaking());
            opCi.add(faultci);
        }
        else if (fault1 == null && fault2 != null)
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT_ADDED, ChangeType.breaking());
            opCi.add(faultci);

        }
        else
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT, ChangeType.breaking());
            opCi.add(faultci);
        }
        c1.message = fault1;
        c2.message = fault2;
        diffBindingInputOutputFault(faultci, c1, c2, "F");

        // Runs last. Both bindings are non-null here because operations are taken only from
        // existing bindings.
        compareReferencedPortTypeOperations(opCi, c1.wsdl, c2.wsdl, c1.binding, c2.binding, c1.bindingOperation, c2.bindingOperation);
    }

    /**
     * Resolution order is the operation's own style, then the SOAP binding's style, then
     * "document". A non-SOAP binding without an operation style gives null, so two HTTP operations
     * compare null with null.
     */
    private String getComputedOperationStyle(WSDLBinding binding1, WSDLBindingOperation op1)
    {
        String style = op1.getStyle();
        if (style != null)
            return style;

        WSDLBindingBinding binding = binding1.getBinding();
        if (!(binding instanceof WSDLBindingSoapBinding))
            return null;

        WSDLBindingSoapBinding sb = (WSDLBindingSoapBinding)binding;
        style = sb.getStyle();
        if (style == null)
            style = "document";
        return style;
    }

    /**
     * Looks up each binding operation's port-type operation by name, and the first match wins. If
     * either port type is unresolved, nothing is added here.
     */
    private void compareReferencedPortTypeOperations(ChangeItem top, WSDL w1, WSDL w2, WSDLBinding binding1, WSDLBinding binding2, WSDLBindingOperation op1, WSDLBindingOperation op2)
    {
        WSDLNamespaceAndName type1 = binding1.getPortType();
        WSDLNamespaceAndName type2 = binding2.getPortType();
        WSDLPortType portType1 = w1.findPortType(type1);
        WSDLPortType portType2 = w2.findPortType(type2);
        if (portType1 == null
            || portType2 == null)
            return;

        WSDLPortTypeOperation pop1 = null;
        WSDLPortTypeOperation pop2 = null;

        List<WSDLPortTypeOperation> portOperations1 = portType1.getOperations();
        for (WSDLPortTypeOperation po1 : portOperations1)
        {
            if (Utils.isEqual(po1.getName(), op1.getName()))
            {
                pop1 = po1;
                break;
            }
        }

        List<WSDLPortTypeOperation> portOperations2 = portType2.getOperations();
        for (WSDLPortTypeOperation po2 : portOperations2)
        {
            if (Utils.isEqual(po2.getName(), op2.getName()))
            {
                pop2 = po2;
                break;
            }
        }

        comparePortOperation(top, w1, w2, pop1, pop2);
    }

    /**
     * Compares the body, the headers and the HTTP/MIME settings of one input, output or fault
     * between two bindings. It does nothing when iofci is null or either side has no message.
     * c1.part and c2.part are reused as scratch slots for whichever body or header is being
     * compared.
     */
    private void diffBindingInputOutputFault(ChangeItem iofci, Context c1, Context c2, String iof) {

        if (iofci == null) {
            return;
        }

        if (c1.message == null || c2.message == null) {
            return;
        }

        // Body presence is compared as booleans, and details follow only when both bodies exist.
        // The URL, replacement, content-type and MIME items at the end are added under this body
        // item even when neither side has a body.
        WSDLBindingOperationIOF.MessageBody body1 = c1.message.getBody();
        WSDLBindingOperationIOF.MessageBody body2 = c2.message.getBody();
        ChangeItem bodyci = ChangeItemUtils.check("BODY", body1 != null, body2 != null, Explanation.IOF_BODY_MISMATCH, ChangeType.breaking());
        iofci.add(bodyci);
        if (body1 != null && body2 != null) {
            c1.part = body1;
            c2.part = body2;
            compareBodyOrHeader(bodyci, c1, c2, iof);
        }

        List<WSDLBindingOperationIOF.MessageHeader> headers1 = new ArrayList<WSDLBindingOperationIOF.MessageHeader>(c1.message.getHeaders());
        List<WSDLBindingOperationIOF.MessageHeader> headers2 = new ArrayList<WSDLBindingOperationIOF.MessageHeader>(c2.message.getHeaders());
        // Exactly one header on each side is paired directly, whatever the two headers refer to.
        // Any other count is paired by scored similarity.
        if (headers1.size() == 1 && headers2.size() == 1) {
            ChangeItem headerci = ChangeItemUtils.check("HEADER", true, true, Explanation.IOF_BODY_MISMATCH, ChangeType.breaking());
            iofci.add(headerci);
            c1.part = headers1.get(0);
            c2.part = headers2.get(0);
            compareBodyOrHeader(headerci, c1, c2, iof);
        } else {
            // A Double matrix lets null mark cells already taken out of play. Each cell is scored
            // by headerPartDistance, a full trial comparison of the two headers. With zero headers
            // on either side the matrix has no cells, and the loop below reports all remaining
            // headers in its first round.
            Double distance[][] = new Double[headers1.size()][headers2.size()];

            for (int i = 0; i < headers1.size(); i++) {
                WSDLBindingOperationIOF.MessageHeader hdr1 = headers1.get(i);
                for (int j = 0; j < headers2.size(); j++) {
                    WSDLBindingOperationIOF.MessageHeader hdr2 = headers2.get(j);
                    if (distance[i][j] == null) {
                        c1.part = hdr1;
                        c2.part = hdr2;
                        distance[i][j] = headerPartDistance(c1, c2, iof);
                    }
                }
            }
            
            // Pair headers greedily by smallest distance; whatever stays unpaired is reported as missing.
            while (true) {
                int ii = Integer.MAX_VALUE, jj = Integer.MAX_VALUE;
                double closestDistance = Double.MAX_VALUE;
                for (int i = 0; i < headers1.size(); i++) {
                    for (int j = 0; j < headers2.size(); j++) {
                        if (distance[i][j] != null && distance[i][j] < closestDistance) {
                            ii = i;
                            jj = j;
                            closestDistance = distance[i][j];
                        }
                    }
                }

                // Once no scored cell remains, every header not yet paired, meaning those still
                // non-null in the working lists, is reported as removed or added and marked
                // breaking.
                if (ii == Integer.MAX_VALUE) {
                    for (WSDLBindingOperationIOF.MessageHeader hdr1 : headers1) {
                        if (hdr1 == null) {
                            continue;
                        }
                        c1.part = hdr1;
                        String name = headerHumanReadableName(c1, iof);
                        ChangeItem headerci = ChangeItemUtils.mark("HEADER", name, null, Explanation.IOF_HEADER_MISMATCH, ChangeType.breaking());
                        iofci.add(headerci);
                    }
                    for (WSDLBindingOperationIOF.MessageHeader hdr2 : headers2) {
                        if (hdr2 == null) {
                            continue;
                        }
                        c2.part = hdr2;
                        String name = headerHumanReadableName(c2, iof);
                        ChangeItem headerci = ChangeItemUtils.mark("HEADER", null, name, Explanation.IOF_HEADER_MISMATCH, ChangeType.breaking());
                        iofci.add(headerci);
                    }
                    break;
                } else {
                    // After a pair is compared, its row and column are cleared and both headers
                    // are set to null in the working lists. Those lists were copied from the
                    // messages at the top, so the message objects keep their headers.
                    WSDLBindingOperationIOF.MessageHeader hdr1 = headers1.get(ii);
                    WSDLBindingOperationIOF.MessageHeader hdr2 = headers2.get(jj);
                    c1.part = hdr1;
                    c2.part = hdr2;
                    String name1 = headerHumanReadableName(c1, iof);
                    String name2 = headerHumanReadableName(c2, iof);
                    ChangeItem headerci = ChangeItemUtils.check("HEADER", name1, name2, Explanation.DEFERRED, ChangeType.NOT_BREAKING);
                    iofci.add(headerci);
                    compareBodyOrHeader(headerci, c1, c2, iof);
                    for (int i = 0; i < headers1.size(); i++) {
                        distance[i][jj] = null;
                    }
                    for (int j = 0; j < headers2.size(); j++) {
                        distance[ii][j] = null;
                    }
                    headers1.set(ii, null);
                    headers2.set(jj, null);
                }
            }
        }

        // These flags come from the HTTP binding extensions and are compared directly as breaking.
        boolean urlEncoded1 = c1.message.getHttpUrlEncoded();
        boolean urlEncoded2 = c2.message.getHttpUrlEncoded();
        bodyci.add(ChangeItemUtils.check("URL_ENCODED", urlEncoded1, urlEncoded2, Explanation.IOF_URL_ENCODED_MISMATCH, ChangeType.breaking()));

        boolean urlReplacement1 = c1.message.getHttpUrlReplacement();
        boolean urlReplacement2 = c2.message.getHttpUrlReplacement();
        bodyci.add(ChangeItemUtils.check("URL_REPLACEMENT", urlReplacement1, urlReplacement2, Explanation.IOF_URL_REPLACEMENT_MISMATCH, ChangeType.breaking()));

        WSDLBindingOperationMimeContent contentType1 = c1.message.getContentType();
        WSDLBindingOperationMimeContent contentType2 = c2.message.getContentType();
        // Content type is compared by MIME type (breaking) and by the part it applies to (possibly
        // breaking). An absent content element gives null on that side.
        bodyci.add(ChangeItemUtils.check("CONTENT_TYPE", contentType1 != null ? contentType1.getType() : null, contentType2 != null ? contentType2.getType() : null, Explanation.IOF_CONTENT_TYPE_MISMATCH, ChangeType.breaking()));
        bodyci.add(ChangeItemUtils.check("CONTENT_TYPE_PART", contentType1 != null ? contentType1.getPart() : null, contentType2 != null ? contentType2.getPart() : null, Explanation.IOF_CONTENT_TYPE_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

        String mimeXml1 = c1.message.getHttpMimeXml();
        String mimeXml2 = c2.message.getHttpMimeXml();
        bodyci.add(ChangeItemUtils.check("MIMEXML", mimeXml1, mimeXml2, Explanation.IOF_MIMEXML_MISMATCH, ChangeType.breaking()));
    }

    /**
     * Builds the label for a header: its message name followed by its part. When the header names
     * no message, the port type's message for the same input, output or fault is used. Example:
     * message "tns:AuthHeader" with part "token" gives "tns:AuthHeader token", and with no part
     * just "tns:AuthHeader". If no message is found, the text begins with "null". c1.part must be
     * a MessageHeader, or the cast fails.
     */
    public String headerHumanReadableName(Context c1, String iof) {
        String message = ((WSDLBindingOperationIOF.MessageHeader) c1.part).getMessage();
        String part = ((WSDLBindingOperationIOF.MessageHeader) c1.part).getPart();
        if (message == null) {
            WSDLNamespaceAndName messageNs1 = null;
            messageNs1 = findMessageForIOF(c1, iof);
            if (messageNs1 != null) {
                message = messageNs1.toString();
            }
        }
        return message + (part == null ? "" : (" " + part));
    }

    /**
     * Follows binding, port type, operation of the same name, then input, output or fault as
     * chosen by iof: "I" is input, "O" is output, and any other value is fault. Returns null if
     * any link is missing. c1.binding and c1.bindingOperation must already be set.
     */
    public WSDLNamespaceAndName findMessageForIOF(Context c1, String iof) {
        WSDLNamespaceAndName portTypeNs1 = c1.binding.getPortType();
        WSDLPortType portType1 = c1.wsdl.findPortType(portTypeNs1);
        if (portType1 != null) {
            WSDLPortTypeOperation portTypeOp1 = portType1.findOperation(c1.bindingOperation.getName());
            if (portTypeOp1 != null) {
                WSDLPortTypeOperationIOF portTypeIOF1 = "I".equals(iof) ? portTypeOp1.getInput() : ("O".equals(iof) ? portTypeOp1.getOutput() : portTypeOp1.getFault());
                if (portTypeIOF1 != null) {
                    return portTypeIOF1.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * Compares one body or header pair held in c1.part and c2.part: encoding style, namespace,
     * use, then the message and its parts down to schema elements and types. It also runs on
     * Context.clone results when headers are scored, so all of its input arrives through the
     * contexts and the parent item.
     */
    public void compareBodyOrHeader(ChangeItem bodyci, Context c1, Context c2, String iof) {

        checkEncodingStyle(bodyci, c1.part.getEncodingStyle(), c2.part.getEncodingStyle());

        String b1Style = XMLUtils.getEffectiveStyle(c1.binding.getBinding(), c1.bindingOperation);
        String b2Style = XMLUtils.getEffectiveStyle(c2.binding.getBinding(), c2.bindingOperation);

        // A namespace change counts as not breaking only when neither side is rpc. With rpc on
        // either side it is breaking.
        boolean isDocumentStyle = !StringUtils.isEqual("rpc", b1Style) && !StringUtils.isEqual("rpc", b2Style);

        ChangeType[] documentStyleChange = new ChangeType[]{ChangeType.NOT_BREAKING};

        bodyci.add(ChangeItemUtils.check("NS", c1.part.getNamespace(), c2.part.getNamespace(), Explanation.IOF_NS_MISMATCH, isDocumentStyle ? documentStyleChange : new ChangeType[]{ChangeType.breaking()}));
        bodyci.add(ChangeItemUtils.check("USE", c1.part.getUse(), c2.part.getUse(), Explanation.IOF_USE_MISMATCH, ChangeType.breaking()));

        WSDLMessage msg1 = null, msg2 = null;
        // Body parts are located through the binding operation's message for this iof. A header
        // names its message directly, or falls back to the port type's message when it names none.
        if (c1.part instanceof WSDLBindingOperationIOF.MessageBody || c2.part instanceof WSDLBindingOperationIOF.MessageBody) {
            bodyci.add(ChangeItemUtils.check("PARTS", ((WSDLBindingOperationIOF.MessageBody) c1.part).getParts(), ((WSDLBindingOperationIOF.MessageBody) c2.part).getParts(), Explanation.DEFERRED, ChangeType.NOT_BREAKING));
            msg1 = c1.wsdl.findMessage(c1.binding, c1.bindingOperation, iof);
            msg2 = c2.wsdl.findMessage(c2.binding, c2.bindingOperation, iof);
        } else {
            WSDLBindingOperationIOF.MessageHeader hdr1 = (WSDLBindingOperationIOF.MessageHeader) c1.part;
            if (hdr1.getMessage() == null) {
                WSDLNamespaceAndName msg1Ns = findMessageForIOF(c1, iof);
                msg1 = c1.wsdl.findMessage(msg1Ns);
            } else {
                msg1 = c1.wsdl.findMessage(new WSDLNamespaceAndName(hdr1.getMessage()));
            }
            WSDLBindingOperationIOF.MessageHeader hdr2 = (WSDLBindingOperationIOF.MessageHeader) c2.part;
            if (hdr2.getMessage() == null) {
                WSDLNamespaceAndName msg2Ns = findMessageForIOF(c2, iof);
                msg2 = c2.wsdl.findMessage(msg2Ns);
            } else {
                msg2 = c2.wsdl.findMessage(new WSDLNamespaceAndName(hdr2.getMessage()));
            }
        }

        // Message names are recorded as not affecting the wire format; part differences go beneath
        // this item.
        ChangeItem msgci = ChangeItemUtils.check("MESSAGE", msg1, msg2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        bodyci.add(msgci);

        // The selector is the body's parts attribute or the header's part attribute, and
        // findEffectiveParts narrows the message's parts with it.
        String ps1 = c1.part instanceof WSDLBindingOperationIOF.MessageBody ? ((WSDLBindingOperationIOF.MessageBody) c1.part).getParts() : ((WSDLBindingOperationIOF.MessageHeader) c1.part).getPart();
        String ps2 = c2.part instanceof WSDLBindingOperationIOF.MessageBody ? ((WSDLBindingOperationIOF.MessageBody) c2.part).getParts() : ((WSDLBindingOperationIOF.MessageHeader) c2.part).getPart();

        List<WSDLMessagePart> parts1 = msg1 != null ? msg1.findEffectiveParts(ps1) : Collections.EMPTY_LIST;
        List<WSDLMessagePart> parts2 = msg2 != null ? msg2.findEffectiveParts(ps2) : Collections.EMPTY_LIST;

        if (parts1.size() != 1 || parts2.size() != 1) {
            int i1 = 0;
            int i2 = 0;
            // Anything other than exactly one part per side goes through this two-cursor walk. A
            // pair judged to be the same part is compared, and both cursors advance. Otherwise the
            // walk looks ahead: jj1 is where part1 reappears in the new list and jj2 where part2
            // reappears in the old list, each equal to the list size if absent. Example: old [a,
            // b] and new [x, a, b]. a against x fails, a reappears at new index 1, and x is absent
            // (jj2 = 2). So x is reported added, only the new cursor moves, and then a meets a.
            while (true) {
                c1.reinit();
                c2.reinit();
                WSDLMessagePart part1 = i1 < parts1.size() ? parts1.get(i1) : null;
                WSDLMessagePart part2 = i2 < parts2.size() ? parts2.get(i2) : null;
                if (part1 == null && part2 == null) {
                    break;
                }

                // Once one list is exhausted, each remaining part is reported as breaking. Both
                // cursors advance, which is harmless because the exhausted cursor is already past
                // its end.
                if (part1 != null && part2 == null) {
                    ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), null, Explanation.PART_MISSING, partHumanReadableName(part1), null, ChangeType.breaking());
                    msgci.add(partci);
                    i1++;
                    i2++;
                } else if (part1 == null && part2 != null) {
                    ChangeItem partci = ChangeItemUtils.check("PART", null, part2.getName(), Explanation.PART_MISSING, null, partHumanReadableName(part2), ChangeType.breaking());
                    msgci.add(partci);
                    i1++;
                    i2++;
                } else if (isConsideredLikelyTheSamePart(c1, c2, part1, part2)) {
                    ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), part2.getName(), Explanation.NOT_WIRE_FORMAT, partHumanReadableName(part1), partHumanReadableName(part2), ChangeType.NOT_BREAKING);
                    msgci.add(partci);

                    WSDLNamespaceAndName element1 = part1.getElement();
                    String type1 = part1.getType();
                    WSDLNamespaceAndName element2 = part2.getElement();
                    String type2 = part2.getType();

                    // Type and element are resolved from the parts before compareElements, which
                    // reads them from the contexts.
                    c1.type = c1.wsdl.findType(type1);
                    c1.element = c1.wsdl.findElement(element1);

                    c2.type = c2.wsdl.findType(type2);
                    c2.element = c2.wsdl.findElement(element2);

                    compareElements(partci, c1, c2);
                    i1++;
                    i2++;
                } else {

                    int jj1, jj2;
                    for (jj1 = i2 + 1; jj1 < parts2.size(); jj1++) {
                        WSDLMessagePart candidate2 = parts2.get(jj1);
                        if (isConsideredLikelyTheSamePart(c1, c2, part1, candidate2)) {
                            break;
                        }
                    }
                    for (jj2 = i1 + 1; jj2 < parts1.size(); jj2++) {
                        WSDLMessagePart candidate1 = parts1.get(jj2);
                        if (isConsideredLikelyTheSamePart(c1, c2, candidate1, part2)) {
                            break;
                        }
                    }
                    if (jj1 < jj2) {
                        ChangeItem partci = ChangeItemUtils.check("PART", null, part2.getName(), Explanation.PART_MISSING, null, partHumanReadableName(part2), ChangeType.breaking());
                        msgci.add(partci);
                        i2++;
                    } else {
                        ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), null, Explanation.PART_MISSING, partHumanReadableName(part1), null, ChangeType.breaking());
                        msgci.add(partci);
                        i1++;
                    }
                }
            }
            // After the walk, the single-part comparison below is skipped.
            return;
        }

        c1.reinit();
        c2.reinit();
        // With exactly one part on each side, the two are paired unconditionally, even when their
        // names differ.
        WSDLMessagePart part1 = parts1.get(0);
        WSDLMessagePart part2 = parts2.get(0);
        ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), part2.getName(), Explanation.NOT_WIRE_FORMAT, partHumanReadableName(part1), partHumanReadableName(part2), ChangeType.NOT_BREAKING);
        msgci.add(partci);

        WSDLNamespaceAndName element1 = part1.getElement();
        String type1 = part1.getType();
        WSDLNamespaceAndName element2 = part2.getElement();
        String type2 = part2.getType();

        // A pair with neither element nor type on either side gets a NO_CHANGE marker.
        if (element1 == null && element2 == null && type1 == null && type2 == null) {

            partci.add(ChangeItemUtils.mark("ELEMENT", element1 != null ? element1 : type1, element2 != null ? element2 : type2, null, ChangeType.NO_CHANGE));
        } else {

            c1.messagePart = part1;
            c1.type = c1.wsdl.findType(type1);
            c1.element = c1.wsdl.findElement(element1);
            // An element name that does not resolve is flagged as possibly breaking, and the
            // comparison continues with whatever did resolve.
            if (element1 != null && c1.element == null) {
                partci.add(ChangeItemUtils.mark("ELEMENT_NOT_FOUND", element1, null, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }

            c2.messagePart = part2;
            c2.type = c2.wsdl.findType(type2);
            c2.element = c2.wsdl.findElement(element2);
            if (element2 != null && c2.element == null) {
                partci.add(ChangeItemUtils.mark("ELEMENT_NOT_FOUND", null, element2, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }

            // A type-based part against a part with neither type nor element on the other side is
            // a breaking type change; the next branch handles the mirror case.
            if (type1 != null && type2 == null && element2 == null) {
                partci.add(ChangeItemUtils.mark("TYPE", type1, null, Explanation.TYPE_MISMATCH, ChangeType.breaking()));
            } else if (type2 != null && type1 == null && element1 == null) {
                partci.add(ChangeItemUtils.mark("TYPE", null, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking()));
            } else if (c1.element != null || c2.element != null || c1.type != null || c2.type != null) {
                compareElements(partci, c1, c2);
            } else if (!StringUtils.isEqual("" + element1, "" + element2) && !StringUtils.isEqual(type1, type2)) {
                partci.add(ChangeItemUtils.mark("ELEMENT", element1 != null ? element1 : type1, element2 != null ? element2 : type2, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }
        }
    }

    private String partHumanReadableName(WSDLMessagePart part1) {
        WSDLNamespaceAndName el = part1.getElement();
        if (el != null) {
            return el.toString();
        }
        WSDLNamespaceAndName name = part1.getName();
        String type = part1.getType();
        return (name != null ? name.getName() : "") + "@" + type;
    }

    /**
     * Zero or one value per side is compared as a single string (null when empty) and only flagged
     * as possibly breaking. When either side lists more than one encoding style, the whole lists
     * are compared and marked breaking.
     */
    private void checkEncodingStyle(ChangeItem bodyci, List<String> encodingStyle1, List<String> encodingStyle2) {

        if (encodingStyle1.size() <= 1 && encodingStyle2.size() <= 1) {
            bodyci.add(ChangeItemUtils.check("ENCODING_STYLE", (encodingStyle1.size() == 0 ? null : encodingStyle1.get(0)), (encodingStyle2.size() == 0 ? null : encodingStyle2.get(0)), Explanation.ENCODING_STYLE_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
        } else {
            bodyci.add(ChangeItemUtils.check("ENCODING_STYLE", encodingStyle1, encodingStyle2, Explanation.ENCODING_STYLE_MISMATCH, ChangeType.breaking()));
        }
    }

    /**
     * A port-type operation found on one side only is flagged as possibly breaking, and with
     * neither found nothing is added. Otherwise only the message exchange pattern is compared, as
     * breaking.
     */
    private void comparePortOperation(ChangeItem ci, WSDL w1, WSDL w2, WSDLPortTypeOperation pop1, WSDLPortTypeOperation pop2) {
        if (pop1 == null && pop2 != null) {
            ci.add(ChangeItemUtils.check("PORT_TYPE_OPERATION_NOT_FOUND", null, pop2.getName(), Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            return;
        }
        if (pop1 != null && pop2 == null) {
            ci.add(ChangeItemUtils.check("PORT_TYPE_OPERATION_NOT_FOUND", pop1.getName(), null, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            return;
        }
        if (pop1 == null && pop2 == null) {
            return;
        }

        String mep1 = pop1.getMessageExchangePattern();
        String mep2 = pop2.getMessageExchangePattern();
        ci.add(ChangeItemUtils.check("MESSAGE_EXCHANGE_PATTERN", mep1, mep2, Explanation.MEP_MISMATCH, ChangeType.breaking()));
    }

    /**
     * Dispatches on what the two parts carry. An element against a type compares the element with
     * a temporary element built from the typed part, or records a breaking ELEMENT-VS-TYPE when
     * that part has no name. Two types are compared as types and two elements as elements. Nothing
     * on both sides, or a type against nothing, is flagged as lacking information.
     */
    private void compareElements(ChangeItem pci, Context c1, Context c2) {
        if (c1.element != null && c2.element == null && c2.type != null) {
            // if c1 is element, c2 is type, then we make a ephimeral element for c2.
            WSDLNamespaceAndName c2name = (c2.messagePart != null ? c2.messagePart.getName() : null);
            if (c2name != null) {
                // the ephimeral element is made from the wsdl:part having a type attribute
                WSDLSchemaElement c2element = XMLUtils.makeEphimeralElementFromType(c2);
                c2.element = c2element;
                compareXSDElement(pci, c1, c2);
                // Clearing afterwards keeps the temporary element out of the context for later
                // comparisons.
                c2.element = null;
            } else {
                pci.add(ChangeItemUtils.mark("ELEMENT-VS-TYPE", c1.element, c2.type, Explanation.ELEMENT_VS_TYPE, ChangeType.breaking()));
            }

        } else if (c2.element != null && c1.element == null && c1.type != null) {
            // if c2 is element, c1 is type, then we make a ephimeral element for c1

            WSDLNamespaceAndName c1name = (c1.messagePart != null ? c1.messagePart.getName() : null);
            if (c1name != null) {
                WSDLSchemaElement c1element = XMLUtils.makeEphimeralElementFromType(c1);
                c1.element = c1element;
                compareXSDElement(pci, c1, c2);
                c1.element = null;
            } else {
                pci.add(ChangeItemUtils.mark("ELEMENT-VS-TYPE", c1.type, c2.element, Explanation.ELEMENT_VS_TYPE, ChangeType.breaking()));
            }

        } else if (c1.element == null && c2.element == null) {
            if (c1.type == null && c2.type == null) {
                pci.add(ChangeItemUtils.mark("ELEMENT", c1.element, c2.element, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            } else if (c1.type != null && c2.type != null) {
                compareXSDType(pci, c1, c2, c1.type, c2.type, null, null);
            } else {
                pci.add(ChangeItemUtils.mark("TYPE", c1.type, c2.type, Explanation.TYPE_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }

        } else if (c1.element != null && c2.element != null) {
            compareXSDElement(pci, c1, c2);
        } else {
            pci.add(ChangeItemUtils.mark("ELEMENT-TYPE", c1.element, c2.element, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
        }
    }

    /**
     * Resolves each type by name when only a name is given, then compares simple with simple and
     * complex with complex; any other combination is a breaking mismatch. The contexts are
     * overwritten with the given types and names, so callers cannot rely on c1.type or c2.type
     * surviving the call.
     */
    private void compareXSDType(ChangeItem top, Context c1base, Context c2base, WSDLSchemaType type1, WSDLSchemaType type2, WSDLNamespaceAndName type1Name, WSDLNamespaceAndName type2Name) {

        Context c1 = c1base;
        c1.type = type1;
        c1.typeName = type1Name;
        Context c2 = c2base;
        c2.type = type2;
        c2.typeName = type2Name;

        WSDL w1 = c1.wsdl;
        WSDL w2 = c2.wsdl;

        if (type1 == null && type1Name != null) {
            type1 = w1.findType(type1Name);
            c1.type = type1;
        }
        if (type2 == null && type2Name != null) {
            type2 = w2.findType(type2Name);
            c2.type = type2;
        }

        // Loop guard: a named, non-built-in type already under comparison further up this branch
        // stops the descent with a possibly-breaking TYPE-ALREADY-SEEN. This check and its return
        // sit before the try, so the finally cannot unmark types that an outer call marked.
        // Built-in XML Schema types and unnamed types are never marked.
        if (c1.seenTypes.contains(type1) || c2.seenTypes.contains(type2)) {
            ChangeItem seen = ChangeItemUtils.check("TYPE-ALREADY-SEEN", type1, type2, Explanation.TYPE_LOOP, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
            top.add(seen);
            return;
        }

        if (type1 != null && type1.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace())) {
            c1.seenTypes.add(type1);
        }
        if (type2 != null && type2.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
            c2.seenTypes.add(type2);
        }
        try {

            // Neither type resolved. Names equal apart from their prefixes are treated as the
            // same. Otherwise each unresolved name is listed and a breaking SCHEMA-TYPE item
            // compares the two names.
            if (type1 == null && type2 == null) {
                if (type1Name != null && StringUtils.isEqual(type1Name.formatWithoutPrefix(), type2Name.formatWithoutPrefix())) {

                    // do nothing, ignore prefix
                    return;
                } else {
                    if (type1Name != null) {
                        top.add(ChangeItemUtils.check("UNRESOLVED-TYPE", type1Name, null, Explanation.TYPE_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
                    }
                    if (type2Name != null) {
                        top.add(ChangeItemUtils.check("UNRESOLVED-TYPE", null, type2Name, Explanation.TYPE_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
                    }
                    top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1Name, type2Name, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
                    return;
                }
            } else if (type1 != null && type2 == null) {
                if (type2Name != null) {
                    top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1Name, type2Name, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
                    top.add(ChangeItemUtils.check("UNRESOLVED-TYPE", null, type2Name, Explanation.TYPE_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
                } else {

                    if ("{http://www.w3.org/2001/XMLSchema}anyType".equals(type1.getNamespaceAndName().toString())) {
                        top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1, null, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.NOT_BREAKING));
                    } else {
                        top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1, null, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
                    }
                }
                return;
            } else if (type1 == null && type2 != null) {
                if (type1Name != null) {
                    top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1Name, type2, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
                    top.add(ChangeItemUtils.check("UNRESOLVED-TYPE", type1Name, null, Explanation.TYPE_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
                } else {
                    if ("{http://www.w3.org/2001/XMLSchema}anyType".equals(type2.getNamespaceAndName().toString())) {
                        top.add(ChangeItemUtils.check("SCHEMA-TYPE", null, type2, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.NOT_BREAKING));
                    } else {
                        top.add(ChangeItemUtils.check("SCHEMA-TYPE", null, type2, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
                    }
                }
                return;
            } else if (type1 != null && type2 != null) {
                // Two anyTypes get an informational item and still continue into the kind dispatch
                // below.
                if ("{http://www.w3.org/2001/XMLSchema}anyType".equals(type1.getNamespaceAndName().toString()) && "{http://www.w3.org/2001/XMLSchema}anyType".equals(type2.getNamespaceAndName().toString())) {
                    top.add(ChangeItemUtils.check("SCHEMA-TYPE", null, type2, Explanation.SCHEMA_TYPE_ANYTYPE, ChangeType.JUST_FOR_YOUR_INFORMATION));
                }
            }

            if (type1 instanceof WSDLSchemaSimpleType && type2 instanceof WSDLSchemaSimpleType) {
                c1.type = type1;
                c2.type = type2;
                compareXSDSimpleTypes(top, c1, c2);
            } else if (type1 instanceof WSDLSchemaComplexType && type2 instanceof WSDLSchemaComplexType) {
                c1.type = type1;
                c2.type = type2;
                compareXSDComplexType(top, c1, c2);
            } else {
                top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1, type2, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
            }
        } finally {

            // The finally unmarks exactly the types this call marked, using the same test as the
            // marking.
            if (type1 != null && type1.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace())) {
                c1.seenTypes.remove(type1);
            }

            if (type2 != null && type2.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
                c2.seenTypes.remove(type2);
            }
        }
    }

    /**
     * Scores two types by name alone. It runs compareXSDType on Context.clone results into a
     * throwaway ROOT item and returns ChangeItemUtils.distanceRatio of that tree.
     */
    private double measureXSDTypeDistance(Context c1, Context c2, WSDLNamespaceAndName type1Name, WSDLNamespaceAndName type2Name) {
        Context c1clone = Context.clone(c1);
        Context c2clone = Context.clone(c2);
        ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NONE, null, null, ChangeType.NO_CHANGE);
        compareXSDType(root, c1clone, c2clone, null, null, type1Name, type2Name);
        return ChangeItemUtils.distanceRatio(root);
    }

    /**
     * Decides whether two message parts stand for the same part. Element parts match on the
     * element's local name only. Type parts need equal part names and a type distance ratio below
     * 0.1. An element part against a type part, or a null part, never matches.
     */
    private boolean isConsideredLikelyTheSamePart(Context c1, Context c2, WSDLMessagePart part1, WSDLMessagePart part2) {
        if (part1 != null && part2 != null) {
            WSDLNamespaceAndName element1 = part1.getElement();
            WSDLNamespaceAndName element2 = part2.getElement();

            if (element1 == null && element2 == null) {
                // if part1 and part2 names are the same and types are close, then it is ok

                WSDLNamespaceAndName name1 = part1.getName();
                WSDLNamespaceAndName name2 = part2.getName();

                // if type1 and type2 diff is very low, then it is likely that
                // this is the same part that changed.

                if (!Utils.isEqual(name1, name2)) {
                    return false;
                }

                String type1 = part1.getType();
                String type2 = part2.getType();
                double distance = measureXSDTypeDistance(c1, c2, new WSDLNamespaceAndName(type1), new WSDLNamespaceAndName(type2));
                return distance < 0.1;

            } else if (element1 != null && element2 == null) {
                return false;
            } else if (element1 == null && element2 != null) {
                return false;
            } else {
                return StringUtils.isEqual(element1.getName(), element2.getName());

            }
        }
        return false;
    }

    /**
     * Compares two complex types under one TYPE-NAME item. Named pairs reuse an earlier result
     * from the cache. The result is stored only at the end, so a pair met again while still being
     * compared is not found in the cache; the loop guard in compareXSDType stops it instead.
     */
    private void compareXSDComplexType(ChangeItem top, Context c1, Context c2) {
        WSDL w1 = c1.wsdl;
        WSDL w2 = c2.wsdl;
        WSDLSchemaComplexType type1 = (WSDLSchemaComplexType) c1.type;
        WSDLSchemaComplexType type2 = (WSDLSchemaComplexType) c2.type;

        String changeItemCacheKey = null;
        if (!type1.isEmbedded() && !type2.isEmbedded()) {

            String nn1 = type1.getNamespaceAndName().toString();
            String nn2 = type2.getNamespaceAndName().toString();
            changeItemCacheKey = nn1 + "<=>" + nn2;
            ChangeItem found = cachedChangeItems.get(changeItemCacheKey);
            if (found != null) {

                // reuse the cached comparison of this type pair as a reference node
                ChangeItem byRef = new ChangeItem(found);
                top.add(byRef);

                return;
            }
        }

        ChangeItem cmp = null;

        // Names that are equal apart from letter case get an informational item. Any other name
        // difference is recorded as not affecting the wire format.
        if (type1 != null && type2 != null && !StringUtils.isEqual(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString()) && StringUtils.isEqualIgnoreCase(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())) {
            cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL, ChangeType.JUST_FOR_YOUR_INFORMATION);
            top.add(cmp);
        } else {
            cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
            top.add(cmp);
        }

        // Each content slot is set in both contexts right before its compare method, which reads
        // it from there; an absent slot is null and is compared as absent.
        c1.all = type1.getAll();
        c2.all = type2.getAll();
        this.compareXSDAll(cmp, c1, c2);

        c1.sequence = type1.getSequence();
        c2.sequence = type2.getSequence();
        this.compareXSDSequence(cmp, c1, c2);

        c1.choice = type1.getChoice();
        c2.choice = type2.getChoice();
        this.compareXSDChoice(cmp, c1, c2);

        c1.group = type1.getGroup();
        c2.group = type2.getGroup();
        this.compareXSDGroup(cmp, c1, c2);

        c1.complexContent = type1.getComplexContent();
        c2.complexContent = type2.getComplexContent();
        this.compareXSDComplexContent(cmp, c1, c2);

        c1.simpleContent = type1.getSimpleContent();
        c2.simpleContent = type2.getSimpleContent();
        this.compareXSDSimpleContent(cmp, c1, c2);

        List<WSDLSchemaAttribute> attrs1 = type1.getAttributes();
        List<WSDLSchemaAttributeGroup> ags1 = type1.getAttributeGroups();
        List<WSDLSchemaAttribute> attrs2 = type2.getAttributes();
        List<WSDLSchemaAttributeGroup> ags2 = type2.getAttributeGroups();
        compareXSDAttributes(cmp, c1, c2, attrs1, attrs2, ags1, ags2);

        // An anyAttribute may be declared directly or come from an attribute group; a direct
        // declaration takes precedence.
        WSDLAnyAttribute anyAttr1 = type1.getAnyAttribute();
        if (anyAttr1 == null) {
            anyAttr1 = findAnyAttributeInAttributeGroups(w1, ags1);
        }
        WSDLAnyAttribute anyAttr2 = type2.getAnyAttribute();
        if (anyAttr2 == null) {
            anyAttr2 = findAnyAttributeInAttributeGroups(w2, ags2);
        }

        compareXSDAnyAttribute(cmp, anyAttr1, anyAttr2);

        boolean abs1 = type1.isAbstract();
        boolean abs2 = type2.isAbstract();
        cmp.add(ChangeItemUtils.check("ABSTRACT", abs1, abs2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

        String blk1 = type1.getBlock();
        String blk2 = type2.getBlock();
        cmp.add(ChangeItemUtils.check("BLOCK", blk1, blk2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

        String fin1 = type1.getFinal();
        String fin2 = type2.getFinal();
        cmp.add(ChangeItemUtils.check("FINAL", fin1, fin2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

        boolean mix1 = type1.isMixed();
        boolean mix2 = type2.isMixed();
        // Mixed false to true is NEW_TO_OLD_BREAKS, and true to false is OLD_TO_NEW_BREAKS.
        if (Utils.isEqual(mix1, mix2)) {
            cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2));
        } else {
            if (Utils.isEqual(false, mix1)) {
                cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2, Explanation.MIXED_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
            } else {
                cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2, Explanation.MIXED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
            }
        }

        if (!type1.isEmbedded() && !type2.isEmbedded()) {
            this.cachedChangeItems.put(changeItemCacheKey, cmp);
        }
    }

    /**
     * Flattens each side's attributes into one list, direct ones first and then those from
     * attribute groups, so the name matching sees both. Each side gets its own set of seen
     * references.
     */
    private void compareXSDAttributes(ChangeItem cmp, Context c1, Context c2, List<WSDLSchemaAttribute> attrs1, List<WSDLSchemaAttribute> attrs2, List<WSDLSchemaAttributeGroup> ags1, List<WSDLSchemaAttributeGroup> ags2) {

        WSDL w1 = c1.wsdl;
        WSDL w2 = c2.wsdl;
        // resolve all attributes
        List<WSDLSchemaAttribute> a1 = new ArrayList<>();
        if (attrs1 != null) {
            a1.addAll(attrs1);
        }

        List<WSDLSchemaAttribute> resolved1 = resolveAttributeGroups(w1, ags1, new HashSet<String>());
        a1.addAll(resolved1);

        List<WSDLSchemaAttribute> a2 = new ArrayList<>();
        if (attrs2 != null) {
            a2.addAll(attrs2);
        }

        List<WSDLSchemaAttribute> resolved2 = resolveAttributeGroups(w2, ags2, new HashSet<String>());
        a2.addAll(resolved2);

        compareXSDAttributes(cmp, c1, c2, a1, a2);

    }

    /*
     * This methods just returns the raw attributes. anyAttribute is returned by another method.
     */
    private List<WSDLSchemaAttribute> resolveAttributeGroups(WSDL w, List<WSDLSchemaAttributeGroup> ags, Set<String> seenRef) {

        List<WSDLSchemaAttribute> ret = new ArrayList<>();
        {

            // ags must be non-null. Each group contributes its own attributes, those of its nested
            // groups, and, once per reference name, those of the global group it references. The
            // shared seenRef makes reference cycles terminate, and it also means a group
            // referenced twice is expanded only the first time.
            for (WSDLSchemaAttributeGroup ag : ags) {

                // attributeGroup contains attributes
                for (WSDLSchemaAttribute a : ag.getAttributes()) {

                    ret.add(a);
                }
                ret.addAll(resolveAttributeGroups(w, ag.getAttributeGroups(), seenRef));

                // attributeGroup contains a single reference
                String ref = ag.getRef();
                if (ref != null && !seenRef.contains(ref)) {
                    seenRef.add(ref);
                    WSDLSchemaAttributeGroup agr = w.findAttributeGroup(ref);
                    if (agr != null) {
                        for (WSDLSchemaAttribute a : agr.getAttributes()) {
                            ret.add(a);
                        }
                        ret.addAll(resolveAttributeGroups(w, agr.getAttributeGroups(), seenRef));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first anyAttribute found on the listed groups, or on the groups they reference,
     * or null. The list must be non-null.
     */
    private WSDLAnyAttribute findAnyAttributeInAttributeGroups(WSDL w, List<WSDLSchemaAttributeGroup> ags) {

        // A group that carries a resolvable ref is checked through the referenced global group
        // only.
        for (WSDLSchemaAttributeGroup ag : ags) {

            // attributeGroup contains a single reference
            WSDLSchemaAttributeGroup agr = ag.getRef() != null ? w.findAttributeGroup(ag.getRef()) : null;
            if (agr != null) {
                ag = agr;
            }
            if (ag.getAnyAttribute() != null) {
                return ag.getAnyAttribute();
            }
        }

        return null;
    }

	/**
	 * Compare two lists of XSD attributes, matching them by their (possibly referenced) names.
	 *
	 * @param top
	 *            The item to attach the results to
	 * @param c1
	 *            The contextual info of web service version 1
	 * @param c2
	 *            The contextual info of web service version 2
	 * @param attrs1
	 *            The attributes of version 1
	 * @param attrs2
	 *            The attributes of version 2
	 */
	private void compareXSDAttributes(final ChangeItem top, final Context c1, final Context c2,

	final List<WSDLSchemaAttribute> attrs1, final List<WSDLSchemaAttribute> attrs2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		// Attributes whose name cannot be worked out, either directly or through a resolvable ref,
		// are skipped in both passes. Matching takes the first new attribute with an equal name,
		// so two old attributes of the same name are both compared against it.
		for (final WSDLSchemaAttribute attr1 : attrs1) {
			WSDLNamespaceAndName name1 = attr1.getNamespaceAndName();
			if (name1 == null) {
				name1 = resolveAttributeNameFromRef(w1, attr1);
				if (name1 == null) {
					continue;
				}
			}
			WSDLSchemaAttribute found = null;
			for (final WSDLSchemaAttribute attr2 : attrs2) {
				WSDLNamespaceAndName name2 = attr2.getNamespaceAndName();
				if (name2 == null) {
					name2 = resolveAttributeNameFromRef(w2, attr2);
					if (name2 == null) {
						continue;
					}
				}
				if (Utils.isEqual(name1, name2)) {
					found = attr2;
					break;
				}
			}
			c1.attr = attr1;
			c2.attr = found;
			compareXSDAttribute(top, c1, c2);
		}
		// The second pass reports only new attributes without an old namesake; matched ones were
		// compared in the first pass.
		for (final WSDLSchemaAttribute attr2 : attrs2) {
			WSDLNamespaceAndName name2 = attr2.getNamespaceAndName();
			if (name2 == null) {
				name2 = resolveAttributeNameFromRef(w2, attr2);
				if (name2 == null) {
					continue;
				}
			}
			WSDLSchemaAttribute found = null;
			for (final WSDLSchemaAttribute attr1 : attrs1) {
				WSDLNamespaceAndName name1 = attr1.getNamespaceAndName();
				if (name1 == null) {
					name1 = resolveAttributeNameFromRef(w1, attr1);
					if (name1 == null) {
						continue;
					}
				}
				if (Utils.isEqual(name1, name2)) {
					found = attr1;
					break;
				}
			}
			if (found == null) {
				c1.attr = found;
				c2.attr = attr2;
				compareXSDAttribute(top, c1, c2);
			}
		}
	}

	/**
	 * Returns the name of the global attribute that attr1 references, or null when it has no ref
	 * or the ref does not resolve.
	 */
	private WSDLNamespaceAndName resolveAttributeNameFromRef(final WSDL w1, final WSDLSchemaAttribute attr1) {
		if (attr1.getRef() == null) {
			return null;
		} else {
			final String ref1 = attr1.getRef();
			final WSDLSchemaAttribute found1 = w1.findAttribute(ref1);
			if (found1 == null) {
				return null;
			} else {
				return found1.getNamespaceAndName();
			}
		}
	}

	/**
	 * Restriction is compared before extension, and each slot is set in both contexts right before
	 * its call.
	 */
	private void compareXSDSimpleContent(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		final WSDLSchemaSimpleContent sc1 = c1.simpleContent;
		final WSDLSchemaSimpleContent sc2 = c2.simpleContent;
		final ChangeItem cc =
				ChangeItemUtils.check("SIMPLE-CONTENT", sc1 != null, sc2 != null, Explanation.SIMPLE_CONTENT_MISMATCH,
						ChangeType.breaking());
		top.add(cc);
		if (sc1 != null && sc2 != null) {
			c1.restriction = sc1.getRestriction();
			c2.restriction = sc2.getRestriction();
			compareXSDRestriction(cc, c1, c2);
			c1.extension = sc1.getExtension();
			c2.extension = sc2.getExtension();
			compareXSDExtension(cc, c1, c2);
		}
	}

	/**
	 * Compares the attribute of version 1 with its counterpart of version 2; either one may be null when the
	 * attribute exists in one version only.
	 */
	private void compareXSDAttribute(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		WSDLSchemaAttribute attr1 = c1.attr;
		WSDLSchemaAttribute attr2 = c2.attr;
		WSDLNamespaceAndName attr1Name = null, attr2Name = null;
		if (attr1 != null) {
			attr1Name = attr1.getNamespaceAndName();
			if (attr1Name == null) {
				attr1Name = resolveAttributeNameFromRef(w1, attr1);
			}
		}
		if (attr2 != null) {
			attr2Name = attr2.getNamespaceAndName();
			if (attr2Name == null) {
				attr2Name = resolveAttributeNameFromRef(w2, attr2);
			}
		}
		// One-sided attribute, with a missing use counting as optional. Removing an optional
		// attribute is OLD_TO_NEW_BREAKS, a prohibited one not breaking, and a required one
		// BREAKING. Adding an optional attribute is NEW_TO_OLD_BREAKS, a prohibited one not
		// breaking, and a required one BREAKING.
		if (attr1 != null && attr2 == null) {
			String use1 = attr1.getUse();
			if (use1 == null) {
				use1 = "optional";
			}
			if (Utils.isEqual("optional", use1)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else if (Utils.isEqual("prohibited", use1)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.NOT_BREAKING));
			} else {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
			return;
		} else if (attr1 == null && attr2 != null) {
			String use2 = attr2.getUse();
			if (use2 == null) {
				use2 = "optional";
			}
			if (Utils.isEqual("optional", use2)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH_USE, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("prohibited", use2)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH_USE, ChangeType.NOT_BREAKING));
			} else {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
			return;
		}
		if (attr1.getRef() != null) {
			WSDLSchemaAttribute referencedAttr1 = w1.findAttribute(attr1.getRef());
			if (referencedAttr1 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ATTR-REF", attr1.getRef(), null,
						Explanation.ATTRIBUTE_REF_NOT_RESOLVED, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
				return;
			}
			// From here on, default, fixed, form and type are read from the referenced global
			// declaration. The names worked out above, and use, stay with the referring attribute.
			attr1 = referencedAttr1;
		}
		if (attr2.getRef() != null) {
			WSDLSchemaAttribute referencedAttr2 = w2.findAttribute(attr2.getRef());
			if (referencedAttr2 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ATTR-REF", null, attr2.getRef(),
						Explanation.ATTRIBUTE_REF_NOT_RESOLVED, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
				return;
			}
			attr2 = referencedAttr2;
		}
		final ChangeItem aci =
				ChangeItemUtils.check("ATTRIBUTE", attr1Name, attr2Name, Explanation.ATTRIBUTE_MISMATCH,
						ChangeType.breaking());
		top.add(aci);
		final String def1 = attr1.getDefaultValue();
		final String def2 = attr2.getDefaultValue();
		final String fix1 = attr1.getFixedValue();
		final String fix2 = attr2.getFixedValue();
		// A default turned into the same fixed value, for example default "EUR" becoming fixed
		// "EUR", is reported as OLD_TO_NEW_BREAKS on both DEFAULT and FIXED. The reverse move is
		// NEW_TO_OLD_BREAKS. Any other combination compares default and fixed values directly as
		// breaking.
		if (def1 != null && def2 == null && fix1 == null && fix2 != null && def1.equals(fix2)) {
			aci.add(ChangeItemUtils.check("DEFAULT", def1, def2,
					Explanation.ATTRIBUTE_DEFAULT_SWITCHED_TO_FIXED, ChangeType.OLD_TO_NEW_BREAKS));
			aci.add(ChangeItemUtils.check("FIXED", fix1, fix2,
					Explanation.ATTRIBUTE_DEFAULT_SWITCHED_TO_FIXED, ChangeType.OLD_TO_NEW_BREAKS));
		} else if (def1 == null && def2 != null && fix1 != null && fix2 == null && def2.equals(fix1)) {
			aci.add(ChangeItemUtils.check("DEFAULT", def1, def2,
					Explanation.ATTRIBUTE_FIXED_SWITCHED_TO_DEFAULT, ChangeType.NEW_TO_OLD_BREAKS));
			aci.add(ChangeItemUtils.check("FIXED", fix1, fix2,
					Explanation.ATTRIBUTE_FIXED_SWITCHED_TO_DEFAULT, ChangeType.NEW_TO_OLD_BREAKS));
		} else {
			aci.add(ChangeItemUtils.check("DEFAULT", attr1.getDefaultValue(), attr2.getDefaultValue(),
					Explanation.ATTRIBUTE_DEFAULT_MISMATCH, ChangeType.breaking()));
			aci.add(ChangeItemUtils.check("FIXED", attr1.getFixedValue(), attr2.getFixedValue(),
					Explanation.ATTRIBUTE_FIXED_MISMATCH, ChangeType.breaking()));
		}
		aci.add(ChangeItemUtils.check("FORM", attr1.getForm(), attr2.getForm(),
				Explanation.ATTRIBUTE_FORM_MISMATCH, ChangeType.breaking()));
		// Use table, with absent use counting as optional. Optional to required or prohibited is
		// OLD_TO_NEW_BREAKS. Required to optional and prohibited to optional are
		// NEW_TO_OLD_BREAKS. Required and prohibited in either direction are BREAKING. Equal
		// values get a plain USE item, and any other use value is handled as prohibited.
		String use1 = c1.attr.getUse() != null ? c1.attr.getUse() : "optional";
		String use2 = c2.attr.getUse() != null ? c2.attr.getUse() : "optional";
		if (Utils.isEqual(use1, use2)) {
			aci.add(ChangeItemUtils.check("USE", use1, use2));
		} else if (Utils.isEqual("optional", use1)) {
			if (Utils.isEqual("optional", use2)) {
				// nothing to report
			} else if (Utils.isEqual("required", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else { // prohibited
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			}
		} else if (Utils.isEqual("required", use1)) {
			if (Utils.isEqual("optional", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("required", use2)) {
				// nothing to report
			} else { // prohibited
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.BREAKING));
			}
		} else { // prohibited
			if (Utils.isEqual("optional", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("required", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.BREAKING));
			}
		}
		// The attribute type is an inline simpleType or a named type; compareXSDType resolves the
		// name when the inline one is absent. This call overwrites c1.type and c2.type.
		final String type1 = attr1.getType();
		final String type2 = attr2.getType();
		final WSDLSchemaSimpleType st1 = attr1.getSimpleType();
		final WSDLSchemaSimpleType st2 = attr2.getSimpleType();
		compareXSDType(aci, c1, c2, st1, st2,
				namespaceAndNameOrNull(type1),
				namespaceAndNameOrNull(type2));
	}

	private WSDLNamespaceAndName namespaceAndNameOrNull(final String type1) {
		if (type1 == null) {
			return null;
		} else {
			return new WSDLNamespaceAndName(type1);
		}
	}

	/**
	 * The mixed flag follows the complex-type rule: false to true is NEW_TO_OLD_BREAKS and true to
	 * false OLD_TO_NEW_BREAKS. The extension is compared before the restriction here, the reverse
	 * of simple content.
	 */
	private void compareXSDComplexContent(final ChangeItem top, final Context c1, final Context c2) {
		final WSDLSchemaComplexContent cc1 = c1.complexContent;
		final WSDLSchemaComplexContent cc2 = c2.complexContent;
		final ChangeItem cc =
				ChangeItemUtils.check("COMPLEX-CONTENT", cc1 != null, cc2 != null,
						Explanation.COMPLEX_CONTENT_MISMATCH, ChangeType.breaking());
		top.add(cc);
		if (cc1 != null && cc2 != null) {
			boolean mixed1 = cc1.isMixed();
			boolean mixed2 = cc2.isMixed();
			if (Utils.isEqual(mixed1, mixed2)) {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2));
			} else if (Utils.isEqual(false, mixed1)) {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2,
						Explanation.COMPLEX_CONTENT_MIXED_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2,
						Explanation.COMPLEX_CONTENT_MIXED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			}
			c1.extension = cc1.getExtension();
			c2.extension = cc2.getExtension();
			compareXSDExtension(cc, c1, c2);
			c1.restriction = cc1.getRestriction();
			c2.restriction = cc2.getRestriction();
			compareXSDRestriction(cc, c1, c2);
		}
	}

	/**
	 * The base type is compared recursively by name under the BASE item. Then come sequence,
	 * choice, attributes, anyAttribute and group, each set in the contexts right before its call.
	 */
	private void compareXSDExtension(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		final WSDLSchemaExtension ext1 = c1.extension;
		final WSDLSchemaExtension ext2 = c2.extension;
		final ChangeItem ext =
				ChangeItemUtils.check("EXTENSION", ext1 != null, ext2 != null, Explanation.EXTENSION_MISMATCH,
						ChangeType.breaking());
		top.add(ext);
		if (ext1 != null && ext2 != null) {
			final String base1 = ext1.getBase();
			final String base2 = ext2.getBase();
			final ChangeItem baseCi =
					ChangeItemUtils.check("BASE", base1, base2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
			ext.add(baseCi);
			compareXSDType(baseCi, c1, c2, null, null,
					namespaceAndNameOrNull(base1),
					namespaceAndNameOrNull(base2));
			c1.sequence = ext1.getSequence();
			c2.sequence = ext2.getSequence();
			compareXSDSequence(ext, c1, c2);
			c1.choice = ext1.getChoice();
			c2.choice = ext2.getChoice();
			compareXSDChoice(ext, c1, c2);
			final List<WSDLSchemaAttribute> attrs1 = ext1.getAttributes();
			final List<WSDLSchemaAttributeGroup> ags1 = ext1.getAttributeGroups();
			final List<WSDLSchemaAttribute> attrs2 = ext2.getAttributes();
			final List<WSDLSchemaAttributeGroup> ags2 = ext2.getAttributeGroups();
			compareXSDAttributes(ext, c1, c2, attrs1, attrs2, ags1, ags2);
			// AnyAttribute - can be member or in attributeGroup
			WSDLAnyAttribute anyAttr1 = ext1.getAnyAttribute();
			if (anyAttr1 == null) {
				anyAttr1 = findAnyAttributeInAttributeGroups(w1, ags1);
			}
			WSDLAnyAttribute anyAttr2 = ext2.getAnyAttribute();
			if (anyAttr2 == null) {
				anyAttr2 = findAnyAttributeInAttributeGroups(w2, ags2);
			}
			compareXSDAnyAttribute(ext, anyAttr1, anyAttr2);
			c1.group = ext1.getGroup();
			c2.group = ext2.getGroup();
			compareXSDGroup(ext, c1, c2);
		}
	}

	/**
	 * Presence first: losing anyAttribute is OLD_TO_NEW_BREAKS and gaining it NEW_TO_OLD_BREAKS.
	 * With both present, the namespace is compared, then processContents. Strict to anything else
	 * and lax to skip are NEW_TO_OLD_BREAKS; anything to strict and skip to lax are
	 * OLD_TO_NEW_BREAKS. Every other pair, equal ones and absent values included, takes the final
	 * BREAKING branch. Example: "lax" to "strict" is OLD_TO_NEW_BREAKS.
	 */
	private void compareXSDAnyAttribute(final ChangeItem ext, final WSDLAnyAttribute anyAttr1,
			final WSDLAnyAttribute anyAttr2) {
		if (anyAttr1 != null && anyAttr2 == null) {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
		} else if (anyAttr1 == null && anyAttr2 != null) {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
		} else {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1 != null, anyAttr2 != null,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.breaking()));
		}
		if (anyAttr1 != null && anyAttr2 != null) {
			String ns1 = anyAttr1.getNamespace();
			String ns2 = anyAttr2.getNamespace();
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-NS", ns1, ns2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.breaking()));
			// processContents: lax, skip, strict
			String pc1 = anyAttr1.getProcessContents();
			String pc2 = anyAttr2.getProcessContents();
			if ("strict".equals(pc1) && !("strict".equals(pc2))) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if ("lax".equals(pc1) && "skip".equals(pc2)) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			// NOTE: other way around
			} else if ("strict".equals(pc2) && !("strict".equals(pc1))) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else if ("lax".equals(pc2) && "skip".equals(pc1)) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", pc1, pc2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
		}
	}

	/**
	 * Compares group particles. An unnamed group with a ref on either side is a reference. With
	 * both refs, the reference and its occurrence bounds are compared and the referenced global
	 * groups are compared beneath it. With only one ref, the change is a breaking particle
	 * mismatch. Any other pair records presence, name and ref, then compares the contents.
	 */
	private void compareXSDGroup(ChangeItem top, Context c1, Context c2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		WSDLSchemaGroup group1 = c1.group;
		WSDLSchemaGroup group2 = c2.group;
		String name1 = group1 != null ? group1.getName() : null;
		String name2 = group2 != null ? group2.getName() : null;
		String ref1 = group1 != null ? group1.getRef() : null;
		String ref2 = group2 != null ? group2.getRef() : null;
		// Special case: having a L1 group name of null and having a ref
		if (name1 == null && name2 == null && (ref1 != null || ref2 != null)) {
			// Compare ref and continue down, name not important
			ChangeItem refci = null;
			if (ref1 != null && ref2 != null) {
				refci = ChangeItemUtils.check("GROUP-REF", ref1, ref2,
						Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
				top.add(refci);
				ChangeItemUtils.checkMinOccurs(refci, group1.getMinOccurs(), group2.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(refci, group1.getMaxOccurs(), group2.getMaxOccurs());
				if (ref1 != null && ref2 != null) {
					c1.group = w1.findGroup(ref1);
					c2.group = w2.findGroup(ref2);
					compareXSDGroup(refci, c1, c2);
				}
			} else if (ref1 == null || ref2 == null) {
				refci = ChangeItemUtils.check("GROUP-REF", ref1, ref2, Explanation.PARTICLE_MISMATCH,
						ChangeType.breaking());
				top.add(refci);
			}
			// Done here
			return;
		}

		ChangeItem grpci = ChangeItemUtils.check("GROUP", group1 != null, group2 != null,
				Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
		top.add(grpci);
		ChangeItem nameci = ChangeItemUtils.check("NAME", group1 != null ? group1.getName() : null,
				group2 != null ? group2.getName() : null, Explanation.NOT_WIRE_FORMAT,
				ChangeType.NOT_BREAKING);
		grpci.add(nameci);
		ChangeItem refci = ChangeItemUtils.check("REF", ref1, ref2, Explanation.NOT_WIRE_FORMAT,
				ChangeType.NOT_BREAKING);
		grpci.add(refci);
		// The ref pair is also followed here, with the resolved groups compared beneath the REF
		// item.
		if (ref1 != null && ref2 != null) {
			c1.group = w1.findGroup(ref1);
			c2.group = w2.findGroup(ref2);
			compareXSDGroup(refci, c1, c2);
		}
		if (group1 != null && group2 != null) {
			ChangeItemUtils.checkMinOccurs(grpci, group1.getMinOccurs(), group2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(grpci, group1.getMaxOccurs(), group2.getMaxOccurs());

			// Special sub-structure for all
			c1.all = group1.getAll();
			c2.all = group2.getAll();
			compareXSDAll(grpci, c1, c2);

			c1.choice = group1.getChoice();
			c2.choice = group2.getChoice();
			compareXSDChoice(grpci, c1, c2);

			c1.sequence = group1.getSequence();
			c2.sequence = group2.getSequence();
			compareXSDSequence(grpci, c1, c2);
		}
	}

	/**
	 * Adding a choice with minOccurs "0" is NEW_TO_OLD_BREAKS and removing one is
	 * OLD_TO_NEW_BREAKS; in both cases nothing inside is compared. Any other presence difference
	 * is a breaking particle mismatch. With both present, the bounds are compared, then elements
	 * by name regardless of order, then nested sequences, choices and groups by position, then
	 * any.
	 */
	private void compareXSDChoice(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaChoice cho1 = c1.choice;
		WSDLSchemaChoice cho2 = c2.choice;
		
		// Special: Can new add an empty choice if minOccurs = 0
		if (cho1 == null && cho2 != null && Utils.isEqual("0", cho2.getMinOccurs())) { // Allowed to add empty minOccurs = 0
			ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
					Explanation.CHOICE_MISMATCH_MINOCCURS0, ChangeType.NEW_TO_OLD_BREAKS);
			top.add(cho);
			return;
		}
		// Special: Can old add an empty choice if minOccurs = 0
		if (cho1 != null && cho2 == null && Utils.isEqual("0", cho1.getMinOccurs())) { // Allowed to add empty minOccurs = 0
			ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
					Explanation.CHOICE_MISMATCH_MINOCCURS0, ChangeType.OLD_TO_NEW_BREAKS);
			top.add(cho);
			return;
		}
		
		ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
				Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
		top.add(cho);
		if (cho1 != null && cho2 != null) {
			ChangeItemUtils.checkMinOccurs(cho, cho1.getMinOccurs(), cho2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(cho, cho1.getMaxOccurs(), cho2.getMaxOccurs());
			List<WSDLSchemaElement> els1 = cho1.getElements();
			List<WSDLSchemaElement> els2 = cho2.getElements();
			// This is slightly different from a sequence
			compareXSDElementsByName(cho, c1, c2, els1, els2);
			List<WSDLSchemaSequence> seq1 = cho1.getSequences();
			List<WSDLSchemaSequence> seq2 = cho2.getSequences();
			// Pairing is by position. Example: two old nested sequences and one new compare old 0
			// with new 0 and old 1 with null.
			for (int i = 0; i < Math.max(seq1.size(), seq2.size()); ++i) {
				c1.sequence = i < seq1.size() ? seq1.get(i) : null;
				c2.sequence = i < seq2.size() ? seq2.get(i) : null;
				compareXSDSequence(cho, c1, c2);
			}
			List<WSDLSchemaChoice> choices1 = cho1.getChoices();
			List<WSDLSchemaChoice> choices2 = cho2.getChoices();
			for (int i = 0; i < Math.max(choices1.size(), choices2.size()); ++i) {
				c1.choice = i < choices1.size() ? choices1.get(i) : null;
				c2.choice = i < choices2.size() ? choices2.get(i) : null;
				compareXSDChoice(cho, c1, c2);
			}
			List<WSDLSchemaGroup> groups1 = cho1.getGroups();
			List<WSDLSchemaGroup> groups2 = cho2.getGroups();
			for (int i = 0; i < Math.max(groups1.size(), groups2.size()); ++i) {
				c1.group = i < groups1.size() ? groups1.get(i) : null;
				c2.group = i < groups2.size() ? groups2.get(i) : null;
				compareXSDGroup(cho, c1, c2);
			}
			c1.any = cho1.getAny();
			c2.any = cho2.getAny();
			compareXSDAny(cho, c1, c2);
		}
	}

	/**
	 * Order-free matching by local name, using the referenced element's name for a ref; namespaces
	 * play no part in the match. The first pass compares every old element with its namesake or
	 * with null. The second pass compares only new elements that have no old namesake.
	 */
	private void compareXSDElementsByName(ChangeItem cho, Context c1, Context c2,
			List<WSDLSchemaElement> els1, List<WSDLSchemaElement> els2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;

		// Check stuff and ctx from old to new
		for (int i = 0; i < els1.size(); ++i) {
			WSDLSchemaElement el1 = els1.get(i);
			WSDLSchemaElement el1Ref = null;
			if (el1.getRef() != null) {
				el1Ref = w1.findElement(new WSDLNamespaceAndName(el1.getRef()));
			}
			WSDLSchemaElement found = null;
			// Search new doc
			for (int j = 0; j < els2.size(); ++j) {
				WSDLSchemaElement el2 = els2.get(j);
				WSDLSchemaElement el2Ref = null;
				if (el2.getRef() != null) {
					el2Ref = w2.findElement(new WSDLNamespaceAndName(el2.getRef()));
				}
				String name1 = el1Ref != null ? el1Ref.getName() : el1.getName();
				String name2 = el2Ref != null ? el2Ref.getName() : el2.getName();
				if (Utils.isEqual(name1, name2)) {
					found = el2;
					break;
				}
			}
			c1.element = el1;
			c2.element = found;
			compareXSDElement(cho, c1, c2);
		}
		// Check stuff and ctx from new to old
		for (int i = 0; i < els2.size(); ++i) {
			WSDLSchemaElement el2 = els2.get(i);
			WSDLSchemaElement el2Ref = null;
			if (el2.getRef() != null) {
				el2Ref = w2.findElement(new WSDLNamespaceAndName(el2.getRef()));
			}
			WSDLSchemaElement found = null;
			// Search old doc
			for (int j = 0; j < els1.size(); ++j) {
				WSDLSchemaElement el1 = els1.get(j);
				WSDLSchemaElement el1Ref = null;
				if (el1.getRef() != null) {
					el1Ref = w1.findElement(new WSDLNamespaceAndName(el1.getRef()));
				}
				String name1 = el1Ref != null ? el1Ref.getName() : el1.getName();
				String name2 = el2Ref != null ? el2Ref.getName() : el2.getName();
				if (Utils.isEqual(name1, name2)) {
					found = el1;
					break;
				}
			}
			if (found == null) {
				c1.element = null;
				c2.element = el2;
				compareXSDElement(cho, c1, c2);
			} // else, found already in preloop
		}
	}

	/**
	 * Compares the any wildcard. Presence is compared first; with both present, occurrence bounds,
	 * processContents and the namespace list are compared as breaking. A null namespace list
	 * becomes the empty string before Utils.sortSpaceSeparateString is applied to both sides.
	 */
	private void compareXSDAny(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaAny any1 = c1.any;
		WSDLSchemaAny any2 = c2.any;
		ChangeItem aci = ChangeItemUtils.check("ANY", any1 != null, any2 != null,
				Explanation.ANY_MISMATCH, ChangeType.breaking());
		top.add(aci);
		if (any1 != null && any2 != null) {
			ChangeItemUtils.checkMinOccurs(aci, any1.getMinOccurs(), any2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(aci, any1.getMaxOccurs(), any2.getMaxOccurs());
			aci.add(ChangeItemUtils.check("PROCESS-CONTENT", any1.getProcessContent(),
					any2.getProcessContent(), Explanation.ANY_PROCESS_CONTENT_MISMATCH,
					ChangeType.breaking()));
			String ns1 = any1.getNamespace();
			String ns2 = any2.getNamespace();
			ns1 = ns1 != null ? ns1 : "";
			ns1 = Utils.sortSpaceSeparateString(ns1);
			ns2 = ns2 != null ? ns2 : "";
			ns2 = Utils.sortSpaceSeparateString(ns2);
			aci.add(ChangeItemUtils.check("NAMESPACE", ns1, ns2,
					Explanation.ANY_NAMESPACE_MISMATCH, ChangeType.breaking()));
		}
	}

	private void compareXSDSequence(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaSequence seq1 = c1.sequence;
		WSDLSchemaSequence seq2 = c2.sequence;
		
		// A sequence on one side only is a breaking particle mismatch with nothing compared below.
		// Two absent sequences still add a SEQUENCE item.
		if (seq1 != null && seq2 == null || seq1 == null && seq2 != null) {
			ChangeItem seq = ChangeItemUtils.check("SEQUENCE", seq1 != null, seq2 != null,
					Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
			top.add(seq);
			return;
		}
		
		ChangeItem seq = ChangeItemUtils.check("SEQUENCE", seq1 != null, seq2 != null,
				Explanation.SEQUENCE_MISMATCH, ChangeType.breaking());
		top.add(seq);
		if (seq1 != null && seq2 != null) {
			ChangeItemUtils.checkMinOccurs(seq, seq1.getMinOccurs(), seq2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(seq, seq1.getMaxOccurs(), seq2.getMaxOccurs());
			List<Object> entries1 = seq1.getEntries();
			List<Object> entries2 = seq2.getEntries();

			// Note difference from choice.
			// Strict sequence order
			// For min maxOccurs refs special processing is needed
			int pos1 = 0;
			int pos2 = 0;
			// Two cursors walk the entries in order. Elements with the same local name (taken from
			// the ref when there is one) are compared and both cursors advance. When the names
			// differ, the old element is taken as removed if its name reappears further ahead in
			// the new list than the new name does in the old list; otherwise the new element is
			// taken as added. Example: old [a, b] and new [b]. a is absent from the new list
			// (MAX_VALUE) and b is one step ahead in the old list, so a is reported removed and b
			// then meets b. Equal depths, including both absent, take the new element as added
			// first.
			while (pos1 < entries1.size() || pos2 < entries2.size()) {
				Object object1 = pos1 < entries1.size() ? entries1.get(pos1) : null;
				Object object2 = pos2 < entries2.size() ? entries2.get(pos2) : null;
				String entryType1 = objectToLabel(object1);
				String entryType2 = objectToLabel(object2);
				if (Utils.isEqual("<ELEMENT>", entryType1)) {
					WSDLSchemaElement p1 = (WSDLSchemaElement) object1;
					if (Utils.isEqual("<ELEMENT>", entryType2)) {
						WSDLSchemaElement p2 = (WSDLSchemaElement) object2;
						String name1 = p1.getName();
						String ref1 = p1.getRef();
						if (ref1 != null) {
							WSDLNamespaceAndName wnn1 = new WSDLNamespaceAndName(ref1);
							name1 = wnn1.getName();
						}
						String name2 = p2.getName();
						String ref2 = p2.getRef();
						if (ref2 != null) {
							WSDLNamespaceAndName wnn2 = new WSDLNamespaceAndName(ref2);
							name2 = wnn2.getName();
						}
						if (Utils.isEqual(name1, name2)) {
							c1.element = p1;
							c2.element = p2;
							compareXSDElement(seq, c1, c2);
							++pos1;
							++pos2;
							continue;
						} else {
							// XXX This is a bit unsatisfatory as it might not distinguish the right
							// elements, but cannot think of a better way to do sub-matching.
							int depth1 = findElementDepthInSequence(name1, entries2, pos2);
							int depth2 = findElementDepthInSequence(name2, entries1, pos1);
							if (depth1 > depth2) {
								// Match with missing, from old to new
								c1.element = p1;
								c2.element = null;
								compareXSDElement(seq, c1, c2);
								++pos1;
								continue;
							} else {
								// Match with missing, from new to old
								c1.element = null;
								c2.element = p2;
								compareXSDElement(seq, c1, c2);
								++pos2;
								continue;
							}
						}
					} else {
						// Match with missing, from old to new
						c1.element = p1;
						c2.element = null;
						compareXSDElement(seq, c1, c2);
						++pos1;
						continue;
					}
				} else {
					// Since all elements are handled 1-to-1, a mixed list is considered wrong (without
					// having to match the order)
					if (Utils.isEqual(entryType1, entryType2)) {
						// Same
						compareXSDSequenceEntries(seq, c1, c2, object1, object2);
						++pos1;
						++pos2;
						continue;
					} else {
						// Different, make matches at least one is not null
						if (object1 != null) {
							compareXSDSequenceEntries(seq, c1, c2, object1, null);
							++pos1;
							continue;
						} else if (object2 != null) {
							compareXSDSequenceEntries(seq, c1, c2, null, object2);
							++pos2;
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns how many entries after pos2 the first element with this name sits, counting
	 * non-element entries too, or MAX_VALUE when there is none. Example: entries [x, choice, a]
	 * searched from 0 for "a" give 2.
	 */
	private int findElementDepthInSequence(String name, List<Object> entries2, int pos2) {
		int ret = Integer.MAX_VALUE;
		for (int i = pos2; i < entries2.size(); ++i) {
			Object object2 = entries2.get(i);
			String entryType2 = objectToLabel(object2);
			if (Utils.isEqual("<ELEMENT>", entryType2)) {
				WSDLSchemaElement p2 = (WSDLSchemaElement) object2;
				// A ref entry is named by the local name of its ref, as in compareXSDSequence.
				String name2 = p2.getRef() != null ? new WSDLNamespaceAndName(p2.getRef()).getName() : p2.getName();
				if (Utils.isEqual(name, name2)) {
					// XXX Scoring is the depth also at the moment (not weighted)
					return i - pos2;
				}
			}
		}
		return ret;
	}

	/**
	 * Gives short labels for sequence entries. Null and unknown kinds both give null, so two
	 * unknown entries compare as the same label.
	 */
	private String objectToLabel(Object object1) {
		return object1 instanceof WSDLSchemaSequence ? "<SEQUENCE>"
				: object1 instanceof WSDLSchemaChoice ? "<CHOICE>"
				: object1 instanceof WSDLSchemaElement ? "<ELEMENT>"
				: object1 instanceof WSDLSchemaGroup ? "<GROUP>"
				: object1 instanceof WSDLSchemaAny ? "<ANY>" : null;
	}

	/**
	 * Same-kind pairs recurse into the matching comparison, and an element or group against null
	 * is reported as removed or added. Any other pairing, such as a choice against null, records
	 * the two labels as a breaking SUBTYPE change. Two entries of the same unknown kind add
	 * nothing.
	 */
	private void compareXSDSequenceEntries(ChangeItem seq, Context c1, Context c2, Object object1,
			Object object2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		if (object1 instanceof WSDLSchemaElement && object2 == null) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object2 instanceof WSDLSchemaElement && object1 == null) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaSequence && object2 instanceof WSDLSchemaSequence) {
			c1.sequence = (WSDLSchemaSequence) object1;
			c2.sequence = (WSDLSchemaSequence) object2;
			compareXSDSequence(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaChoice && object2 instanceof WSDLSchemaChoice) {
			c1.choice = (WSDLSchemaChoice) object1;
			c2.choice = (WSDLSchemaChoice) object2;
			compareXSDChoice(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaElement && object2 instanceof WSDLSchemaElement) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaAny && object2 instanceof WSDLSchemaAny) {
			c1.any = (WSDLSchemaAny) object1;
			c2.any = (WSDLSchemaAny) object2;
			compareXSDAny(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaGroup && object2 instanceof WSDLSchemaGroup) {
			c1.group = (WSDLSchemaGroup) object1;
			c2.group = (WSDLSchemaGroup) object2;
			compareXSDGroup(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaGroup && object2 == null) {
			c1.group = (WSDLSchemaGroup) object1;
			c2.group = null;
			compareXSDGroup(seq, c1, c2);
		} else if (object1 == null && object2 instanceof WSDLSchemaGroup) {
			c1.group = null;
			c2.group = (WSDLSchemaGroup) object2;
			compareXSDGroup(seq, c1, c2);
		} else {
			String entryType1 = objectToLabel(object1);
			String entryType2 = objectToLabel(object2);
			if (!Utils.isEqual(entryType1, entryType2)) {
				ChangeItem wrong = ChangeItemUtils.check("SUBTYPE", entryType1, entryType2,
						Explanation.SEQUENCE_SUBTYPE_MISMATCH, ChangeType.breaking());
				seq.add(wrong);
			}
		}
	}

	/**
	 * Compares an element pair, either of which may be null. A one-sided element is reported by
	 * its qualified name or its ref. Removing an optional element (minOccurs "0") is
	 * OLD_TO_NEW_BREAKS and adding one NEW_TO_OLD_BREAKS; required ones are breaking either way.
	 * For a pair, refs resolve to declarations that supply name, nillable, fixed, default, block,
	 * final, abstract, form, uniques and type. ref1 and ref2 are declared outside the try so the
	 * finally can unmark them.
	 */
	private void compareXSDElement(ChangeItem top, Context c1, Context c2) {
		String ref1 = null;
		String ref2 = null;

		try {
			WSDL w1 = c1.wsdl;
			WSDL w2 = c2.wsdl;
			WSDLSchemaElement el1 = c1.element;
			WSDLSchemaElement el2 = c2.element;

			// Element exists only in the base version.
			if (el1 != null && el2 == null) {
				ref1 = el1.getRef();
				ChangeItem el = null;
				if (Utils.isEqual("0", el1.getMinOccurs())) {
					el = ChangeItemUtils.check("ELEMENT", ref1 == null ? Utils.toQName(el1.getNamespace(), el1.getName()) : ref1, null,
							Explanation.ELEMENT_MISMATCH_MINOCCURS0,
							ChangeType.OLD_TO_NEW_BREAKS);
				} else {
					el = ChangeItemUtils
							.check("ELEMENT", ref1 == null ? Utils.toQName(el1.getNamespace(), el1.getName()) : ref1, null, Explanation.ELEMENT_REMOVED,
									ChangeType.breaking());
				}
				el.setIds(el1 != null ? el1.getId() : null, el2 != null ? el2.getId() : null);
				top.add(el);
				ChangeItemUtils.checkMinOccurs(el, el1.getMinOccurs(), el1.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(el, el1.getMaxOccurs(), el1.getMaxOccurs());
				return;
			}
			// Element exists only in the new version.
			if (el1 == null && el2 != null) {
				ref2 = el2.getRef();
				ChangeItem el = null;
				if (Utils.isEqual("0", el2.getMinOccurs())) {
					el = ChangeItemUtils.check("ELEMENT", null, ref2 == null ? Utils.toQName(el2.getNamespace(), el2.getName()) : ref2,
							Explanation.ELEMENT_MISMATCH_MINOCCURS0,
							ChangeType.NEW_TO_OLD_BREAKS);
				} else {
					el = ChangeItemUtils.check("ELEMENT", null, ref2 == null ? Utils.toQName(el2.getNamespace(), el2.getName()) : ref2, Explanation.ELEMENT_ADDED,
							ChangeType.breaking());
				}
				el.setIds(el1 != null ? el1.getId() : null, el2 != null ? el2.getId() : null);
				top.add(el);
				ChangeItemUtils.checkMinOccurs(el, el2.getMinOccurs(), el2.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(el, el2.getMaxOccurs(), el2.getMaxOccurs());
				return;
			}

			WSDLSchemaElement d1 = el1;
			ref1 = el1.getRef();
			WSDLSchemaElement d2 = el2;
			ref2 = el2.getRef();

			// Guard against endless recursion through element refs that are
			// already being compared further up. This call has marked nothing yet, so the refs are
			// cleared to keep the finally block from unmarking the ones of the outer comparison.
			if (ref1 != null && c1.seenElements.contains(ref1) || ref2 != null && c2.seenElements.contains(ref2)) {
				ref1 = null;
				ref2 = null;
				return;
			}

			if (ref1 != null) {
				c1.seenElements.add(ref1);
			}
			if (ref2 != null) {
				c2.seenElements.add(ref2);
			}

			// Resolve refs to the referenced elements.
			if (ref1 != null) {
				// A ref to the XML Schema schema element is not looked up. Instead, the referring
				// element gets that name as its type and serves as its own declaration, which
				// changes the element object itself.
				if (ref1.equals("{http://www.w3.org/2001/XMLSchema}schema")) {
					d1.setType(new WSDLNamespaceAndName(ref1));
				} else {
					d1 = w1.findElement(namespaceAndNameOrNull(ref1));
				}
			}
			if (ref2 != null) {
				if (ref2.equals("{http://www.w3.org/2001/XMLSchema}schema")) {
					d2.setType(new WSDLNamespaceAndName(ref2));
				} else {
					d2 = w2.findElement(namespaceAndNameOrNull(ref2));
				}
			}
			// A ref unresolved on one side only is flagged as possibly breaking, and the
			// comparison stops there.
			if (d1 == null && d2 == null && StringUtils.isEqual(ref1, ref2)) {
				// The same ref is unresolved in both versions, nothing to
				// compare.
				return;
			}
			if (d1 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ELEMENT-REF", el1.getRef(), null, Explanation.ELEMENT_REF_NOT_FOUND,
						ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
			}
			if (d2 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ELEMENT-REF", null, el2.getRef(), Explanation.ELEMENT_REF_NOT_FOUND,
						ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
			}
			if (d1 == null || d2 == null) {
				return;
			}

			ChangeItem elci = null;
			String qname1 = Utils.toQName(d1.getNamespace(), d1.getName());
			String qname2 = Utils.toQName(d2.getNamespace(), d2.getName());
			// When only the namespace changed under the same local name, unqualified form on both
			// sides is not breaking, and anything else is breaking. Any other name difference uses
			// ELEMENT_MISMATCH.
			if (StringUtils.isEqual(d1.getName(), d2.getName()) && !StringUtils.isEqual(d1.getNamespace(), d2.getNamespace())) {
				// A namespace change does not break unqualified elements.
				if (StringUtils.isEqual(d1.getForm(), "unqualified") && StringUtils.isEqual(d2.getForm(), "unqualified")) {
					elci = ChangeItemUtils.check("ELEMENT", qname1, qname2,
							Explanation.ELEMENT_NAMESPACE_MISMATCH_BUT_UNQUALIFED,
							ChangeType.NOT_BREAKING);
				} else {
					elci = ChangeItemUtils.check("ELEMENT", qname1, qname2, Explanation.ELEMENT_NAMESPACE_MISMATCH, ChangeType.breaking());
				}

			} else {
				elci = ChangeItemUtils.check("ELEMENT", qname1, qname2, Explanation.ELEMENT_MISMATCH, ChangeType.breaking());
			}
			elci.setIds(d1 != null ? d1.getId() : null, d2 != null ? d2.getId() : null);
			top.add(elci);
			elci.add(ChangeItemUtils.check("REF", el1.getRef(), el2.getRef(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));
			// Occurrence constraints are taken from the referring elements.
			ChangeItemUtils.checkMinOccurs(elci, el1.getMinOccurs(), el2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(elci, el1.getMaxOccurs(), el2.getMaxOccurs());

			String nil1 = d1.getNillable();
			String nil2 = d2.getNillable();
			// Nillable "false" to anything else is NEW_TO_OLD_BREAKS. Any other change, including
			// absent to "true", is OLD_TO_NEW_BREAKS.
			if (Utils.isEqual(nil1, nil2)) {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable()));
			} else if (Utils.isEqual("false", nil1)) {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable(), Explanation.ELEMENT_NILLABLE_MISMATCH,
						ChangeType.NEW_TO_OLD_BREAKS));
			} else {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable(), Explanation.ELEMENT_NILLABLE_MISMATCH,
						ChangeType.OLD_TO_NEW_BREAKS));
			}

			ChangeItem fix = ChangeItemUtils.check("FIXED", d1.getFixedValue(), d2.getFixedValue(), Explanation.ELEMENT_FIXED_MISMATCH,
					ChangeType.breaking());
			elci.add(fix);
			ChangeItem def = ChangeItemUtils.check("DEFAULT", d1.getDefaultValue(), d2.getDefaultValue(),
					Explanation.ELEMENT_DEFAULT_MISMATCH,
					ChangeType.breaking());
			elci.add(def);
			elci.add(ChangeItemUtils.check("BLOCK", d1.getBlock(), d2.getBlock(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
			elci.add(ChangeItemUtils.check("FINAL", d1.getFinal(), d2.getFinal(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
			elci.add(ChangeItemUtils.check("ABSTRACT", d1.isAbstract(), d2.isAbstract(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

			// Only a switch between "unqualified" and "qualified" adds a FORM item. An absent form
			// against either value adds nothing.
			String form1 = d1.getForm();
			String form2 = d2.getForm();
			if ("unqualified".equals(form1) && "qualified".equals(form2)) {
				elci.add(ChangeItemUtils.check("FORM", form1, form2, Explanation.ELEMENT_FORM_CHANGED_TO_QUALIFIED,
						ChangeType.NEW_TO_OLD_BREAKS));
			} else if ("qualified".equals(form1) && "unqualified".equals(form2)) {
				elci.add(ChangeItemUtils.check("FORM", form1, form2, Explanation.ELEMENT_FORM_CHANGED_TO_UNQUALIFIED,
						ChangeType.OLD_TO_NEW_BREAKS));
			}

			// Substitution groups are read from the referring elements.
			String substitutionGroup1 = el1.getSubstitutionGroup();
			String substitutionGroup2 = el2.getSubstitutionGroup();
			elci.add(ChangeItemUtils.check("SUBSTITUTION-GROUP", substitutionGroup1, substitutionGroup2,
					Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

			List<WSDLSchemaUnique> un1 = d1.getUniques();
			List<WSDLSchemaUnique> un2 = d2.getUniques();
			compareXSDUniques(elci, w1, w2, un1, un2);

			// Types come from the declarations and type names from the referring elements;
			// compareXSDType uses the names only when a type object is missing.
			WSDLSchemaType type1 = resolveElementToType(w1, d1);
			WSDLSchemaType type2 = resolveElementToType(w2, d2);

			compareXSDType(elci, c1, c2, type1, type2, el1.getType(), el2.getType());
		} finally {
			if (ref1 != null) {
				c1.seenElements.remove(ref1);
			}
			if (ref2 != null) {
				c2.seenElements.remove(ref2);
			}
		}
	}

	/**
	 * Compares presence of the uniques lists, then pairs uniques by name with the first match
	 * winning. Uniques found only in the new version are reported in a second pass.
	 */
	private void compareXSDUniques(ChangeItem top, WSDL w1, WSDL w2, List<WSDLSchemaUnique> un1, List<WSDLSchemaUnique> un2) {
		ChangeItem all = ChangeItemUtils.check("UNIQUE", un1 != null, un2 != null, Explanation.UNIQUE_MISMATCH, ChangeType.breaking());
		top.add(all);
		if (un1 != null && un2 != null) {
			for (int i = 0; i < un1.size(); i++) {
				WSDLSchemaUnique u1 = un1.get(i);
				String name1 = u1.getName();
				WSDLSchemaUnique found = null;
				for (int j = 0; j < un2.size(); j++) {
					WSDLSchemaUnique u2 = un2.get(j);
					String name2 = u2.getName();
					if (Utils.isEqual(name1, name2)) {
						found = u2;
						break;
					}
				}
				compareXSDUnique(all, w1, w2, u1, found);
			}
			// Uniques only present in the new version.
			for (int i = 0; i < un2.size(); i++) {
				WSDLSchemaUnique u2 = un2.get(i);
				String name2 = u2.getName();
				WSDLSchemaUnique found = null;
				for (int j = 0; j < un1.size(); j++) {
					WSDLSchemaUnique u1 = un1.get(j);
					String name1 = u1.getName();
					if (Utils.isEqual(name1, name2)) {
						found = u1;
						break;
					}
				}
				if (found == null) {
					compareXSDUnique(all, w1, w2, found, u2);
				}
			}
		}
	}

	/**
	 * A unique on one side only is breaking. With both present, the selector XPath is compared and
	 * fields are matched by identical XPath. A matched field therefore records equal values, an
	 * old-only field is listed against null, and new-only fields come from the second loop. Field
	 * order does not matter.
	 */
	private void compareXSDUnique(ChangeItem all, WSDL w1, WSDL w2, WSDLSchemaUnique u1, WSDLSchemaUnique u2) {
		if (u1 == null) {
			all.add(ChangeItemUtils.check("UNIQUE", null, u2.getName(), Explanation.UNIQUE_MISMATCH, ChangeType.breaking()));
			return;
		} else if (u2 == null) {
			all.add(ChangeItemUtils.check("UNIQUE", u1.getName(), null, Explanation.UNIQUE_MISMATCH, ChangeType.breaking()));
			return;
		} else {
			ChangeItem oneUnique = ChangeItemUtils.check("UNIQUE", u1.getName(), u2.getName(), Explanation.NOT_WIRE_FORMAT,
					ChangeType.NOT_BREAKING);
			all.add(oneUnique);
			oneUnique
					.add(ChangeItemUtils.check("SELECTOR-XPATH", u1.getSelector().getXpath(), u2.getSelector().getXpath(),
							Explanation.UNIQUE_SELECTOR_MISMATCH,
							ChangeType.breaking()));
			List<WSDLSchemaUniqueField> fields1 = u1.getFields();
			List<WSDLSchemaUniqueField> fields2 = u2.getFields();
			for (int i = 0; i < fields1.size(); i++) {
				WSDLSchemaUniqueField field1 = fields1.get(i);
				String xpath1 = field1.getXpath();
				WSDLSchemaUniqueField found = null;
				for (int j = 0; j < fields2.size(); j++) {
					WSDLSchemaUniqueField field2 = fields2.get(j);
					String xpath2 = field2.getXpath();
					if (Utils.isEqual(xpath1, xpath2)) {
						found = field2;
						break;
					}
				}
				if (found != null) {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", xpath1, found.getXpath(), Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				} else {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", xpath1, null, Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				}
			}
			// Fields only present in the new version.
			for (int i = 0; i < fields2.size(); i++) {
				WSDLSchemaUniqueField field2 = fields2.get(i);
				String xpath2 = field2.getXpath();
				WSDLSchemaUniqueField found = null;
				for (int j = 0; j < fields1.size(); j++) {
					WSDLSchemaUniqueField field1 = fields1.get(j);
					String xpath1 = field1.getXpath();
					if (Utils.isEqual(xpath1, xpath2)) {
						found = field1;
						break;
					}
				}
				if (found == null) {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", null, xpath2, Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				}
			}
		}
	}

	/**
	 * As with choice, an all with minOccurs "0" on one side only is directional, and other
	 * presence differences are breaking. Contents are matched by name, since an all group imposes
	 * no order.
	 */
	void compareXSDAll(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaAll all1 = c1.all;
		WSDLSchemaAll all2 = c2.all;
		String minOccurs1 = all1 != null ? all1.getMinOccurs() : null;
		String minOccurs2 = all2 != null ? all2.getMinOccurs() : null;
		ChangeItem all = null;
		if (all1 == null && all2 != null && "0".equals(minOccurs2)) {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MINOCCURS_MISMATCH,
					ChangeType.NEW_TO_OLD_BREAKS);
			top.add(all);
		} else if (all1 != null && "0".equals(minOccurs1) && all2 == null) {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MINOCCURS_MISMATCH,
					ChangeType.OLD_TO_NEW_BREAKS);
			top.add(all);
		} else {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MISMATCH, ChangeType.breaking());
			top.add(all);
		}
		if (all1 != null && all2 != null) {
			ChangeItemUtils.checkMinOccurs(all, all1.getMinOccurs(), all2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(all, all1.getMaxOccurs(), all2.getMaxOccurs());
			List<WSDLSchemaElement> els1 = all1.getElements();
			List<WSDLSchemaElement> els2 = all2.getElements();
			compareXSDElementsByName(all, c1, c2, els1, els2);
		}
	}

	/**
	 * A named type resolves through findType. Otherwise the inline simple type is used, then the
	 * inline complex type, and null if there is neither.
	 */
	private WSDLSchemaType resolveElementToType(WSDL w1, WSDLSchemaElement el1) {
		WSDLSchemaType resolved;
		if (el1.getType() != null) {
			resolved = w1.findType(el1.getType());
		} else {
			resolved = el1.getSimpleType();
			if (resolved == null) {
				resolved = el1.getComplexType();
			}
		}
		return resolved;
	}

	/**
	 * A simple type on one side only is breaking. If either side is a built-in XML Schema type,
	 * only the names are compared and nothing inside. Otherwise the name is compared with the
	 * case-only rule, then final, restriction, list and union.
	 */
	private void compareXSDSimpleTypes(ChangeItem top, Context c1, Context c2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		WSDLSchemaSimpleType type1 = (WSDLSchemaSimpleType) c1.type;
		WSDLSchemaSimpleType type2 = (WSDLSchemaSimpleType) c2.type;
		if (type1 != null && type2 == null) {
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", type1, null, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			return;
		} else if (type1 == null && type2 != null) {
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", null, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			return;
		} else if (Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace()) || Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
			// Built-in XML Schema types are compared by name only.
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);

		} else {

			ChangeItem cmp = null;
			if (type1 != null && type2 != null && !StringUtils.isEqual(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())
					&& StringUtils.isEqualIgnoreCase(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())) {
				// Names differ only by case.
				cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL,
						ChangeType.JUST_FOR_YOUR_INFORMATION);
				top.add(cmp);
			} else {
				cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
				top.add(cmp);
			}
			top.add(ChangeItemUtils.check("FINAL", type1.getFinal(), type2.getFinal(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

			c1.restriction = type1.getRestriction();
			c2.restriction = type2.getRestriction();
			compareXSDRestriction(top, c1, c2);

			WSDLSchemaSimpleTypeList list1 = type1.getList();
			WSDLSchemaSimpleTypeList list2 = type2.getList();
			cmp = ChangeItemUtils.check("LIST", list1 != null, list2 != null, Explanation.LIST_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			// List item types are compared through the nested simple type or the itemType name,
			// whichever is present.
			if (list1 != null && list2 != null) {
				String it1 = list1.getItemType();
				String it2 = list2.getItemType();
				compareXSDType(cmp, c1, c2, list1.getNestedSimpleType(), list2.getNestedSimpleType(), it1 == null ? null : new WSDLNamespaceAndName(it1),
						it2 == null ? null : new WSDLNamespaceAndName(it2));
			}

			c1.union = type1.getUnion();
			c2.union = type2.getUnion();
			compareXSDUnion(top, c1, c2);
		}
	}

    /**
     * Pairs union member types. The candidates are the inline nested types plus memberTypes names
     * that resolve; names that do not resolve are kept as strings. Matching by typesDistance runs
     * in three passes: exact matches (distance within 0.000001 of zero), then each remaining old
     * member with its closest remaining new one, then remaining new members. Members are tracked
     * by identity hash code.
     */
    private void compareXSDUnion(ChangeItem top, Context c1, Context c2) {
      WSDL w1 = c1.wsdl;  WSDL w2 = c2.wsdl;
      WSDLSchemaUnion union1 = c1.union;
      WSDLSchemaUnion union2 = c2.union;
      ChangeItem cmp = ChangeItemUtils.check("UNION", (union1 != null), (union2 != null),
          Explanation.UNION_MISMATCH, ChangeType.breaking());
      top.add(cmp);
      if ((union1 != null) && (union2 != null)) {
        List<WSDLSchemaType> nestedTypes1 = new ArrayList<>(union1.getNestedTypes());
        List<String> nestedNotFoundTypes1 = new ArrayList<>();
        String mt1 = union1.getMemberTypes();
        // memberTypes is trimmed and split on whitespace, so " a:T1  a:T2 " gives "a:T1" and
        // "a:T2".
        if ((mt1 != null) && (!mt1.trim().isEmpty())) {
           String[] mts1 = mt1.trim().split("\\s+");
           for (String t1 : mts1) {
              WSDLSchemaType found1 = w1.findType(t1);
              if (found1 == null) {
                 nestedNotFoundTypes1.add(t1);
              } else {
                 nestedTypes1.add(found1);
              }
           }
        }
        List<WSDLSchemaType> nestedTypes2 = new ArrayList<>(union2.getNestedTypes());
        List<String> nestedNotFoundTypes2 = new ArrayList<>();
        String mt2 = union2.getMemberTypes();
        if ((mt2 != null) && (!mt2.trim().isEmpty())) {
           String[] mts2 = mt2.trim().split("\\s+");
           for (String t2 : mts2) {
              WSDLSchemaType found2 = w2.findType(t2);
              if (found2 == null) {
                 nestedNotFoundTypes2.add(t2);
              } else {
                 nestedTypes2.add(found2);
              }
           }
        }
        Set<Integer> matched1 = new HashSet<>();
        Set<Integer> matched2 = new HashSet<>();
        // first pass: pair member types that match exactly
        for (WSDLSchemaType t1 : nestedTypes1) {
          WSDLSchemaType closest = null;
          for (WSDLSchemaType t2 : nestedTypes2) {
            if (matched2.contains(System.identityHashCode(t2))) { continue; }
            c1.type = t1;  c2.type = t2;
            double distance = typesDistance(c1, c2);
            if (Math.abs(distance) < 0.000001) {
              closest = t2;
              break;
            }
          }
          if (closest != null) {
            matched1.add(System.identityHashCode(t1));
            matched2.add(System.identityHashCode(closest));
            ChangeItem check = ChangeItemUtils.check("MEMBER-TYPE", t1, closest, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
            cmp.add(check);
            compareXSDType(check, c1, c2, t1, closest, null, null);
          }
        }
        // second pass: pair the remaining old member types with their closest new ones
        for (WSDLSchemaType t1 : nestedTypes1) {
          WSDLSchemaType closest = null;
          double closestDistance = Double.MAX_VALUE;
          if (matched1.contains(System.identityHashCode(t1))) { continue; }
          for (WSDLSchemaType t2 : nestedTypes2) {
            if (matched2.contains(System.identityHashCode(t2))) { continue; }
            c1.type = t1;  c2.type = t2;
            double distance = typesDistance(c1, c2);
            if (distance < closestDistance) {
              closest = t2;
              closestDistance = distance;
            }
          }
          matched1.add(System.identityHashCode(t1));
          if (closest != null) {
            matched2.add(System.identityHashCode(closest));
          }
          // No new member is left to pair with, so the old member is reported missing. If its
          // unprefixed name appears among the new side's unresolved names, that name is shown as
          // the new value and removed from the list, so it is not reported again at the end.
          if (closest == null) {
            String c = null;
            String formattedType = t1.getNamespaceAndName().formatWithoutPrefix();
            if (nestedNotFoundTypes2.contains(formattedType)) {
               c = formattedType;
               nestedNotFoundTypes2.remove(formattedType);
            }
            cmp.add(ChangeItemUtils.check("MEMBER-TYPE", t1, c, Explanation.UNION_TYPE_MISSING, ChangeType.OLD_TO_NEW_BREAKS));
          } else {
            if (Math.abs(closestDistance) < 0.000001) {
              ChangeItem check = ChangeItemUtils.check("MEMBER-TYPE", t1, closest, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
              cmp.add(check);
              compareXSDType(check, c1, c2, t1, closest, null, null);
            } else {
              ChangeItem check = ChangeItemUtils.check("MEMBER-TYPE", t1, closest, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
              cmp.add(check);
              compareXSDType(check, c1, c2, t1, closest, null, null);
            }
          }
        }
        // third pass: new member types still unmatched
        for (WSDLSchemaType t2 : nestedTypes2) {
          WSDLSchemaType closest = null;
          double closestDistance = Double.MAX_VALUE;
          if (matched2.contains(System.identityHashCode(t2))) { continue; }
          for (WSDLSchemaType t1 : nestedTypes1) {
            if (matched1.contains(System.identityHashCode(t1))) { continue; }
            // The contexts are passed swapped, so scoring runs with the new member first.
            c2.type = t2;  c1.type = t1;
            double distance = typesDistance(c2, c1);
            if (distance < closestDistance) {
              closest = t1;
              closestDistance = distance;
              // The scan stops early on an exact match.
              if (Math.abs(distance) < 0.000001) {
                break;
              }
            }
          }
          if (closest == null) {
            String c = null;
            String formattedType = t2.getNamespaceAndName().formatWithoutPrefix();
            if (nestedNotFoundTypes1.contains(formattedType)) {
               c = formattedType;
               nestedNotFoundTypes1.remove(formattedType);
            }
            cmp.add(ChangeItemUtils.check("MEMBER-TYPE", c, t2, Explanation.UNION_TYPE_MISSING, ChangeType.NEW_TO_OLD_BREAKS));
          } else {
            if (Math.abs(closestDistance) < 0.000001) {
              ChangeItem check = ChangeItemUtils.check("MEMBER-TYPE", closest, t2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
              cmp.add(check);
              compareXSDType(check, c1, c2, closest, t2, null, null);
            } else {
              ChangeItem check = ChangeItemUtils.check("MEMBER-TYPE", closest, t2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
              cmp.add(check);
              compareXSDType(check, c1, c2, closest, t2, null, null);
            }
          }
        }
        // member types that could not be resolved on only one side
        HashSet<String> nnft1 = new HashSet<>(nestedNotFoundTypes1);
        HashSet<String> nnft2 = new HashSet<>(nestedNotFoundTypes2);
        // Names unresolved on both sides cancel out. Example: old unresolved {p:X, p:Y} and new
        // {p:Y} report only p:X, as OLD_TO_NEW_BREAKS.
        nnft1.removeAll(nestedNotFoundTypes2);
        nnft2.removeAll(nestedNotFoundTypes1);
        for (String t : nnft1) {
           cmp.add(ChangeItemUtils.check("MEMBER-TYPE-NOT-FOUND", t, null, Explanation.UNION_TYPE_MISSING, ChangeType.OLD_TO_NEW_BREAKS));
        }
        for (String t : nnft2) {
           cmp.add(ChangeItemUtils.check("MEMBER-TYPE-NOT-FOUND", null, t, Explanation.UNION_TYPE_MISSING, ChangeType.NEW_TO_OLD_BREAKS));
        }
      }
    }


    /**
     * Scores c1.type against c2.type with a full comparison on Context.clone results into a
     * throwaway ROOT item, measured by ChangeItemUtils.distance(root, 1.0). The union passes treat
     * a result within 0.000001 of zero as an exact match. Callers set c1.type and c2.type before
     * calling.
     */
    private double typesDistance(Context c1, Context c2) {
       Context c1clone = Context.clone(c1);
       Context c2clone = Context.clone(c2);
       ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NOT_WIRE_FORMAT, null, null, ChangeType.NO_CHANGE);
       compareXSDType(root, c1clone, c2clone, c1clone.type, c2clone.type, null, null);
       return ChangeItemUtils.distance(root, 1.0);
    }

    /**
     * Gives the same kind of score for a header pair held in c1.part and c2.part; it fills the
     * header distance matrix.
     */
    private double headerPartDistance(Context c1, Context c2, String iof) {
       Context c1clone = Context.clone(c1);
       Context c2clone = Context.clone(c2);
       ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NOT_WIRE_FORMAT, null, null, ChangeType.NO_CHANGE);
       compareBodyOrHeader(root, c1clone, c2clone, iof);
       return ChangeItemUtils.distance(root, 1.0);
    }

    /**
     * Says which direction breaks when the old value is smaller. VAL1_LESS_THEN_NEW_BREAKS gives
     * NEW_TO_OLD_BREAKS when old < new, as used for maxLength, and OLD_TO_NEW_BREAKS when old >
     * new. VAL1_LESS_THEN_OLD_BREAKS gives the opposite, as used for minLength.
     */
    private enum RESTRICTION_FLAVOUR {
        VAL1_LESS_THEN_NEW_BREAKS, VAL1_LESS_THEN_OLD_BREAKS;

    }

    /**
     * Compares restrictions for simple and complex content alike. The base type is compared
     * recursively by name under the restriction item, next to the BASE name item. Numeric facets
     * go through compareDigitalRestriction, while length, pattern and whiteSpace are compared as
     * breaking. Enumerations follow, then group, sequence, all, choice, attributes and
     * anyAttribute.
     */
    private void compareXSDRestriction(ChangeItem top, Context c1, Context c2) {
      WSDL w1 = c1.wsdl;  WSDL w2 = c2.wsdl;
      WSDLSchemaRestriction res1 = c1.restriction;
      WSDLSchemaRestriction res2 = c2.restriction;
      ChangeItem cmp = ChangeItemUtils.check("RESTRICTION", (res1 != null), (res2 != null),
          Explanation.RESTRICTION_MISMATCH, ChangeType.breaking());
      top.add(cmp);
      if ((res1 != null) && (res2 != null)) {
        ChangeItem rci = ChangeItemUtils.check("BASE", res1.getBase(), res2.getBase(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        cmp.add(rci);
        compareXSDType(cmp, c1, c2, null, null, namespaceAndNameOrNull(res1.getBase()), namespaceAndNameOrNull(res2.getBase()));
        Integer fd1 = res1.getFractionDigits();
        Integer fd2 = res2.getFractionDigits();
        compareDigitalRestriction(cmp, "FRACTIONDIGITS", fd1, fd2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        cmp.add(ChangeItemUtils.check("LENGTH", res1.getLength(), res2.getLength(),
            Explanation.RESTRICTION_LENGTH_MISMATCH, ChangeType.breaking()));
        BigDecimal bound1 = res1.getMinExclusive();
        BigDecimal bound2 = res2.getMinExclusive();
        compareDigitalRestriction(cmp, "MIN-EXCLUSIVE", bound1, bound2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_OLD_BREAKS);
        bound1 = res1.getMinInclusive();
        bound2 = res2.getMinInclusive();
        compareDigitalRestriction(cmp, "MIN-INCLUSIVE", bound1, bound2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_OLD_BREAKS);
        bound1 = res1.getMaxExclusive();
        bound2 = res2.getMaxExclusive();
        compareDigitalRestriction(cmp, "MAX-EXCLUSIVE", bound1, bound2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        bound1 = res1.getMaxInclusive();
        bound2 = res2.getMaxInclusive();
        compareDigitalRestriction(cmp, "MAX-INCLUSIVE", bound1, bound2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        Integer minl1 = res1.getMinLength();
        Integer minl2 = res2.getMinLength();
        compareDigitalRestriction(cmp, "MIN-LENGTH", minl1, minl2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_OLD_BREAKS);
        compareDigitalRestriction(cmp, "MAX-LENGTH", res1.getMaxLength(), res2.getMaxLength(), RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        cmp.add(ChangeItemUtils.check("PATTERN", res1.getPattern(), res2.getPattern(),
            Explanation.RESTRICTION_PATTERN_MISMATCH, ChangeType.breaking()));
        compareDigitalRestriction(cmp, "TOTAL-DIGITS", res1.getTotalDigits(), res2.getTotalDigits(), RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        cmp.add(ChangeItemUtils.check("WS", res1.getWhiteSpace(), res2.getWhiteSpace(),
            Explanation.RESTRICTION_WS_MISMATCH, ChangeType.breaking()));
        List<String> enumeration1 = res1.getEnumeration();
        List<String> enumeration2 = res2.getEnumeration();
        // Enumerations are compared as sets of values. A new strict superset, such as [A,B] to
        // [A,B,C], is NEW_TO_OLD_BREAKS, and a strict subset is OLD_TO_NEW_BREAKS. Equal sets, or
        // sides that each gain and lose values, go to ENUMERATION_MISMATCH as breaking. Order and
        // duplicates are ignored, and an enumeration on one side only compares presence.
        if ((enumeration1 != null) && (enumeration2 != null)) {
           boolean foundAll1in2 = true;
           for (String v1 : enumeration1) {
              if (!enumeration2.contains(v1)) {
                 foundAll1in2 = false;
              }
           }
           boolean foundAll2in1 = true;
           for (String v2 : enumeration2) {
              if (!enumeration1.contains(v2)) {
                 foundAll2in1 = false;
              }
           }
           if ((foundAll1in2 && foundAll2in1) || ((!foundAll1in2) && (!foundAll2in1))) {
              cmp.add(ChangeItemUtils.check("ENUMERATION", enumeration1, enumeration2,
                  Explanation.ENUMERATION_MISMATCH, ChangeType.breaking()));
           } else {
              if (foundAll1in2) {
                 cmp.add(ChangeItemUtils.check("ENUMERATION", enumeration1, enumeration2,
                     Explanation.ENUMERATION_MISMATCH_ADDED, ChangeType.NEW_TO_OLD_BREAKS));
              } else {
                 cmp.add(ChangeItemUtils.check("ENUMERATION", enumeration1, enumeration2,
                     Explanation.ENUMERATION_MISMATCH_REMOVED, ChangeType.OLD_TO_NEW_BREAKS));
              }
           }
        } else {
           cmp.add(ChangeItemUtils.check("ENUMERATION", (enumeration1 != null), (enumeration2 != null),
              Explanation.ENUMERATION_MISMATCH, ChangeType.breaking()));
        }
        c1.group = res1.getGroup();
        c2.group = res2.getGroup();
        compareXSDGroup(cmp, c1, c2);
        c1.sequence = res1.getSequence();
        c2.sequence = res2.getSequence();
        compareXSDSequence(cmp, c1, c2);
        c1.all = res1.getAll();
        c2.all = res2.getAll();
        compareXSDAll(cmp, c1, c2);
        c1.choice = res1.getChoice();
        c2.choice = res2.getChoice();
        compareXSDChoice(cmp, c1, c2);
        List<WSDLSchemaAttribute> attrs1 = res1.getAttributes();
        List<WSDLSchemaAttributeGroup> ags1 = res1.getAttributeGroups();
        List<WSDLSchemaAttribute> attrs2 = res2.getAttributes();
        List<WSDLSchemaAttributeGroup> ags2 = res2.getAttributeGroups();
        compareXSDAttributes(cmp, c1, c2, attrs1, attrs2, ags1, ags2);
        WSDLAnyAttribute anyAttr1 = res1.getAnyAttribute();
        if (anyAttr1 == null) {
           anyAttr1 = findAnyAttributeInAttributeGroups(w1, ags1);
        }
        WSDLAnyAttribute anyAttr2 = res2.getAnyAttribute();
        if (anyAttr2 == null) {
           anyAttr2 = findAnyAttributeInAttributeGroups(w2, ags2);
        }
        compareXSDAnyAttribute(cmp, anyAttr1, anyAttr2);
      }
    }

    /**
     * Example: maxLength 10 to 20 with VAL1_LESS_THEN_NEW_BREAKS gives 10 < 20, so
     * NEW_TO_OLD_BREAKS. minLength 1 to 5 with VAL1_LESS_THEN_OLD_BREAKS gives OLD_TO_NEW_BREAKS.
     * Equal, absent or non-numeric values fall to the else branch. There, minLength absent against
     * 0 is not breaking, and everything else is checked as breaking.
     */
    private void compareDigitalRestriction(ChangeItem cmp, String name, Object value1, Object value2, RESTRICTION_FLAVOUR flvr) {
       BigDecimal d1 = tryParse(value1);
       BigDecimal d2 = tryParse(value2);
       if ((d1 != null) && (d2 != null) && !d1.equals(d2)) {
          if (d1.compareTo(d2) < 0) {
             cmp.add(ChangeItemUtils.check(name, value1, value2, Explanation.RESTRICTION_NUMERIC_LESS_MISMATCH,
                   flvr.equals(RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS)?ChangeType.NEW_TO_OLD_BREAKS:ChangeType.OLD_TO_NEW_BREAKS));
          } else {
             cmp.add(ChangeItemUtils.check(name, value1, value2, Explanation.RESTRICTION_NUMERIC_LESS_MISMATCH,
                   flvr.equals(RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS)?ChangeType.OLD_TO_NEW_BREAKS:ChangeType.NEW_TO_OLD_BREAKS));
          }
       } else {
          if ("MIN-LENGTH".equals(name)) {
             if ((d1 == null) && (d2 != null) && (d2.equals(new BigDecimal(0)))) {
                cmp.add(ChangeItemUtils.check(name, value1, value2, Explanation.RESTRICTION_MIN_LENGTH_0_MISMATCH, ChangeType.NOT_BREAKING));
                return;
             } else if ((d1 != null) && (d1.equals(new BigDecimal(0))) && (d2 == null)) {
                cmp.add(ChangeItemUtils.check(name, value1, value2, Explanation.RESTRICTION_MIN_LENGTH_0_MISMATCH, ChangeType.NOT_BREAKING));
                return;
             }
          }
          cmp.add(ChangeItemUtils.check(name, value1, value2, Explanation.RESTRICTION_NUMERIC_MISMATCH, ChangeType.breaking()));
       }
    }

    /**
     * Parses through double, so values keep only double precision, and the string "5" and the
     * Integer 5 give equal BigDecimals. A non-numeric string, or an object that is neither a
     * Number nor a String, yields null through the catch.
     */
    private BigDecimal tryParse(Object value) {
       if (value == null) return null;
       try {
          if (value instanceof Number) {
             return new BigDecimal(((Number)value).doubleValue());
          } else {
             return new BigDecimal(Double.parseDouble((String)value));
          }
       } catch (Exception e) {
          return null;
       }
    }

}
