/*
 * Diffs a WSDL with two ports against its revision and fixes how changes to ports, bindings,
 * operations, messages and elements are classified. Some expectations are checked inside the
 * binding and port items that assertDetectedChange returns. They are checked again against the
 * whole diff tree. Finally, every item not listed must show no change.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestTwoPorts extends Base {
	
	public void testBasic() throws Exception {
		WSDLParser p1 = parserFromFile("data/changed-types/twoPorts/twoports.wsdl");
		WSDL parsed1 = parse(p1);
		
		WSDLParser p2 = parserFromFile("data/changed-types/twoPorts/twoports.v2.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed1, parsed2);
		System.out.println(wd.toStringOnlyChanges());
	
		assertDetectedChange(wd,"PORT","{http://simpleTypes}Port1","{http://simpleTypes}Port1",ChangeType.NO_CHANGE);
		// Binding1 itself is unchanged, but the item returned here serves as the scope for the
		// SOAP action and operation checks that follow.
		ChangeItem binding1= assertDetectedChange(wd,"BINDING","{http://simpleTypes}Binding1","{http://simpleTypes}Binding1",ChangeType.NO_CHANGE);
		
		assertDetectedChange(binding1,"SOAPACTION","Vocation","Vocation.v2",ChangeType.breaking());
		// A null old value marks an operation that exists only in the new file, and adding it is
		// not breaking. AxisY exists only in the old file and is expected as OLD_TO_NEW_BREAKS
		// instead.
		assertDetectedChange(binding1,"OPERATION",null,"{http://simpleTypes}Zocation",ChangeType.NOT_BREAKING);

		// Port2 in the old file pairs with Port3 in the new one, and the location change is then
		// checked under that renamed port item.
		ChangeItem port2= assertDetectedChange(wd,"PORT","{http://simpleTypes}Port2","{http://simpleTypes}Port3",ChangeType.NOT_BREAKING);
		ChangeItem binding2= assertDetectedChange(wd,"BINDING","{http://simpleTypes}Binding2","{http://simpleTypes}Binding2",ChangeType.NO_CHANGE);
		assertDetectedChange(port2,"LOCATION","https://axis","https://axis.v3",ChangeType.NOT_BREAKING);
		assertDetectedChange(binding2,"OPERATION","{http://simpleTypes}AxisY",null,ChangeType.OLD_TO_NEW_BREAKS);
		
		
		// A separate Port2 with no old counterpart appears in the new file. The leading 1 and
		// ImpactType.FINE make this check stricter than the plain overloads used below.
		assertDetectedChange(1,wd,"PORT",null,"{http://simpleTypes}Port2",ChangeType.NOT_BREAKING, ImpactType.FINE);
		
		assertDetectedChange(wd,"PORT","{http://simpleTypes}Port2","{http://simpleTypes}Port3",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"LOCATION","https://axis","https://axis.v3",ChangeType.NOT_BREAKING);
	
		assertDetectedChange(wd,"PORT",null,"{http://simpleTypes}Port2",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"LOCATION",null,"https://axis.v2",ChangeType.NOT_BREAKING);
		
		
		assertDetectedChange(wd,"BINDING_REF",null,"{http://simpleTypes}Binding1",ChangeType.NOT_BREAKING);
		
		assertDetectedChange(wd,"SOAPACTION","Vocation","Vocation.v2",ChangeType.BREAKING);
		assertDetectedChange(wd,"OPERATION",null,"{http://simpleTypes}Zocation",ChangeType.NOT_BREAKING);
		
		// Message renames are expected as not breaking. The elements they refer to are renamed the
		// same way but are expected as breaking.
		assertDetectedChange(wd,"MESSAGE","{http://simpleTypes}AxisXRequest","{http://simpleTypes}LocationRequest",ChangeType.NOT_BREAKING);
		assertDetectedChange(wd,"ELEMENT","{http://simpleTypes}AxisX","{http://simpleTypes}Location",ChangeType.BREAKING);
		assertDetectedChange(wd,"MESSAGE","{http://simpleTypes}AxisXResponse","{http://simpleTypes}LocationResponse",ChangeType.NOT_BREAKING); 
		assertDetectedChange(wd,"ELEMENT","{http://simpleTypes}AxisXResponse","{http://simpleTypes}LocationResponse",ChangeType.BREAKING);
		assertDetectedChange(wd,"OPERATION","{http://simpleTypes}AxisY", null, ChangeType.OLD_TO_NEW_BREAKS);
		
		assertAllOtherNoChange(wd);
	}
}
