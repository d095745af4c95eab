/*
 * Checks the change report from diffing two revisions of an article service description. Each
 * revision is read by its own parser and parsed, the two models go to WSDLDiff.diff, and the
 * returned ChangeItem tree is printed and then checked entry by entry. Each assertDetectedChange
 * names a change kind, an old value, a new value and the expected ChangeType.
 * assertAllOtherNoChange is called only after every expected change has been listed. Both parsed
 * models then go through assertSerialized.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildPredic8 extends Base {
	public void testBasic() throws Exception {
		WSDLParser oldParser = parserFromFile("data/in-the-wild/predic8.com/old/article.2..wsdl");
		WSDL oldWsdl = parse(oldParser);

		WSDLParser newParser = parserFromFile("data/in-the-wild/predic8.com/new/article.3..wsdl");
		WSDL newWsdl = parse(newParser);

		ChangeItem changeItem = WSDLDiff.diff(oldWsdl, newWsdl);

		System.out.println(changeItem.toStringOnlyChanges());

		// The port's qualified name gains a trailing "2" between revisions, and this rename is
		// expected to be NOT_BREAKING.
		assertDetectedChange(changeItem, "PORT", "{http://predic8.com/wsdl/material/ArticleService/1/}ArticleServicePTPort", "{http://predic8.com/wsdl/material/ArticleService/1/}ArticleServicePTPort2",
				ChangeType.NOT_BREAKING);
		// The same rename of create to generate is expected twice, once as an OPERATION entry and
		// once as a NAME entry, both NOT_BREAKING.
		assertDetectedChange(changeItem, "OPERATION", "{http://predic8.com/wsdl/material/ArticleService/1/}create", "{http://predic8.com/wsdl/material/ArticleService/1/}generate", ChangeType.NOT_BREAKING);
		assertDetectedChange(changeItem, "NAME", "{http://predic8.com/wsdl/material/ArticleService/1/}create", "{http://predic8.com/wsdl/material/ArticleService/1/}generate", ChangeType.NOT_BREAKING);
		// Six names follow (create, createResponse, get, getResponse, getAll, getAllResponse), and
		// each is checked twice: once with only an old value and once with only a new value,
		// twelve entries all expecting MAYBE_BREAKING_NOT_ENOUGH_INFO.
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}create", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}create", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}createResponse", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}createResponse", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}get", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}get", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}getResponse", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}getResponse", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}getAll", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}getAll", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", "{http://predic8.com/wsdl/material/ArticleService/1/}getAllResponse", null, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertDetectedChange(changeItem, "ELEMENT_NOT_FOUND", null, "{http://predic8.com/wsdl/material/ArticleService/1/}getAllResponse", ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO);// TODO should this be MAYBE_BREAKING?
		assertAllOtherNoChange(changeItem);
		// Unlike the plain calls in other tests, both serialization checks here pass an extra
		// array holding the ELEMENT_NOT_FOUND kind.
		assertSerialized(oldWsdl, new String[] { "ELEMENT_NOT_FOUND" });

		assertSerialized(newWsdl, new String[] { "ELEMENT_NOT_FOUND" });
	}

}
