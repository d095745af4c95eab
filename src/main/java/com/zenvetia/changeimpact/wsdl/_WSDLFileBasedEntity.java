package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import org.w3c.dom.Node;

/**
 * An entity that may stand for a whole file, such as a WSDL or a schema. The source hash is the MD5
 * of the file's content, fixed at construction since WSDL and WSDLSchema base equals and hashCode
 * on it.
 */
public abstract class _WSDLFileBasedEntity extends _WSDLEntity {
	private UploadedFile source;
	private String sourceHash;

	/**
	 * An entity read from its own file. A null source leaves the source hash null.
	 */
	protected _WSDLFileBasedEntity(UploadedFile source, Node node) {
		super(null, node);
		this.source = source;
		this.sourceHash = (source != null ? HashUtils.md5(source.getFileOnDisk()) : null);
	}

	/**
	 * An entity embedded in another one, such as a schema inside a WSDL. It has no file of its
	 * own, and takes the source hash of the nearest file-based ancestor.
	 */
	protected _WSDLFileBasedEntity(_WSDLEntity parent, Node node) {
		super(parent, node);
		for (_WSDLEntity e = parent; e != null; e = e.getParent()) {
			if (e instanceof _WSDLFileBasedEntity fbe) {
				this.sourceHash = fbe.getSourceHash();
				break;
			}
		}
	}

	@Override
	public UploadedFile getSource() {
		return source != null ? source : super.getSource();
	}

	public String getSourceHash() {
		return sourceHash;
	}
}
