/*
 * Models one XML Schema as a DOM node together with lists of parsed types, elements, attributes,
 * attribute groups and groups. Callers fill those lists through the getters, which return the live
 * lists. format() renders a deep copy in which brace-qualified names in attribute values, such as
 * {urn:x}Foo, become prefixed names, and fresh imports for every referenced namespace replace the
 * old import and include children. merge() folds a source schema into a target both in the lists
 * and by appending DOM children whose names the target lacks. clone() copies the DOM but shares
 * the parsed item objects with the original.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.utils.SchemaUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdl._WSDLFileBasedEntity;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;

import org.eclipse.jetty.util.StringUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLSchema extends _WSDLFileBasedEntity {
	private String targetNamespace;

	/**
	 * Both form defaults start at unqualified, which is the XML Schema default, and format()
	 * writes the current values back onto the root element.
	 */
	private String elementFormDefault = "unqualified";
	private String attributeFormDefault = "unqualified";

	/**
	 * The getters return these lists themselves rather than copies, so parsing code and
	 * copyParsedItems add to them directly.
	 */
	private List<WSDLSchemaType> types = new ArrayList<WSDLSchemaType>();

	private List<WSDLSchemaElement> elements = new ArrayList<WSDLSchemaElement>();
	private List<WSDLSchemaAttribute> attributes = new ArrayList<WSDLSchemaAttribute>();
	private List<WSDLSchemaAttributeGroup> attributeGroups = new ArrayList<WSDLSchemaAttributeGroup>();
	private List<WSDLSchemaGroup> groups = new ArrayList<WSDLSchemaGroup>();

	/**
	 * A node that is not an element, such as a Document, is replaced by its first element child
	 * before reaching the superclass, so getNode() yields the schema element. cleanGarbage still
	 * receives the node exactly as passed in.
	 */
	public WSDLSchema(UploadedFile containingFile, Node node) {
		super(containingFile, (node == null ? null : 
								(node.getNodeType() == Node.ELEMENT_NODE ? node : XMLUtils.getFirstElementChild(node))));
		SchemaUtils.cleanGarbage(node);
	}

	/**
	 * Unlike the other constructor, this one passes the node through unchanged and runs no
	 * cleanup.
	 */
	public WSDLSchema(_WSDLEntity parent, Node schema) {
		super(parent, schema);
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public List<WSDLSchemaType> getTypes() {
		return types;
	}

	public List<WSDLSchemaElement> getElements() {
		return elements;
	}

	public List<WSDLSchemaAttribute> getAttributes() {
		return attributes;
	}

	public List<WSDLSchemaAttributeGroup> getAttributeGroups() {
		return attributeGroups;
	}

	public List<WSDLSchemaGroup> getGroups() {
		return groups;
	}

	public String getElementFormDefault() {
		return elementFormDefault;
	}

	public void setElementFormDefault(String efd) {
		this.elementFormDefault = efd;
	}

	public String getAttributeFormDefault() {
		return attributeFormDefault;
	}

	public void setAttributeFormDefault(String afd) {
		this.attributeFormDefault = afd;
	}

	/**
	 * Resolves a type reference. A plain name such as Foo gets this schema's target namespace,
	 * {urn:x}Foo splits into namespace urn:x and name Foo, and null yields null.
	 */
	public WSDLNamespaceAndName referenceToType(String type) {
		if (type == null)
			return null;

		int curly = type.indexOf('}');
		if (curly < 0)
			return new WSDLNamespaceAndName(targetNamespace, type);

		// The substring starts at index 1, so the brace form must begin with '{'.
		String ns = type.substring(1, curly);
		String name = type.substring(curly + 1);

		return new WSDLNamespaceAndName(ns, name);
	}

	/**
	 * Works on a deep clone, so the rewriting never touches this schema's own node. Passing a null
	 * map marks the clone as the root.
	 */
	public String format() throws Exception {
		Node node = getNode();
		if (node == null)
			return null;
		Node clone = node.cloneNode(true);

		replaceCurlyNamespacesWithPrefixesInAttributes(clone, null, null);

		return XMLUtils.formatXML(clone);
	}

	/**
	 * Recursive. The root call, recognised by a null map, creates the prefix map and declares tns.
	 * After all descendants are rewritten it also adds the xmlns declarations and imports. Nested
	 * calls share the same map and only rewrite attributes.
	 */
	private void replaceCurlyNamespacesWithPrefixesInAttributes(Node n, Map<String, String> normalizedNamespaces,
			String tns) {
		boolean addNs = false;
		if (normalizedNamespaces == null) {
			addNs = true;
			normalizedNamespaces = new HashMap<String, String>();
			Node tnsn = n.getAttributes().getNamedItem("targetNamespace");
			tns = (tnsn != null ? tnsn.getTextContent() : null);

			// A schema with no targetNamespace is given an empty one, so tns becomes "" and maps
			// to prefix tns.
			if (tnsn == null) {
				tns = "";
				Element ne = (Element) n;
				ne.setAttribute("targetNamespace", tns);
			}

			// The XML namespace keeps its fixed xml prefix instead of being bound to tns.
			if (!XMLConstants.XML_NS_URI.equals(tns)) {
				((Element) n).setAttribute("xmlns:tns", tns);
				normalizedNamespaces.put(tns, "tns");
			}
		}

		// These two entries are set on every call and overwrite any earlier mapping, so a target
		// namespace equal to either one ends up with xml or xs rather than tns.
		normalizedNamespaces.put(XMLConstants.XML_NS_URI, "xml");
		normalizedNamespaces.put(XMLConstants.W3C_XML_SCHEMA_NS_URI, "xs");

		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);

			String val = attr.getNodeValue();

			String rewritten = "";
			while (true) {
				// Only values starting with '{' are rewritten, and each pass consumes one
				// space-separated token from the front. Example: "{urn:a}Foo {urn:b}Bar" becomes
				// "ns4:Foo ns5:Bar" when the map already holds tns, xml and xs.
				int lc = val.indexOf('{');
				if (lc != 0)
					break;

				// The token ends at the next space or at the end of the value.
				int rc = val.indexOf(' ', lc);
				if (rc < 0)
					rc = val.length();

				if (lc >= 0 && rc > 0) {
					String full = val.substring(lc + 1, rc);
					int curly = full.indexOf("}");
					String ns = (curly >= 0 ? full.substring(0, curly) : "");
					String vl = (curly >= 0 ? full.substring(curly + 1) : full);

					if (vl.contains(" "))
						break;

					// Drops the consumed token and trims, so the next token moves to index 0 for
					// the following pass.
					val = val.substring(0, lc) + val.substring(rc).trim();
					String pfx = normalizedNamespaces.get(ns);

					// A new namespace gets ns plus the map size plus one, for example ns4 when
					// three entries exist. Entries are only ever added, so each generated prefix
					// is distinct.
					if (pfx == null) {
						pfx = "ns" + (normalizedNamespaces.size() + 1);
						normalizedNamespaces.put(ns, pfx);
					}

					if (rewritten.length() > 0)
						rewritten += " ";

					// An empty namespace, from {}Foo or from a token with no '}', is written
					// without a prefix, even though the map still records one for it.
					if (ns.isEmpty()) {
						rewritten += vl;
					} else {
						rewritten += pfx + ":" + vl;
					}
				}
			}

			// The attribute keeps its original value when nothing was rewritten.
			if (StringUtil.isNotBlank(rewritten) && !StringUtils.isEqual(val, rewritten)) {
				attr.setNodeValue(rewritten);
			}
		}

		// Recursion covers element children only. The shared map collects namespaces found
		// anywhere in the tree.
		NodeList cns = n.getChildNodes();
		for (int i = 0; i < cns.getLength(); i++) {
			Node cn = cns.item(i);
			if (cn.getNodeType() == Element.ELEMENT_NODE) {
				replaceCurlyNamespacesWithPrefixesInAttributes(cn, normalizedNamespaces, tns);
			}
		}

		// These root-only steps run after the recursion, so the map already holds every namespace
		// used in the tree.
		if (addNs) {
			Element schema = (Element) n;

			// Existing import and include children are removed first, because the imports added
			// below replace them.
			cns = n.getChildNodes();
			for (int i = 0; i < cns.getLength(); i++) {
				Node cn = cns.item(i);
				if (cn.getNodeType() == Element.ELEMENT_NODE) {
					Element e = (Element) cn;
					// the child list is live, so stay on the same index after a removal
					if (StringUtils.isEqual("import", e.getLocalName())) {
						n.removeChild(e);
						i--;
					} else if (StringUtils.isEqual("include", e.getLocalName())) {
						n.removeChild(e);
						i--;
					}
				}
			}

			// Every namespace in the map gets an xmlns declaration. Every namespace other than the
			// target one, including the xml and xs namespaces, also gets an xs:import whose
			// schemaLocation comes from namespaceToUniqueFileName. An empty namespace gets no
			// namespace attribute on its import.
			for (String namespace : normalizedNamespaces.keySet()) {
				String prefix = normalizedNamespaces.get(namespace);

				Attr xmlns = n.getOwnerDocument().createAttribute("xmlns:" + prefix);
				xmlns.setNodeValue(namespace);
				n.getAttributes().setNamedItem(xmlns);

				if (!namespace.equals(tns)) {
					Element imp = n.getOwnerDocument().createElementNS(
							"http://www.w3.org/2001/XMLSchema", "import");
					if (!namespace.isEmpty()) {
						imp.setAttribute("namespace", namespace);
					}
					String fn = namespaceToUniqueFileName(namespace);
					imp.setAttribute("schemaLocation", fn);

					// Each import is inserted as the first child, so imports precede the schema
					// content and appear in reverse of the map's iteration order.
					n.insertBefore(imp, n.getFirstChild());
				}
			}

			schema.setAttribute("elementFormDefault", getElementFormDefault());
			schema.setAttribute("attributeFormDefault", getAttributeFormDefault());
		}
	}

	public static String namespaceToUniqueFileName(String ns) {
		if (StringUtils.isNullOrEmpty(ns))
			ns = "_default";
		return ns.replaceAll("[^a-zA-Z0-9]+", "_") + ".xsd";
	}
	// --------------------------------------------------------------------------------------------------------

	// Two schemas are equal if they have the same target
	// namespace AND the same source hash.
	@Override
	public int hashCode() {
		return Objects.hash(getTargetNamespace(), getSourceHash());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WSDLSchema other = (WSDLSchema) obj;
		return Objects.equals(getTargetNamespace(), other.getTargetNamespace())
				&& Objects.equals(getSourceHash(), other.getSourceHash());
	}

	@Override
	public String toString() {
		// Produces the target namespace, followed by the user-facing file name and source hash
		// when a source exists. Each part is empty when its value is absent.
		return (getTargetNamespace() == null ? "" : getTargetNamespace().toString())
				+ (getSource() == null ? "" : " " + getSource().getFileNameForUser() + " " + getSourceHash());
	}

	/**
	 * The list-level merge runs first, then the DOM merge. The source node is left unchanged,
	 * because only clones of its children move into the target.
	 */
	public static void merge(WSDLSchema tgt, WSDLSchema src) {
		copyParsedItems(tgt, src);

		Node tn = tgt.getNode();
		Node sn = src.getNode();

		mergeTypes(tn, sn);
		mergeElementsAttributesAttributeGroupsGroups(tn, sn);
	}

	private static void mergeElementsAttributesAttributeGroupsGroups(Node tn, Node sn) {
		mergeSchemas(tn, sn, "element");
		mergeSchemas(tn, sn, "attribute");
		mergeSchemas(tn, sn, "attributeGroup");
		mergeSchemas(tn, sn, "group");
	}

	/**
	 * Collects the names of the target's direct children with the given local name, then appends
	 * deep clones of source children whose name is new. A source child with no name attribute is
	 * always appended, and a name repeated within the source is taken only once.
	 */
	private static void mergeSchemas(Node tn, Node sn, String elementName) {
		Set<String> known = new HashSet<String>();
		NodeList nl;
		Node item;

		nl = tn.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			item = nl.item(i);

			if (elementName.equals(item.getLocalName())) {
				NamedNodeMap tas = item.getAttributes();
				if (tas == null)
					continue;
				Node name = tas.getNamedItem("name");
				if (name == null)
					continue;

				String typeName = name.getNodeValue();
				known.add(typeName);
			}
		}

		NodeList scs = sn.getChildNodes();
		for (int i = 0; i < scs.getLength(); i++) {
			Node n = scs.item(i);
			if (!elementName.equals(n.getLocalName()))
				continue;

			NamedNodeMap tas = n.getAttributes();
			if (tas != null) {
				Node name = tas.getNamedItem("name");
				if (name != null) {
					String en = name.getNodeValue();
					if (known.contains(en)) {
						continue;
					}

					known.add(en);
				}
			}

			Node clone = n.cloneNode(true);
			// The clone belongs to the source's document, so it is adopted into the target's
			// document before appending, as DOM requires.
			tn.getOwnerDocument().adoptNode(clone);
			tn.appendChild(clone);
		}
}

	/**
	 * Follows the same scheme as mergeSchemas, but complexType and simpleType share one name set.
	 * A simpleType is therefore skipped when the target already has a complexType of that name,
	 * and the reverse.
	 */
	private static void mergeTypes(Node tn, Node sn) {
		Set<String> knownTypes = new HashSet<String>();
		NodeList nl;
		Node item;

		nl = tn.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			item = nl.item(i);

			if ("complexType".equals(item.getLocalName()) ||
					"simpleType".equals(item.getLocalName())) {
				NamedNodeMap tas = item.getAttributes();
				if (tas == null)
					continue;
				Node name = tas.getNamedItem("name");
				if (name == null)
					continue;

				String typeName = name.getNodeValue();
				knownTypes.add(typeName);
			}
		}

		NodeList scs = sn.getChildNodes();
		for (int i = 0; i < scs.getLength(); i++) {
			Node n = scs.item(i);
			if ("complexType".equals(n.getLocalName()) ||
					"simpleType".equals(n.getLocalName())) {
			} else
				continue;

			NamedNodeMap tas = n.getAttributes();
			if (tas != null) {
				Node name = tas.getNamedItem("name");
				if (name != null) {
					String typeName = name.getNodeValue();
					if ("dueDateReasonCodeModifyType".equals(typeName)) {
						System.out.println("cloning: " + typeName);
					}
					if (knownTypes.contains(typeName)) {
						continue;
					}

					if ("dueDateReasonCodeModifyType".equals(typeName)) {
						System.out.println("added");
					}
					knownTypes.add(typeName);
				}
			}

			Node clone = n.cloneNode(true);

			if ("dueDateReasonCodeModifyType".equals(n.getAttributes().getNamedItem("name").getNodeValue())) {
				try {
					System.out.println("  node : " + XMLUtils.formatXML(n));
					System.out.println("  clone: " + XMLUtils.formatXML(clone));
				} catch (Exception e) {}
			}
			tn.getOwnerDocument().adoptNode(clone);
			tn.appendChild(clone);
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public static WSDLSchema clone(WSDLSchema s) {
		// The DOM is copied deeply, but copyParsedItems afterwards makes the original and the copy
		// share the same parsed item objects.
		Node node = s.getNode();
		Node clonedNode = null;
		if (node != null) {
			clonedNode = node.cloneNode(true);
		}
		// Going through this constructor also runs cleanGarbage on the cloned node.
		WSDLSchema ret = new WSDLSchema(s.getSource(), clonedNode);
		ret.setAttributeFormDefault(s.getAttributeFormDefault());
		ret.setElementFormDefault(s.getElementFormDefault());
		ret.setName(s.getName());
		ret.setTargetNamespace(s.getTargetNamespace());

		copyParsedItems(ret, s);
		return ret;
	}

	/**
	 * Attribute groups, attributes and groups are appended even when the target already holds
	 * them.
	 */
	private static void copyParsedItems(WSDLSchema tgt, WSDLSchema src) {
		tgt.getAttributeGroups().addAll(src.getAttributeGroups());
		tgt.getAttributes().addAll(src.getAttributes());
		tgt.getGroups().addAll(src.getGroups());
		// Do not add elements and types blindly - skip those already present in tgt
		addAllUniqueElements(tgt, src);
		addAllUniqueTypes(tgt, src);
	}

	/**
	 * Duplicates are detected by getNamespaceAndName. The target list is re-read for each source
	 * element, so when two source elements share a key, only the first is added.
	 */
	private static void addAllUniqueElements(WSDLSchema tgt, WSDLSchema src) {
		List<WSDLSchemaElement> srcElements = src.getElements();

		for (WSDLSchemaElement se : srcElements) {
			String srcNn = se.getNamespaceAndName();

			boolean conflict = false;

			// check for duplicate element
			List<WSDLSchemaElement> tgtElements = tgt.getElements();
			for (WSDLSchemaElement te : tgtElements) {
				String tgtNn = te.getNamespaceAndName();

				if (StringUtils.isEqual(srcNn, tgtNn)) {
					conflict = true;
					break;
				}
			}

			if (conflict)
				continue;

			tgt.getElements().add(se);
		}
	}

	private static void addAllUniqueTypes(WSDLSchema tgt, WSDLSchema src) {
		List<WSDLSchemaType> srcTypes = src.getTypes();

		for (WSDLSchemaType st : srcTypes) {
			// Types are compared by getName alone, whereas elements are compared by
			// getNamespaceAndName.
			String srcNn = st.getName();

			boolean conflict = false;

			// check for duplicate type
			List<WSDLSchemaType> tgtTypes = tgt.getTypes();
			for (WSDLSchemaType tt : tgtTypes) {
				String tgtNn = tt.getName();

				if (StringUtils.isEqual(srcNn, tgtNn)) {
					conflict = true;
					break;
				}
			}

			if (conflict)
				continue;

			tgt.getTypes().add(st);
		}
	}
}
