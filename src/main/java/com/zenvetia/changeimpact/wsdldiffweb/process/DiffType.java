/*
 * Lists the kinds of document a diff can compare.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

public enum DiffType
{
  WSDL,
  JSON_SCHEMA
}
