package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.utils.IDUtils;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an XSD element declaration. The type is the resolved name from the type attribute; an
 * inline type sits in simpleType or complexType. The uniques list is never null and is returned
 * live.
 */
public class WSDLSchemaElement implements Serializable {

    /**
     * Generated once per declaration; the payload generator writes it into the payload so that
     * change items can point at the generated lines.
     */
    private String id = IDUtils.tsid();
    private String namespace;
    private String name;
    private WSDLNamespaceAndName type;
    private boolean isAbstract = false;
    private String block;
    /**
     * Trailing underscore because final is a Java keyword.
     */
    private String final_;
    private String defaultValue;
    private String fixedValue;
    /**
     * Kept as strings since maxOccurs may be "unbounded"; both default to "1".
     */
    private String minOccurs = "1";
    private String maxOccurs = "1";
    private String nillable = "false";
    private String form;
    private String ref;
    private String substitutionGroup;
    private WSDLSchemaSimpleType simpleType;
    private WSDLSchemaComplexType complexType;
    private List<WSDLSchemaUnique> uniques = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The qualified name as text, "{namespace}name".
     */
    public String getNamespaceAndName() {
        return Utils.toQName(namespace, name);
    }

    public WSDLNamespaceAndName getType() {
        return type;
    }

    public void setType(WSDLNamespaceAndName type) {
        this.type = type;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getFinal() {
        return final_;
    }

    public void setFinal(String final_) {
        this.final_ = final_;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public String getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(String minOccurs) {
        this.minOccurs = minOccurs;
    }

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(String maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public String getNillable() {
        return nillable;
    }

    public void setNillable(String nillable) {
        this.nillable = nillable;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getSubstitutionGroup() {
        return substitutionGroup;
    }

    public void setSubstitutionGroup(String substitutionGroup) {
        this.substitutionGroup = substitutionGroup;
    }

    public WSDLSchemaSimpleType getSimpleType() {
        return simpleType;
    }

    public void setSimpleType(WSDLSchemaSimpleType simpleType) {
        this.simpleType = simpleType;
    }

    public WSDLSchemaComplexType getComplexType() {
        return complexType;
    }

    public void setComplexType(WSDLSchemaComplexType complexType) {
        this.complexType = complexType;
    }

    public List<WSDLSchemaUnique> getUniques() {
        return uniques;
    }

    /**
     * The payload generator writes this into its comments, so it must not carry an identity hash.
     */
    @Override
    public String toString() {
        return getNamespaceAndName();
    }
}
