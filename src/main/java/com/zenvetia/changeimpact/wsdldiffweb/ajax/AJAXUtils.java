package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdl.payloadgenerator.WSDLPayloadGenerator;

import java.util.List;

import org.w3c.dom.Document;

public class AJAXUtils {
  /**
   * Given a path name, return a camelCase variant. Characters other than letters and digits are
   * removed; a character following a removed one keeps its case, all others are lowercased.
   */
  public static String camelize(final String pathName) {
    // Set after each removed character; "My-Path" gives "myPath", "x-path" gives "xpath", and
    // trailing removed characters are dropped.
    boolean upperCase = false;

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pathName.length(); i++) {
      char c = pathName.charAt(i);
      if (Character.isAlphabetic(c) || Character.isDigit(c)) {
        c = upperCase ? c : Character.toLowerCase(c);
        sb.append(c);
        upperCase = false;
      } else {
        upperCase = true;
      }
    }
    return sb.toString();
  }
  
  /** Generate the XML document for input or output parameter.
   * @param wsdl WSDL One of input files from comparison.
   * @param binding Target binding.
   * @param operation Target binding operation.
   * @param direction Message direction.
   * @return XML document, or null if binding or operation is missing
   */

  public static Document generate(final WSDL wsdl,
      WSDLBinding binding, WSDLBindingOperation operation, String direction)
      throws Exception {
    Document ret = null;
    if (binding != null && operation != null) {
      WSDLPayloadGenerator gen = new WSDLPayloadGenerator(wsdl, true);
      ret = gen.generatePayload(binding, operation.getName(), direction);
    }
    return ret;
  }
  
  /** Scan the change item tree for a change item with given opid.
   * @param change root of the tree to scan
   * @param opid uuid to look for
   * @return matching change item or null
   */
  public static ChangeItem scanForOpId(final ChangeItem change, final String opid) {
    // Depth-first, parent before children, so the first match in that order wins.
    if (StringUtils.isEqual(opid, change.getUuid())) {
      return change;
    }
    // recurse
    List<ChangeItem> children = change.getChildren();
    // A null child list is treated as a leaf.
    if (children != null) {
      for (ChangeItem c : children) {
        ChangeItem e = scanForOpId(c, opid);
        if (e != null) {
          return e;
        }
      }
    }
    return null;
  }

  /**
   * Find entities for a binding operation - binding, portType and portTypeOperation. They are
   * assigned to the returned object; portType and portTypeOperation can be null.
   * 
   * @param bindingOp Binding operation under test.
   * @param wsdl WSDL to inspect.
   */
  public static GetWsdlPayloadDiff.PortTypeBindingOperation findPortTypeAndBinding(final WSDL wsdl,
      final WSDLBindingOperation bindingOp) {
    GetWsdlPayloadDiff.PortTypeBindingOperation ret =
        new GetWsdlPayloadDiff.PortTypeBindingOperation();

    // retrieve opBinding
    ret.bindingOperation = bindingOp;
    // With no binding operation, all fields of the result stay null.
    if (ret.bindingOperation == null) {
      return ret;
    }

    // retrieve the binding corresponding to the binding operation
    _WSDLEntity bop = bindingOp.getParent();
    // Walks up the ancestors; the nearest WSDLBinding is taken.
    while (bop != null) {
      if (bop instanceof WSDLBinding) {
        ret.binding = (WSDLBinding) bop;
        break;
      }
      bop = bop.getParent();
    }

    // retrieve the port type & operation corresponding to the binding operation
    WSDLNamespaceAndName portType = ret.binding.getPortType();
    if (portType != null) {
      ret.portType = wsdl.findPortType(portType);
    }
    // The operation is looked up only when the port type was found; otherwise both stay null.
    if (ret.portType != null) {
      ret.portTypeOperation = ret.portType.findOperation(bindingOp.getName());
    }
    return ret;
  }

}
