/*
 * Describes a union derivation: memberTypes keeps the member type names as written, and
 * nestedTypes is a live, initially empty list of inline member types.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WSDLSchemaUnion implements Serializable {
    private String memberTypes;
    private List<WSDLSchemaSimpleType> nestedTypes = new ArrayList<>();

    public List<WSDLSchemaSimpleType> getNestedTypes() {
        return nestedTypes;
    }

    public String getMemberTypes() {
        return memberTypes;
    }

    public void setMemberTypes(String memberTypes) {
        this.memberTypes = memberTypes;
    }
}
