/*
 * Diffs two revisions of a WSDL and expects three changes and no others. These are a non-breaking
 * endpoint port change, a removed element reference that does not break, and an embedded schema
 * type replaced by the built-in string type, which does break.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildJarPakeitimai extends Base
{
	public void testBasic() throws Exception
	{
		WSDLParser oldParser = parserFromFile("data/in-the-wild/JarPakeitimai/old/jar-pakeitimai.wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/JarPakeitimai/new/JarPakeitimai_20190108.wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);
        String changes = changeItem.toStringOnlyChanges();
		System.out.println(changes);
        
        assertDetectedChange(changeItem, "LOCATION", "http://localhost:8011/EXTERNAL/Proxy/JarPakeitimai", "http://localhost:8013/EXTERNAL/Proxy/JarPakeitimai", ChangeType.NOT_BREAKING);
        assertDetectedChange(changeItem, "REF", "{http://www.registrucentras.lt/namespaces/jar}DOKUMENTAS", null, ChangeType.NOT_BREAKING);
        // Replacing an inline type definition with a plain string type is expected to count as
        // breaking.
        assertDetectedChange(changeItem, "SCHEMA-TYPE", "{embedded}", "{http://www.w3.org/2001/XMLSchema}string", ChangeType.breaking());

        assertAllOtherNoChange(changeItem);
	}
}
