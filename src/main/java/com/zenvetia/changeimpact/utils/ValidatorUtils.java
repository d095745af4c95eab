package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
import com.zenvetia.changeimpact.wsdl.payloadgenerator.WSDLMessagePartOrderComparator;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidatorUtils {

	
	/**
	 * For every SOAP binding with style "rpc", builds one schema with an element per operation and
	 * a second element named operation + "Response". Their children are the message parts. The
	 * schema is written to RPCMessages.xsd in the working directory, parsed back, and merged into
	 * uniqueSchemas under the WSDL target namespace. The caller's map is changed in place.
	 */
	public static void makeRPCSchema(WSDL version1, Map<String, WSDLSchema> uniqueSchemas, CustomNamespaceContent namespaces) throws IOException, Exception {
		List<WSDLBinding> bindings = version1.getBindings();
		for (WSDLBinding binding : bindings) {
			WSDLBindingBinding bindingType = binding.getBinding(); //binding type
			if (bindingType instanceof WSDLBindingSoapBinding) {
				WSDLBindingSoapBinding b = (WSDLBindingSoapBinding) bindingType;
				String style = b.getStyle();
				if ("rpc".equals(style)) { //RPC-style means very simple, so we can make a schema
					
					String fileName = "RPCMessages.xsd"; //TODO: make an unique name
					List<WSDLBindingOperation> bindingOperations = binding.getOperations(); //binding operations: Operation, parameterOrder etc
					WSDLNamespaceAndName portType = binding.getPortType(); //port type name (namespace + name)
					List<WSDLPortType> portTypes = version1.getPortTypes();
					//every port type with the right name is converted
					for (WSDLPortType pt : portTypes) {
						// The whole namespace-and-name value must match, not just the local name.
						if (pt.getName().equals(portType)) {
							StringBuilder schemaBuilder = new StringBuilder();
							String tns = version1.getTargetNamespace();
							schemaBuilder.append("<xsd:schema xmlns:tns=\""+tns+"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" attributeFormDefault=\"unqualified\" elementFormDefault=\"qualified\" targetNamespace=\""+tns+"\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
							
							//add other namespaces to the schema
							Map<String, String> allPrefixes = namespaces.getAllPrefixToNamespacePairs();
							for (Map.Entry<String, String> entry : allPrefixes.entrySet()) {
								String key = entry.getKey();
								// The empty default prefix is left out, as are tns, xs and xsd, which
								// the opening tag already declares.
								if (key.isEmpty() || "tns".equals(key) || "xs".equals(key) || "xsd".equals(key))
									continue;
								schemaBuilder.append("\nxmlns:"+key+"=\""+entry.getValue()+"\"");
							}

							
							// The start tag is closed only after all xmlns attributes are
							// appended.
							schemaBuilder.append(">\n");
							
							for (WSDLBindingOperation bindingOp : bindingOperations) {
								List<WSDLPortTypeOperation> portOperations = pt.getOperations();
								//TODO: what to do if there are more port type operations with the same name?
								WSDLPortTypeOperation portOp = null;
								// Only local names are compared. The loop does not stop at the
								// first match, so with duplicate names the last operation wins.
								for (WSDLPortTypeOperation portOpCandidate : portOperations) {
									if (portOpCandidate.getName().getName().equals(bindingOp.getName().getName())) {
										portOp = portOpCandidate;
									}
								}
								
								//generate an XSD element and type with such an element 
								String name = portOp.getName().getName();

								System.out.println("Converting operation "+name);
								schemaBuilder.append("  <xsd:element name=\""+name+"\">\n");
								schemaBuilder.append("    <xsd:complexType>\n");
								schemaBuilder.append("      <xsd:sequence>\n");
								
								WSDLPortTypeOperationIOF input = portOp.getInput();
								WSDLNamespaceAndName inputMessageType = input.getMessage(); //message type
								//find the message with the message-part
								List<WSDLMessage> messages = version1.getMessages();
								for (WSDLMessage msg : messages) {
									if (msg.getName().equals(inputMessageType)) {
										//add the parts to the message
										WSDLBindingOperationIOF.MessageBody body = bindingOp.getInput().getBody();
										// Request elements are limited to the parts named by the
										// binding's soap:body. The response below takes every part
										// of the output message.
										List<WSDLMessagePart> bodyParts = msg.findEffectiveParts(body.getParts());
										
										//order the message parts
										String[] paramsOrder = portOp.getParametersOrder();
										// Without parameterOrder the parts keep their order in the
										// message.
										if (paramsOrder != null) {
											WSDLMessagePartOrderComparator cmp = new WSDLMessagePartOrderComparator(paramsOrder);
											Collections.sort(bodyParts, cmp);
										}

										for (WSDLMessagePart p : bodyParts) {
											String partName = p.getName().getName();
											String partType = p.getType();

											System.out.println("  Name: "+partName+ " Type: "+partType);
											int separatorIndex = partType.indexOf('}');
											if (separatorIndex > 0) {
												String namespace = partType.substring(1, separatorIndex);
												//XML Schema types get the "xsd" prefix, others the prefix declared for their namespace
												String prefix = XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespace) ? "xsd" : namespaces.getPrefix(namespace);
												partType = prefix+":"+partType.substring(separatorIndex+1);
											}
											else {
												partType = "tns:"+partType;
											}

											System.out.println("   +Type: "+partType);
											schemaBuilder.append("        <xsd:element name=\""+partName+"\" type=\""+partType+"\"/>\n");
										}
									}
								}
	
								schemaBuilder.append("      </xsd:sequence>\n");
								schemaBuilder.append("    </xsd:complexType>\n");
								schemaBuilder.append("  </xsd:element>\n");
								schemaBuilder.append("  <xsd:element name=\""+name+"Response\">\n");
								schemaBuilder.append("    <xsd:complexType>\n");
								schemaBuilder.append("      <xsd:sequence>\n");
								
								
								WSDLPortTypeOperationIOF output = portOp.getOutput();
								// A one-way operation has no output; its response element stays empty.
								WSDLNamespaceAndName outputMessageType = output == null ? null : output.getMessage(); //message type
								//find the message with the message-part
								for (WSDLMessage msg : messages) {
									if (msg.getName().equals(outputMessageType)) {
										//add the parts to the message
										List<WSDLMessagePart> parts = msg.getParts();
										for (WSDLMessagePart p : parts) {
											String partName = p.getName().getName();
											String partType = p.getType();

											int separatorIndex = partType.indexOf('}');
											if (separatorIndex > 0) {
												String namespace = partType.substring(1, separatorIndex);
												//XML Schema types get the "xsd" prefix, others the prefix declared for their namespace
												String prefix = XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespace) ? "xsd" : namespaces.getPrefix(namespace);
												partType = prefix+":"+partType.substring(separatorIndex+1);
											}
											else {
												partType = "tns:"+partType;
											}

											schemaBuilder.append("        <xsd:element name=\""+partName+"\" type=\""+partType+"\"/>\n");
										}
									}
								}
	
								schemaBuilder.append("      </xsd:sequence>\n");
								schemaBuilder.append("    </xsd:complexType>\n");
								schemaBuilder.append("  </xsd:element>\n");
							}
							schemaBuilder.append("</xsd:schema>\n");
							
							//save the gathered information to a file
							System.out.println("  Saving as "+fileName);
							
							// Every matching port type writes the same file name, so each schema
							// must be parsed right after writing, before the next iteration
							// overwrites it.
							File schemaFile = new File(fileName);
							try (FileWriter writer = new FileWriter(schemaFile)) {
								writer.write(schemaBuilder.toString());
							}
							
							UploadedFile uploadedFile = new UploadedFile(schemaFile, schemaFile.getName());
							WSDLSchema parsedSchema = SchemaUtils.parseFromFile(schemaFile, uploadedFile, null);
							
							// The RPC elements join any schema already collected for the same
							// target namespace, so that namespace still yields a single source in
							// buildValidator.
							WSDLSchema uniqueSchema = uniqueSchemas.get(tns);
							if (uniqueSchema != null) {
								WSDLSchema.merge(uniqueSchema, parsedSchema);
								System.out.println("Merged schemas for TNS \""+ tns + "\" + " +parsedSchema.getSource().getFileNameForUser());
							} else {
								uniqueSchema = WSDLSchema.clone(parsedSchema);
								uniqueSchemas.put(tns, uniqueSchema);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Schemas are grouped by target namespace, and those sharing one are merged. Each group is
	 * saved to a file named after its namespace, and all of them are compiled into one Schema for
	 * validation.
	 */
	public static Validator buildValidator(WSDL version1) throws Exception {
		List<Source> sources = new ArrayList<Source>();
		
		//Prepare the list of unique, parsed schemas
		Set<WSDLSchema> usedSchemas = version1.getAvailableSchemas();
		Map<String, WSDLSchema> uniqueSchemas = new HashMap<String, WSDLSchema>();
		for (WSDLSchema schema : usedSchemas) {
			String tns = schema.getTargetNamespace();
			WSDLSchema uniqueSchema = uniqueSchemas.get(tns);
			if (uniqueSchema != null) {
				System.out.println("\n"+"Merging schemas for TNS \""+ tns + "\" from " +schema.getSource().getFileNameForUser());
				WSDLSchema.merge(uniqueSchema, schema);
				System.out.println("Merged schemas for TNS \""+ tns + "\" from " +schema.getSource().getFileNameForUser());
			} else {
				// The first schema for a namespace is stored as a clone. Later ones are merged
				// into that clone.
				uniqueSchema = WSDLSchema.clone(schema);
				System.out.println("Putting schemas for TNS \""+ tns + "\" from " +schema.getSource().getFileNameForUser());
				uniqueSchemas.put(tns, uniqueSchema);
			}
		}
		CustomNamespaceContent namespaces = version1.getNamespaces();

		//If there are any RPC-style operations, this function will make an XSD file for them
		makeRPCSchema(version1, uniqueSchemas, namespaces);
		
		for (String tns : uniqueSchemas.keySet()) {
			WSDLSchema uniqueSchema = uniqueSchemas.get(tns);
			System.out.println("Saving schema for TNS \""+ tns + "\"");
			String formatted = uniqueSchema.format(); //format to a string
			// A namespace whose schema cannot be formatted contributes no source to the validator.
			if (formatted == null)
				continue; //skip the schemas that cannot be formatted
			String fileName = WSDLSchema.namespaceToUniqueFileName(tns);
			System.out.println("  Saving as "+fileName);
			//Save the unique schemas to own new files
			File schemaFile = new File(fileName);
			try (FileWriter writer = new FileWriter(schemaFile)) {
				writer.write(formatted);
			}
			//and make a source out of it
			Reader reader = new FileReader(schemaFile);
			StreamSource streamSource = new StreamSource(reader);
			sources.add(streamSource);
		}

		System.out.println("Sources: "+sources);
		SchemaFactory factory;
		Schema schema = null;
		try {
			factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schema = factory.newSchema(sources.toArray(new Source[0]));
		} catch (SAXParseException ex) {
			System.err.println("Error: "+ex.getPublicId()+" "+ex.getSystemId()+" "+ex.getLineNumber()+" "+ex.getColumnNumber()+" "+ex.getMessage());
			throw ex;
		} finally {
			// The factory stops at the first failing schema and leaves the other readers open.
			for (Source source : sources) ((StreamSource) source).getReader().close();
		}
		
  	  	return schema.newValidator();
	}
	
	/**
	 * Writes the full request to payloadFile, but validates only the top payload element, through
	 * payload-top-element.xml. That file is overwritten on every call.
	 */
	public static void validatePayload(javax.xml.validation.Validator val, Document req, File payloadFile) throws Exception, SAXException, IOException {
  	  	String xml = XMLUtils.formatXML(req);
  	  	// Element ids are stripped from both the saved request and the validated element.
  	  	xml = DiffUtils.removeWsdldiffElementIds(xml);
  	  	
  	  	try (Writer writer = new FileWriter(payloadFile)) { //TODO: remove hierarchy in payload file name
  	  		writer.write(xml);
  	  	}

  	  	//find the service payload in the request
  	  	Node node = XMLUtils.findTopPayloadElement(req);
  	  	String xmlNode = XMLUtils.formatXML(node);
  	  	xmlNode = DiffUtils.removeWsdldiffElementIds(xmlNode);
  	  	
  	  	File payloadTopFile = new File("payload-top-element.xml");
  	  	try (Writer writer = new FileWriter(payloadTopFile)) {
  	  		writer.write(xmlNode);
  	  	}

  	  	Source payloadSource = new StreamSource(payloadTopFile);
  	  	try {
  	  		val.validate(payloadSource);
  	  	} catch (SAXParseException spe) {
  	  		String err = "VALIDATION ERROR: line: " + spe.getLineNumber() + " column: " + spe.getColumnNumber() + " " + spe.getMessage();
  	  		System.out.println(err);
  	  		throw new RuntimeException(err, spe);
  	  	}
	}
}
