/*
 * Names the processing to run: a plain update, or recomputing the old or the new side.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

public enum WhatToDo
{
  JUST_UPDATE,
  NEEDS_TO_RECOMPUTE_OLD,
  NEEDS_TO_RECOMPUTE_NUE
}
