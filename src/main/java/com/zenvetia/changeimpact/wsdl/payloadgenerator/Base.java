/*
 * Generates and checks sample SOAP payloads for a WSDL. validateAllOperations walks the WSDL's
 * bindings twice. The first pass writes the request, response and fault payload of each operation
 * of each SOAP binding to files under the given directory. The second pass generates them again,
 * validates each one against a validator built from the WSDL together with its saved file, and,
 * for quick generations, generates once more to compare. validateStableGeneration does that
 * comparison and calls fail on any difference.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base class for WSDLDiff related activity
 */
public class Base extends com.zenvetia.changeimpact.Base{

    protected int n=1;

    /**
     * Generates and saves the payloads of all SOAP operations, then validates them and checks that generation is stable
     */
    protected void validateAllOperations(WSDL wsdl, File baseDir) throws IOException, SAXException, Exception{
        List<WSDLBinding> bindings = wsdl.getBindings();
        binding:for (WSDLBinding b : bindings) {
            WSDLBindingBinding bindingType = b.getBinding();
            // The empty branch keeps SOAP bindings; every other binding type moves on to the next
            // binding.
            if(bindingType instanceof WSDLBindingSoapBinding){

            }
            else{
                continue binding;
            }                
            List<WSDLBindingOperation> ops = b.getOperations();
            operation:for (WSDLBindingOperation op : ops) {
                // Each operation gets its own generator, which its request, response and fault
                // share; in the second pass the regenerations use it too.
                WSDLPayloadGenerator gen = new WSDLPayloadGenerator(wsdl);
                gen.setTolerableTime(60000);
                gen.setTolerableDepth(100);
                {
                    System.out.println("Saving "+op.getName().getName()+".req");
                    // The third argument picks the message: INPUT for the request, OUTPUT for the
                    // response and FAULT for the fault.
                    Document req=gen.generatePayload(b.getName(), op.getName(), "INPUT");
                    if(null!=req){
                        // File names take the binding's and the operation's names, so two SOAP
                        // bindings with an operation of the same name keep files of their own.
                        File reqFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".req");
                        try(FileWriter fw=new FileWriter(reqFile)){
                            // Formatting and then removing element ids gives the same text form
                            // that validateStableGeneration compares.
                            String retXml = com.zenvetia.changeimpact.utils.XMLUtils.formatXML(req);
                            retXml=com.zenvetia.changeimpact.utils.DiffUtils.removeWsdldiffElementIds(retXml);
                            fw.write(retXml);
                        }
                        System.out.println("Saved "+op.getName().getName()+".req");
                    }
                }
                {
                    System.out.println("Saving "+op.getName().getName()+".resp");
                    Document resp=gen.generatePayload(b.getName(), op.getName(), "OUTPUT");
                    if(null!=resp){
                        File respFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".resp");
                        try(FileWriter fw=new FileWriter(respFile)){
                            String retXml = com.zenvetia.changeimpact.utils.XMLUtils.formatXML(resp);
                            retXml=com.zenvetia.changeimpact.utils.DiffUtils.removeWsdldiffElementIds(retXml);
                            fw.write(retXml);
                        }
                        System.out.println("Saved "+op.getName().getName()+".resp");
                    }
                }
                {
                    System.out.println("Saving "+op.getName().getName()+".fault");
                    Document fault=gen.generatePayload(b.getName(), op.getName(), "FAULT");
                    if(null!=fault){
                        File faultFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".fault");
                        try(FileWriter fw=new FileWriter(faultFile)){
                            String retXml = com.zenvetia.changeimpact.utils.XMLUtils.formatXML(fault);
                            retXml=com.zenvetia.changeimpact.utils.DiffUtils.removeWsdldiffElementIds(retXml);
                            fw.write(retXml);
                        }
                        System.out.println("Saved "+op.getName().getName()+".fault");
                    }
                }
            }
        }

        // A single validator, built from the whole WSDL, serves every payload of every binding.
        final Validator val = com.zenvetia.changeimpact.utils.ValidatorUtils.buildValidator(wsdl);
        binding:for (WSDLBinding b : bindings) {
            WSDLBindingBinding bindingType = b.getBinding();
            if(bindingType instanceof WSDLBindingSoapBinding){

            }
            else{
                // Only the second pass reports a skipped binding, so each one is printed once.
                System.out.println("\nSkipping unsupported binding type"+bindingType+"\n");
                continue binding;
            }
            List<WSDLBindingOperation> ops = b.getOperations();
            operation:for (WSDLBindingOperation op : ops) {
                WSDLPayloadGenerator gen = new WSDLPayloadGenerator(wsdl);
                gen.setTolerableTime(60000);
                gen.setTolerableDepth(100);
                {
                    System.out.println("Generating "+b+"::"+op+" Request");
                    // The timing covers only the generatePayload call, not validation or file
                    // work.
                    long s = System.currentTimeMillis();
                    Document req=gen.generatePayload(b.getName(), op.getName(), "INPUT");
                    long e = System.currentTimeMillis();
                    System.out.println("  Generation took "+(e-s)+"ms");
                    
                    if(null!=req){
                        // This is the path the first pass wrote; for example, binding Quotes with
                        // operation getPrice gives Quotes.getPrice.req under baseDir.
                        File reqFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".req");
                        
                        System.out.println("  Validating Request "+reqFile.getAbsolutePath());
                        com.zenvetia.changeimpact.utils.ValidatorUtils.validatePayload(val, req, reqFile);

                        // The stability check runs only when generation took under 1000 ms: a
                        // request made in 850 ms is generated again and compared, and one made in
                        // 1200 ms is not. Unlike the response and fault blocks, this block prints
                        // nothing when it skips or finishes the check.
                        if(e-s<1000){
                            System.out.println("  Validating Stability");
                            // The second payload comes from the same generator instance as the
                            // first.
                            Document req2=gen.generatePayload(b.getName(), op.getName(), "INPUT");
                            System.out.println("  Regenerated");
                            validateStableGeneration(req, req2);
                        }
                       
                        
                    }
                }
                {
                    System.out.println("Generating "+b+"::"+op+" Response");
                    long s = System.currentTimeMillis();
                    Document resp=gen.generatePayload(b.getName(), op.getName(), "OUTPUT");
                    long e = System.currentTimeMillis();
                    System.out.println("  Generation took "+(e-s)+"ms");
                    
                    if(null!=resp){
                        File respFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".resp");
                        
                        System.out.println("  Validating Response "+respFile.getAbsolutePath());
                        com.zenvetia.changeimpact.utils.ValidatorUtils.validatePayload(val, resp, respFile);

                        // The same 1000 ms threshold as for the request; here both outcomes are
                        // printed.
                        if(e-s<1000){
                            System.out.println("  Validating Stability");
                            Document resp2=gen.generatePayload(b.getName(), op.getName(), "OUTPUT");
                            System.out.println("  Regenerated");
                            validateStableGeneration(resp, resp2);
                            System.out.println("  Done.");
                        }
                        else{
                            System.out.println("  Skipping Validating Stability for long generations");
                        }
                    }
                }


                
                {
                    System.out.println("Generating "+b+"::"+op+" Fault");
                    long s = System.currentTimeMillis();
                    Document fault=gen.generatePayload(b.getName(), op.getName(), "FAULT");
                    long e = System.currentTimeMillis();
                    System.out.println("  Generation took "+(e-s)+"ms");
                    
                    if(null!=fault){
                        File faultFile = new File(baseDir, b.getName().getName() + "." + op.getName().getName() + ".fault");
                        
                        System.out.println("  Validating Fault "+faultFile.getAbsolutePath());
                        com.zenvetia.changeimpact.utils.ValidatorUtils.validatePayload(val, fault, faultFile);
                        
                        if(e-s<1000){
                            System.out.println("  Validating Stability");
                            Document fault2=gen.generatePayload(b.getName(), op.getName(), "FAULT");
                            System.out.println("  Regenerated");
                            validateStableGeneration(fault, fault2);
                            System.out.println("  Done.");
                        }
                        else{
                            System.out.println("  Skipping Validating Stability for long generations");
                        }                        
                    }
                }
            }
        }


        
    }

    /**
     * Both documents are formatted and stripped of element ids before a plain string comparison,
     * so ids are left out of the check. On a mismatch both texts are written to fixed file names
     * in the working directory, overwriting any earlier pair, and the paths are printed.
     */
    private void validateStableGeneration(Document a, Document b) throws Exception{
        String xmlA = com.zenvetia.changeimpact.utils.XMLUtils.formatXML(a);
        String xmlB = com.zenvetia.changeimpact.utils.XMLUtils.formatXML(b);
        xmlA=com.zenvetia.changeimpact.utils.DiffUtils.removeWsdldiffElementIds(xmlA);
        xmlB=com.zenvetia.changeimpact.utils.DiffUtils.removeWsdldiffElementIds(xmlB);
        if(!com.zenvetia.changeimpact.utils.StringUtils.isEqual(xmlA, xmlB)){
            File fil1=new File("UNSTANLE1.txt");
            try(FileWriter fw=new FileWriter(fil1)){
                fw.write(xmlA);
            }
            File fil2=new File("UNSTANLE2.txt");
            try(FileWriter fw=new FileWriter(fil2)){
                fw.write(xmlB);
            }
            System.out.println("UNSTABLE: "+fil1.getAbsolutePath()+" vs. "+fil2.getAbsolutePath());
            // The files are written before fail is called, so they remain for inspection after the
            // run stops here.
            fail("UNSTABLE: "+fil1.getAbsolutePath()+" vs. "+fil2.getAbsolutePath());
        }        
    }
    
    public void testNothing(){
        
    }
    
}
