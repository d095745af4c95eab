package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationMimeContent;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSDLDiff {

    /**
     * Compares the body, the headers and the HTTP/MIME settings of one input, output or fault
     * between two bindings. It does nothing when inputci is null or either side has no message.
     * c1.part and c2.part are reused as scratch slots for whichever body or header is being
     * compared.
     */
    private void diffBindingInputOutputFault(ChangeItem inputci, Context c1, Context c2, String iof) {

        if (inputci == null) {
            return;
        }

        if (c1.message == null || c2.message == null) {
            return;
        }

        WSDLBindingOperationIOF.MessageBody body1 = c1.message.getBody();
        WSDLBindingOperationIOF.MessageBody body2 = c2.message.getBody();
        // The BODY item is created even when one side has no body. The URL, content-type and MIME
        // items added near the end of this method hang under it in that case too.
        ChangeItem bodyci = ChangeItemUtils.check("BODY", body1 != null, body2 != null, Explanation.IOF_BODY_MISMATCH, ChangeType.breaking());
        inputci.add(bodyci);
        if (body1 != null && body2 != null) {
            c1.part = body1;
            c2.part = body2;
            compareBodyOrHeader(bodyci, c1, c2, iof);
        }

        // These are copies, so the nulling during pairing below leaves the messages' own header
        // lists untouched.
        List<WSDLBindingOperationIOF.MessageHeader> headers1 = new ArrayList<WSDLBindingOperationIOF.MessageHeader>(c1.message.getHeaders());
        List<WSDLBindingOperationIOF.MessageHeader> headers2 = new ArrayList<WSDLBindingOperationIOF.MessageHeader>(c2.message.getHeaders());
        // With exactly one header on each side, the two are paired directly, whatever their names,
        // and no distances are computed.
        if (headers1.size() == 1 && headers2.size() == 1) {
            ChangeItem headerci = ChangeItemUtils.check("HEADER", true, true, Explanation.IOF_BODY_MISMATCH, ChangeType.breaking());
            inputci.add(headerci);
            c1.part = headers1.get(0);
            c2.part = headers2.get(0);
            compareBodyOrHeader(headerci, c1, c2, iof);
        } else {
            // A null cell means no candidate pair, either because it was never scored or because
            // one of its headers is already paired.
            Double distance[][] = new Double[headers1.size()][headers2.size()];

            for (int i = 0; i < headers1.size(); i++) {
                WSDLBindingOperationIOF.MessageHeader hdr1 = headers1.get(i);
                for (int j = 0; j < headers2.size(); j++) {
                    WSDLBindingOperationIOF.MessageHeader hdr2 = headers2.get(j);
                    if (distance[i][j] == null) {
                        c1.part = hdr1;
                        c2.part = hdr2;
                        distance[i][j] = headerPartDistance(c1, c2, iof);
                    }
                }
            }
            
            // Pair headers greedily by smallest distance; whatever stays unpaired is reported as missing.
            while (true) {
                // Integer.MAX_VALUE stays in ii when no non-null cell below Double.MAX_VALUE
                // remains. A distance of Double.MAX_VALUE or more is therefore never chosen, and
                // those headers are reported as missing instead.
                int ii = Integer.MAX_VALUE, jj = Integer.MAX_VALUE;
                double closestDistance = Double.MAX_VALUE;
                for (int i = 0; i < headers1.size(); i++) {
                    for (int j = 0; j < headers2.size(); j++) {
                        // The strict comparison sends ties to the lowest i, then the lowest j.
                        if (distance[i][j] != null && distance[i][j] < closestDistance) {
                            ii = i;
                            jj = j;
                            closestDistance = distance[i][j];
                        }
                    }
                }

                // Every header still non-null here is unpaired. Left-side ones are reported as
                // removed and right-side ones as added.
                if (ii == Integer.MAX_VALUE) {
                    for (WSDLBindingOperationIOF.MessageHeader hdr1 : headers1) {
                        if (hdr1 == null) {
                            continue;
                        }
                        c1.part = hdr1;
                        String name = headerHumanReadableName(c1, iof);
                        ChangeItem headerci = ChangeItemUtils.mark("HEADER", name, null, Explanation.IOF_HEADER_MISMATCH, ChangeType.breaking());
                        inputci.add(headerci);
                    }
                    for (WSDLBindingOperationIOF.MessageHeader hdr2 : headers2) {
                        if (hdr2 == null) {
                            continue;
                        }
                        c2.part = hdr2;
                        String name = headerHumanReadableName(c2, iof);
                        ChangeItem headerci = ChangeItemUtils.mark("HEADER", null, name, Explanation.IOF_HEADER_MISMATCH, ChangeType.breaking());
                        inputci.add(headerci);
                    }
                    break;
                } else {
                    WSDLBindingOperationIOF.MessageHeader hdr1 = headers1.get(ii);
                    WSDLBindingOperationIOF.MessageHeader hdr2 = headers2.get(jj);
                    c1.part = hdr1;
                    c2.part = hdr2;
                    String name1 = headerHumanReadableName(c1, iof);
                    String name2 = headerHumanReadableName(c2, iof);
                    // A name difference on a paired header is not breaking by itself; the detailed
                    // verdict comes from compareBodyOrHeader.
                    ChangeItem headerci = ChangeItemUtils.check("HEADER", name1, name2, Explanation.DEFERRED, ChangeType.NOT_BREAKING);
                    inputci.add(headerci);
                    compareBodyOrHeader(headerci, c1, c2, iof);
                    // Clearing the column and the row, and nulling both list entries, keeps each
                    // header in at most one pair. It also lets the loop end once a side runs out.
                    for (int i = 0; i < headers1.size(); i++) {
                        distance[i][jj] = null;
                    }
                    for (int j = 0; j < headers2.size(); j++) {
                        distance[ii][j] = null;
                    }
                    headers1.set(ii, null);
                    headers2.set(jj, null);
                }
            }
        }

        boolean urlEncoded1 = c1.message.getHttpUrlEncoded();
        boolean urlEncoded2 = c2.message.getHttpUrlEncoded();
        bodyci.add(ChangeItemUtils.check("URL_ENCODED", urlEncoded1, urlEncoded2, Explanation.IOF_URL_ENCODED_MISMATCH, ChangeType.breaking()));

        boolean urlReplacement1 = c1.message.getHttpUrlReplacement();
        boolean urlReplacement2 = c2.message.getHttpUrlReplacement();
        bodyci.add(ChangeItemUtils.check("URL_REPLACEMENT", urlReplacement1, urlReplacement2, Explanation.IOF_URL_REPLACEMENT_MISMATCH, ChangeType.breaking()));

        WSDLBindingOperationMimeContent contentType1 = c1.message.getContentType();
        WSDLBindingOperationMimeContent contentType2 = c2.message.getContentType();
        bodyci.add(ChangeItemUtils.check("CONTENT_TYPE", contentType1 != null ? contentType1.getType() : null, contentType2 != null ? contentType2.getType() : null, Explanation.IOF_CONTENT_TYPE_MISMATCH, ChangeType.breaking()));
        bodyci.add(ChangeItemUtils.check("CONTENT_TYPE_PART", contentType1 != null ? contentType1.getPart() : null, contentType2 != null ? contentType2.getPart() : null, Explanation.IOF_CONTENT_TYPE_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

        String mimeXml1 = c1.message.getHttpMimeXml();
        String mimeXml2 = c2.message.getHttpMimeXml();
        bodyci.add(ChangeItemUtils.check("MIMEXML", mimeXml1, mimeXml2, Explanation.IOF_MIMEXML_MISMATCH, ChangeType.breaking()));
    }

    /**
     * Builds "message part", e.g. "tns:Auth token", or just the message when the part is null. A
     * header without a message attribute falls back to the port type operation's message. If that
     * is not found either, the text starts with "null".
     */
    public String headerHumanReadableName(Context c1, String iof) {
        String message = ((WSDLBindingOperationIOF.MessageHeader) c1.part).getMessage();
        String part = ((WSDLBindingOperationIOF.MessageHeader) c1.part).getPart();
        if (message == null) {
            WSDLNamespaceAndName messageNs1 = null;
            messageNs1 = findMessageForIOF(c1, iof);
            if (messageNs1 != null) {
                message = messageNs1.toString();
            }
        }
        return message + (part == null ? "" : (" " + part));
    }

    /**
     * iof "I" selects the input and "O" the output; any other value selects the fault. Returns
     * null when the port type, the operation or the input/output/fault is not found.
     */
    public WSDLNamespaceAndName findMessageForIOF(Context c1, String iof) {
        WSDLNamespaceAndName portTypeNs1 = c1.binding.getPortType();
        WSDLPortType portType1 = c1.wsdl.findPortType(portTypeNs1);
        if (portType1 != null) {
            WSDLPortTypeOperation portTypeOp1 = portType1.findOperation(c1.bindingOperation.getName());
            if (portTypeOp1 != null) {
                WSDLPortTypeOperationIOF portTypeIOF1 = "I".equals(iof) ? portTypeOp1.getInput() : ("O".equals(iof) ? portTypeOp1.getOutput() : portTypeOp1.getFault());
                if (portTypeIOF1 != null) {
                    return portTypeIOF1.getMessage();
                }
            }
        }
        return null;
    }

    public void compareBodyOrHeader(ChangeItem bodyci, Context c1, Context c2, String iof) {

        checkEncodingStyle(bodyci, c1.part.getEncodingStyle(), c2.part.getEncodingStyle());

        String b1Style = XMLUtils.getEffectiveStyle(c1.binding.getBinding(), c1.bindingOperation);
        String b2Style = XMLUtils.getEffectiveStyle(c2.binding.getBinding(), c2.bindingOperation);

        // Document style unless either side is rpc. A namespace change is then not breaking; under
        // rpc it is breaking.
        boolean isDocumentStyle = !StringUtils.isEqual("rpc", b1Style) && !StringUtils.isEqual("rpc", b2Style);

        ChangeType[] documentStyleChange = new ChangeType[]{ChangeType.NOT_BREAKING};

        bodyci.add(ChangeItemUtils.check("NS", c1.part.getNamespace(), c2.part.getNamespace(), Explanation.IOF_NS_MISMATCH, isDocumentStyle ? documentStyleChange : new ChangeType[]{ChangeType.breaking()}));
        bodyci.add(ChangeItemUtils.check("USE", c1.part.getUse(), c2.part.getUse(), Explanation.IOF_USE_MISMATCH, ChangeType.breaking()));

        WSDLMessage msg1 = null, msg2 = null;
        // If either side is a body, both are cast to MessageBody, so both parts must be the same
        // kind.
        if (c1.part instanceof WSDLBindingOperationIOF.MessageBody || c2.part instanceof WSDLBindingOperationIOF.MessageBody) {
            bodyci.add(ChangeItemUtils.check("PARTS", ((WSDLBindingOperationIOF.MessageBody) c1.part).getParts(), ((WSDLBindingOperationIOF.MessageBody) c2.part).getParts(), Explanation.DEFERRED, ChangeType.NOT_BREAKING));
            msg1 = c1.wsdl.findMessage(c1.binding, c1.bindingOperation, iof);
            msg2 = c2.wsdl.findMessage(c2.binding, c2.bindingOperation, iof);
        } else {
            WSDLBindingOperationIOF.MessageHeader hdr1 = (WSDLBindingOperationIOF.MessageHeader) c1.part;
            // A header without its own message attribute uses the message of the matching port
            // type operation.
            if (hdr1.getMessage() == null) {
                WSDLNamespaceAndName msg1Ns = findMessageForIOF(c1, iof);
                msg1 = c1.wsdl.findMessage(msg1Ns);
            } else {
                msg1 = c1.wsdl.findMessage(new WSDLNamespaceAndName(hdr1.getMessage()));
            }
            WSDLBindingOperationIOF.MessageHeader hdr2 = (WSDLBindingOperationIOF.MessageHeader) c2.part;
            if (hdr2.getMessage() == null) {
                WSDLNamespaceAndName msg2Ns = findMessageForIOF(c2, iof);
                msg2 = c2.wsdl.findMessage(msg2Ns);
            } else {
                msg2 = c2.wsdl.findMessage(new WSDLNamespaceAndName(hdr2.getMessage()));
            }
        }

        ChangeItem msgci = ChangeItemUtils.check("MESSAGE", msg1, msg2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
        bodyci.add(msgci);

        String ps1 = c1.part instanceof WSDLBindingOperationIOF.MessageBody ? ((WSDLBindingOperationIOF.MessageBody) c1.part).getParts() : ((WSDLBindingOperationIOF.MessageHeader) c1.part).getPart();
        String ps2 = c2.part instanceof WSDLBindingOperationIOF.MessageBody ? ((WSDLBindingOperationIOF.MessageBody) c2.part).getParts() : ((WSDLBindingOperationIOF.MessageHeader) c2.part).getPart();

        // A message that cannot be found yields no parts, so every part on the other side is
        // reported as missing.
        List<WSDLMessagePart> parts1 = msg1 != null ? msg1.findEffectiveParts(ps1) : Collections.EMPTY_LIST;
        List<WSDLMessagePart> parts2 = msg2 != null ? msg2.findEffectiveParts(ps2) : Collections.EMPTY_LIST;

        // Anything other than exactly one part per side is aligned in order. The single-part
        // type/element checks below are then skipped.
        if (parts1.size() != 1 || parts2.size() != 1) {
            int i1 = 0;
            int i2 = 0;
            while (true) {
                c1.reinit();
                c2.reinit();
                WSDLMessagePart part1 = i1 < parts1.size() ? parts1.get(i1) : null;
                WSDLMessagePart part2 = i2 < parts2.size() ? parts2.get(i2) : null;
                if (part1 == null && part2 == null) {
                    break;
                }

                // Both indices advance. The exhausted side stays past its end, so it keeps reading
                // null.
                if (part1 != null && part2 == null) {
                    ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), null, Explanation.PART_MISSING, partHumanReadableName(part1), null, ChangeType.breaking());
                    msgci.add(partci);
                    i1++;
                    i2++;
                } else if (part1 == null && part2 != null) {
                    ChangeItem partci = ChangeItemUtils.check("PART", null, part2.getName(), Explanation.PART_MISSING, null, partHumanReadableName(part2), ChangeType.breaking());
                    msgci.add(partci);
                    i1++;
                    i2++;
                } else if (isConsideredLikelyTheSamePart(c1, c2, part1, part2)) {
                    ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), part2.getName(), Explanation.NOT_WIRE_FORMAT, partHumanReadableName(part1), partHumanReadableName(part2), ChangeType.NOT_BREAKING);
                    msgci.add(partci);

                    WSDLNamespaceAndName element1 = part1.getElement();
                    String type1 = part1.getType();
                    WSDLNamespaceAndName element2 = part2.getElement();
                    String type2 = part2.getType();

                    c1.type = c1.wsdl.findType(type1);
                    c1.element = c1.wsdl.findElement(element1);

                    c2.type = c2.wsdl.findType(type2);
                    c2.element = c2.wsdl.findElement(element2);

                    compareElements(partci, c1, c2);
                    i1++;
                    i2++;
                } else {

                    // Looks ahead to decide which side is missing a part. Example: parts1 [a, b],
                    // parts2 [x, a, b]. a reappears in parts2 at 1 (jj1 = 1), but x is not found
                    // in parts1 (jj2 = 2). x is therefore reported as added and i2 advances. On a
                    // tie, part1 is reported as removed. Each branch advances an index, so the
                    // loop ends.
                    int jj1, jj2;
                    for (jj1 = i1 + 1; jj1 < parts2.size(); jj1++) {
                        WSDLMessagePart candidate2 = parts2.get(jj1);
                        if (isConsideredLikelyTheSamePart(c1, c2, part1, candidate2)) {
                            break;
                        }
                    }
                    for (jj2 = i2 + 1; jj2 < parts1.size(); jj2++) {
                        WSDLMessagePart candidate1 = parts1.get(jj2);
                        if (isConsideredLikelyTheSamePart(c1, c2, candidate1, part2)) {
                            break;
                        }
                    }
                    if (jj1 < jj2) {
                        ChangeItem partci = ChangeItemUtils.check("PART", null, part2.getName(), Explanation.PART_MISSING, null, partHumanReadableName(part2), ChangeType.breaking());
                        msgci.add(partci);
                        i2++;
                    } else {
                        ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), null, Explanation.PART_MISSING, partHumanReadableName(part1), null, ChangeType.breaking());
                        msgci.add(partci);
                        i1++;
                    }
                }
            }
            return;
        }

        c1.reinit();
        c2.reinit();
        WSDLMessagePart part1 = parts1.get(0);
        WSDLMessagePart part2 = parts2.get(0);
        ChangeItem partci = ChangeItemUtils.check("PART", part1.getName(), part2.getName(), Explanation.NOT_WIRE_FORMAT, partHumanReadableName(part1), partHumanReadableName(part2), ChangeType.NOT_BREAKING);
        msgci.add(partci);

        WSDLNamespaceAndName element1 = part1.getElement();
        String type1 = part1.getType();
        WSDLNamespaceAndName element2 = part2.getElement();
        String type2 = part2.getType();

        // Neither side names an element or a type, so there is nothing further to compare.
        if (element1 == null && element2 == null && type1 == null && type2 == null) {

            partci.add(ChangeItemUtils.mark("ELEMENT", element1 != null ? element1 : type1, element2 != null ? element2 : type2, null, ChangeType.NO_CHANGE));
        } else {

            c1.messagePart = part1;
            c1.type = c1.wsdl.findType(type1);
            c1.element = c1.wsdl.findElement(element1);
            // The element is referenced but not defined in this WSDL, so the outcome cannot be
            // decided.
            if (element1 != null && c1.element == null) {
                partci.add(ChangeItemUtils.mark("ELEMENT_NOT_FOUND", element1, null, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }

            c2.messagePart = part2;
            c2.type = c2.wsdl.findType(type2);
            c2.element = c2.wsdl.findElement(element2);
            if (element2 != null && c2.element == null) {
                partci.add(ChangeItemUtils.mark("ELEMENT_NOT_FOUND", null, element2, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }

            // A type on one side against neither type nor element on the other is breaking.
            if (type1 != null && type2 == null && element2 == null) {
                partci.add(ChangeItemUtils.mark("TYPE", type1, null, Explanation.TYPE_MISMATCH, ChangeType.breaking()));
            } else if (type2 != null && type1 == null && element1 == null) {
                partci.add(ChangeItemUtils.mark("TYPE", null, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking()));
            } else if (c1.type != null || c2.element != null || c1.type != null || c2.type != null) {
                compareElements(partci, c1, c2);
            } else if (!StringUtils.isEqual("" + element1, "" + element2) && !StringUtils.isEqual(type1, type2)) {
                partci.add(ChangeItemUtils.mark("ELEMENT", element1 != null ? element1 : type1, element2 != null ? element2 : type2, Explanation.ELEMENT_NOT_FOUND, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
            }
        }
    }

    private String partHumanReadableName(WSDLMessagePart part1) {
        WSDLNamespaceAndName el = part1.getElement();
        if (el != null) {
            return el.toString();
        }
        WSDLNamespaceAndName name = part1.getName();
        String type = part1.getType();
        return (name != null ? name.getName() : "") + "@" + type;
    }

    private void checkEncodingStyle(ChangeItem bodyci, List<String> encodingStyle1, List<String> encodingStyle2) {

        // Zero or one style per side is compared as a single value, with empty treated as null,
        // and rates as maybe breaking. Longer lists are compared whole and rate as breaking.
        if (encodingStyle1.size() <= 1 && encodingStyle2.size() <= 1) {
            bodyci.add(ChangeItemUtils.check("ENCODING_STYLE", (encodingStyle1.size() == 0 ? null : encodingStyle1.get(0)), (encodingStyle2.size() == 0 ? null : encodingStyle2.get(0)), Explanation.ENCODING_STYLE_MISMATCH, ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
        } else {
            bodyci.add(ChangeItemUtils.check("ENCODING_STYLE", encodingStyle1, encodingStyle2, Explanation.ENCODING_STYLE_MISMATCH, ChangeType.breaking()));
        }
    }
}
