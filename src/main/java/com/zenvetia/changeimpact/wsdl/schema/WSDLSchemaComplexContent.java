/*
 * Models the complex content block of a complex type: a mixed flag that starts false, plus an
 * extension and a restriction reference that stay null until set. Nothing here ties the two
 * together, so callers decide which one to fill and check both.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLSchemaComplexContent implements Serializable {
    private boolean mixed = false;
    private WSDLSchemaExtension extension;
    private WSDLSchemaRestriction restriction;

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public WSDLSchemaExtension getExtension() {
        return extension;
    }

    public void setExtension(WSDLSchemaExtension extension) {
        this.extension = extension;
    }

    public WSDLSchemaRestriction getRestriction() {
        return restriction;
    }

    public void setRestriction(WSDLSchemaRestriction restriction) {
        this.restriction = restriction;
    }

}
