/*
 * Turns a WSDL 1.1 DOM tree into the WSDL model, filling in its messages, port types, bindings,
 * services, schemas and imported WSDLs. parse() checks the root element, records namespaces and
 * extracts the inline XML Schemas, then follows wsdl:import and xsd:import/include from disk or
 * over HTTP, and finally builds the model objects in document order. Each imported WSDL is parsed
 * by a nested WSDLParser. The nested parser shares this parser's schema set, WSDL set and error
 * reporter, so everything found lands in one place and is copied onto the root WSDL. parse() may
 * run only once per WSDL; a second call throws.
 */
package com.zenvetia.changeimpact.wsdl.parser;

import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.CosineSimilarity;
import com.zenvetia.changeimpact.utils.CustomNamespaceContent;
import com.zenvetia.changeimpact.utils.DownloadFromServerUtils;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.SchemaUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingHttpBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationMimeContent;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLDefaultErrorReporter;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPort;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLService;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaDataTypes;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSchema;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSoapEncoding;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaXML;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Bound to a single WSDL at construction; the collected schemas and WSDLs are copied onto that
 * WSDL at the end of parse().
 */
public class WSDLParser {
	public static final String IMPLICIT_XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
	private WSDL wsdl;
	/** Set for parsers created while resolving WSDL imports */
	private boolean isNested = false;
	/**
	 * Normalized schemaLocation values this parser instance has already followed; a repeat makes
	 * processSchemaImport(Node, ...) return null. Nested parsers start with their own empty set,
	 * because only the schema set, the WSDL set and the reporter are handed to them.
	 */
	private Set<String> schemaImportLocations = ConcurrentHashMap.newKeySet();
	/**
	 * Rejects null so that an import that fails can never be stored; callers check for null before
	 * adding. Nested parsers receive this same instance, so schemas found in imported WSDLs
	 * accumulate here.
	 */
	private Set<WSDLSchema> availableSchemas = new HashSet<WSDLSchema>() {
		@Override
		public boolean add(WSDLSchema e) {
			if (e == null) {
				throw new RuntimeException("Null schema");
			}
			return super.add(e);
		}
	};
	/**
	 * Holds the root WSDL and every imported WSDL. It is shared by reference with nested parsers,
	 * and the import loop checks it so that an import already present is not parsed again.
	 */
	private Set<WSDL> availableWsdls = new HashSet<WSDL>();

	/**
	 * Package-visible so a parent parser can swap in its own reporter. Errors from imported files
	 * are then reported with the root file's prefix.
	 */
	WSDLDefaultErrorReporter errorReporter;

	public WSDLParser(WSDL wsdl) {
		this.wsdl = wsdl;
		this.errorReporter = new WSDLDefaultErrorReporter();
		// Every message reported through this reporter is prefixed with the user-facing file name.
		errorReporter.setPrefix(wsdl.getSource().getFileNameForUser());
	}

	public IErrorReporter getErrorReporter() {
		return errorReporter;
	}

	/**
	 * The order of steps matters: the document is validated and imports resolved first, then
	 * built-in schemas added, then prefixes converted, and only then are names and references
	 * read.
	 */
	public void parse() {
		if (wsdl.isParsed()) {
			throw new RuntimeException("This WSDL has been already parsed. Just use it.");
		}

		// The root is added before parseWsdlDocument resolves imports, because the import loop
		// consults this set.
		availableWsdls.add(wsdl);
		wsdl.setErrorReporter(errorReporter);
		try {
			parseWsdlDocument();

			// The four built-in schemas come from getInstance(), so nested parsers re-add the same
			// objects to the shared set.
			WSDLSchema schemaSchema = WSDLSchemaSchema.getInstance();
			availableSchemas.add(schemaSchema);
			WSDLSchema dataTypes = WSDLSchemaDataTypes.getInstance();
			availableSchemas.add(dataTypes);
			WSDLSchema xmlSchema = WSDLSchemaXML.getInstance();
			availableSchemas.add(xmlSchema);
			WSDLSchema se = WSDLSchemaSoapEncoding.getInstance();
			availableSchemas.add(se);

			// Runs after namespaces have been recorded and pushed to child elements, and before
			// any name or qualified reference is read below.
			XMLUtils.convertAttributePrefixesIntoNamespaces(wsdl, wsdl.getNode(), errorReporter);

			parseName(wsdl, wsdl.getNode());
			parseDocumentation(wsdl.getNode());
			parseMessages();
			parsePortTypes();
			parseBindings();
			parseServices();
			// The shared sets are copied, not referenced, into the WSDL, so later additions to
			// this parser do not reach it.
			wsdl.getAvailableSchemas().addAll(availableSchemas);
			wsdl.getAvailableWsdls().addAll(availableWsdls);

			// Only the top-level parser runs WSDLDiff, comparing the WSDL with itself; nested
			// parsers for imported files skip it.
			if (!isNested) {
				WSDLDiff.diff(wsdl, wsdl);
			}
			// Never reached when a step throws, so a WSDL that fails to parse keeps isParsed()
			// false.
			wsdl.setParsed(true);
		} catch (Exception ex) {
			// Every exception, including checked ones from the helpers, leaves parse() as a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	
	/**
	 * Validates the root and prepares the tree: the target namespace is set, a types element is
	 * guaranteed, imports are loaded, inline schemas are detached into WSDLSchema objects, and
	 * namespace declarations are pushed down to the children.
	 */
	private void parseWsdlDocument() throws Exception {
		Node definitions = wsdl.getNode();
		String localName = definitions.getLocalName();
		// A WSDL 2.0 root is recognised by both its local name and its namespace, so it gets its
		// own message.
		if ("description".equals(localName) && "http://www.w3.org/ns/wsdl".equals(definitions.getNamespaceURI())) {
			throw new RuntimeException("We do not yet support WSDL 2.0. Sorry!");
		}
		// Only the local name is checked here, so a definitions root in any namespace is accepted.
		if (!"definitions".equals(localName)) {
			throw new RuntimeException(Math.random() < 0.1 ? "I've been around and seen things. THAT guy is NOT a WSDL! o_O" : "This is not a WSDL");
		}

		// Must come before schema handling, since includes in inline schemas require the WSDL's
		// target namespace.
		parseNamespaces();

		// Ignore everything but the first types element
		Node types = XMLUtils.getFirstElementChildWithQName(definitions, "http://schemas.xmlsoap.org/wsdl/", "types");
		if (types == null) {
			// We have to create one because WSDLSchema stores XSD:schema node in there.
			// It is possible WSDL has none.
			Element te = wsdl.getNode().getOwnerDocument().createElementNS("http://schemas.xmlsoap.org/wsdl/", "types");
			// appendChild returns the appended node, so types now refers to the element actually
			// in the tree.
			types = definitions.appendChild(te);
		}

		// Try to resolve WSDL imports, relatively to this WSDL
		processWsdlImports();

		// Namespaces from the current WSDL
		CustomNamespaceContent wsdlNamespaces = wsdl.getNamespaces();

		// Each schema is cloned and its original removed, so the types element ends with no
		// xsd:schema children and every schema lives only in its WSDLSchema.
		List<Node> schemas = XMLUtils.getChildrenElements(types, "http://www.w3.org/2001/XMLSchema", "schema");
		for (Node schema : schemas) {
			Node clone = schema.cloneNode(true);
			types.removeChild(schema);

			WSDLSchema ws = new WSDLSchema(wsdl, clone);

			// Put namespaces of the WSDL document into the Schema document
			for (Map.Entry<String, String> ns : wsdlNamespaces.getAllPrefixToNamespacePairs().entrySet()) {
				String k = ns.getKey();
				String v = ns.getValue();

				ws.getNamespaces().addNamespace(k, v);
			}

			XMLUtils.parseNamespaces(ws, types);

			SchemaUtils.parseSchema(ws, errorReporter);
			availableSchemas.add(ws);

			// The WSDL is passed as parent, so relative schema locations resolve against the WSDL
			// file, and includes must match the WSDL's target namespace.
			processSchemaImports(wsdl, clone);
		}

		// Push namespaces to child elements
		String targetNamespace = XMLUtils.getAttributeValue(definitions, "targetNamespace");
		List<Node> ces = XMLUtils.getChildrenElements(definitions);
		for (Node ce : ces) {
			XMLUtils.pushNamespacesToChild(definitions, ce, targetNamespace);
		}
	}

	/**
	 * Imports are loaded with no namespace requirement, while includes must carry the parent's
	 * target namespace, which is null when the parent is neither a WSDLSchema nor a WSDL. Each
	 * import or include element is removed from the schema node whether or not loading succeeded.
	 */
	private void processSchemaImports(_WSDLEntity parent, Node schema) throws Exception {
		List<Node> imports = XMLUtils.getChildrenElements(schema, "import");
		for (Node imp : imports) {
			WSDLSchema si = processSchemaImport(parent, imp, null);
			// A null result can mean either a failure or a schema that is already loaded; both
			// cases add nothing.
			if (si != null && !availableSchemas.contains(si)) {
				availableSchemas.add(si);
			}
			schema.removeChild(imp);
		}
		List<Node> includes = XMLUtils.getChildrenElements(schema, "include");
		for (Node imp : includes) {
			String tns = null;
			if (parent instanceof WSDLSchema) {
				tns = ((WSDLSchema)parent).getTargetNamespace();
			}
			else if (parent instanceof WSDL) {
				tns = ((WSDL)parent).getTargetNamespace();
			}

			WSDLSchema si = processSchemaImport(parent, imp, tns);
			if (si != null && !availableSchemas.contains(si)) {
				availableSchemas.add(si);
			}
			schema.removeChild(imp);
		}
	}

	/** WSDLs can import other WSDLs */
	private void processWsdlImports() throws Exception {
		// For each wsdl:import, loads the file relative to the importing WSDL. A file whose root
		// is a schema is treated as a schema import; any other file is parsed by a nested parser.
		Node definitions = wsdl.getNode();

		List<Node> wsdlImports = XMLUtils.getChildrenElements(definitions, "http://schemas.xmlsoap.org/wsdl/", "import");
		for (Node wsdlImport : wsdlImports) {
			String sl = XMLUtils.getAttributeValue(wsdlImport, "location");
			// An import with no location attribute is skipped without a report.
			if (sl == null) {
				continue;
			}

			// Normalize backslashes to forward slashes
			sl = sl.replaceAll("\\\\", "/");

			File parentDir = wsdl.getSource().getFileOnDisk().getParentFile();
			File f = new File(parentDir, sl);
			// Rejects a location that, once canonical, lies outside the importing file's directory
			// (for example ../other.wsdl), as well as one that does not exist; both are reported
			// as CANNOT_FIND_WSDL.
			if (!isInsideFolder(parentDir, f) || !f.exists()) {
				errorReporter.report(ErrorType.CANNOT_FIND_WSDL, sl);
				continue;
			}

			String s = FileUtils.loadFileIntoString(f);
			Document importedWsdlDoc;
			try {
				// Warnings are ignored; errors and fatal errors are reported as CANT_PARSE.
				importedWsdlDoc = XMLUtils.parseXML(s, new ErrorHandler() {
					@Override
					public void warning(SAXParseException exception) throws SAXException {
					}

					@Override
					public void fatalError(SAXParseException exception) throws SAXException {
						errorReporter.report(ErrorType.CANT_PARSE, exception.getMessage());
					}

					@Override
					public void error(SAXParseException exception) throws SAXException {
						errorReporter.report(ErrorType.CANT_PARSE, exception.getMessage());
					}
				});
			}
			catch (RuntimeException ex) {
				// A file that does not parse has been reported by the handler above.
				continue;
			}
			if (importedWsdlDoc == null) {
				continue;
			}
			Node importedWsdlNode = XMLUtils.getFirstElementChild(importedWsdlDoc);
			// The path string, not the node, is passed on, so schemaImportLocations is bypassed
			// and duplicates are caught only by file name and schema equality.
			if (StringUtils.isEqual(importedWsdlNode.getLocalName(), "schema")) {
				WSDLSchema si = processSchemaImport(wsdl, sl, null);
				if (si != null && !availableSchemas.contains(si)) {
					availableSchemas.add(si);
				}
				continue;
			}


			// Try to load the imported WSDL
			File fl = new File(parentDir, sl);
			if (!fl.exists()) {
				errorReporter.report(ErrorType.CANNOT_FIND_WSDL, sl);
				continue;
			}

			// The relative location serves as the user-facing name of the imported file.
			UploadedFile uf = new UploadedFile(fl, sl);
			WSDL importedWsdl = new WSDL(uf, importedWsdlNode);
			// The shared set decides, so an import already known to any parser in the chain is
			// skipped.
			if (availableWsdls.contains(importedWsdl)) {
				continue;
			}

			availableWsdls.add(importedWsdl);
			// The nested parser shares the schema set, the WSDL set and the reporter. isNested
			// keeps it from running the diff, and parse() on it fills the imported WSDL and grows
			// the shared sets.
			WSDLParser importedParser = new WSDLParser(importedWsdl);
			importedParser.availableSchemas = availableSchemas;
			importedParser.availableWsdls = availableWsdls;
			importedParser.errorReporter = errorReporter;
			importedParser.isNested = true;
			importedParser.parse();
		}
	}

	/**
	 * A null directory means the current working directory. Path.startsWith compares whole name
	 * elements, so /a/bc is not inside /a/b, while /a/b/c.wsdl is.
	 */
	private static boolean isInsideFolder(File dir, File f) throws IOException {
		File base = (dir != null ? dir : new File("")).getCanonicalFile();
		return f.getCanonicalFile().toPath().startsWith(base.toPath());
	}

	/**
	 * Entry point for an import or include element. A missing schemaLocation returns null, as with
	 * a namespace-only import. The location is recorded before loading, so a failed location is
	 * not tried again by this parser.
	 */
	private WSDLSchema processSchemaImport(_WSDLEntity parent, Node importSchemaNode, String targetNamespaceMustBeThis) throws Exception {
		String sl = XMLUtils.getAttributeValue(importSchemaNode, "schemaLocation");
		if (sl == null) {
			return null;
		}

		// Normalize backslashes to forward slashes
		sl = sl.replaceAll("\\\\", "/");

		if (schemaImportLocations.contains(sl)) {
			return null;
		}
		schemaImportLocations.add(sl);

		return processSchemaImport(parent, sl, targetNamespaceMustBeThis);
	}

	/**
	 * Loads one schema by name and returns it. It returns null on failure and also when the schema
	 * is already known, either by user-facing name or by equality; callers therefore cannot tell
	 * the two apart. A schema that is loaded is parsed, added to the shared set, and has its own
	 * imports followed recursively.
	 */
	private WSDLSchema processSchemaImport(_WSDLEntity parent, String askedName, String targetNamespaceMustBeThis) throws Exception {
		UploadedFile schemaFile = findSchemaFile(askedName);
		if (schemaFile != null) {
			return null;
		}

		// Remote sources are downloaded; local ones are resolved relative to the parent file.
		boolean isHttp =
			askedName.startsWith("http://") || askedName.startsWith("https://")
			|| parent.getSource().getFileNameForUser().startsWith("http://") || parent.getSource().getFileNameForUser().startsWith("https://");
		if (isHttp) {
			try {
				schemaFile = DownloadFromServerUtils.downloadRelative(parent.getSource().getFileNameForUser(), askedName);
			}
			catch (Exception ex) {
				// A download failure is logged with its cause and reported as CANNOT_FIND_SCHEMA,
				// and no local fallback is tried.
				Log.warning("Failed to download from " + askedName, ex);
				errorReporter.report(ErrorType.CANNOT_FIND_SCHEMA, askedName + ": " + ex.getLocalizedMessage());
				return null;
			}
		}
		else {
			UploadedFile parentFile = parent.getSource();
			File parentDir = parentFile.getFileOnDisk().getParentFile();
			String localName = FileUtils.safeFileName(askedName);
			File localFile = new File(parentDir, localName);
			if (!localFile.exists()) {
				// Falls back to the last path segment in the parent directory, so xsd/types.xsd is
				// looked up as types.xsd. A name whose only slash is at position 0 is left as it
				// is.
				int n = localName.lastIndexOf("/");
				if (n > 0) {
					String fileNameOnly = localName.substring(n + 1);
					localFile = new File(parentDir, fileNameOnly);
				}

				// Other file names are tried only when no target namespace is required.
				if (!localFile.exists()
					&& targetNamespaceMustBeThis == null
					&& !localFile.exists()) {

					// If the file has the same name as imported, everything is ok.
					// Otherwise, find the correct file among existing ones in that parent folder
					double minSimilarity = Double.MIN_VALUE;
					File closest = null;
					File[] files = parentDir.listFiles();
					for (File f : files) {
						String[] askedDoc = askedName.split("[^a-zA-Z0-9]+");
						String[] fileDoc = f.getName().split("[^a-zA-Z0-9]+");
						double similarity = CosineSimilarity.similarity(askedDoc, fileDoc);
						if (similarity > minSimilarity) {
							// Check if this file contains a schema
							try {
								String s = FileUtils.loadFileIntoString(f);
								Document importedSchemaDoc = XMLUtils.parseXML(s.trim(), new ErrorHandler() {
									@Override
									public void warning(SAXParseException exception) throws SAXException {}

									@Override
									public void fatalError(SAXParseException exception) throws SAXException {}

									@Override
									public void error(SAXParseException exception) throws SAXException {}
								});
								Node importedSchemaNode = importedSchemaDoc != null ? XMLUtils.getFirstElementChild(importedSchemaDoc) : null;
								if (importedSchemaNode != null && "schema".equals(importedSchemaNode.getLocalName())) {
									minSimilarity = similarity;
									closest = f;
								}
							}
							catch (Exception e1) {}
						}
					}
					if (closest != null) {
						localFile = closest;
					}
				}
				// The report shows the last path tried, which may be the name-only fallback.
				if (!localFile.exists()) {
					errorReporter.report(ErrorType.CANNOT_FIND_SCHEMA, askedName + " @ " + localFile.getAbsolutePath());
					return null;
				}
			}

			// Stored under the local name, which is what findSchemaFile later compares against
			// requested names.
			schemaFile = new UploadedFile(localFile, localName);
		}

		String s = FileUtils.loadFileIntoString(schemaFile.getFileOnDisk());
		Document importedSchemaDoc;
		try {
			// Content is trimmed because XML must not have text before its XML declaration.
			importedSchemaDoc = XMLUtils.parseXML(s.trim(), new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) throws SAXException {}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					errorReporter.report(ErrorType.CANT_PARSE, exception.getMessage());
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					errorReporter.report(ErrorType.CANT_PARSE, exception.getMessage());
				}
			});
		}
		catch (RuntimeException ex) {
			// A file that does not parse has been reported by the handler above.
			return null;
		}
		Node importedSchemaNode = importedSchemaDoc != null ? XMLUtils.getFirstElementChild(importedSchemaDoc) : null;
		WSDLSchema schema = new WSDLSchema(schemaFile, importedSchemaNode);
		// An equal schema already in the set is not parsed again, and null is returned.
		if (availableSchemas.contains(schema)) {
			return null;
		}

		// The schema is added before its own imports are followed, so a cycle stops at the set
		// checks. Because the schema is the parent, its imports resolve against its own file or
		// URL.
		SchemaUtils.parseSchema(schema, errorReporter, targetNamespaceMustBeThis);
		availableSchemas.add(schema);
		processSchemaImports(schema, importedSchemaNode);
		return schema;
	}

	/**
	 * A linear scan that matches on exact user-facing name; schemas without a source (as the
	 * built-in ones may be) are skipped.
	 */
	private UploadedFile findSchemaFile(String askedName) {
		for (WSDLSchema ws : availableSchemas) {
			UploadedFile source = ws.getSource();
			if (source != null && StringUtils.isEqual(source.getFileNameForUser(), askedName)) {
				return source;
			}
		}
		return null;
	}

	private void parseDocumentation(Node definitions) {
		// Only the first documentation child is read, and getTextContent concatenates the text of
		// all its descendants.
		Node documentation = XMLUtils.getFirstElementChildWithLocalName(definitions, "documentation");
		if (documentation == null) {
			return; //if wsdl documentation tag doesn't exist
		}
		String text = documentation.getTextContent();
		wsdl.setDocumentation(text);
	}

	/**
	 * This method and the three below each append their model objects in document order, reading
	 * only direct wsdl-namespace children of definitions.
	 */
	private void parseMessages() throws Exception {
		Node definitions = wsdl.getNode();
		List<Node> messages = XMLUtils.getChildrenElements(definitions, "http://schemas.xmlsoap.org/wsdl/", "message");
		for (Node message : messages) {
			WSDLMessage msg = parseMessage(message);
			wsdl.getMessages().add(msg);
		}
	}

	private void parsePortTypes() throws Exception {
		Node definitions = wsdl.getNode();
		List<Node> portTypes = XMLUtils.getChildrenElements(definitions, "http://schemas.xmlsoap.org/wsdl/", "portType");
		for (Node portType : portTypes) {
			WSDLPortType pt = parsePortType(portType);
			wsdl.getPortTypes().add(pt);
		}
	}

	private void parseBindings() throws Exception {
		Node definitions = wsdl.getNode();
		List<Node> bindings = XMLUtils.getChildrenElements(definitions, "http://schemas.xmlsoap.org/wsdl/", "binding");
		for (Node binding : bindings) {
			WSDLBinding wb = parseBinding(binding);
			wsdl.getBindings().add(wb);
		}
	}

	private void parseServices() throws Exception {
		Node definitions = wsdl.getNode();
		List<Node> ss = XMLUtils.getChildrenElements(definitions, "http://schemas.xmlsoap.org/wsdl/", "service");
		for (Node service : ss) {
			WSDLService ws = parseService(service);
			wsdl.getServices().add(ws);
		}
	}

	private WSDLMessage parseMessage(Node message) throws Exception {
		// Namespaces are parsed before the name, so the message has its own namespace context.
		WSDLMessage msg = new WSDLMessage(wsdl, message);
		XMLUtils.parseNamespaces(msg, message);
		parseName(msg, message);

		List<Node> parts = XMLUtils.getChildrenElements(message, "http://schemas.xmlsoap.org/wsdl/", "part");
		for (Node part : parts) {
			WSDLMessagePart pt = parsePart(msg, part);
			msg.getParts().add(pt);
		}
		return msg;
	}

	private WSDLMessagePart parsePart(WSDLMessage msg, Node part) {
		WSDLMessagePart pt = new WSDLMessagePart(msg, part);
		XMLUtils.parseNamespaces(pt, part);

		// A part's name gets a null namespace, unlike the target-namespace qualification in
		// parseName.
		String name = getAttribute(part, "name");
		if (name != null) {
			pt.setName(new WSDLNamespaceAndName(null, name));
		}

		String el = getAttribute(part, "element");
		if (el != null) {
			// The element QName is built with the part as context, so its prefix resolves through
			// the part's namespaces; type is kept as the raw attribute string.
			pt.setElement(new WSDLNamespaceAndName(el, pt));
		}

		String type = getAttribute(part, "type");
		if (type != null) {
			pt.setType(type);
		}

		return pt;
	}

	private WSDLPortType parsePortType(Node portType) throws Exception {
		WSDLPortType pt = new WSDLPortType(wsdl, portType);
		XMLUtils.parseNamespaces(pt, portType);
		parseName(pt, portType);

		List<Node> operations = XMLUtils.getChildrenElements(portType, "http://schemas.xmlsoap.org/wsdl/", "operation");
		for (Node operation : operations) {
			WSDLPortTypeOperation op = parsePortTypeOperation(pt, operation);
			pt.getOperations().add(op);
		}

		// Operations are sorted by unprefixed name, so the resulting order does not depend on
		// their order in the document.
		Collections.sort(pt.getOperations(), new Comparator<WSDLPortTypeOperation>() {
			@Override
			public int compare(WSDLPortTypeOperation o1, WSDLPortTypeOperation o2) {
				WSDLNamespaceAndName n1 = o1.getName();
				WSDLNamespaceAndName n2 = o2.getName();
				return n1.formatWithoutPrefix().compareTo(n2.formatWithoutPrefix());
			}
		});

		return pt;
	}

	private WSDLBinding parseBinding(Node binding) throws Exception {
		WSDLBinding wb = new WSDLBinding(wsdl, binding);
		XMLUtils.parseNamespaces(wb, binding);
		parseName(wb, binding);
		// The type attribute is resolved with the binding as the namespace context.
		wb.setPortType(new WSDLNamespaceAndName(getAttribute(binding, "type"), wb));

		List<Node> operations = XMLUtils.getChildrenElements(binding, "http://schemas.xmlsoap.org/wsdl/", "operation");
		for (Node operation : operations) {
			WSDLBindingOperation op = parseBindingOperation(wb, operation);
			wb.getOperations().add(op);
		}

		Collections.sort(wb.getOperations(), new Comparator<WSDLBindingOperation>() {
			@Override
			public int compare(WSDLBindingOperation o1, WSDLBindingOperation o2) {
				WSDLNamespaceAndName n1 = o1.getName();
				WSDLNamespaceAndName n2 = o2.getName();
				return n1.formatWithoutPrefix().compareTo(n2.formatWithoutPrefix());
			}
		});

		// The protocol binding is the first child with local name binding, and its namespace
		// selects the model class: soap12 gives SOAP 1.2, soap gives 1.1, http gives an HTTP
		// binding with its verb. An unknown namespace gives a bare SOAP binding with no version,
		// transport or style set.
		Node sb = XMLUtils.getFirstElementChildWithLocalName(binding, "binding");
		if (sb != null) {
			String namespace = sb.getNamespaceURI();
			if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(namespace)) {
				WSDLBindingSoapBinding wbsb = new WSDLBindingSoapBinding(wsdl, sb);
				wbsb.setSoapVersion("1.2");
				wbsb.setTransport(getAttribute(sb, "transport"));
				String style = getAttribute(sb, "style");
				wbsb.setStyle(style != null ? style : "document");
				wb.setBinding(wbsb);
			}
			else if ("http://schemas.xmlsoap.org/wsdl/soap/".equals(namespace)) {
				WSDLBindingSoapBinding wbsb = new WSDLBindingSoapBinding(wsdl, sb);
				wbsb.setSoapVersion("1.1");
				wbsb.setTransport(getAttribute(sb, "transport"));
				String style = getAttribute(sb, "style");
				wbsb.setStyle(style != null ? style : "document");
				wb.setBinding(wbsb);
			}
			else if ("http://schemas.xmlsoap.org/wsdl/http/".equals(namespace)) {
				WSDLBindingHttpBinding wbhb = new WSDLBindingHttpBinding(wsdl, sb);
				wbhb.setVerb(getAttribute(sb, "verb"));
				wb.setBinding(wbhb);
			}
			else {
				wb.setBinding(new WSDLBindingSoapBinding(wsdl, sb));
			}
		}
		return wb;
	}

	private WSDLService parseService(Node service) throws Exception {
		WSDLService srv = new WSDLService(wsdl, service);
		parseName(srv, service);

		// Ports are matched by local name only, in any namespace.
		List<Node> ports = XMLUtils.getChildrenElements(service, "port");
		for (Node node : ports) {
			WSDLPort port = parseServicePort(node);
			srv.getPorts().add(port);
		}

		return srv;
	}

	private WSDLPort parseServicePort(Node node) {
		WSDLPort port = new WSDLPort(wsdl, node);
		String name = XMLUtils.getAttributeValue(node, "name");
		String binn = XMLUtils.getAttributeValue(node, "binding");
		// address is matched by local name, so both soap:address and http:address supply the
		// location.
		Node address = XMLUtils.getFirstElementChildWithLocalName(node, "address");
		String loc = XMLUtils.getAttributeValue(address, "location");
		port.setBindingName(binn);
		port.setLocation(loc);
		// The port name is qualified with the target namespace, while the binding reference is
		// stored raw.
		port.setName(new WSDLNamespaceAndName(wsdl.getTargetNamespace(), name));
		return port;
	}

	private WSDLBindingOperation parseBindingOperation(WSDLBinding bnd, Node operation) throws Exception {
		WSDLBindingOperation op = new WSDLBindingOperation(bnd, operation);
		XMLUtils.parseNamespaces(op, operation);
		parseName(op, operation);

		// May be null when no protocol operation exists; getAttribute then yields null for every
		// attribute, so the style defaults to document.
		Node soapOperation = XMLUtils.getFirstElementChildWithLocalName(operation, "operation"); // soap:operation
		String saa = getAttribute(soapOperation, "soapAction");
		// An empty soapAction is treated as absent.
		if (!StringUtils.isNullOrEmpty(saa)) {
			op.setSoapAction(saa);

		}
		String style = getAttribute(soapOperation, "style");
		op.setStyle(style != null ? style : "document");
		String sar = getAttribute(soapOperation, "soapActionRequired");
		if (sar != null) {
			// Only the exact value true sets the flag to true; any other present value sets it to
			// false.
			op.setSoapActionRequired("true".equals(sar));
		}
		String loc = getAttribute(soapOperation, "location");
		// An http:operation location clears any soapAction that was set above.
		if (loc != null) {
			op.setLocation(loc);
			op.setSoapAction(null);
		}

		// Walks every sibling, including text nodes, whose getLocalName() is null and so never
		// match. When several faults exist, each setFault overwrites the previous one, so the last
		// fault wins.
		for (Node iof = XMLUtils.getFirstElementChild(operation); iof != null; iof = iof.getNextSibling()) {
			String nn = iof.getLocalName();
			if ("input".equals(nn)) {
				WSDLBindingOperationIOF im = parseBindingOperationInputOutputFault(op, iof);
				op.setInput(im);
			}
			else if ("output".equals(nn)) {
				WSDLBindingOperationIOF om = parseBindingOperationInputOutputFault(op, iof);
				op.setOutput(om);
			}
			else if ("fault".equals(nn)) {
				WSDLBindingOperationIOF fm = parseBindingOperationInputOutputFault(op, iof);
				op.setFault(fm);
			}
		}
		return op;
	}


	/**
	 * Builds one input, output or fault of a binding operation from its extension children, each
	 * matched by local name in any namespace; a missing child leaves its property unset.
	 */
	private WSDLBindingOperationIOF parseBindingOperationInputOutputFault(_WSDLEntity parent, Node input) throws Exception {
		WSDLBindingOperationIOF im = new WSDLBindingOperationIOF(parent, input);
		// <soap:body parts="" use="" xmlns="wsdl" />
		Node body = XMLUtils.getFirstElementChildWithLocalName(input, "body");
		
		// A nested fault element, when present, takes precedence over the body
		Node fault = XMLUtils.getFirstElementChildWithLocalName(input, "fault");
		
		WSDLBindingOperationIOF.MessageBody m = fault != null ? 
											parseBindingOperationMessageBody(fault) : parseBindingOperationMessageBody(body);
		im.setBody(m);

		// Every header child is kept, in document order.
		List<Node> headers = XMLUtils.getChildrenElements(input, "header");
		for (Node header : headers) {
			WSDLBindingOperationIOF.MessageHeader h = parseBindingOperationMessageHeader(header);
			im.getHeaders().add(h);
		}

		// <urlEncoded xmlns="http://schemas.xmlsoap.org/wsdl/http/" />
		Node ue = XMLUtils.getFirstElementChildWithLocalName(input, "urlEncoded");
		if (ue != null) {
			im.setUrlEncoded(true);
		}

		// <urlReplacement xmlns="http://schemas.xmlsoap.org/wsdl/http/" />
		Node ur = XMLUtils.getFirstElementChildWithLocalName(input, "urlReplacement");
		if (ur != null) {
			im.setUrlReplacement(true);
		}

		Node ct = XMLUtils.getFirstElementChildWithLocalName(input, "content"); // <mime:content type="" part="" />
		if (ct != null) {
			WSDLBindingOperationMimeContent content = parseMimeContent(ct);
			im.setContentType(content);
		}

		Node mx = XMLUtils.getFirstElementChildWithLocalName(input, "mimeXml"); // <mime:mimeXml Body="" part="" />
		if (mx != null) {
			// Only the Body attribute of mime:mimeXml is kept.
			im.setMimeXml(XMLUtils.getAttributeValue(mx, "Body"));
		}

		return im;
	}

	private WSDLBindingOperationMimeContent parseMimeContent(Node ct) {
		// <mime:content type="text/xml" part="FilePart" />
		WSDLBindingOperationMimeContent content = new WSDLBindingOperationMimeContent();
		content.setType(XMLUtils.getAttributeValue(ct, "type"));
		content.setPart(XMLUtils.getAttributeValue(ct, "part"));
		return content;
	}

	/**
	 * Every attribute may be missing, in which case its property is set to null.
	 */
	private WSDLBindingOperationIOF.MessageBody parseBindingOperationMessageBody(Node body) {
		String parts = XMLUtils.getAttributeValue(body, "parts");
		String use = XMLUtils.getAttributeValue(body, "use");
		String namespace = XMLUtils.getAttributeValue(body, "namespace");
		String encodingStyle = XMLUtils.getAttributeValue(body, "encodingStyle");
		WSDLBindingOperationIOF.MessageBody p = new WSDLBindingOperationIOF.MessageBody();
		p.setParts(parts);
		p.setUse(use);
		p.setNamespace(namespace);
		if (encodingStyle != null) {
			// Whitespace-separated encoding URIs are sorted, so "b a" and "a b" produce the same
			// list ["a", "b"].
			String[] ess = encodingStyle.split("\\s+");
			Arrays.sort(ess);
			for (String es : ess) {
				p.getEncodingStyle().add(es);
			}
		}
		return p;
	}

	private WSDLBindingOperationIOF.MessageHeader parseBindingOperationMessageHeader(Node header) {
		// header message="DeleteMessagesInput" part="DeleteMessageParameters" use="literal" />
		String message = XMLUtils.getAttributeValue(header, "message");
		String part = XMLUtils.getAttributeValue(header, "part");
		String use = XMLUtils.getAttributeValue(header, "use");
		String encodingStyle = XMLUtils.getAttributeValue(header, "encodingStyle"); // space-separated list
		String namespace = XMLUtils.getAttributeValue(header, "namespace");
		WSDLBindingOperationIOF.MessageHeader p = new WSDLBindingOperationIOF.MessageHeader();
		p.setMessage(message);
		p.setPart(part);
		p.setUse(use);
		p.setNamespace(namespace);
		// Sorted for the same reason as the body's encoding styles.
		if (encodingStyle != null) {
			String[] ess = encodingStyle.split("\\s+");
			Arrays.sort(ess);
			for (String es : ess) {
				p.getEncodingStyle().add(es);
			}
		}
		return p;
	}

	private WSDLPortTypeOperation parsePortTypeOperation(WSDLPortType portType, Node operation) {
		WSDLPortTypeOperation op = new WSDLPortTypeOperation(portType, operation);
		XMLUtils.parseNamespaces(op, operation);
		parseName(op, operation);
		// parameterOrder is kept as the raw space-separated string.
		Node pon = operation.getAttributes().getNamedItem("parameterOrder");
		if (pon != null) {
			String pot = pon.getTextContent();
			op.setParametersOrder(pot);
		}

		for (Node iof = XMLUtils.getFirstElementChild(operation); iof != null; iof = iof.getNextSibling()) {
			String nn = iof.getLocalName();
			if ("input".equals(nn)) {
				WSDLPortTypeOperationIOF input = new WSDLPortTypeOperationIOF(op, iof);
				// Action is read in the WS-Addressing metadata namespace, whatever prefix the
				// document uses for it.
				input.setAction(getAttribute(iof, "http://www.w3.org/2007/05/addressing/metadata", "Action"));
				input.setMessage(new WSDLNamespaceAndName(getAttribute(iof, "message"), op));
				op.setInput(input);
			}
			else if ("output".equals(nn)) {
				WSDLPortTypeOperationIOF output = new WSDLPortTypeOperationIOF(op, iof);
				output.setAction(getAttribute(iof, "http://www.w3.org/2007/05/addressing/metadata", "Action"));
				output.setMessage(new WSDLNamespaceAndName(getAttribute(iof, "message"), op));
				op.setOutput(output);
			}
			else if ("fault".equals(nn)) {
				WSDLPortTypeOperationIOF f = new WSDLPortTypeOperationIOF(op, iof);
				f.setAction(getAttribute(iof, "http://www.w3.org/2007/05/addressing/metadata", "Action"));
				f.setMessage(new WSDLNamespaceAndName(getAttribute(iof, "message"), op));
				String nm = getAttribute(iof, "name");
				// Only faults receive a name, qualified with the WSDL's target namespace.
				f.setName(new WSDLNamespaceAndName(wsdl.getTargetNamespace(), nm));
				op.setFault(f);
			}
		}
		return op;
	}

	/**
	 * Safe on a null node and on nodes with no attribute map, such as text nodes; in both cases it
	 * returns null.
	 */
	private String getAttribute(Node node, String name) {
		if (node == null) {
			return null;
		}
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) {
			return null;
		}
		Node attr = attributes.getNamedItem(name);
		if (attr != null) {
			return attr.getNodeValue();
		}
		return null;
	}

	/**
	 * Matches by namespace URI and local name, so the prefix does not matter.
	 */
	private String getAttribute(Node node, String namespace, String name) {
		Node attr = node.getAttributes().getNamedItemNS(namespace, name); // xmlns:wsam="http://www.w3.org/2007/05/addressing/metadata"
		if (attr != null) {
			return attr.getNodeValue();
		}
		return null;
	}

	/**
	 * A name containing { is handed whole to the one-argument constructor; any other name is
	 * qualified with the WSDL's target namespace, which parseNamespaces must have set first. A
	 * missing name leaves the entity unnamed.
	 */
	private void parseName(_WSDLEntity e, Node node) {
		String name = getAttribute(node, "name");
		if (name != null) {
			if (name.contains("{")) {
				e.setName(new WSDLNamespaceAndName(name));
			}
			else {
				e.setName(new WSDLNamespaceAndName(wsdl.getTargetNamespace(), name));
			}
		}
	}

	private void parseNamespaces() {
		// The target namespace is set before the prefix declarations are read, and parseName
		// depends on it.
		wsdl.setTargetNamespace(getAttribute(wsdl.getNode(), "targetNamespace"));

		XMLUtils.parseNamespaces(wsdl, wsdl.getNode());
	}

	/**
	 * Lets callers add schemas to the shared set; the set rejects null.
	 */
	public void addAvailableSchema(WSDLSchema ws) {
		availableSchemas.add(ws);
	}

	/**
	 * Adds to the set that the import loop checks, so a WSDL added here is not parsed when another
	 * file imports it.
	 */
	public void addAvailableWsdl(WSDL w) {
		availableWsdls.add(w);
	}

	public WSDL getWsdl() {
		return wsdl;
	}
}
