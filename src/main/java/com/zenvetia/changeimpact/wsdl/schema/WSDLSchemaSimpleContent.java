/*
 * Models simple content of a complex type as a restriction or an extension of a base; both
 * references start null and are set independently, so readers check each one for null.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLSchemaSimpleContent implements Serializable {
    private WSDLSchemaRestriction restriction;
    private WSDLSchemaExtension extension;

    public WSDLSchemaRestriction getRestriction() {
        return restriction;
    }

    public void setRestriction(WSDLSchemaRestriction restriction) {
        this.restriction = restriction;
    }

    public WSDLSchemaExtension getExtension() {
        return extension;
    }

    public void setExtension(WSDLSchemaExtension extension) {
        this.extension = extension;
    }
}
