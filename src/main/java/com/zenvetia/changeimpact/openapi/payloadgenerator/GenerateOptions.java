/*
 * Options for one payload run: optional-property handling and the nesting limit for repeated
 * $refs.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

public class GenerateOptions {

	public GenerateOptionalProperties generateOptionalProperties = GenerateOptionalProperties.GENERATE;
	
	public int maxRecursion = 3;

}
