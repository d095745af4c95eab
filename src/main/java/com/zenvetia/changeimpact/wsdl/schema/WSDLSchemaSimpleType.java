/*
 * Describes a simple type definition, extending the common type base with its three ways of
 * derivation: by restriction, as a list or as a union. Each starts null and is set on its own,
 * alongside the raw final attribute.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLSchemaSimpleType extends WSDLSchemaType implements Serializable {

    public WSDLSchemaSimpleType() {
    }

    /**
     * Passes the namespace and type straight to the base constructor; the restriction, list, union
     * and final fields stay null.
     */
    public WSDLSchemaSimpleType(String namespace, String type) {
        super(namespace, type);
    }

    private WSDLSchemaRestriction restriction;
    private WSDLSchemaSimpleTypeList list;
    private WSDLSchemaUnion union;
    private String final_;

    public WSDLSchemaRestriction getRestriction() {
        return restriction;
    }

    public void setRestriction(WSDLSchemaRestriction restriction) {
        this.restriction = restriction;
    }

    public WSDLSchemaSimpleTypeList getList() {
        return list;
    }

    public void setList(WSDLSchemaSimpleTypeList list) {
        this.list = list;
    }

    public WSDLSchemaUnion getUnion() {
        return union;
    }

    public void setUnion(WSDLSchemaUnion union) {
        this.union = union;
    }

    public String getFinal() {
        return final_;
    }

    public void setFinal(String final_) {
        this.final_ = final_;
    }
}
