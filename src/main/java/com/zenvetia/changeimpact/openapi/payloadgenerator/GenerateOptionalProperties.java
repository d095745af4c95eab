/*
 * SKIP leaves out non-required object properties, but only for schemas that list required
 * properties.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

public enum GenerateOptionalProperties {
	GENERATE, SKIP
}
