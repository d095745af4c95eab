/*
 * Describes a list derivation whose item type is given either by name in itemType or inline as
 * nestedSimpleType; both start null and are set independently.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLSchemaSimpleTypeList implements Serializable {
    private WSDLSchemaSimpleType nestedSimpleType;
    private String itemType;

    public WSDLSchemaSimpleType getNestedSimpleType() {
        return nestedSimpleType;
    }

    public void setNestedSimpleType(WSDLSchemaSimpleType nestedSimpleType) {
        this.nestedSimpleType = nestedSimpleType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
