/*
 * Loads the bundled schema-datatypes resource when the class initialises and keeps the parsed
 * schema as a shared instance returned by getInstance. The parse goes through an UploadedFile
 * marked embedded and backed by a temp copy of the text.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.utils.SchemaUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

public class WSDLSchemaDataTypes {

    private static final String SCHEMA_DATA_TYPES = "schema-datatypes.xsd";

    private static WSDLSchema instance;

    // Copies the bundled schema to a temp file named by its content hash and parses it once.
    static {
        try {
            InputStream soxsd = Thread.currentThread().getContextClassLoader().getResourceAsStream(SCHEMA_DATA_TYPES);
            String s = StringUtils.read(soxsd);

            String contentHash = HashUtils.md5(s);

            File fileInTmpDir = FileUtils.fileInTmpDir(contentHash);

            try (FileWriter fw = new FileWriter(fileInTmpDir)) {
                fw.write(s);
            }

            UploadedFile ef = new UploadedFile(fileInTmpDir, SCHEMA_DATA_TYPES);
            ef.setEmbedded(true);
            instance = SchemaUtils.parseFromString(ef, s, null);
        } catch (Exception ex) {
            // Any read, write or parse failure is rethrown unchecked, so class initialisation
            // fails and later uses of the class raise NoClassDefFoundError instead of seeing a
            // null instance.
            throw new RuntimeException(ex);
        }
    }

    public static WSDLSchema getInstance() {
        return instance;
    }
}
