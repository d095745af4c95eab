package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingHttpBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Compares a binding from an old WSDL (c1) with one from a new WSDL (c2) and records every
 * difference as ChangeItem children under a caller-supplied parent. Each item carries a change
 * type that says which direction of the change breaks.
 */
public class WSDLDiff
{
    /**
     * Prints rows for operations1 and columns for operations2, each padded to 50 characters;
     * longer names are not cut. distance must have at least operations1.size() rows, each at least
     * operations2.size() long. When operations1 is empty, only the final blank line is printed.
     */
    private void logDistanceTable(List<WSDLBindingOperation> operations1, List<WSDLBindingOperation> operations2, int[][] distance)
    {
        for (int i = 0; i < operations1.size(); i ++)
        {
            // The header row is printed inside the loop, so it appears only when there is at least
            // one row.
            if (i == 0)
            {
                System.out.printf("%50s", "");
                for (int j = 0; j < operations2.size(); j ++)
                {
                    System.out.printf("%50s", operations2.get(j).getName());
                }
                System.out.println();
            }

            System.out.printf("%50s", operations1.get(i).getName());
            for (int j = 0; j < operations2.size(); j ++)
            {
                System.out.printf("%50d", distance[i][j]);
            }
            System.out.println();
        }
        System.out.println();
    }

    private WSDLNamespaceAndName getTopBodyElement(WSDL wsdl, WSDLBinding binding, WSDLBindingOperation bindingOp)
    {
        /*
         * This method tries to guess what input Body element the operation
         * has. The result is cached on the binding operation.
         */
        if (bindingOp.topBodyElement != null)
            return bindingOp.topBodyElement;

        WSDLBindingOperationIOF input = bindingOp.getInput();
        WSDLBindingOperationIOF.MessageBody body = (input != null) ? input.getBody() : null;
        String partName = (body != null) ? body.getParts() : null;
        // With no parts attribute on the input body, the part named "body" is looked for.
        if (partName == null)
            partName = "body";

        WSDLNamespaceAndName pt = binding.getPortType();
        WSDLPortType portType = wsdl.findPortType(pt);
        if (portType == null)
            return null;

        WSDLPortTypeOperation portTypeOp = portType.findOperation(bindingOp.getName());
        if (portTypeOp == null)
            return null;
        WSDLNamespaceAndName msg = (portTypeOp.getInput() != null) ? portTypeOp.getInput().getMessage() : null;
        WSDLMessage message = wsdl.findMessage(msg);
        if (message == null)
            return null;

        if (binding.getBinding() instanceof WSDLBindingSoapBinding)
        {
            WSDLBindingSoapBinding soapBinding = (WSDLBindingSoapBinding)binding.getBinding();
            // For rpc style the operation name itself is the top element. It is returned without
            // caching, so it is recomputed on every call.
            if ("rpc".equals(soapBinding.getStyle()))
            {
                WSDLNamespaceAndName name = portTypeOp.getName();
                return name;
            }
        }
		
		/*
		 * Query the WSDL for the part - try to match unspecified name (#1) or 
		 * specified name in the case of multiple parts
		 */
        List<WSDLMessagePart> parts = message.getParts();
        for (WSDLMessagePart part : parts)
        {
            WSDLNamespaceAndName pn = part.getName();
            if (pn == null)
                continue;
            // A message with a single part matches whatever partName is. A part with a null name
            // is skipped even when it is the only one.
            if (parts.size() == 1 || partName.equals(pn.getName()))
            {
                WSDLNamespaceAndName element = part.getElement();
                // Only a found part element is cached; null results are recomputed on every call.
                bindingOp.topBodyElement = element;
                return element;
            }
        }

        return null;
    }

    private void compareBindings(ChangeItem top, Context c1, Context c2)
    {
        WSDLBindingBinding bb1 = (c1.binding != null) ? c1.binding.getBinding() : null;
        WSDLBindingBinding bb2 = (c2.binding != null) ? c2.binding.getBinding() : null;

        // Port types are compared before the binding kinds, so the port type is reported even when
        // the early return below is taken.
        compareReferencedPortTypes(top, c1.wsdl, c2.wsdl, c1.binding, c2.binding);

        /*
		 * Different classes means at least different transports (SOAP vs.
		 * HTTP).
		 */
        if (bb1 != null
            && bb2 != null
            && !bb1.getClass().equals(bb2.getClass()))
        {
            top.add(ChangeItemUtils.check("BINDING",
                bb1.getClass().getSimpleName(),
                bb2.getClass().getSimpleName(),
                Explanation.NOT_WIRE_FORMAT,
                ChangeType.NOT_BREAKING));
            // The binding operations are not compared when the binding kinds differ.
            return;
        }

        if (bb1 != null
            && bb1.getClass().equals(WSDLBindingSoapBinding.class)
            && bb2 != null
            && bb2.getClass().equals(WSDLBindingSoapBinding.class))
        {
            WSDLBindingSoapBinding bs1 = (WSDLBindingSoapBinding)bb1;
            WSDLBindingSoapBinding bs2 = (WSDLBindingSoapBinding)bb2;
            String soapVersion1 = bs1.getSoapVersion();
            String style1 = bs1.getStyle();
            String transport1 = bs1.getTransport();
            String soapVersion2 = bs2.getSoapVersion();
            String style2 = bs2.getStyle();
            String transport2 = bs2.getTransport();

            top.add(ChangeItemUtils.check("SOAP_VERSION",
                soapVersion1,
                soapVersion2,
                Explanation.SOAP_VER_MISMATCH,
                ChangeType.breaking()));
            top.add(ChangeItemUtils.check("TRANSPORT",
                transport1,
                transport2,
                Explanation.TRANSPORT_MISMATCH,
                ChangeType.breaking()));

            /*
			 * A missing soap:binding/@style is treated as 'document'.
			 */
            if ((Utils.isEqual(style1, "document")
                 && style2 == null)
                || (Utils.isEqual(style2, "document")
                    && style1 == null))
                top.add(ChangeItemUtils.check("STYLE",
                    style1,
                    style2,
                    Explanation.MISSING_STYLE_IS_DOCUMENT,
                    ChangeType.NOT_BREAKING));
            else
                top.add(ChangeItemUtils.check("STYLE",
                    style1,
                    style2,
                    Explanation.BINDING_STYLE_MISMATCH,
                    ChangeType.breaking()));
        }
        else
            if (bb1 != null
                && bb1.getClass().equals(WSDLBindingHttpBinding.class)
                && bb2 != null
                && bb2.getClass().equals(WSDLBindingHttpBinding.class))
            {
                WSDLBindingHttpBinding bh1 = (WSDLBindingHttpBinding)bb1;
                WSDLBindingHttpBinding bh2 = (WSDLBindingHttpBinding)bb2;
                top.add(ChangeItemUtils.check("VERB",
                    bh1.getVerb(),
                    bh2.getVerb(),
                    Explanation.VERB_MISMATCH,
                    ChangeType.breaking()));
            }

        // Runs for every binding pair that was not returned early, including pairs where either
        // binding is null.
        compareBindingOperations(top, c1, c2);
    }

    private void compareReferencedPortTypes(ChangeItem top, WSDL w1, WSDL w2, WSDLBinding binding1, WSDLBinding binding2)
    {
        WSDLNamespaceAndName type1 = (binding1 != null) ? binding1.getPortType() : null;
        WSDLNamespaceAndName type2 = (binding2 != null) ? binding2.getPortType() : null;
        // When both port types are unresolved, the else branch still records a PORT_TYPE check of
        // the two names.
        WSDLPortType portType1 = w1.findPortType(type1);
        WSDLPortType portType2 = w2.findPortType(type2);
        if (portType1 != null
            && portType2 == null)
        {
            top.add(ChangeItemUtils.mark("PORT_TYPE_NOT_RESOLVED", type1, type2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
        }
        else
            if (portType1 == null
                && portType2 != null)
            {
                top.add(ChangeItemUtils.mark("PORT_TYPE_NOT_RESOLVED", type1, type2, Explanation.NOT_SMART_ENOUGH, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }
            else
            {
                ChangeItem portCi = ChangeItemUtils.check("PORT_TYPE", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
                top.add(portCi);
            }
    }

    private void compareBindingOperations(ChangeItem top, Context c1, Context c2)
    {
        ChangeItem ci = null;

        // A null binding contributes no operations, so all operations on the other side are
        // reported as missing or added.
        List<WSDLBindingOperation> bops1 = (c1.binding != null) ? c1.binding.getOperations() : Collections.EMPTY_LIST;
        List<WSDLBindingOperation> bops2 = (c2.binding != null) ? c2.binding.getOperations() : Collections.EMPTY_LIST;

        // Best matches are computed in both directions. An operation on the new side is reported
        // as added only when it has no best match of its own in bestMatches21.
        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches12 = findBestMatchingBindingOperations(c1, c2, bops1, bops2);
        Map<WSDLBindingOperation, WSDLBindingOperation> bestMatches21 = findBestMatchingBindingOperations(c2, c1, bops2, bops1);

        for (WSDLBindingOperation bop1 : bops1)
        {
            // compareBindingOperation and later diffs read the current operations from the
            // contexts, not from parameters.
            c1.bindingOperation = bop1;
            WSDLBindingOperation foundOp = bestMatches12.get(bop1);

            if (foundOp == null)
            {
                ci = ChangeItemUtils.check("OPERATION", bop1.getName(), null, Explanation.OPERATION_MISSING, ChangeType.OLD_TO_NEW_BREAKS);
                top.add(ci);
                ci.oldEntity = bop1;
                continue;
            }

            c1.bindingOperation = bop1;
            c2.bindingOperation = foundOp;
            compareBindingOperation(top, c1, c2);
        }

        // Matched new operations were already compared in the first loop, so this loop only
        // reports additions.
        for (WSDLBindingOperation bop2 : bops2)
        {
            c2.bindingOperation = bop2;
            WSDLBindingOperation foundOp = bestMatches21.get(bop2);

            if (foundOp == null)
            {
                ci = ChangeItemUtils.check("OPERATION", null, bop2.getName(), Explanation.OPERATION_MISSING, ChangeType.NOT_BREAKING);
                top.add(ci);
                ci.newEntity = bop2;
            }
        }
    }

    private void compareBindingOperation(ChangeItem top, Context c1, Context c2)
    {
        WSDLNamespaceAndName name1 = c1.bindingOperation.getName();
        String soapAction1 = c1.bindingOperation.getSoapAction();
        WSDLNamespaceAndName name2 = c2.bindingOperation.getName();
        String soapAction2 = c2.bindingOperation.getSoapAction();
        ChangeItem opCi = ChangeItemUtils.check("OPERATION", name1, name2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        opCi.oldEntity = c1.bindingOperation;
        opCi.newEntity = c2.bindingOperation;
        top.add(opCi);
        opCi.add(ChangeItemUtils.check("NAME", name1, name2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

		/*
		 * Deal with computed operation style. If no style attribute is present
		 * on the binding operation, take the style from the binding tag. If no
		 * style attribute is present on the binding tag for SOAP, the style
		 * defaults to 'document'.
		 */
        String style1 = c1.bindingOperation.getStyle();
        String computedStyle1 = getComputedOperationStyle(c1.binding, c1.bindingOperation);
        String style2 = c2.bindingOperation.getStyle();
        String computedStyle2 = getComputedOperationStyle(c2.binding, c2.bindingOperation);

        // Example: an operation with no style under a binding with no style, against an operation
        // styled "document". Both computed styles are "document", so only the raw attribute
        // differs and the change is not breaking.
        if (Utils.isEqual(computedStyle1, computedStyle2)
            && !Utils.isEqual(style1, style2))
            opCi.add(ChangeItemUtils.check("STYLE",
                c1.bindingOperation.getStyle(),
                c2.bindingOperation.getStyle(),
                Explanation.MISSING_STYLE_IS_DOCUMENT,
                ChangeType.NOT_BREAKING));
        else
            opCi.add(ChangeItemUtils.check("STYLE",
                c1.bindingOperation.getStyle(),
                c2.bindingOperation.getStyle(),
                Explanation.BINDING_STYLE_MISMATCH,
                ChangeType.breaking()));

        opCi.add(ChangeItemUtils.check("LOCATION",
            c1.bindingOperation.getLocation(),
            c2.bindingOperation.getLocation(),
            Explanation.HTTP_BINDING_LOCATION_MISMATCH,
            ChangeType.breaking()));

        WSDLBindingOperationIOF input1 = c1.bindingOperation.getInput();
        WSDLBindingOperationIOF input2 = c2.bindingOperation.getInput();
        ChangeItem inputci = ChangeItemUtils.check("INPUT", input1 != null, input2 != null, Explanation.INPUT_MISSING, ChangeType.breaking());
        opCi.add(inputci);
        // The contexts' message fields are overwritten for input, output and fault in turn. Keep
        // each pair of assignments directly before its diffBindingInputOutputFault call.
        c1.message = input1;
        c2.message = input2;
        diffBindingInputOutputFault(inputci, c1, c2, "I");

        /*
		 * A SOAPAction missing in the new WSDL is only reported as possibly
		 * breaking.
		 */

        if (soapAction1 != null
            && soapAction2 == null)
            inputci.add(ChangeItemUtils.check("SOAPACTION", soapAction1, soapAction2, Explanation.SOAPACTION_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
        else
            inputci.add(ChangeItemUtils.check("SOAPACTION", soapAction1, soapAction2, Explanation.SOAPACTION_MISMATCH, ChangeType.breaking()));

        boolean sar1 = c1.bindingOperation.isSoapActionRequired();
        boolean sar2 = c2.bindingOperation.isSoapActionRequired();
        // Dropping the requirement does not break; adding it breaks old clients. No item is added
        // when the flag is unchanged.
        if (sar1
            && !sar2)
            inputci.add(ChangeItemUtils.check("SOAPACTION_REQUIRED", sar1, sar2, Explanation.SOAPACTION_REQUIRED_MISMATCH, ChangeType.NOT_BREAKING));
        else
            if (!sar1
                && sar2)
                inputci.add(ChangeItemUtils.check("SOAPACTION_REQUIRED", sar1, sar2, Explanation.SOAPACTION_REQUIRED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));

        WSDLBindingOperationIOF output1 = c1.bindingOperation.getOutput();
        WSDLBindingOperationIOF output2 = c2.bindingOperation.getOutput();
        ChangeItem outputci = ChangeItemUtils.check("OUTPUT", output1 != null, output2 != null, Explanation.OUTPUT_MISSING, ChangeType.breaking());
        opCi.add(outputci);
        c1.message = output1;
        c2.message = output2;
        diffBindingInputOutputFault(outputci, c1, c2, "O");

        WSDLBindingOperationIOF fault1 = c1.bindingOperation.getFault();
        WSDLBindingOperationIOF fault2 = c2.bindingOperation.getFault();
        ChangeItem faultci = null;
        // A FAULT item is added in every branch; only the explanation differs.
        if (fault1 != null && fault2 == null)
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT_REMOVED, ChangeType.breaking());
            opCi.add(faultci);
        }
        else if (fault1 == null && fault2 != null)
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT_ADDED, ChangeType.breaking());
            opCi.add(faultci);

        }
        else
        {
            faultci = ChangeItemUtils.check("FAULT", (fault1 != null), (fault2 != null), Explanation.FAULT, ChangeType.breaking());
            opCi.add(faultci);
        }
        c1.message = fault1;
        c2.message = fault2;
        diffBindingInputOutputFault(faultci, c1, c2, "F");

        // Reached only for matched operations, which exist only when both bindings are non-null.
        compareReferencedPortTypeOperations(opCi, c1.wsdl, c2.wsdl, c1.binding, c2.binding, c1.bindingOperation, c2.bindingOperation);
    }

    /**
     * The operation's own style wins. Otherwise a SOAP binding gives its style, defaulting to
     * "document", and any other binding kind gives null. binding1 must be non-null.
     */
    private String getComputedOperationStyle(WSDLBinding binding1, WSDLBindingOperation op1)
    {
        String style = op1.getStyle();
        if (style != null)
            return style;

        WSDLBindingBinding binding = binding1.getBinding();
        if (!(binding instanceof WSDLBindingSoapBinding))
            return null;

        WSDLBindingSoapBinding sb = (WSDLBindingSoapBinding)binding;
        style = sb.getStyle();
        if (style == null)
            style = "document";
        return style;
    }

    private void compareReferencedPortTypeOperations(ChangeItem top, WSDL w1, WSDL w2, WSDLBinding binding1, WSDLBinding binding2, WSDLBindingOperation op1, WSDLBindingOperation op2)
    {
        WSDLNamespaceAndName type1 = binding1.getPortType();
        WSDLNamespaceAndName type2 = binding2.getPortType();
        WSDLPortType portType1 = w1.findPortType(type1);
        WSDLPortType portType2 = w2.findPortType(type2);
        // Unresolved port types were already reported in compareReferencedPortTypes, so nothing
        // more is added here.
        if (portType1 == null
            || portType2 == null)
            return;

        WSDLPortTypeOperation pop1 = null;
        WSDLPortTypeOperation pop2 = null;

        List<WSDLPortTypeOperation> portOperations1 = portType1.getOperations();
        // The first operation with an equal name is taken. pop1 or pop2 stays null when no name
        // matches and is passed on as null.
        for (WSDLPortTypeOperation po1 : portOperations1)
        {
            if (Utils.isEqual(po1.getName(), op1.getName()))
            {
                pop1 = po1;
                break;
            }
        }

        List<WSDLPortTypeOperation> portOperations2 = portType2.getOperations();
        for (WSDLPortTypeOperation po2 : portOperations2)
        {
            if (Utils.isEqual(po2.getName(), op2.getName()))
            {
                pop2 = po2;
                break;
            }
        }

        comparePortOperation(top, w1, w2, pop1, pop2);
    }
}
