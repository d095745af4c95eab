/*
 * Unchecked exception raised when one $ref is open maxRecursion times at once during payload
 * generation.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

public class CircularOpenAPISchemaException extends RuntimeException {

	public CircularOpenAPISchemaException(String message) {
		super(message);
	}
}
