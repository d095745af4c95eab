package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.schema.WSDLAnyAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares two WSDL definitions and records the differences as change items.
 */
public class WSDLDiff {

    /**
     * Keyed by "{ns}name<=>{ns}name" of two named complex types. It holds the finished comparison
     * node for that pair, so later visits add it by reference instead of walking it again. Entries
     * live as long as this WSDLDiff instance.
     */
    private Map<String, ChangeItem> cachedChangeItems = new HashMap<>();

    /**
     * A missing operation on either side is reported and ends the check. When both sides exist,
     * only the message exchange pattern is compared here.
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
        // With both sides absent there is nothing to report. This also guards the dereferences
        // below.
        if (pop1 == null && pop2 == null) {
            return;
        }

        String mep1 = pop1.getMessageExchangePattern();
        String mep2 = pop2.getMessageExchangePattern();
        ci.add(ChangeItemUtils.check("MESSAGE_EXCHANGE_PATTERN", mep1, mep2, Explanation.MEP_MISMATCH, ChangeType.breaking()));
    }

    /**
     * Dispatches on whether each side is described by an element or by a type. An element on one
     * side and a type on the other is compared as element against element when the type side comes
     * from a named message part.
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
                // Restores the context so later comparisons sharing it do not see the temporary
                // element.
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
     * Works on the passed contexts directly and overwrites their type and typeName. Callers that
     * need their contexts unchanged must pass clones, as measureXSDTypeDistance does.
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

        // A type object that is not supplied is looked up by name, each in its own WSDL.
        if (type1 == null && type1Name != null) {
            type1 = w1.findType(type1Name);
            c1.type = type1;
        }
        if (type2 == null && type2Name != null) {
            type2 = w2.findType(type2Name);
            c2.type = type2;
        }

        // Recursion guard: a named type already on the current comparison path of either side is
        // reported once and not descended into, so self-referencing types terminate.
        if (c1.seenTypes.contains(type1) || c2.seenTypes.contains(type2)) {
            ChangeItem seen = ChangeItemUtils.check("TYPE-ALREADY-SEEN", type1, type2, Explanation.TYPE_LOOP, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH);
            top.add(seen);
            return;
        }

        // Only named types outside the XML Schema namespace are tracked. Built-ins such as
        // xs:string and anonymous types may appear many times on one path without forming a loop.
        if (type1 != null && type1.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace())) {
            c1.seenTypes.add(type1);
        }
        if (type2 != null && type2.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
            c2.seenTypes.add(type2);
        }
        try {

            if (type1 == null && type2 == null) {
                // With both types unresolved, names that match without their prefix count as
                // unchanged. For example, "a:Foo" and "b:Foo" bound to the same namespace.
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

                    // Against a missing type, xs:anyType on the other side is not breaking. Any
                    // other type is.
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
                if ("{http://www.w3.org/2001/XMLSchema}anyType".equals(type1.getNamespaceAndName().toString()) && "{http://www.w3.org/2001/XMLSchema}anyType".equals(type2.getNamespaceAndName().toString())) {
                    // Two xs:anyType sides are recorded for information only, then still go
                    // through the kind check below.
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
                // A simple type against a complex type, or any other mix of kinds, is breaking.
                top.add(ChangeItemUtils.check("SCHEMA-TYPE", type1, type2, Explanation.SCHEMA_TYPE_MISMATCH, ChangeType.breaking()));
            }
        } finally {

            // Pops exactly what was pushed above, using the same filter. Sibling branches can then
            // revisit the same type without it being reported as a loop.
            if (type1 != null && type1.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace())) {
                c1.seenTypes.remove(type1);
            }

            if (type2 != null && type2.getName() != null && !Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
                c2.seenTypes.remove(type2);
            }
        }
    }

    /**
     * The trial comparison runs on cloned contexts so the callers' fields and seenTypes stay
     * untouched. It still fills cachedChangeItems, so complex type pairs first reached here are
     * later reused by reference.
     */
    private double measureXSDTypeDistance(Context c1, Context c2, WSDLNamespaceAndName type1Name, WSDLNamespaceAndName type2Name) {
        Context c1clone = Context.clone(c1);
        Context c2clone = Context.clone(c2);
        ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NONE, null, null, ChangeType.NO_CHANGE);
        compareXSDType(root, c1clone, c2clone, null, null, type1Name, type2Name);
        return ChangeItemUtils.distanceRatio(root);
    }

    /**
     * Heuristic pairing. Type-based parts need equal names and a type distance under 0.1.
     * Element-based parts match on the element name alone. An element against a type, or a null
     * part, never matches.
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
                // For example, a ratio of 0.05 pairs the parts, while 0.1 does not.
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

    private void compareXSDComplexType(ChangeItem top, Context c1, Context c2) {
        WSDL w1 = c1.wsdl;
        WSDL w2 = c2.wsdl;
        WSDLSchemaComplexType type1 = (WSDLSchemaComplexType) c1.type;
        WSDLSchemaComplexType type2 = (WSDLSchemaComplexType) c2.type;

        String changeItemCacheKey = null;
        // Only non-embedded types are cached, because only they provide a namespace and name to
        // key on.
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

        // Names that differ only in letter case are flagged for information, since generated code
        // may clash. Any other name difference is recorded as not affecting the wire format. cmp
        // becomes the parent of every content comparison below.
        if (type1 != null && type2 != null && !StringUtils.isEqual(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString()) && StringUtils.isEqualIgnoreCase(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())) {
            cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL, ChangeType.JUST_FOR_YOUR_INFORMATION);
            top.add(cmp);
        } else {
            cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
            top.add(cmp);
        }

        // Each content model is placed on the contexts just before its comparison, because the
        // compare methods read it from there.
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

        WSDLAnyAttribute anyAttr1 = type1.getAnyAttribute();
        if (anyAttr1 == null) {
            anyAttr1 = hasAnyAttributeInAttributeGroups(w1, ags1);
        }
        WSDLAnyAttribute anyAttr2 = type2.getAnyAttribute();
        if (anyAttr2 == null) {
            anyAttr2 = hasAnyAttributeInAttributeGroups(w2, ags2);
        }

        WSDLAnyAttribute anyAttr1NotResolved = type1.getAnyAttribute();
        WSDLAnyAttribute anyAttr2NotResolved = type2.getAnyAttribute();
        compareXSDAnyAttribute(cmp, anyAttr1NotResolved, anyAttr2NotResolved);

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
        // A change from not mixed to mixed is marked NEW_TO_OLD_BREAKS. The reverse change is
        // marked OLD_TO_NEW_BREAKS.
        if (Utils.isEqual(mix1, mix2)) {
            cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2));
        } else {
            if (Utils.isEqual(false, mix1)) {
                cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2, Explanation.MIXED_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
            } else {
                cmp.add(ChangeItemUtils.check("MIXED", mix1, mix2, Explanation.MIXED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
            }
        }

        // Stored only after all children are added. A pair reached again during its own comparison
        // is therefore not in the cache yet and is stopped by seenTypes instead.
        if (!type1.isEmbedded() && !type2.isEmbedded()) {
            this.cachedChangeItems.put(changeItemCacheKey, cmp);
        }
    }

    /**
     * Flattens direct attributes plus those pulled in through attribute groups on each side, then
     * compares the flat lists. A null attribute list counts as empty, but the group lists must be
     * non-null.
     */
    private void compareXSDAttributes(ChangeItem cmp, Context c1, Context c2, List<WSDLSchemaAttribute> attrs1, List<WSDLSchemaAttribute> attrs2, List<WSDLSchemaAttributeGroup> ags1, List<WSDLSchemaAttributeGroup> ags2) {

        WSDL w1 = c1.wsdl;
        WSDL w2 = c2.wsdl;
        // resolve all attributes
        List<WSDLSchemaAttribute> a1 = new ArrayList<>();
        if (attrs1 != null) {
            a1.addAll(attrs1);
        }

        // Each side gets its own seenRef set, so a ref followed in one WSDL does not suppress the
        // same ref in the other.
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

            for (WSDLSchemaAttributeGroup ag : ags) {

                // attributeGroup contains attributes
                for (WSDLSchemaAttribute a : ag.getAttributes()) {

                    ret.add(a);
                    ret.addAll(resolveAttributeGroups(w, ag.getAttributeGroups(), seenRef));
                }

                // attributeGroup contains a single reference
                String ref = ag.getRef();
                // Each ref is followed at most once per top-level call. This ends cyclic group
                // references, and a group referenced twice contributes its attributes once.
                if (ref != null && !seenRef.contains(ref)) {
                    seenRef.add(ref);
                    WSDLSchemaAttributeGroup agr = w.findAttributeGroup(ref);
                    if (agr != null) {
                        for (WSDLSchemaAttribute a : agr.getAttributes()) {
                            ret.add(a);
                            ret.addAll(resolveAttributeGroups(w, agr.getAttributeGroups(), seenRef));
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first anyAttribute found on the listed groups, or null. A group is only checked
     * when it has at least one attribute, because the test sits inside the attribute loop. The
     * list must be non-null.
     */
    private WSDLAnyAttribute hasAnyAttributeInAttributeGroups(WSDL w, List<WSDLSchemaAttributeGroup> ags) {

        for (WSDLSchemaAttributeGroup ag : ags) {

            // attributeGroup contains attributes
            for (WSDLSchemaAttribute a : ag.getAttributes()) {
                if (ag.getAnyAttribute() != null) {
                    return ag.getAnyAttribute();
                }
            }
        }

        return null;
    }
}
