package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.schema.WSDLAnyAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WSDLDiff {

    private void compareXSDUnion(ChangeItem top, Context c1, Context c2) {
      WSDL w1 = c1.wsdl;  WSDL w2 = c2.wsdl;
      WSDLSchemaUnion union1 = c1.union;
      WSDLSchemaUnion union2 = c2.union;
      // A union on only one side is reported as breaking, and members are compared only when both
      // sides have one.
      ChangeItem cmp = ChangeItemUtils.check("UNION", (union1 != null), (union2 != null),
          Explanation.UNION_MISMATCH, ChangeType.breaking());
      top.add(cmp);
      if ((union1 != null) && (union2 != null)) {
        // Copied so resolved memberTypes can be appended without changing the union's own list.
        // Nested types and named member types are then matched as one pool.
        List<WSDLSchemaType> nestedTypes1 = new ArrayList<>(union1.getNestedTypes());
        List<String> nestedNotFoundTypes1 = new ArrayList<>();
        String mt1 = union1.getMemberTypes();
        if ((mt1 != null) && (!mt1.trim().isEmpty())) {
           // memberTypes is a whitespace-separated list of type names. Names w1 cannot resolve are
           // kept as strings for the name pairing and the final report.
           String[] mts1 = mt1.split("\\s+");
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
           String[] mts2 = mt2.split("\\s+");
           for (String t2 : mts2) {
              WSDLSchemaType found2 = w2.findType(t2);
              if (found2 == null) {
                 nestedNotFoundTypes2.add(t2);
              } else {
                 nestedTypes2.add(found2);
              }
           }
        }
        // Types are tracked by identity hash code, so two equal-looking member types stay separate
        // entries.
        Set<Integer> matched1 = new HashSet<>();
        Set<Integer> matched2 = new HashSet<>();
        // first pass: pair member types that match exactly
        for (WSDLSchemaType t1 : nestedTypes1) {
          WSDLSchemaType closest = null;
          for (WSDLSchemaType t2 : nestedTypes2) {
            if (matched2.contains(System.identityHashCode(t2))) { continue; }
            // typesDistance reads the candidate pair from the contexts' type fields.
            c1.type = t1;  c2.type = t2;
            double distance = typesDistance(c1, c2);
            // A distance below 1e-6 counts as an exact match, and the first one found wins.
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
          // Every old type left after the first pass is marked here, paired or not, so each is
          // handled only once.
          matched1.add(System.identityHashCode(t1));
          if (closest != null) {
            matched2.add(System.identityHashCode(closest));
          }
          if (closest == null) {
            String c = null;
            String formattedType = t1.getNamespaceAndName().formatWithoutPrefix();
            // An old type with no new counterpart may match a new member name that could not be
            // resolved. Pairing them here and removing the name keeps it out of the not-found
            // report at the end.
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
            c2.type = t2;  c1.type = t1;
            double distance = typesDistance(c2, c1);
            if (distance < closestDistance) {
              closest = t1;
              closestDistance = distance;
              if (Math.abs(distance) < 0.000001) {
                break;
              }
            }
          }
          if (closest == null) {
            String c = null;
            String formattedType = t2.getNamespaceAndName().formatWithoutPrefix();
            // Same name pairing in the other direction, with the same removal.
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
     * Scores how far two types differ by running a full comparison into a throwaway tree. The
     * contexts are cloned because the compare methods set context fields as they descend, and the
     * trial must not overwrite the caller's.
     */
    private double typesDistance(Context c1, Context c2) {
       Context c11 = Context.clone(c1);
       Context c22 = Context.clone(c2);
       ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NOT_WIRE_FORMAT, null, null, ChangeType.NO_CHANGE);
       compareXSDType(root, c11, c22, c11.type, c22.type, null, null);
       return ChangeItemUtils.distance(root, 1.0);
    }

    /**
     * Same trial comparison, for a body or header part.
     */
    private double headerPartDistance(Context c1, Context c2, String iof) {
       Context c11 = Context.clone(c1);
       Context c22 = Context.clone(c2);
       ChangeItem root = new ChangeItem("ROOT", null, null, Explanation.NOT_WIRE_FORMAT, null, null, ChangeType.NO_CHANGE);
       compareBodyOrHeader(root, c11, c22, iof);
       return ChangeItemUtils.distance(root, 1.0);
    }

    /**
     * Which side breaks when the old facet value is smaller than the new one.
     */
    private enum RESTRICTION_FLAVOUR {
        VAL1_LESS_THEN_NEW_BREAKS, VAL1_LESS_THEN_OLD_BREAKS;

    }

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
        // The name change alone is recorded as not breaking, and the base types themselves are
        // then compared under cmp.
        compareXSDType(cmp, c1, c2, null, null, namespaceAndNameOrNull(res1.getBase()), namespaceAndNameOrNull(res2.getBase()));
        Integer fd1 = res1.getFractionDigits();
        Integer fd2 = res2.getFractionDigits();
        compareDigitalRestriction(cmp, "FRACTIONDIGITS", fd1, fd2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        cmp.add(ChangeItemUtils.check("LENGTH", res1.getLength(), res2.getLength(),
            Explanation.RESTRICTION_LENGTH_MISMATCH, ChangeType.breaking()));
        BigDecimal mini1 = res1.getMinExclusive();
        BigDecimal mini2 = res2.getMinExclusive();
        compareDigitalRestriction(cmp, "MIN-EXCLUSIVE", mini1, mini2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_OLD_BREAKS);
        mini1 = res1.getMinInclusive();
        mini2 = res2.getMinInclusive();
        compareDigitalRestriction(cmp, "MIN-INCLUSIVE", mini1, mini2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_OLD_BREAKS);
        mini1 = res1.getMaxExclusive();
        mini2 = res2.getMaxExclusive();
        compareDigitalRestriction(cmp, "MAX-EXCLUSIVE", mini1, mini2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
        mini1 = res1.getMaxInclusive();
        mini2 = res2.getMaxInclusive();
        compareDigitalRestriction(cmp, "MAX-INCLUSIVE", mini1, mini2, RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS);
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
           // Equal value sets, or each side having values the other lacks, are reported as a
           // breaking mismatch. Only pure additions or pure removals get a one-way break. Example:
           // old {A,B} and new {A,B,C} is an addition, so NEW_TO_OLD_BREAKS. Order and duplicates
           // are ignored.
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
           // An enumeration on only one side is compared by presence alone.
           cmp.add(ChangeItemUtils.check("ENUMERATION", (enumeration1 != null), (enumeration2 != null),
              Explanation.ENUMERATION_MISMATCH, ChangeType.breaking()));
        }
        // The compare methods read their inputs from the contexts, so each field is set just
        // before its call, and the values remain in c1 and c2 afterwards.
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
        // An anyAttribute may also come in through an attribute group.
        if (anyAttr1 == null) {
           anyAttr1 = hasAnyAttributeInAttributeGroups(w1, ags1);
        }
        WSDLAnyAttribute anyAttr2 = res2.getAnyAttribute();
        if (anyAttr2 == null) {
           anyAttr2 = hasAnyAttributeInAttributeGroups(w2, ags2);
        }
        compareXSDAnyAttribute(cmp, anyAttr1, anyAttr2);
      }
    }

    /**
     * Compares one numeric facet, and the flavour says which side breaks when the old value is
     * smaller. With VAL1_LESS_THEN_NEW_BREAKS, old max 10 and new max 20 gives NEW_TO_OLD_BREAKS,
     * since a new value of 15 fails the old check. With VAL1_LESS_THEN_OLD_BREAKS, old min 0 and
     * new min 5 gives OLD_TO_NEW_BREAKS.
     */
    private void compareDigitalRestriction(ChangeItem cmp, String name, Object fd1, Object fd2, RESTRICTION_FLAVOUR flvr) {
       BigDecimal d1 = tryParse(fd1);
       BigDecimal d2 = tryParse(fd2);
       if ((d1 != null) && (d2 != null) && !d1.equals(d2)) {
          if (d1.compareTo(d2) < 0) {
             cmp.add(ChangeItemUtils.check(name, fd1, fd2, Explanation.RESTRICTION_NUMERIC_LESS_MISMATCH,
                   flvr.equals(RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS)?ChangeType.NEW_TO_OLD_BREAKS:ChangeType.OLD_TO_NEW_BREAKS));
          } else {
             cmp.add(ChangeItemUtils.check(name, fd1, fd2, Explanation.RESTRICTION_NUMERIC_LESS_MISMATCH,
                   flvr.equals(RESTRICTION_FLAVOUR.VAL1_LESS_THEN_NEW_BREAKS)?ChangeType.OLD_TO_NEW_BREAKS:ChangeType.NEW_TO_OLD_BREAKS));
          }
       } else {
          // Reached when the values are equal, either is absent, or either failed to parse. An
          // absent minLength and a minLength of 0 accept the same values, so only that pair is
          // reported as not breaking.
          if ("MIN-LENGTH".equals(name)) {
             if ((d1 == null) && (d2 != null) && (d2.equals(new BigDecimal(0)))) {
                cmp.add(ChangeItemUtils.check(name, fd1, fd2, Explanation.RESTRICTION_MIN_LENGTH_0_MISMATCH, ChangeType.NOT_BREAKING));
                return;
             } else if ((d1 != null) && (d1.equals(new BigDecimal(0))) && (d2 == null)) {
                cmp.add(ChangeItemUtils.check(name, fd1, fd2, Explanation.RESTRICTION_MIN_LENGTH_0_MISMATCH, ChangeType.NOT_BREAKING));
                return;
             }
          }
          cmp.add(ChangeItemUtils.check(name, fd1, fd2, Explanation.RESTRICTION_NUMERIC_MISMATCH, ChangeType.breaking()));
       }
    }

    /**
     * Returns null for null, for a string that is not a number, for NaN or infinity, and for any
     * type other than Number or String, because the String cast fails inside the try. Going
     * through double rounds values with more than about 15 to 17 significant digits, so two such
     * values can compare equal.
     */
    private BigDecimal tryParse(Object fd1) {
       if (fd1 == null) return null;
       try {
          if (fd1 instanceof Number) {
             return new BigDecimal(((Number)fd1).doubleValue());
          } else {
             return new BigDecimal(Double.parseDouble((String)fd1));
          }
       } catch (Exception e) {
          return null;
       }
    }
}// class WSDLDiff
