/*
 * Static helpers that parse XML text or files into namespace-aware DOM trees, serialize trees back
 * to indented text, and search or edit them for WSDL 1.1, WSDL 2.0 and XML Schema processing.
 * Parsing turns off external entity and external DTD loading and wraps parse failures in
 * RuntimeException after logging them. The lookup methods scan either direct children or the whole
 * subtree in document order, and most return null or an empty list when given null. The namespace
 * methods either record xmlns declarations into an entity's namespace context or use that context
 * to rewrite QName-valued attributes into {namespace}local form. The class holds no state, and the
 * namespace context is passed down the recursion by argument.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdldiff.Context;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.ByteOrderMark;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * Stateless holder of static methods; every method works only on the nodes, strings or model
 * objects passed to it.
 */
public class XMLUtils
{

    /**
     * Round-trips text through a DOM with no error handler. The result is indented by two spaces
     * and has no XML declaration, because formatXML is called without a version.
     */
    public static String reformatXml(String xml) throws Exception
    {
        return formatXML(parseXML(xml, null));
    }

    /**
     * A null errorHandler leaves the builder's default handler in place. A leading byte order mark
     * is removed before parsing. Any parse failure is logged together with the full input text and
     * rethrown unchecked, so callers get a RuntimeException rather than a checked SAX exception.
     */
    public static Document parseXML(String xml, ErrorHandler errorHandler) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true); // never forget this!
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        if (errorHandler != null)
        {
            db.setErrorHandler(errorHandler);
        }

        // The BOM is a single char at the start of the already decoded string, and it has to go
        // before the parser sees text ahead of the XML declaration.
        xml = removeBOM(xml);

        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xml));

        try
        {
            return db.parse(inputSource);
        } catch (Exception ex)
        {
            Log.error("Failed to parse " + xml, ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Same factory setup as the string overload, but the file is read through a FileReader and no
     * BOM stripping or error handler is applied. Failures are logged with the file and rethrown as
     * RuntimeException.
     */
    public static Document parseXML(File fileXml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true); // never forget this!
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new FileReader(fileXml));

        try
        {
            return db.parse(inputSource);
        } catch (Exception ex)
        {
            Log.error("Failed to parse " + fileXml, ex);
            throw new RuntimeException(ex);
        }

    }

    public static String removeBOM(String xml)
    {
        if (xml == null)
        {
            return xml;
        }
        if (xml.length() >= 1)
        {
            int firstChar = xml.charAt(0);
            if (firstChar == ByteOrderMark.UTF_BOM)
            {
                return xml.substring(1);
            }
        }
        return xml;
    }

    /**
     * A null version gives output without an XML declaration. A non-null version writes a
     * declaration carrying that version. A null node yields null instead of an exception.
     */
    public static String formatXML(Node xml, String version) throws Exception
    {
        if (xml == null)
        {
            return null;
        }

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        if (version == null)
        {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        } else
        {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.VERSION, version);
        }
        // The resolver prints each requested href and base to standard output and returns null,
        // which under JAXP lets the processor fall back to its own resolution.
        transformer.setURIResolver(new URIResolver() {
            @Override
            public Source resolve(String href, String base) throws TransformerException
            {
                System.out.println("href=[" + href + "] base=[" + base + "]");
                return null;
            }
        });
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This Xalan output property sets the indent width; an indent of yes alone would not fix
        // how many spaces each level gets.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(xml), new StreamResult(writer));
        String s = writer.toString();

        // Remove indentation from comments
        String split[] = s.split("[\\n\\r]+\\s+\\<\\!\\-\\-\\[");
        StringBuilder sb = new StringBuilder();
        for (String part : split)
        {
            // The split consumed the "<!--[" marker, so it is put back between parts but not in
            // front of the first one.
            if (sb.length() > 0)
            {
                sb.append(" ");
                sb.append("<!--[");
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String formatXML(Node xml) throws Exception
    {
        return formatXML(xml, null);
    }

    /**
     * Writes the document without a declaration and with two-space indentation. Unlike formatXML,
     * it does not join indented comments onto the previous line. The writer is closed when the try
     * block exits, even if the transform throws.
     */
    public static void saveXML(Document xml, File out) throws Exception
    {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();

        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        try (FileWriter writer = new FileWriter(out))
        {
            transformer.transform(new DOMSource(xml), new StreamResult(writer));
        }
    }

    // Finds elements at any depth
    public static List<Node> findAllDeep(Node top, String ns, String localName) throws Exception
    {
        List<Node> nodes = new ArrayList<>();
        if (top != null)
        {
            // The recursive walk checks the start node itself first and then its descendants
            // depth-first, so matches come out in document order and include top when it matches.
            findAllDeep(nodes, top, ns, localName);
        }
        return nodes;
    }

    private static void findAllDeep(List<Node> nodes, Node node, String ns, String localName)
    {
        // localName and ns must be non-null. Text and other non-namespaced nodes return a null
        // local name, which never equals a string, so they are skipped without error.
        if (localName.equals(node.getLocalName()) && ns.equals(node.getNamespaceURI()))
        {
            nodes.add(node);
        }

        NodeList cns = node.getChildNodes();
        if (cns == null)
        {
            return;
        }

        for (int i = 0; i < cns.getLength(); i++)
        {
            Node item = cns.item(i);
            findAllDeep(nodes, item, ns, localName);
        }
    }

    /**
     * Matches on local name only, in any namespace. Unlike the namespaced overload there is no
     * null guard, so top must not be null.
     */
    public static List<Node> findAllDeep(Node top, String localName) throws Exception
    {
        List<Node> nodes = new ArrayList<>();

        _findAllDeep(nodes, top, localName);
        return nodes;
    }

    private static void _findAllDeep(List<Node> nodes, Node node, String localName)
    {
        if (localName.equals(node.getLocalName()))
        {
            nodes.add(node);
        }

        NodeList cns = node.getChildNodes();
        if (cns == null)
        {
            return;
        }

        for (int i = 0; i < cns.getLength(); i++)
        {
            Node item = cns.item(i);
            _findAllDeep(nodes, item, localName);
        }
    }

    /**
     * Returns the first child that is an element, skipping text, comments and processing
     * instructions. It is null for a null node or when the node has no element children. On a
     * Document node this gives the root element.
     */
    public static Node getFirstElementChild(Node node)
    {
        if (node == null)
        {
            return null;
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Scans direct children only. When no child matches, the loop runs child down to null, so the
     * final return gives null. namespace must be non-null, and each element child must have a
     * local name, as elements from a namespace-aware parse do.
     */
    public static Node getFirstElementChildWithQName(Node node, String namespace, String name)
    {
        if (node == null)
        {
            return null;
        }
        Node child = node.getFirstChild();
        if (child == null)
        {
            return null;
        }
        for (; child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                if (child.getLocalName().equals(name) && namespace.equals(child.getNamespaceURI()))
                {
                    return child;
                }
            }
        }
        return child;
    }

    /**
     * Same scan as the QName version but ignores the namespace, so for example both SOAP 1.1 and
     * SOAP 1.2 "Body" elements match. A miss returns null once the loop has run past the last
     * child.
     */
    public static Node getFirstElementChildWithLocalName(Node node, String name)
    {
        if (node == null)
        {
            return null;
        }
        Node firstChild = node.getFirstChild();
        if (firstChild == null)
        {
            return null;
        }
        for (; firstChild != null; firstChild = firstChild.getNextSibling())
        {
            if (firstChild.getNodeType() == Node.ELEMENT_NODE)
            {
                if (firstChild.getLocalName().equals(name))
                {
                    return firstChild;
                }
            }
        }
        return firstChild;
    }

    /**
     * getNamedItem matches the qualified name as written, so "xmlns:tns" finds that declaration,
     * while "type" does not find a prefixed "x:type". Nodes without attributes, such as text
     * nodes, give null.
     */
    public static String getAttributeValue(Node node, String name)
    {
        if (node == null)
        {
            return null;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
        {
            Node namedItem = attrs.getNamedItem(name);
            if (namedItem == null)
            {
                return null;
            }
            return namedItem.getNodeValue();
        }
        return null;
    }

    /**
     * Looks the attribute up by namespace URI and local name, so the prefix used in the document
     * does not matter.
     */
    public static String getAttributeValue(Node node, String namespace, String name)
    {
        if (node == null)
        {
            return null;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
        {
            Node namedItem = attrs.getNamedItemNS(namespace, name);
            if (namedItem == null)
            {
                return null;
            }
            return namedItem.getNodeValue();
        }
        return null;
    }

    /**
     * Reads only the declarations on this one node, not those inherited from ancestors. The result
     * maps prefix to URI, with the default namespace stored under the empty string, so
     * xmlns:tns="urn:a" gives tns to urn:a. A null node yields an empty map.
     */
    public static Map<String, String> getNamespaces(Node schema)
    {
        Map<String, String> nss = new HashMap<>();
        if (schema == null)
        {
            return nss;
        }
        NamedNodeMap attrs = schema.getAttributes();
        if (attrs != null)
        {
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node attr = attrs.item(i);
                String prefix = attr.getNodeName();
                String value = attr.getNodeValue();
                if (prefix.startsWith("xmlns"))
                {
                    if (prefix.startsWith("xmlns:"))
                    {
                        prefix = prefix.substring(6);
                    } else
                    {
                        prefix = "";
                    }
                    nss.put(prefix, value);
                }
            }
        }
        return nss;
    }

    /**
     * Every direct element child, in document order.
     */
    public static List<Node> getChildrenElements(Node node)
    {
        return getChildrenElements(node, null);
    }

    /**
     * A null localName selects every element child. Otherwise only direct children with that local
     * name are kept, whatever their namespace.
     */
    public static List<Node> getChildrenElements(Node parent, String localName)
    {
        ArrayList<Node> ret = new ArrayList<>();
        if (parent == null)
        {
            return ret;
        }
        Node c = parent.getFirstChild();
        if (c == null)
        {
            return ret;
        }
        for (; c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                if (localName != null)
                {
                    if (localName.equals(c.getLocalName()))
                    {
                        ret.add(c);
                    }
                } else
                {
                    ret.add(c);
                }
            }
        }

        return ret;
    }

    /**
     * ns is only consulted when localName is non-null, and it must then be non-null too. With a
     * null localName every element child is returned and ns is ignored.
     */
    public static List<Node> getChildrenElements(Node parent, String ns, String localName)
    {
        ArrayList<Node> ret = new ArrayList<>();
        if (parent == null)
        {
            return ret;
        }
        Node c = parent.getFirstChild();
        if (c == null)
        {
            return ret;
        }
        for (; c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                if (localName != null)
                {
                    if (localName.equals(c.getLocalName()) && ns.equals(c.getNamespaceURI()))
                    {
                        ret.add(c);
                    }
                } else
                {
                    ret.add(c);
                }
            }
        }

        return ret;
    }

    /**
     * Starts the rewrite from the namespace context already held by the entity.
     */
    public static void convertAttributePrefixesIntoNamespaces(_WSDLEntity entity, Node node, IErrorReporter errorReporter)
    {
        convertAttributePrefixesIntoNamespaces(entity, node, entity.getNamespaces(), errorReporter);
    }

    /**
     * Rewrites QName-valued attributes of this element and every element below it in place. Each
     * element works on a clone of the context it inherits, so a declaration made on one element
     * reaches its descendants but never its siblings or ancestors, and the caller's context is
     * left unchanged.
     */
    public static void convertAttributePrefixesIntoNamespaces(_WSDLEntity entity, Node node, CustomNamespaceContent namespaces,
            IErrorReporter errorReporter)
    {
        if (node == null)
        {
            return;
        }

        CustomNamespaceContent localNs = namespaces.clone();

        // Added after cloning so that xml-prefixed values resolve even when the entity's context
        // never declared that prefix.
        localNs.addNamespace("xml", "http://www.w3.org/XML/1998/namespace");

        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
        {
            // Collect namespaces
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node attr = attrs.item(i);
                String name = attr.getNodeName();
                if (name.startsWith("xmlns:") || name.equals("xmlns"))
                {
                    String prefix = name.equals("xmlns") ? "" : name.substring("xmlns:".length());
                    String ns = attr.getNodeValue();
                    localNs.addNamespace(prefix, ns);
                }
            }

            // Resolve namespaces into {namespace}local-name form
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node attr = attrs.item(i);
                String name = attr.getNodeName();

                // Skip xmlns
                if (name.startsWith("xmlns"))
                {
                    continue;
                }

                // xs:union memberTypes holds a whitespace-separated list of QNames, so each entry
                // is resolved on its own rather than the value being treated as one QName.
                if ("memberTypes".equals(name) && "union".equals(node.getLocalName())
                        && "http://www.w3.org/2001/XMLSchema".equals(node.getNamespaceURI()))
                {
                    String val = attr.getNodeValue();
                    String resolvedVal = resolveQNamesList(localNs, val);
                    attr.setNodeValue(resolvedVal);
                } else if ("parts".equals(name) && "fault".equals(node.getLocalName())
                        && "http://schemas.xmlsoap.org/wsdl/soap/".equals(node.getNamespaceURI()))
                {
                    String val = attr.getNodeValue();
                    val = resolveQNamesList(localNs, val);
                    attr.setNodeValue(val);
                } else
                {
                    // Only the listed element and attribute pairs hold QNames; every other
                    // attribute is left as it is. The pair is matched on the element's local name
                    // alone, so for example "part/@element" applies to a part element in any
                    // namespace.
                    String elat = node.getLocalName() + "/@" + name;
                    if (!(elat.equals("element/@type") ||
                            elat.equals("attribute/@type") ||
                            elat.equals("restriction/@base") ||
                            elat.equals("extension/@base") ||
                            elat.equals("element/@ref") ||
                            elat.equals("element/@type") ||
                            elat.equals("list/@itemType") ||
                            elat.equals("attributeGroup/@ref") ||
                            elat.equals("attribute/@ref") ||
                            elat.equals("group/@ref") ||
                            elat.equals("part/@element") ||
                            elat.equals("part/@type") ||
                            elat.equals("input/@message") ||
                            elat.equals("output/@message") ||
                            elat.equals("header/@message") ||
                            elat.equals("headerfault/@message") ||
                            elat.equals("fault/@message") ||
                            elat.equals("binding/@type") ||
                            elat.equals("port/@binding")
                    ))
                    {
                        continue;
                    }

                    // These attributes can have values in form {namespace}name
                    // or have prefix in form prefix:name
                    // or even have non-prefixed local names which use default
                    // namespace

                    String val = attr.getNodeValue();
                    // Splitting at the first colon only keeps any later colons in the local part.
                    String[] prefixValue = val.split(":", 2);
                    // A value already in {namespace}name form is left as it is, even when its
                    // namespace holds a colon.
                    if (prefixValue.length == 2 && !val.startsWith("{"))
                    {
                        // Example: with tns mapped to urn:a, type="tns:Foo" becomes "{urn:a}Foo".
                        String nsUri = localNs.getNamespaceURI(prefixValue[0]);
                        if (nsUri != null)
                        {
                            String newValue = "{" + nsUri + "}" + prefixValue[1];
                            attr.setNodeValue(newValue);
                            continue;
                        } else if ("xml".equals(prefixValue[0]))
                        {
                            String newValue = "{http://www.w3.org/XML/1998/namespace}" + prefixValue[1];
                            attr.setNodeValue(newValue);
                            continue;
                        } else
                        {
                            // An unknown prefix is reported and the attribute keeps its prefixed
                            // value, so later readers may still see prefix:name text.
                            errorReporter.report(ErrorType.CANNOT_RESOLVE_NAMESPACE_PREFIX, val);
                            continue;
                        }
                    } else
                    {
                        // Already braced, or prefixValue.length = 1, so its just
                        // the local part with default NS
                        String defaultNs = localNs.getNamespaceURI("");
                        // Braced values such as "{urn:x}Foo" are already resolved and stay as they
                        // are.
                        if (val.startsWith("{"))
                        {
                            continue;
                        } else
                        {
                            if (defaultNs != null)
                            {
                                // An unprefixed value takes the default namespace, so "Foo" with
                                // default urn:d becomes "{urn:d}Foo".
                                String newValue = "{" + defaultNs + "}" + val;
                                attr.setNodeValue(newValue);
                                continue;
                            } else
                            {
                                // With no default namespace the value gets an empty namespace in
                                // braces, "{}Foo", so every rewritten value has the braced form.
                                String newValue = "{}" + val;
                                attr.setNodeValue(newValue);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // END attrs != null

        NodeList cns = node.getChildNodes();
        if (cns != null)
        {
            // Only element children carry attributes worth rewriting, and each child gets this
            // element's context, extended by its own declarations.
            for (int i = 0; i < cns.getLength(); i++)
            {
                Node item = cns.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE)
                {
                    convertAttributePrefixesIntoNamespaces(entity, item, localNs, errorReporter);
                }
            }
        }
    }

    private static String resolveQNamesList(CustomNamespaceContent localNs, String val)
    {
        StringBuilder sb = new StringBuilder();
        String[] qnames = val.trim().split("\\s+");
        for (String qname : qnames)
        {
            String[] prefixValue = qname.split(":", 2);
            String nsUri = localNs.getNamespaceURI(prefixValue.length == 2 ? prefixValue[0] : "");
            String typeName = prefixValue.length == 2 ? prefixValue[1] : prefixValue[0];
            if (nsUri != null)
            {
                String newValue = "{" + nsUri + "}" + typeName;
                if (sb.length() > 0)
                {
                    sb.append(" ");
                }
                sb.append(newValue);
            } else
            {
                if (sb.length() > 0)
                {
                    sb.append(" ");
                }
                sb.append(typeName);
            }
        }
        return sb.toString();
    }

    /**
     * Classifies the document by its root element alone, testing in order for WSDL 1.1
     * definitions, WSDL 2.0 description and XML Schema schema. Anything else, including a document
     * with no root element, is UNKNOWN.
     */
    public static UploadedFile.FileType getDocType(Document doc)
    {
        UploadedFile.FileType fileType = UploadedFile.FileType.UNKNOWN;
        Node definitions = getFirstElementChildWithQName(doc, "http://schemas.xmlsoap.org/wsdl/", "definitions");
        if (definitions != null)
        {
            fileType = UploadedFile.FileType.WSDL;
        } else
        {
            Node description = getFirstElementChildWithQName(doc, "http://www.w3.org/ns/wsdl", "description");
            if (description != null)
            {
                fileType = UploadedFile.FileType.WSDL20;
            } else
            {
                Node schema = getFirstElementChildWithQName(doc, "http://www.w3.org/2001/XMLSchema", "schema");
                if (schema != null)
                {
                    fileType = UploadedFile.FileType.SCHEMA;
                }
            }
        }

        return fileType;
    }

    /**
     * Builds a schema element that is not in any schema: it takes the message part's namespace and
     * name and has the context's type as its type. The form comes from elementFormDefault of the
     * schema that defines the type, and stays unset when no such schema is found.
     * context.messagePart, context.type and context.wsdl must all be set.
     */
    public static WSDLSchemaElement makeEphimeralElementFromType(Context context)
    {
        WSDLSchemaElement element = new WSDLSchemaElement();
        WSDLNamespaceAndName partName = context.messagePart.getName();
        element.setNamespace(partName.getNamespace());
        element.setName(partName.getName());
        element.setType(context.type.getNamespaceAndName());

        WSDLNamespaceAndName typeNSN = context.type.getNamespaceAndName();

        WSDLSchema schema = context.wsdl.findSchema(typeNSN);
        if (schema != null)
        {
            element.setForm(schema.getElementFormDefault());
        }
        return element;
    }

    public static String getEffectiveStyle(WSDLBindingBinding binding, WSDLBindingOperation bop)
    {
        // An operation-level rpc style overrides the binding. Any other operation style, including
        // document, falls through to the binding's style.
        if (StringUtils.isEqual("rpc", bop.getStyle()))
        {
            return "rpc";
        }
        if (binding instanceof WSDLBindingSoapBinding)
        {
            WSDLBindingSoapBinding soapBinding = (WSDLBindingSoapBinding) binding;
            return soapBinding.getStyle();
        }
        // Non-SOAP bindings have no style here, so callers must handle null.
        return null;
    }

    /**
     * child must be an Element and parent must have attributes, because both are used without null
     * checks. Declarations the child already makes are kept, so the child's own prefixes win over
     * the parent's.
     */
    public static void pushNamespacesToChild(Node parent, Node child, String targetNamespace)
    {
        Element childElement = (Element) child;
        NamedNodeMap attrs = parent.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node attr = attrs.item(i);
            String name = attr.getNodeName();
            if (name.startsWith("xmlns:") || name.equals("xmlns"))
            {
                String childVal = XMLUtils.getAttributeValue(child, name);
                String attrVal = attr.getNodeValue();
                if (childVal == null)
                {
                    childElement.setAttribute(name, attrVal);
                }
            }
        }

        // A name without a brace is qualified with targetNamespace, so name="Foo" with urn:a
        // becomes "{urn:a}Foo". A name that already has a brace is left as it is. A null
        // targetNamespace would give the text "{null}Foo".
        String nodeName = XMLUtils.getAttributeValue(child, "name");
        if (nodeName != null)
        {
            int firstB = nodeName.indexOf("{");
            if (firstB < 0)
            {
                nodeName = "{" + targetNamespace + "}" + nodeName;
                childElement.setAttribute("name", nodeName);
            }
        }
    }

    /**
     * Adds this node's own declarations to the entity's namespace context without recursing.
     * "xmlns:tns" registers prefix tns, and a bare "xmlns" registers the default namespace under
     * the empty string. Calling it again for the same prefix passes the new value to addNamespace.
     */
    public static void parseNamespaces(_WSDLEntity entity, Node node)
    {
        if (node == null)
        {
            return;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
        {
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node attr = attrs.item(i);
                String name = attr.getNodeName();
                String val = attr.getNodeValue();
                if (name.startsWith("xmlns"))
                {
                    // The limit of 2 keeps any further colons inside the prefix part.
                    String[] parts = name.split(":", 2);
                    if (parts.length > 1)
                    {
                        entity.getNamespaces().addNamespace(parts[1], val);
                    } else
                    {
                        entity.getNamespaces().addNamespace("", val);
                    }
                }
            }
        }
    }

    /**
     * Unlike formatXML, this keeps the transformer's default XML declaration and does not move
     * comments onto the previous line.
     */
    public static String prettyPrint(Document doc) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);

        return result.getWriter().toString();
    }

    /**
     * Returns the largest id attribute made only of ASCII digits anywhere under the root element,
     * or null when there is none. Example: ids "3", "x7" and "12" give 12, because "x7" fails the
     * digit pattern.
     */
    public static Integer findMaxNumericID(Document doc)
    {
        Element el = doc.getDocumentElement();
        return findMaxNumericID(el, null);
    }

    /**
     * Children are visited first and the running maximum is passed through every call, so the
     * result covers the whole subtree. A digit string too long for an int makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static Integer findMaxNumericID(Element el, Integer maxSoFar)
    {
        NodeList cns = el.getChildNodes();
        for (int i = 0; i < cns.getLength(); i++)
        {
            Node item = cns.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE)
            {
                maxSoFar = findMaxNumericID((Element) item, maxSoFar);
            }
        }
        String id = el.getAttribute("id");
        // An absent attribute, and any value with a sign, space or letter, fails the pattern, so
        // only plain non-negative digit strings count.
        if (id != null && id.matches("[0-9]+"))
        {
            int intId = Integer.parseInt(id);
            if (maxSoFar == null)
            {
                return intId;
            } else if (intId > maxSoFar)
            {
                return intId;
            } else
            {
                return maxSoFar;
            }
        }
        return maxSoFar;
    }

    /**
     * Walks root, then the first child named Body in any namespace, then its first element. A
     * missing Body or an empty Body both lead to the exception, since the lookups return null for
     * a null node.
     */
    public static Node findTopPayloadElement(Document doc)
    {
        Node envelope = getFirstElementChild(doc);
        Node body = getFirstElementChildWithLocalName(envelope, "Body");
        Node top = getFirstElementChild(body);
        if (top == null)
        {
            throw new RuntimeException("No payload: " + doc);
        }
        // A SOAP 1.1 Fault is unwrapped to the first element inside its lowercase "detail", a SOAP
        // 1.2 Fault to the one inside its "Detail". A Fault without detail, or with an empty
        // detail, gives null.
        boolean soap12 = "http://www.w3.org/2003/05/soap-envelope".equals(top.getNamespaceURI());
        if ((soap12 || "http://schemas.xmlsoap.org/soap/envelope/".equals(top.getNamespaceURI())) && "Fault".equals(top.getLocalName()))
        {
            Node detail = XMLUtils.getFirstElementChildWithLocalName(top, soap12 ? "Detail" : "detail");
            if (detail == null)
            {
                return null;
            }
            top = getFirstElementChild(detail);
        }
        return top;
    }

}
