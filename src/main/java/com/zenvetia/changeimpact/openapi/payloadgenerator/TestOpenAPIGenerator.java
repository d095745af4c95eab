/*
 * Parses a local OpenAPI YAML file with OpenAPIParser and prints the model and the parser
 * messages. Nothing is asserted.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.List;

import junit.framework.TestCase;

public class TestOpenAPIGenerator extends TestCase {

	public void testPOC() throws Exception {
		// The relative location resolves against the working directory, and no auth values or
		// parse options are passed.
		SwaggerParseResult result = new OpenAPIParser().readLocation("bansubscriber-information-management-3.9.yaml", null, null);

		OpenAPI openAPI = result.getOpenAPI();

		System.out.println(openAPI);

		List<String> messages = result.getMessages();
		System.out.println(messages);

		// getMessages may be null, so each message is printed to stderr only when the list exists.
		if (result.getMessages() != null) {
			result.getMessages().forEach(System.err::println);
		}
	}

	// FIXME test OAS 3.0 too

}
