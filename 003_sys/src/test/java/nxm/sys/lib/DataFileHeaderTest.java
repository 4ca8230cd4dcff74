/*
 * Builds small little-endian files byte by byte and checks that DataFileHeader reads their fixed
 * fields and main keywords, appends extended keywords to them, and turns a failed write into a
 * MidasException. A second test checks that ClassPathResource opens names under the classpath
 * scheme, gives null for an unknown one, and rejects any other scheme.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataFileHeader on files written byte by byte, and ClassPathResource. */
class DataFileHeaderTest {

	@TempDir Path dir;
	private final Midas M = new Midas();

	/** SF, 250 floats, xdelta 1e-3, data mask 3, main keywords "A=1=B=two"; with an extended record ANSWER=42 at block 3. */
	private String write (String name, boolean ext) throws Exception {
		// The buffer is 512 header bytes plus 1000 data bytes, which is 1512. The extended variant
		// pads to block 3 (3*512 = 1536) and adds one 24-byte record, which is 1560.
		ByteBuffer b = ByteBuffer.allocate(ext ? 1560 : 1512).order(ByteOrder.LITTLE_ENDIAN);
		b.put("    EEEIEEEI".getBytes());
		// At offset 24 is the extended start block, 3, and at 28 is the extended size in bytes,
		// 24.
		if (ext) b.putInt(24,3).putInt(28,24);
		// Data starts at 512 and is 1000 bytes long. The type is at 48, the format letters at 52
		// and 53, and the mask at 54.
		b.putDouble(32,512).putDouble(40,1000).putInt(48,1000).put(52,(byte)'S').put(53,(byte)'F').putShort(54,(short)3);
		// The key length of 9 is the length of "A=1=B=two", which is written from offset 164.
		b.putInt(160,9).position(164);
		b.put("A=1=B=two".getBytes());
		b.putDouble(256,0).putDouble(264,1e-3);
		for (int i = 0; i < 250; i++) b.putFloat(512+4*i,i);
		if (ext) {
			b.position(1536);
			// The record is a 24 total length, a short 20, the name length 6, the type 'L', the
			// value 42 and then the name. That is 18 bytes, and the buffer's zero fill supplies
			// the rest of the 24.
			b.putInt(24).putShort((short)20).put((byte)6).put((byte)'L').putInt(42).put("ANSWER".getBytes());
		}
		File f = dir.resolve(name+".tmp").toFile();
		Files.write(f.toPath(),b.array());
		return f.getPath();
	}

	@Test
	void fieldsMainAndExtendedKeywordsAndAddToFile() throws Exception {
		assertFalse(new DataFileHeader(new DataFile(M,dir.resolve("nope").toString())).isAbleToParseHeader());
		String f1 = write("f1",false);
		DataFileHeader h = new DataFileHeader(new DataFile(M,f1));
		assertTrue(h.isAbleToParseHeader());
		assertEquals(1000,h.getType());
		assertEquals('S',h.getFormatMode());
		assertEquals('F',h.getFormatType());
		assertEquals("SF",h.getFormat());
		assertEquals(512,h.getDataStart());
		assertEquals(1000,h.getDataSize());
		assertEquals(1e-3,h.getxDelta());
		assertEquals(9,h.getKeyLength());
		assertEquals("1",h.getMainKeywords().getMain("A"));
		assertEquals("two",h.getMainKeywords().getMain("B"));

		// With no extended header yet, the add starts one at the first block past the data end of
		// 1512, which is block 3, and gives it one 24-byte record.
		h.addToFile('L',7,"SEVEN");
		assertEquals(3,h.getExtStart());
		assertEquals(24,h.getExtSize());
		assertEquals(7,h.getExtendedHeaderKeywords().ext.get("SEVEN"));
		assertEquals(1,h.getExtendedHeaderKeywords().ext.size());
		// Another 33 records of 24 bytes carry the area past 512 bytes. A fresh header then reads
		// all 34 keywords.
		for (int i = 0; i < 33; i++) h.addToFile('L',i,"K"+i); // past 512 bytes the start block stays
		assertEquals(3,h.getExtStart());
		assertEquals(34,new DataFileHeader(new DataFile(M,f1)).getExtendedHeaderKeywords().ext.size());

		h = new DataFileHeader(new DataFile(M,write("f2",true)));
		assertEquals(3,h.getExtStart());
		assertEquals(24,h.getExtSize());
		assertEquals(42,h.getExtendedHeaderKeywords().ext.get("ANSWER"));
		h.addToFile('L',7,"SEVEN");
		// This is the existing 24-byte record plus the new one.
		assertEquals(48,h.getExtSize());
		assertEquals(7,h.getExtendedHeaderKeywords().ext.get("SEVEN"));	// read before the add, read again after it
		// The name has no ".tmp" suffix, yet the keywords of f2.tmp are found, together with the
		// main keywords.
		DataFile df = new DataFile(M,dir.resolve("f2").toString());
		df.open();
		assertEquals(42,df.getKeyWord("ANSWER"));
		assertEquals(7,df.getKeyWord("SEVEN"));
		assertEquals("two",df.getKeyWord("B"));
		// The size is 250 elements, since the 1000 data bytes hold 4-byte floats.
		assertEquals(250,df.getSize());

		Path f3 = Path.of(write("f3",false));
		DataFileHeader h3 = new DataFileHeader(new DataFile(M,f3.toString()));
		Files.delete(f3);
		// Writes to /dev/full fail with no space left, so addToFile must throw.
		Files.createSymbolicLink(f3,Path.of("/dev/full")); // the write fails: no space left
		assertThrows(MidasException.class,() -> h3.addToFile('L',7,"SEVEN"));
	}

	@Test
	void classPathResourceFindsClassPathNamesOnly() {
		IOResource r = ClassPathResource.INSTANCE.getResourceFor(M,0,"classpath:nxm/sys/cfg/commands.cnf",-1,null);
		assertNotNull(r);
		assertTrue(r.getURL().startsWith("file:") || r.getURL().startsWith("jar:file:"),r.getURL());
		assertTrue(r.open());
		byte[] b = new byte[3];
		assertEquals(3,r.read(b,0,3));
		r.close();
		assertNull(ClassPathResource.INSTANCE.getResourceFor(M,0,"classpath:nope",-1,null));
		MidasException e = assertThrows(MidasException.class,
				() -> ClassPathResource.INSTANCE.getResourceFor(M,0,"file:/x",-1,null));
		assertEquals("Invalid URL for ClassPathResource: file:/x",e.getMessage());
	}
}
