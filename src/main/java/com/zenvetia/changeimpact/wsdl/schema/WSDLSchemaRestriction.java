/*
 * Carries every part of one XSD restriction as separate nullable fields and live lists, so one
 * class serves both simple-type facets and complex-content restrictions; the class itself does not
 * check which parts fit the kind of restriction. Callers fill it through the setters and by adding
 * to the lists the getters return, and readers see those same lists. Facet values are stored with
 * no range or consistency checks, so a minLength above maxLength is kept exactly as given.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Derivation by restriction: base names the parent type as a plain string. Facets stay null when
 * absent; the content model and attributes serve a restriction of complex content. The
 * enumeration and the two attribute lists are never null and are returned live.
 */
public class WSDLSchemaRestriction implements Serializable {

    private String base;
    /**
     * Values keep the order they were added in, duplicates included, since this is a plain
     * ArrayList.
     */
    private List<String> enumeration = new ArrayList<>();
    /**
     * Integer rather than int, so a missing facet is null and stays distinct from an explicit 0,
     * such as length 0 for an empty string.
     */
    private Integer length;
    private Integer minLength;
    private Integer maxLength;
    private Integer totalDigits;
    private Integer fractionDigits;
    /**
     * Only one pattern is kept; the last one read wins.
     */
    private String pattern;
    private String whiteSpace;
    /**
     * BigDecimal holds decimal bounds exactly, for example a maxInclusive of 0.1 stays 0.1 instead
     * of becoming a rounded binary double; null means no such bound.
     */
    private BigDecimal minInclusive;
    private BigDecimal maxInclusive;
    private BigDecimal minExclusive;
    private BigDecimal maxExclusive;
    /**
     * Content model of a complex-content restriction; each of these four stays null unless set,
     * and the class does not stop several from being set together.
     */
    private WSDLSchemaAll all;
    private WSDLSchemaChoice choice;
    private WSDLSchemaSequence sequence;
    private WSDLSchemaGroup group;
    /**
     * Attributes declared in a complex-content restriction; filled by adding to the list from
     * getAttributes.
     */
    private List<WSDLSchemaAttribute> attributes = new ArrayList<>();
    private List<WSDLSchemaAttributeGroup> attributeGroups = new ArrayList<>();
    /**
     * Stays null unless setAnyAttribute is called.
     */
    private WSDLAnyAttribute anyAttribute;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    /**
     * The list has no setter; values are added through this live reference, so every holder of it
     * sees the same contents.
     */
    public List<String> getEnumeration() {
        return enumeration;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getTotalDigits() {
        return totalDigits;
    }

    public void setTotalDigits(Integer totalDigits) {
        this.totalDigits = totalDigits;
    }

    public Integer getFractionDigits() {
        return fractionDigits;
    }

    public void setFractionDigits(Integer fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getWhiteSpace() {
        return whiteSpace;
    }

    public void setWhiteSpace(String whiteSpace) {
        this.whiteSpace = whiteSpace;
    }

    public BigDecimal getMinInclusive() {
        return minInclusive;
    }

    public void setMinInclusive(BigDecimal minInclusive) {
        this.minInclusive = minInclusive;
    }

    public BigDecimal getMaxInclusive() {
        return maxInclusive;
    }

    public void setMaxInclusive(BigDecimal maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    public BigDecimal getMinExclusive() {
        return minExclusive;
    }

    public void setMinExclusive(BigDecimal minExclusive) {
        this.minExclusive = minExclusive;
    }

    public BigDecimal getMaxExclusive() {
        return maxExclusive;
    }

    public void setMaxExclusive(BigDecimal maxExclusive) {
        this.maxExclusive = maxExclusive;
    }

    public WSDLSchemaAll getAll() {
        return all;
    }

    public void setAll(WSDLSchemaAll all) {
        this.all = all;
    }

    public WSDLSchemaChoice getChoice() {
        return choice;
    }

    public void setChoice(WSDLSchemaChoice choice) {
        this.choice = choice;
    }

    public WSDLSchemaSequence getSequence() {
        return sequence;
    }

    public void setSequence(WSDLSchemaSequence sequence) {
        this.sequence = sequence;
    }

    public WSDLSchemaGroup getGroup() {
        return group;
    }

    public void setGroup(WSDLSchemaGroup group) {
        this.group = group;
    }

    public List<WSDLSchemaAttribute> getAttributes() {
        return attributes;
    }

    public List<WSDLSchemaAttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }

    public WSDLAnyAttribute getAnyAttribute() {
        return anyAttribute;
    }

    public void setAnyAttribute(WSDLAnyAttribute anyAttribute) {
        this.anyAttribute = anyAttribute;
    }
}
