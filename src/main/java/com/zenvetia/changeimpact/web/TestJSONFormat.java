/*
 * Runs WSDL diffs on sample service pairs and prints the JSON built by the change-item formatters,
 * indented by JSONUtils.reformatJson. Each case parses an old and a new description, diffs them
 * into a ChangeItem, and formats either the whole diff, one operation picked by uuid, or the WSDL
 * match view. The reference check collects every uuid in a formatted request tree first, then
 * verifies that each "ref" points at one of them. Small helpers walk the "children" arrays that
 * nest formatted nodes.
 */
package com.zenvetia.changeimpact.web;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.FormatChangeItemToJSON;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TestJSONFormat extends Base {

    public void testChangesInSimpleTypeEnumerationAdded() throws Exception {

        WSDLParser p1 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.wsdl");
        WSDL parsed1 = parse(p1);
        WSDLParser p2 = parserFromFile("data/changed-types/simpleTypesEnumerationAdded/postoffice.v2.wsdl");
        WSDL parsed2 = parse(p2);
        
        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        
        System.out.println("CI:\n"+wd);
        
        // entire WSDL diff
        FormatChangeItemToJSON fmt = FormatChangeItemToJSON.getFormatterForType(wd, "OPERATION");
        JSONObject ret = fmt.format(wd);
        System.out.println("\nWSDL JSON:\n"+JSONUtils.reformatJson(ret.toJSONString()));
        
        // format the first operation found in the WSDL diff by its uuid
        JSONObject wsdl = (JSONObject)ret.get("wsdl");
        // Takes the first OPERATION node found depth-first under "wsdl" and passes its uuid to the
        // operation formatter.
        JSONObject opjo = findIn(wsdl, "type", "OPERATION");
        String uuid = (String)opjo.get("uuid");
        FormatChangeItemToJSON fmtOp = FormatChangeItemToJSON.getFormatterForOperation(wd, uuid);
        JSONObject jsonOp = fmtOp.format(wd);
        System.out.println("\nOPERATION JSON:\n"+JSONUtils.reformatJson(jsonOp.toJSONString()));

        
    }

    /**
     * Depth-first search: it checks the node itself, then each child in array order, and returns
     * the first hit or null when nothing under jo matches.
     */
    private JSONObject findIn(JSONObject jo, String prop, String value) {
        // Comparing value.equals(...) rather than the reverse also covers nodes that lack the
        // property.
        if (value.equals(jo.get(prop)))
            return jo;
        
        JSONArray ja = (JSONArray) jo.get("children");
        if (ja == null)
            return null;
        for (Object o : ja) {
            JSONObject co = (JSONObject)o;
            JSONObject o1 = findIn(co, prop, value);
            if (o1 != null)
                return o1;
        }
        
        return null;
    }

    public void testTwoPorts() throws Exception {
        WSDLParser p1 = parserFromFile("data/changed-types/twoPorts/twoports.wsdl");
        WSDL parsed1 = parse(p1);
        WSDLParser p2 = parserFromFile("data/changed-types/twoPorts/twoports.v2.wsdl");
        WSDL parsed2 = parse(p2);
        
        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        
        FormatChangeItemToJSON fmt = FormatChangeItemToJSON.getFormatterForWsdlMatch(wd);
        JSONObject format = fmt.format(wd);
        System.out.println("WSDL Diff:\n"+JSONUtils.reformatJson(format.toJSONString()));
    }

    /**
     * Every reference in a formatted operation request must point to a known id.
     * @throws Exception
     */
    public void testHasReferencedBranch() throws Exception {
        String[] schemas = new String[]{
                "OMSCalendaring.xsd",
                "OMSCommonRequest.xsd",
                "OMSCommonResponse.xsd",
                "OMSCommonTypes.xsd",
                "OMSFault.xsd",
                "OMSGetCustomerProfile.xsd",
        };
        
        // The old and new parsers are given the same six schema names, each loaded from its own
        // side's directory.
        WSDLParser p1 = parserFromFile("data/in-the-wild/OMF/old/CalendaringService.wsdl");
        for(String s : schemas){
            WSDLSchema schema = fromFile("data/in-the-wild/OMF/old/"+s, s);
            p1.addAvailableSchema(schema);
        }
        WSDL parsed1 = parse(p1);
        WSDLParser p2 = parserFromFile("data/in-the-wild/OMF/new/CalendaringService.wsdl");
        for(String s : schemas){
            WSDLSchema schema = fromFile("data/in-the-wild/OMF/new/"+s, s);
            p2.addAvailableSchema(schema);
        }
        WSDL parsed2 = parse(p2);
        
        ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
        
        ChangeItem op = findOperation(wd, "{ca/bell/oms/autotype/calendaring}determineFieldwork"); 
        FormatChangeItemToJSON uifmt = FormatChangeItemToJSON.getFormatterForOperation(wd, op.getUuid());
        JSONObject format = uifmt.format(wd);
        
        // Only a short prefix is printed because the full formatted operation can be large.
        System.out.println(format.toJSONString().substring(0, 100));
        JSONObject request = (JSONObject)format.get("request");
        assertHasAllReferences(request);
    }
    
    /**
     * Runs two passes because a reference may point to a node that appears later in the traversal;
     * collecting every uuid first avoids false "points nowhere" failures.
     */
    private void assertHasAllReferences(JSONObject format) {
        Set<String> knownIds = new HashSet<String>();
        scanForIds(knownIds, format);
        System.out.println(knownIds);
        scanForReferences(knownIds, format);
        
    }

    private void scanForIds(Set<String> knownIds, JSONObject format) {
        String id = (String)format.get("uuid");
        // A node without a uuid adds null to the set.
        knownIds.add(id);
        
        String ref = (String)format.get("ref");
        if (ref != null) {
            // Besides collecting ids, this pass rejects a node whose ref equals its own uuid.
            assertFalse("ref cannot point to itself", ref.equals(id));
        }
        
        JSONArray ja = (JSONArray)format.get("children");
        if (ja != null) {
            for (int i=0; i<ja.size(); i++) {
                JSONObject jao = (JSONObject)ja.get(i);
                scanForIds(knownIds, jao);
            }
        }
    }
    private void scanForReferences(Set<String> knownIds, JSONObject format) {
        String ref = (String)format.get("ref");
        if (ref != null) {
            assertTrue(ref+" points nowhere", knownIds.contains(ref));
        }
        
        JSONArray ja = (JSONArray)format.get("children");
        if (ja != null) {
            for (int i=0; i<ja.size(); i++) {
                JSONObject jao = (JSONObject)ja.get(i);
                scanForReferences(knownIds, jao);
            }
        }
    }

    /**
     * Keeps the entries of cs whose property name equals value, in their original order.
     */
    private JSONArray collect(JSONArray cs, String name, String value) {
        JSONArray ja = new JSONArray();
        for (int i=0; i<cs.size(); i++) {
            JSONObject jo = (JSONObject)cs.get(i);
            if (value.equals(jo.get(name)))
                ja.add(jo);
        }

        return ja;
    }

    /**
     * Requires exactly one match, so both a missing property value and a duplicated one throw with
     * the property in the message.
     */
    public JSONObject assertHas(JSONArray cs, String name, String value) {
        JSONArray collect = collect(cs, name, value);
        if (collect.isEmpty())
            throw new RuntimeException("Cannot find item with property "+name+"="+value);
        
        if (collect.size() > 1)
            throw new RuntimeException("More than one item with property "+name+"="+value);
        
        return (JSONObject)collect.get(0);
    }
    
    
}
