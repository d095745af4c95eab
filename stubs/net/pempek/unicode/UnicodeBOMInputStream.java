/*
 * Stand-in for net.pempek.unicode.UnicodeBOMInputStream, an outside class that no package
 * registry serves. Written for this project from what its callers use (utils/FileUtils.java);
 * the detection is done by commons-io's BOMInputStream.
 */
package net.pempek.unicode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Detects a UTF-8, UTF-16 or UTF-32 byte order mark when constructed. The mark stays in the
 * stream until skipBOM() is called.
 */
public class UnicodeBOMInputStream extends FilterInputStream {

	public enum BOM {
		NONE(null),
		UTF_8(ByteOrderMark.UTF_8),
		UTF_16_LE(ByteOrderMark.UTF_16LE),
		UTF_16_BE(ByteOrderMark.UTF_16BE),
		UTF_32_LE(ByteOrderMark.UTF_32LE),
		UTF_32_BE(ByteOrderMark.UTF_32BE);

		private final ByteOrderMark mark;

		BOM(ByteOrderMark mark) {
			this.mark = mark;
		}
	}

	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream in) throws IOException {
		super(BOMInputStream.builder()
				.setInputStream(in)
				.setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE,
						ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE)
				.setInclude(true)
				.get());
		ByteOrderMark found = ((BOMInputStream) this.in).getBOM();
		BOM detected = BOM.NONE;
		for (BOM b : BOM.values()) {
			if (b.mark != null && b.mark.equals(found)) detected = b;
		}
		this.bom = detected;
	}

	public BOM getBOM() {
		return bom;
	}

	/**
	 * Skips the mark, if any. Only the first call skips, and it must come before any read.
	 */
	public void skipBOM() throws IOException {
		if (!skipped && bom.mark != null) IOUtils.skipFully(this.in, bom.mark.length());
		skipped = true;
	}
}
