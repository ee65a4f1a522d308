/*
 * Copies a zip entry by entry into a new zip. copyEntry can be overridden per entry, as FF.save
 * does, and writes to outZip while inZip is positioned at the current entry's data. copyZip must
 * run once, because it closes both streams.
 */
package sollerex.zfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCopier {
	protected ZipOutputStream outZip;
	protected ZipInputStream inZip;
	
	public ZipCopier(File in, File out) throws Exception {
		outZip = new ZipOutputStream(new FileOutputStream(out));
		inZip = new ZipInputStream(new FileInputStream(in));
	}
	
	public void copyEntry(ZipEntry e) throws Exception {
		// Only the name is carried over, so the new entry gets default compression and metadata.
		outZip.putNextEntry(new ZipEntry(e.getName()));
		Utils.copyNoClose(inZip, outZip);
	}
	
	public void copyZip() throws Exception {
		try {
			for (;;) {
				ZipEntry e = inZip.getNextEntry();
				if (e == null)
					break;
				copyEntry(e);
			}
		} finally {
			// Both streams are closed after all entries have been copied, or when a copy fails.
			outZip.close();
			inZip.close();
		}
	}
}
