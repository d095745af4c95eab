/*
 * Declares CompareWsdls as a public class with no fields, constructors or methods.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

public class CompareWsdls {}
