/*
 * Turns uploaded files into parsed WSDL models. Each file is read as text, parsed as XML and
 * sorted by document type into WSDLs and schemas, and any file that fails is recorded instead. All
 * schemas are parsed first, then each WSDL is parsed with every schema and every other WSDL
 * offered to its parser. WSDLs that another WSDL reports using are dropped, and the file-level
 * errors are copied onto each WSDL that remains.
 */
package com.zenvetia.changeimpact.wsdl.parser;

import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLDefaultErrorReporter;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WSDLParserUtils {
    
    /**
     * Returns only the WSDLs that no other uploaded WSDL lists as used; for example, if A.wsdl's
     * used WSDLs contain B.wsdl, the result holds A and not B. Schemas never appear in the result,
     * and an empty list gives an empty set.
     */
    public static Set<WSDL> parseAllFiles(List<UploadedFile> uploadedFiles) throws Exception{
        WSDLDefaultErrorReporter errorReporter=new WSDLDefaultErrorReporter();
        // Files that cannot be read as a WSDL or a schema; their errors go to every returned WSDL.
        WSDLDefaultErrorReporter fileErrors=new WSDLDefaultErrorReporter();
        
        Set<WSDL> wsdls=new HashSet<>();
        Set<WSDLSchema> schemas=new HashSet<>();
        
        for (com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile uf : uploadedFiles) {
            Document doc = null;
            String fileAsString = com.zenvetia.changeimpact.utils.FileUtils.loadFileIntoString(uf.getFileOnDisk());
            
            // A new list for each file, so a failed file's message holds only that file's SAX
            // errors.
            List<String> errors=new ArrayList<>();
            try {
                doc = com.zenvetia.changeimpact.utils.XMLUtils.parseXML(fileAsString, new ErrorHandler() {
                    @Override
                    public void warning(SAXParseException exception) throws SAXException {

                    }

                    @Override
                    public void fatalError(SAXParseException exception) throws SAXException {
                        errors.add(exception.getMessage());
                    }

                    @Override
                    public void error(SAXParseException exception) throws SAXException {
                        errors.add(exception.getMessage());
                    }
                });
                
        
                UploadedFile.FileType fileType = com.zenvetia.changeimpact.utils.XMLUtils.getDocType(doc);
                // This exception is caught by the catch below, so a WSDL 2.0 file is skipped and
                // reported, the same as any file that fails to parse.
                if(UploadedFile.FileType.WSDL20.equals(fileType)){
                    throw new RuntimeException("WSDL 2.0 is not supported yet");
                }
                else if(UploadedFile.FileType.SCHEMA.equals(fileType)){
                    WSDLSchema s=new WSDLSchema(uf, com.zenvetia.changeimpact.utils.XMLUtils.getFirstElementChild(doc));
                    schemas.add(s);
                }
                else if(UploadedFile.FileType.WSDL.equals(fileType)){
                    WSDL w=new WSDL(uf, com.zenvetia.changeimpact.utils.XMLUtils.getFirstElementChild(doc));
                    wsdls.add(w);
                }
            }
            catch (Exception e) {
                // When the handler caught errors they are joined with spaces to form the message;
                // otherwise the exception's own message is used, as for the WSDL 2.0 rejection. A
                // document of any other type matches none of the branches, so it is neither kept
                // nor reported.
                fileErrors.report(ErrorType.CANT_PARSE, uf.getFileNameForUser(), errors.isEmpty() ? e.getMessage() : String.join(" ", errors));
            }
        } //All file loop
        
        //2 passes, parse schemas first
        schemas.stream().forEach(s -> {
            Log.info("Parsing schema with tns "+s.getTargetNamespace());
            com.zenvetia.changeimpact.utils.SchemaUtils.parseSchema(s, errorReporter);
        });
        
        // WSDLs are parsed in parallel, each with its own parser; this step only reads the wsdls
        // and schemas sets.
        wsdls.parallelStream().forEach(w -> {
            Log.info("Parsing WSDL with tns "+w.getTargetNamespace());
            WSDLParser p=new WSDLParser(w);
            schemas.stream().forEach(s -> p.addAvailableSchema(s));
            // The comparison is by identity, so a WSDL is never offered to its own parser.
            wsdls.stream().filter(w2 -> w2!=w).forEach(w2 -> p.addAvailableWsdl(w2));
            p.parse();
        });
        
        Set<WSDL> toRemove=new HashSet<>();
        wsdls.stream().forEach(w -> toRemove.addAll(w.getUsedWsdls()));
        wsdls.removeAll(toRemove);
        // Every remaining WSDL gets a copy of each file-level error.
        wsdls.forEach(w -> fileErrors.getErrors().forEach(e -> w.getErrorReporter().report(e.type, e.path, e.message)));
        
        return wsdls;
    }
}
