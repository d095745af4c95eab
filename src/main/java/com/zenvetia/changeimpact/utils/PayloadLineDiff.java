/*
 * Holds one payload diff line with its old and new line numbers and ids.
 */
package com.zenvetia.changeimpact.utils;

public class PayloadLineDiff {
	public String type;
	public int oldLineNumber;
	public int newLineNumber;
	public String text;
	
	// ids if known
	public String oldId;
	public String newId;
}
