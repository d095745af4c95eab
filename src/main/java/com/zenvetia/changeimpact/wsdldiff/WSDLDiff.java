package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.HumanoidDistance;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingHttpBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPort;
import com.zenvetia.changeimpact.wsdl.WSDLService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.similarity.LevenshteinDistance;

/*
 * Compares the services, ports and bindings of two WSDL documents and pairs
 * up their binding operations by similarity.
 */
public class WSDLDiff {
    private Map<String, ChangeItem> cachedChangeItems = new HashMap<>();

    public static ChangeItem diff(WSDL w1, WSDL w2) {
        return new WSDLDiff().makeDiff(w1, w2);
    }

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

        // Each Context serves as a cursor: the loops set its port, binding and bindingOperation
        // before every scoring call. It also holds the operation-match cache for this one diff.
        Context c1 = new Context(w1);
        Context c2 = new Context(w2);
        compareServices(top, c1, c2);
        top.calculateDirectionalImpact(null);
        return top;
    }

    /**
     * Ports are paired and reported first, then bindings. Both passes overwrite the cursor fields
     * of c1 and c2.
     */
    private void compareServices(ChangeItem top, Context c1, Context c2) {
        compareAllPorts(top, c1, c2);
        compareAllBindings(top, c1, c2);
    }

    private void compareAllBindings(ChangeItem top, Context c1, Context c2) {
        List<WSDLBinding> bindings1 = c1.wsdl.getBindings();
        List<WSDLBinding> bindings2 = c2.wsdl.getBindings();

        // Old-by-new score matrix. The cursor bindings are overwritten for every cell, so they are
        // set again to the chosen pair before compareBindings.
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

        // Greedy pairing takes the lowest remaining score, with ties going to the lowest i, then
        // j. It then blanks that row and column so each binding pairs at most once. Cells at
        // MAX_VALUE never pair, and the loop ends when none below it remain.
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
            if (mini < 0) {
                break;
            }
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

            ChangeItem bindingCi = ChangeItemUtils.check("BINDING", b1.getName(), b2.getName(),
                    Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
            top.add(bindingCi);
            c1.binding = b1;
            c2.binding = b2;
            compareBindings(bindingCi, c1, c2);

        }

        // A binding with no partner in the new WSDL breaks old-to-new. One found only in the new
        // WSDL is not breaking.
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
     * Ports of all services are pooled, so a port may pair with one from another service. Ports
     * are scored by the bindings they reference.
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
                String bindingName1 = p1.getBindingName();
                WSDLBinding b1 = c1.wsdl.findBinding(new WSDLNamespaceAndName(bindingName1));
                c1.binding = b1;
                String bindingName2 = p2.getBindingName();
                WSDLBinding b2 = c2.wsdl.findBinding(new WSDLNamespaceAndName(bindingName2));
                c2.binding = b2;
                // If either referenced binding is null, the pair scores MAX_VALUE and both ports
                // can only be reported as missing.
                int mismatch = calculateMismatchBetweenBindings(c1, c2);
                mismatches[i][j] = mismatch;
            }
        }

        Set<WSDLPort> matched1 = new HashSet<>();
        Set<WSDLPort> matched2 = new HashSet<>();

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

            ChangeItem portCi = ChangeItemUtils.check("PORT", p1.getName(), p2.getName(), Explanation.NOT_WIRE_FORMAT,
                    ChangeType.NOT_BREAKING);
            top.add(portCi);
            c1.port = p1;
            c2.port = p2;
            compareServicePorts(portCi, c1, c2);
        }

        // Ports follow the same rule: a port only in the old WSDL breaks old-to-new, and one only
        // in the new WSDL does not.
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

    private void compareServicePorts(ChangeItem top, Context c1, Context c2) {
        top.add(ChangeItemUtils.check("LOCATION", c1.port == null ? null : c1.port.getLocation(),
                c2.port == null ? null : c2.port.getLocation(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));
        top.add(ChangeItemUtils.check("BINDING_REF", c1.port == null ? null : c1.port.getBindingName(),
                c2.port == null ? null : c2.port.getBindingName(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

    }

    /**
     * A lower score means more alike, and MAX_VALUE means never pair. A different binding kind
     * adds 10000. A different SOAP version, transport or HTTP verb adds 1000 each, and a different
     * style adds 100. Each operation without a counterpart adds 10, plus the name edit distance.
     */
    private int calculateMismatchBetweenBindings(Context c1, Context c2) {
        WSDLBinding binding1 = c1.binding;
        WSDLBinding binding2 = c2.binding;

        if (binding1 == null) {
            return Integer.MAX_VALUE;
        }
        if (binding2 == null) {
            return Integer.MAX_VALUE;
        }

        int mismatch = 0;

        LevenshteinDistance ld = LevenshteinDistance.getDefaultInstance();
        WSDLNamespaceAndName nname1 = c1.binding.getName();
        WSDLNamespaceAndName nname2 = c2.binding.getName();
        // The same binding names are read again below, so "FooSoap" against "FooSoap12" adds 2
        // here and 2 more below.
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

        // Binding kinds are compared by runtime class. A missing binding maps to "", so two
        // missing ones count as equal, and one missing against one present adds 10000.
        Object bbc1 = bb1 == null ? "" : bb1.getClass();
        Object bbc2 = bb2 == null ? "" : bb2.getClass();
        if (!bbc1.equals(bbc2)) {
            mismatch += 10000;
        } else {
            // The casts hold because both runtime classes are equal in this branch.
            if (bb1 instanceof WSDLBindingSoapBinding) {
                WSDLBindingSoapBinding bbb1 = (WSDLBindingSoapBinding) bb1;
                WSDLBindingSoapBinding bbb2 = (WSDLBindingSoapBinding) bb2;
                String sv1 = bbb1.getSoapVersion();
                String sv2 = bbb2.getSoapVersion();
                if (!StringUtils.isEqual(sv1, sv2)) {
                    mismatch += 1000;
                }
                String tr1 = bbb1.getTransport();
                String tr2 = bbb2.getTransport();
                if (!StringUtils.isEqual(tr1, tr2)) {
                    mismatch += 1000;
                }
                String s1 = bbb1.getStyle();
                String s2 = bbb2.getStyle();
                // An absent style counts as "document", so null against "document" adds nothing.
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
                WSDLBindingHttpBinding bbb1 = (WSDLBindingHttpBinding) bb1;
                WSDLBindingHttpBinding bbb2 = (WSDLBindingHttpBinding) bb2;
                String v1 = bbb1.getVerb();
                String v2 = bbb2.getVerb();
                if (!StringUtils.isEqual(v1, v2)) {
                    mismatch += 1000;
                }
            }
        }

        // Identical names and binding details score 0 without looking at the operations.
        if (mismatch == 0) {
            return 0;
        }

        List<WSDLBindingOperation> operations1 = binding1.getOperations();
        List<WSDLBindingOperation> operations2 = binding2.getOperations();

        // Matching runs in both directions, and each side counts its own unmatched operations.
        // Each direction is cached per binding pair.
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

        // If no operation on either side found a partner, the bindings are treated as unrelated.
        // With no operations at all, this check is skipped and the summed score stands.
        if (operations1.size() > 0 || operations2.size() > 0) {
            if (mismatchedOps == operations1.size() + operations2.size()) {
                mismatch = Integer.MAX_VALUE;
            }
        }

        return mismatch;
    }

    /**
     * Returns op1 -> op2 pairs. Operations without a partner are absent from the map.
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
        // A miss replaces the whole inner map for binding1, so only the latest binding2 looked up
        // for it stays cached.
        cachedBestB1 = new HashMap<>();
        c1.bestMatchingBindingOperations.put(binding1, cachedBestB1);

        int[][] distance = new int[operations1.size()][operations2.size()]; // op1 by op2

        for (int i = 0; i < operations1.size(); i++) {
            for (int j = 0; j < operations2.size(); j++) {
                distance[i][j] = Integer.MAX_VALUE;
            }
        }
        List<String> distinctActions1 = collectDistinctActions(operations1);
        List<String> distinctActions2 = collectDistinctActions(operations2);
        Set<String> uniqueAction1 = new HashSet<>(distinctActions1);
        Set<String> uniqueAction2 = new HashSet<>(distinctActions2);
        // Actions count as unique only if, on both sides, no two are equal after prefix stripping
        // and none is null.
        boolean allSoapActionsAreUnique = uniqueAction1.size() == distinctActions1.size() && !uniqueAction1.contains(null)
                && uniqueAction2.size() == distinctActions2.size() && !uniqueAction2.contains(null);

        List<String> distinctElements1 = collectDistinctElements(c1, operations1);
        List<String> distinctElements2 = collectDistinctElements(c2, operations2);
        Set<String> uniqueElements1 = new HashSet<>(distinctElements1);
        Set<String> uniqueElements2 = new HashSet<>(distinctElements2);
        // Null element names take part here, so two operations without a top element make this
        // false.
        boolean allElementsAreUnique = uniqueElements1.size() == distinctElements1.size()
                && uniqueElements2.size() == distinctElements2.size();

        for (int i = 0; i < operations1.size(); i++) {
            WSDLBindingOperation op1 = operations1.get(i);
            // The collectDistinct methods keep size and order, so index i still lines up with
            // operations1.get(i).
            String action1 = distinctActions1.get(i);
            WSDLNamespaceAndName element1 = getTopBodyElement(c1.wsdl, c1.binding, op1);
            for (int j = 0; j < operations2.size(); j++) {
                WSDLBindingOperation op2 = operations2.get(j);
                String action2 = distinctActions2.get(j);
                WSDLNamespaceAndName element2 = getTopBodyElement(c2.wsdl, c2.binding, op2);

                int dist = Integer.MAX_VALUE;

                boolean done = false;

                // With unique actions, equal actions score 0. If an action also appears under a
                // different operation on the other side, this pair is ruled out. Only when neither
                // action occurs on the other side does matching fall through to elements.
                if (allSoapActionsAreUnique) {
                    if (StringUtils.isEqual(action1, action2)) {
                        dist = 0;
                        done = true;
                    } else if (!uniqueAction2.contains(action1) && !uniqueAction1.contains(action2)) {
                    } else {
                        done = true;
                    }
                }

                // With unique element names, only an exact name match pairs, with score 0. Every
                // other pair is ruled out.
                if (!done && allElementsAreUnique) {
                    if (StringUtils.isEqual(distinctElements1.get(i), distinctElements2.get(j))) {
                        dist = 0;
                    }
                    done = true;
                }

                // Fuzzy fallback: the action distance, scaled by 1,000,000, outweighs the element
                // distance, which only breaks ties. Action distance 2 and element distance 5 give
                // 2,000,006. HumanoidDistance returning MAX_VALUE is treated as no score.
                if (!done) {
                    int actionMatch = HumanoidDistance.distance(action1, action2, 0.5);

                    int topElementMatchNoNs = Integer.MAX_VALUE;

                    // Element names are compared only when the actions are not all unique.
                    // Namespaces play no part.
                    if (!allSoapActionsAreUnique && element1 != null && element2 != null) {
                        String elementName1 = distinctElements1.get(i);
                        String elementName2 = distinctElements2.get(j);
                        topElementMatchNoNs = HumanoidDistance.distance(elementName1, elementName2, 0.5);
                    }

                    if (actionMatch != Integer.MAX_VALUE) {
                        dist = actionMatch * 1000000;
                        if (topElementMatchNoNs != Integer.MAX_VALUE) {
                            // The +1 keeps fuzzy scores above 0, which is reserved for exact
                            // matches.
                            dist += topElementMatchNoNs + 1;
                        } else if (!allSoapActionsAreUnique) {
                            // With non-unique actions and no element score, the action score alone
                            // is not used and the pair stays unmatched.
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

        HashMap<WSDLBindingOperation, WSDLBindingOperation> ret = new HashMap<>();
        // Same greedy pairing as for bindings: lowest score first, then its row and column are
        // cleared.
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

        if (cachedBestB1 != null && ret != null) {
            cachedBestB1.put(binding2, ret);
        }
        return ret;
    }

    /**
     * The key for each operation is its SOAP action, or its location when the action is null or
     * empty.
     */
    private List<String> collectDistinctActions(List<WSDLBindingOperation> operations1) {
        ArrayList<String> ret = new ArrayList<>();
        for (int j = 0; j < operations1.size(); j++) {
            WSDLBindingOperation op2 = operations1.get(j);
            String soapAction2 = op2.getSoapAction();
            String location2 = op2.getLocation();
            String action2 = StringUtils.isNullOrEmpty(soapAction2) ? location2 : soapAction2;
            ret.add(action2);
        }
        return collectDistinctValues(ret);
    }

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
        // The list is changed in place and returned with the same size and order. For example,
        // "urn:svc:Get" and "urn:svc:Put" lose "urn:" and then "svc:", leaving "Get" and "Put".
        if (ret.isEmpty()) {
            return ret;
        }

        while (true) {
            String a1 = ret.get(0);
            // A null or empty first value, or a null anywhere in the list, stops stripping.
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

            // A first value made only of identifier characters has no separator, so nothing more
            // is stripped.
            if (n == a1.length()) {
                return ret;
            }

            String prefix = a1.substring(0, n);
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
            // The shared segment plus the one character after it, the separator, is removed from
            // each value.
            for (int i = 0; i < ret.size(); i++) {
                String s = ret.get(i);
                ret.set(i, s.substring(prefix.length() + 1));
            }
        }
    }

}
