/*
 * Catalogues the mismatch kinds found when two WSDL descriptions are compared, each carrying
 * Mustache text templates per impact level. The first constructor argument is the OHOH text, the
 * second is the FINE text, and an optional third is the INFO text. formatExplanation picks one
 * template through getTemplateByImpact, binds the SENDER, sENDER, RECIPIENT and rECIPIENT
 * placeholders to client or server according to the message direction, and renders it. Templates
 * that are empty, a bare "?" or "x", or free of placeholders come back unchanged, while a template
 * that was never set yields null.
 */
package com.zenvetia.changeimpact.wsdldiff;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.StringUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public enum Explanation {
	/**
	 * The first text is returned for OHOH impact and the second for FINE; INFO yields null for
	 * every constant built with two arguments.
	 */
	ALL_MINOCCURS_MISMATCH(
			"{{SENDER}} can generate ALL section. {{RECIPIENT}} doesn't expect it.",
			"{{SENDER}} doesn't generate ALL section. {{RECIPIENT}} is OK with missing optional ALL."
			),
	ALL_MISMATCH("Missing mandatory ALL section.", "?" ),	
	ANY_ATTRIBUTE_MISMATCH( 
			"{{SENDER}} can generate any attributes. {{RECIPIENT}} is not expecting them.",
			"{{SENDER}} generates no attributes. {{RECIPIENT}} is OK with empty ANYATTRIBUTE list." 
			), 
	ANY_MISMATCH("Missing mandatory ANY section.", "?" ),	
	ANY_NAMESPACE_MISMATCH("Mismatching ANY namespace", "?" ),	
	ANY_PROCESS_CONTENT_MISMATCH("ANY content tolerance mismatch", "ANY content tolerance mismatch but still acceptable."),	
	ATTRIBUTE_DEFAULT_MISMATCH("Attribute default value mismatch", "?"),
	/**
	 * Capitalised placeholders open a sentence and the ones with a lower-case first letter sit
	 * mid-sentence, but both name the same party: for direction INPUT the OHOH text becomes "...
	 * Client can omit the attribute but server expects it."
	 */
	ATTRIBUTE_DEFAULT_SWITCHED_TO_FIXED(
			"Default value replaced with the same fixed value. {{SENDER}} can omit the attribute but {{rECIPIENT}} expects it.", 
			"Default value replaced with the same fixed value. {{SENDER}} sends it as fixed and the {{rECIPIENT}} parses it as the default."
			), 
	ATTRIBUTE_FIXED_MISMATCH("Fixed value mismatch", "?"),
	ATTRIBUTE_FIXED_SWITCHED_TO_DEFAULT(
			"Fixed value replaced with the same default value. {{SENDER}} may omit it but the {{rECIPIENT}} expects it.", 
			"Fixed value replaced with the same default value. {{SENDER}} sends it as fixed and the {{rECIPIENT}} reads it as default."
			), 
	ATTRIBUTE_FORM_MISMATCH("Namespace qualification form has changed.", "?"), 
	ATTRIBUTE_MISMATCH("Attribute mismatch", "?"),
	ATTRIBUTE_MISMATCH_USE("{{SENDER}} may generate the attribute structure that the {{rECIPIENT}} won't accept", "?"),
	ATTRIBUTE_REF_NOT_RESOLVED("WSDLDiff can't resolve XSD attribute reference. Must be some obscure cultural reference?", "?"), 
	ATTRIBUTE_USE_MISMATCH("Attribute use changed to incompatible.", "Attribute use changed to compatible."), 
	CHOICE_MISMATCH("Choice mismatch", "?"),	
	CHOICE_MISMATCH_MINOCCURS0(
			"{{SENDER}} can generate CHOICE section. {{RECIPIENT}} doesn't expect it.",
			"{{SENDER}} doesn't generate CHOICE section. {{RECIPIENT}} is OK with missing optional CHOICE." 
			),	
	COMPLEX_CONTENT_MISMATCH("Complex content mismatch", "?"),
	COMPLEX_CONTENT_MIXED_MISMATCH(
			"{{SENDER}} can generate complex content with elements and text. {{RECIPIENT}} expects only elements.", 
			"{{SENDER}} can generate complex content with only elements. {{RECIPIENT}} is ready to accept both elements and text."
			),
	/**
	 * Both templates are the bare "?", so OHOH and FINE render to "?" with nothing substituted.
	 */
	DEFERRED("?", "?"),
	ELEMENT_DEFAULT_MISMATCH("Default value mismatch", "?"), 
	ELEMENT_FIXED_MISMATCH("Fixed value mismatch", "?"), 
	ELEMENT_FORM_CHANGED_TO_QUALIFIED(
			"{{SENDER}} generates unqualified elements. {{RECIPIENT}} expects qualification.", 
			"{{SENDER}} generates qualified elements. {{RECIPIENT}} doesn't need qualification but SHOULD be OK."
			), 
	ELEMENT_FORM_CHANGED_TO_UNQUALIFIED(
			"{{SENDER}} generates unqualified elements. {{RECIPIENT}} expects qualification.", 
			"{{SENDER}} generates qualified elements. {{RECIPIENT}} doesn't need qualification but SHOULD be OK."			
			),
	/**
	 * An empty FINE template renders to an empty string, not null; only a template that was never
	 * set makes formatExplanation return null.
	 */
	ELEMENT_REMOVED("Mandatory element removed. {{RECIPIENT}} expects it.", ""),
	ELEMENT_ADDED("Mandatory element added. {{SENDER}} doesn't provide it.", ""),	
	ELEMENT_NAMESPACE_MISMATCH("Element namespace changed. {{RECIPIENT}} won't recognize it.", ""),	
	/**
	 * Only the FINE side has text here; the OHOH side is empty.
	 */
	ELEMENT_NAMESPACE_MISMATCH_BUT_UNQUALIFED("",
			"Element namespace changed, but it omits the namespace prefix, and the {{rECIPIENT}} doesn't notice the change."),
	ELEMENT_MISMATCH("Element mismatch", ""),
	ELEMENT_MISMATCH_MINOCCURS0(
			"{{SENDER}} can generate the optional element. {{RECIPIENT}} is not expecting it.",
			"{{SENDER}} doesn't generate the optional element. {{RECIPIENT}} is OK with the missing element." 
			),	
	ELEMENT_NILLABLE_MISMATCH(
			"{{SENDER}} can mark element as NIL. {{RECIPIENT}} doesn't expect that.", 
			"{{SENDER}} sends element without xsi:nil attribute. {{RECIPIENT}} SHOULD assume it is not nil."
			), 
	ELEMENT_NOT_FOUND( "WSDLDiff cannot find element in the schema. Yes, I checked under the table, too!", "" ), 
	ELEMENT_REF_NOT_FOUND( "WSDLDiff can't resolve XSD element reference. It is like a Russian Doll here, eh?", "?" ), 
	ELEMENT_VS_TYPE( "Comparing element with a type. It could be still OK, but WSDLDiff is not smart enough.", "?" ), 
	ENCODING_STYLE_MISMATCH("Payload encoding style mismatch. RPC looks much different from DOCUMENT", "?"),
	/**
	 * For direction OUTPUT the OHOH text renders as "Some enumeration values may not be recognized
	 * by client", and the FINE text ends with "server".
	 */
	ENUMERATION_MISMATCH(
			"Some enumeration values may not be recognized by {{rECIPIENT}}", 
			"New enumeration values are not generated by {{sENDER}}"),
	ENUMERATION_MISMATCH_ADDED(
			"Added enumeration values may not be recognized by {{rECIPIENT}}", 
			"Added enumeration values not used by {{sENDER}}"),
	ENUMERATION_MISMATCH_REMOVED(
			"Removed enumeration values may not be recognized by {{rECIPIENT}}", 
			"Removed enumeration values not used by {{sENDER}}"),
	EXTENSION_MISMATCH("Extension mimmatch", "?" ),	
	FAULT_REMOVED("Fault message removed. {{SENDER}} does not generate the error payload that {{rECIPIENT}} expects.", "?" ),	
	FAULT_ADDED("Fault message added. {{SENDER}} may generate an error payload that {{rECIPIENT}} won't understand.", "?" ),	
	FAULT("Fault mismatch.", "?" ),	
	GROUP_MISMATCH("Group mismatch", "?" ),	
	HTTP_BINDING_LOCATION_MISMATCH("HTTP Binding location mismatch.", "?" ),	
	INPUT_MISSING("Input message mismatch. Weird.", "?" ),	
	IOF_BODY_MISMATCH("Body mismatch. This is not going to work.", "?" ),	
	IOF_CONTENT_TYPE_MISMATCH("Body Content-Type mismatch.", "?" ),	
	IOF_HEADER_MISMATCH("Header mismatch. Assuming needed and hence a breaking change.", "?" ),		
	IOF_MIMEXML_MISMATCH("MIME XML mismatch.", "?" ),	
	IOF_NS_MISMATCH("The payload namespace is modified.", "The part namespace is modified, but it is not affecting the payload for document style." ),	
	IOF_PART_MISMATCH("Part mismatch.", "?" ),	
	IOF_PARTS_MISMATCH("Parts list mismatch.", "x" ),	
	IOF_URL_ENCODED_MISMATCH("URL encoded mismatch.", "x" ),		
	IOF_URL_REPLACEMENT_MISMATCH("URL replacement mismatch.", "x" ),	
	IOF_USE_MISMATCH("Part use mismatch. I promise to look into what it means later!", "?" ),	
	LIST_MISMATCH("List mismatch.", "x" ),
	MAXOCCURS_DECREASES(
			"{{SENDER}} can send a number of instances that is higher than the {{rECIPIENT}} expects.", 
			"{{SENDER}} generates number of instances that fits the old and new limit."
			), 
	MAXOCCURS_INCREASES(
			"{{SENDER}} can send a number of instances that is higher than the {{rECIPIENT}} expects.", 
			"{{SENDER}} generates number of instances that fits the old and new limit."
			), 
	MEP_MISMATCH("The order of messages has changed", "?" ),
	MINOCCURS_DECREASED(
			"{{SENDER}} can send a number of instances that is lower than the {{rECIPIENT}} expects.", 
			"{{SENDER}} generates number of instances that fits the old and new limit."
			), 
	MINOCCURS_INCREASED(
			"{{SENDER}} can send a number of instances that is lower than the {{rECIPIENT}} expects.", 
			"{{SENDER}} generates number of instances that fits the old and new limit."
			), 
	MISSING_PORT("Missing port", "?" ),
	MISSING_BINDING("Missing binding", "?" ),
	MISSING_STYLE_IS_DOCUMENT("", "When omitted, the style is document"),
	MIXED_MISMATCH(
			"{{SENDER}} can generate complex content with elements and text. {{RECIPIENT}} expects only elements.", 
			"{{SENDER}} can generate complex content with only elements. {{RECIPIENT}} is ready to accept both elements and text."
			),	
	/**
	 * The FINE text is empty, so only OHOH produces visible text.
	 */
	NONE("You shouldn't see this! This is a purely technical entry.", ""), 
	NOT_SMART_ENOUGH("Some mismatch that is too complex for a pre-AGI application such as WSDLDiff" ,
					"Some mismatch that is too complex for a pre-AGI application such as WSDLDiff"),	
	NOT_WIRE_FORMAT("", "Not affecting the on-the-wire format"),
	OPERATION_MISSING(
			"{{SENDER}} can execute the removed operation, {{rECIPIENT}} is not expecting it."
			, "?"  ),
	OUTPUT_MISSING("Output message is missing. Prolly switched to one-way?", "?" ),	
	PART_MISSING("Message part mismatch.", "x" ),	
	RESTRICTION_LENGTH_MISMATCH("Length mismatch", "?" ),	
	RESTRICTION_MIN_LENGTH_0_MISMATCH("?", "Missing min length restriction is the same as 0" ), 
	RESTRICTION_MISMATCH("Restriction mismatch", "?" ),	
	RESTRICTION_NUMERIC_LESS_MISMATCH("{{SENDER}} can produce a value that is not valid for {{rECIPIENT}}" , 
			"{{SENDER}} generates values that is still valid for {{rECIPIENT}}"),	
	RESTRICTION_NUMERIC_MISMATCH("Restriction mismatch", "?" ),	
	RESTRICTION_PATTERN_MISMATCH("Restriction pattern mismatch", "?" ),	
	RESTRICTION_WS_MISMATCH("Restriction white space handling mismatch", "?" ),		
	SCHEMA_TYPE_MISMATCH("Schema type mismatch", "?" ),	
	/**
	 * One of the only two constants built with three arguments, together with
	 * TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL. OHOH and FINE are empty here and only INFO
	 * has text.
	 */
	SCHEMA_TYPE_ANYTYPE("", "", "Any element of any type (xsd:anyType) can be placed under this node."),	
	SEQUENCE_MISMATCH("Sequence mismatch" , "x"),	
	SEQUENCE_SUBTYPE_MISMATCH("Sequence subtype mismatch", "x" ),	
	SIMPLE_CONTENT_MISMATCH("Simple content mismatch","x"  ),	
	SOAP_VER_MISMATCH("SOAP version mismatch. The payloads are not compatible.", "" ),	
	SOAPACTION_REQUIRED_MISMATCH(
			"SOAP action is required. {{SENDER}} doesn't provide it.", 
			"SOAP action is not required. {{SENDER}} still provides it, {{rECIPIENT}} hopefully ignores it."
			),	
	SOAPACTION_MISMATCH(
			"SOAP action mismatch. {{SENDER}} sends a value that the {{rECIPIENT}} doesn't understand.", 
			"?"			
			),			
	TRANSPORT_MISMATCH("Transport mismatch", "?" ),	
	TYPE_LOOP("Type loop", "?" ),	
	TYPE_MISMATCH("Type mismatch", "?"),	
	TYPE_NOT_FOUND("Type not found", "?"),
	UNION_MISMATCH("Union mismatch", "?" ),	
	UNION_TYPE_MISSING("Union type missing", "?" ),		
	UNIQUE_FIELD_XPATH_MISMATCH("Unique field XPath mismatch", "?" ),	
	UNIQUE_MISMATCH("Unique mismatch", "?" ),	
	UNIQUE_SELECTOR_MISMATCH("Unique selector mismatch", "?" ),	
	VERB_MISMATCH("HTTP Verb mismatch", "?" ),
	TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL("", "", "Type name case has changed. Code generators can create duplicate classes or fail to update existing classes."),	
	BINDING_NAME_MISMATCH("",
			"No impact for on-the-wire format. However, software that refers to the binding by name or generates code using its name, may break."),
	BINDING_STYLE_MISMATCH(
			"The RPC and DOCUMENT payloads are not compatible.",
			""
			),	
	STYLE_MISMATCH(
			"The RPC and DOCUMENT payloads are not compatible.",
			""
			),			
	BINDING_TRANSPORT_MISMATCH("The payloads may still be compatible, but they are sent over different, incompatible, transports.",""),
	BINDING_PORTTYPE_MISMATCH("",
			"No impact for on-the-wire format. However, software that refers to port type or generates code using its name, may break."),
	PORT_LOCATION_MISMATCH("","Endpoint URL is usually controlled by the service configuration, not WSDL itself."),
	PORT_NAME_MISMATCH(
			"",
			"No impact for on-the-wire format. However, software that refers to the port by name or generates code using its name, may break."),
	PORT_BINDING_MISMATCH("",    
			"No impact for on-the-wire format. However, software that refers to binding or generates code using binding name, may break."),
	WSDL_TNS_MISMATCH("WSDL target namespace mismatch makes payloads incompatible.",""),
	/**
	 * Both texts are identical, so OHOH and FINE give the same message; as the last constant it
	 * ends the list with a semicolon.
	 */
	PARTICLE_MISMATCH(
			"This simple utility is not powerful enough to compare sequences vs. groups vs. any vs. choice. Hopefully, it will be supported in the next version.",
			"This simple utility is not powerful enough to compare sequences vs. groups vs. any vs. choice. Hopefully, it will be supported in the next version." 
			);
	/**
	 * Returned for ImpactType.FINE.
	 */
	private String fineTemplate;
	/**
	 * Returned for ImpactType.OHOH.
	 */
	private String ohohTemplate;
	/**
	 * Returned for ImpactType.INFO, and set only by the three-argument constructor.
	 */
	private String infoTemplate;
	/**
	 * Leaves infoTemplate null, so an INFO lookup on such a constant gives null.
	 */
	Explanation(String ohohTemplate, String fineTemplate) {
		this.ohohTemplate = ohohTemplate;
		this.fineTemplate = fineTemplate;
	}
	Explanation(String ohohTemplate, String fineTemplate, String infoTemplate) {
		this.ohohTemplate = ohohTemplate;
		this.fineTemplate = fineTemplate;
		this.infoTemplate = infoTemplate;
	}	
	public String getFineTemplate() {
		return fineTemplate;
	}
	public String getOhohTemplate() {
		return ohohTemplate;
	}	
	public String getInfoTemplate() {
		return infoTemplate;
	}		
	/**
	 * Calling equals on the enum constant makes a null impact fall through every test and return
	 * null instead of throwing.
	 */
	public String getTemplateByImpact(ImpactType it) {
		if (ImpactType.FINE.equals(it)) {
			return this.fineTemplate;
		}
		if (ImpactType.OHOH.equals(it)) {
			return this.ohohTemplate;
		}	
		if (ImpactType.INFO.equals(it)) {
			return this.infoTemplate;
		}		
		return null;
	}
	/**
	 * Returns null when the chosen template is null, for example INFO on a two-argument constant.
	 * For example, INPUT with ELEMENT_REMOVED and OHOH renders "Mandatory element removed. Server
	 * expects it."
	 */
	public static String formatExplanation(String direction, Explanation exp, ImpactType ti) {
		String text = exp.getTemplateByImpact(ti);
		if (text == null) {
			return null;
		}
		// Holds both spellings of each party, because the templates use the upper-case and the
		// lower-case-initial keys by exact name.
		Map<String, Object> scopes = new HashMap<String, Object>();
		// Input messages flow from client to server, so the client is the sender.
		if (StringUtils.isEqual("INPUT", direction)) {
			scopes.put("SENDER", "Client");
			scopes.put("sENDER", "client");
			scopes.put("RECIPIENT", "Server");
			scopes.put("rECIPIENT", "server");			
		} else {
			scopes.put("SENDER", "Server");
			scopes.put("sENDER", "server");			
			scopes.put("RECIPIENT", "Client");
			scopes.put("rECIPIENT", "client");		
		}		
	    // A new factory is built on each call, and the constant's name serves as the template name
	    // for compiling.
	    MustacheFactory mf = new DefaultMustacheFactory();
	    Mustache mustache = mf.compile(new StringReader(text), exp.name());
	    StringWriter writer = new StringWriter();
	    // Placeholders are filled from the scopes map; under Mustache rules a key that is not in
	    // the map renders as empty text.
	    mustache.execute(writer, scopes); 	    
	    writer.flush();
	    return writer.toString();
	}
}
