/*
 * Tests parsing a WSDL from the in-the-wild OMF data with eleven XSD files registered before
 * parsing. The single check counts the schemas the parsed WSDL reports as used, expecting
 * thirteen.
 */
package com.zenvetia.changeimpact.import_;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;

import java.util.Set;

public class TestBugImportSchemaFromSameWSDL extends Base {

    public void testImportSchemaFromWSDL() throws Exception {
        WSDLParser p1 = parserFromFile("data/in-the-wild/OMF/old/AccessService_InitProductConfig.wsdl");
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/InitializeProductConfigurationRequest.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/InitializeProductConfigurationResponse.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/LOBIdentifier.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/MessagesType.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/MessageType.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSCommonRequest.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSCommonResponse.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSCommonTypes.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSGetCustomerProfile.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSOrderRetrieve.xsd"));
        p1.addAvailableSchema(fromFile("data/in-the-wild/OMF/old/OMSProductConfiguration.xsd"));

        WSDL parsed1 = parse(p1);
        Set<WSDLSchema> usedSchemas = parsed1.getUsedSchemas();
        // Thirteen exceeds the eleven registered files by two, so the used set holds more schemas
        // than one per added file.
        assertEquals(13, usedSchemas.size());
    }
}
