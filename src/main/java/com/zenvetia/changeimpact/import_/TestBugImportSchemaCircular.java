package com.zenvetia.changeimpact.import_;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;

public class TestBugImportSchemaCircular extends Base {

    public void testXmlAttributesExplicit() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importSchemaCircular/one.wsdl");
        // The schemas are added before parse(p1) so that they are available while parsing.
        p1.addAvailableSchema(fromFile("data/imports/importSchemaCircular/one.xsd"));
        p1.addAvailableSchema(fromFile("data/imports/importSchemaCircular/two.xsd"));
        WSDL parsed1 = parse(p1);

        WSDLSchemaType locationType = parsed1.findType(new WSDLNamespaceAndName("http://simpleTypes", "LocationType"));
        assertNotNull(locationType);
        WSDLSchemaType vocationType = parsed1.findType(new WSDLNamespaceAndName("http://simpleTypes", "VocationType"));
        assertNotNull(vocationType);

        System.out.println(parsed1);
    }

    /**
     * Same lookups with no schema registered, so passing depends on the parser finding both types
     * without addAvailableSchema.
     */
    public void testXmlAttributesImplicit() throws Exception {
        WSDLParser p1 = parserFromFile("data/imports/importSchemaCircular/one.wsdl");
        WSDL parsed1 = parse(p1);
        System.out.println(parsed1);
        WSDLSchemaType locationType = parsed1.findType(new WSDLNamespaceAndName("http://simpleTypes", "LocationType"));
        assertNotNull(locationType);
        WSDLSchemaType vocationType = parsed1.findType(new WSDLNamespaceAndName("http://simpleTypes", "VocationType"));
        assertNotNull(vocationType);
    }

}
