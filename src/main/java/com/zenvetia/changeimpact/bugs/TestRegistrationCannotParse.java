/*
 * Parses one WSDL file and requires that the WSDL's error reporter holds no error records.
 */
package com.zenvetia.changeimpact.bugs;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.errors.ErrorRecord;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

import java.util.List;

public class TestRegistrationCannotParse extends Base {

	public void testRefToWhat() throws Exception {
		WSDLParser parser = parserFromFile("data/bugs/Registration/RegistrationService.wsdl");
		WSDL wsdl0 = parse(parser);
		
		IErrorReporter err = wsdl0.getErrorReporter();
		List<ErrorRecord> errors = err.getErrors();
		// Each record is printed before the size check, so a failing run shows which errors were
		// raised.
		errors.stream().forEach(e -> System.out.println(e));

		assertEquals(0, errors.size());
	}	
}
