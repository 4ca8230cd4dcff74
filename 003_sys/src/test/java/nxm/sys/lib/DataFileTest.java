/*
 * Writes files with DataFile into a per-test temporary directory, then reopens them through input
 * and checks what comes back. It covers header fields and keywords, record tables of types 3000
 * and 6000, read counts at the end of the data, and the plot layer getLayer picks for each kind of
 * file.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.libg.Layer1D;
import nxm.sys.libg.Layer2D;
import nxm.sys.libg.LayerMulti;
import nxm.sys.libg.LayerPoly;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.LayerXY;

/** DataFile: the header round trip, records, the end of the data, and the plot layer a file chooses. */
class DataFileTest {

	@TempDir Path dir;
	private final Midas M = new Midas();

	private String name (String n) { return dir.resolve(n).toString(); }

	/**
	 * Opens the named file for reading and fails at once if it is not open.
	 */
	private DataFile input (String n) {
		DataFile df = new DataFile(M,name(n));
		df.open();
		assertTrue(df.isOpen);
		return df;
	}

	@Test
	void headerRoundTripAttachedAndDetached() {
		// Runs once with the header attached and once detached; only the detached pass leaves a
		// .det file beside the data.
		for (int det = 0; det <= 1; det++) {
			DataFile o = new DataFile(M,name("rt"+det),"2000","SD",0);
			o.setSubSize(4);
			o.setXStart(1.5); o.setXDelta(0.25); o.setXUnits(3);
			o.setYStart(2); o.setYDelta(0.5); o.setYUnits(1);
			o.setTime(100,0.25);
			o.setDetached(det);
			o.keywords.put("K","v");
			o.keywords.ext.put("E",7);
			o.open();
			Data d = o.getDataBuffer(1);
			// Writes three frames of four doubles, with element i of frame f holding 10*f+i, so
			// the data is 3*4*8 = 96 bytes.
			for (int f = 0; f < 3; f++) {
				for (int i = 0; i < 4; i++) Convert.packD(d.buf,8*i,10*f+i);
				o.write(d);
			}
			o.close();
			assertEquals(det == 1, new File(name("rt"+det)+".det").exists());

			DataFile df = input("rt"+det);
			assertEquals(2000,df.getType());
			assertEquals("SD",df.getFormat());
			assertEquals(4,df.getSubSize());
			assertEquals(1.5,df.getXStart());
			assertEquals(0.25,df.getXDelta());
			assertEquals(3,df.getXUnits());
			assertEquals(2,df.getYStart());
			assertEquals(0.5,df.getYDelta());
			assertEquals(1,Convert.unpackL(df.hb,296));
			// Frame 2 is 1.0 later than frame 0, which is two steps of the 0.5 YDelta.
			assertEquals(100.25,df.getTimeAt(0));
			assertEquals(101.25,df.getTimeAt(2));
			assertEquals(det,Convert.unpackL(df.hb,12));
			assertEquals(96,df.getDataSize());
			assertEquals(3,df.getSize());
			assertEquals("v",df.keywords.getMain("K"));
			assertEquals(7,df.getKeyWord("E"));
			d = df.getDataBuffer(1);
			df.seek(2);
			assertEquals(1,df.read(d));
			// Byte 24 is element 3 of the frame read at 2, so it holds 10*2+3 = 23.
			assertEquals(23,Convert.unpackD(d.buf,24));
			df.close();
		}
	}

	@Test
	void recordsOfTypes3000And6000() {
		DataFile o = new DataFile(M,name("r3"),"3000","NH",0);
		o.setSubRecords("TIME|SD,RPT|SL");
		o.setSubRecords("+TYPE|1A");
		o.open();
		// EXTRA is not a field of the record and does not come back. setData at 0.0 later replaces
		// this first row, so two rows remain with XYZ first.
		o.writeDataTable(new Table("{TIME=1.5,RPT=2,TYPE=ABC,EXTRA=9}"));
		o.insertData(-1,new Table("{TIME=2.5,RPT=3,TYPE=DEF}"));
		o.setData(0.0,new Table("{TIME=0.5,RPT=1,TYPE=XYZ}"));
		o.close();
		DataFile df = input("r3");
		assertEquals(3000,df.getType());
		assertEquals(20,df.getBPE());
		assertEquals(2,df.getNumberOfRows());
		assertEquals(2,df.findRec("TYPE"));
		assertEquals(-1,df.findRec("ABSC"));
		assertEquals("{TIME=0.5,RPT=1,TYPE=XYZ}",df.getDataTable(0).toString());
		assertEquals(3,df.getData(1,1).toL());
		assertEquals(2.5,df.getData(1,0).toD());
		Data d = df.getDataBuffer(2);
		assertEquals(2,df.read(d));
		// Row 1 begins at byte 20 and its RPT field follows the 8-byte TIME, so it sits at 20+8 =
		// 28.
		assertEquals(3,Convert.unpackL(d.buf,28));

		o = new DataFile(M,name("r6"));
		o.setType(6000);
		o.addSubRec("NOISE_FLOOR","SL",-1,0,35);
		o.addSubRec("PEAK_SIGNAL_FREQ","SL",-1,0,3);
		o.setXStart(0.025);
		o.open(131136);
		o.writeDataTable(new Table("{NOISE_FLOOR=-80,NFLR=-80,PEAK_SIGNAL_FREQ=12500}"));
		o.close();
		df = input("r6");
		assertEquals(6000,df.getType());
		assertEquals(0.025,df.getXStart());
		assertEquals(1,df.getSize());
		assertEquals(-80,df.getDataTable(0).getL("NOISE_FLOOR"));
		assertEquals(12500,df.getDataTable(0).getL("PEAK_SIGNAL_FREQ"));
	}

	@Test
	void theEndOfTheData() throws Exception {
		DataFile o = new DataFile(M,name("e"),"1000","SI",0);
		// The size set here is outgrown: after ten elements are written, getSize reports 10.
		o.setSize(3);
		o.open();
		Data d = o.getDataBuffer(10);
		for (int i = 0; i < 10; i++) Convert.packI(d.buf,2*i,(short)i);
		o.write(d);
		o.close();
		assertEquals(10,o.getSize());

		DataFile df = input("e");
		d = df.getDataBuffer(4,(byte)'F');
		// Each read moves 4 elements as floats but consumes only 3, so reads start at 0, 3, 6 and
		// 9. The third read holds elements 6 to 9, with 8 at its index 2, and the last finds only
		// element 9; after that every read is negative.
		df.setXferLength(4);
		df.setConsLength(3);
		assertEquals(4,df.read(d));
		assertEquals(4,df.read(d));
		assertEquals(4,df.read(d));
		assertEquals(8.0f,Convert.unpackF(d.buf,8));
		assertEquals(1,df.read(d));
		assertEquals(9.0f,Convert.unpackF(d.buf,0));
		assertTrue(df.read(d) < 0);
		assertTrue(df.read(d) < 0);
		df.seek(0);
		byte[] b = new byte[64];
		// A byte read from the start returns all 20 bytes of the ten short elements.
		assertEquals(20,df.read(b,0,64));
		assertTrue(df.read(b,0,64) < 0);
		df.close();

		DataFile missing = new DataFile(M,name("none"));
		// A missing file gives false with flag 33 and a MidasException with flag 1; an empty name
		// also gives false.
		assertFalse(missing.open(33));
		assertFalse(missing.isOpen());
		assertThrows(MidasException.class,() -> missing.open(1));
		DataFile empty = new DataFile(M,"");
		assertFalse(empty.open(64));
	}

	/**
	 * Writes a file of the given type as SF data with subsize 4 and size elements, adding the
	 * record fields when recs is given, then reopens it.
	 */
	private DataFile make (String n, int type, int size, String recs) {
		DataFile o = new DataFile(M,name(n),""+type,"SF",0);
		o.setSubSize(4);
		if (recs != null) o.setSubRecords(recs);
		o.open();
		Data d = o.getDataBuffer(size);
		o.write(d);
		o.close();
		return input(n);
	}

	@Test
	void layerChoiceTable() throws Exception {
		assertTrue(make("a",1000,10,null).getLayer() instanceof Layer1D);
		// Type 2000 gets Layer1D with one frame and Layer2D with ten, yet getLayer(5) on the
		// ten-frame file gives Layer1D.
		assertTrue(make("b",2000,1,null).getLayer() instanceof Layer1D);
		DataFile ten = make("c",2000,10,null);
		assertTrue(ten.getLayer() instanceof Layer2D);
		assertTrue(ten.getLayer(5) instanceof Layer1D);
		// A 3000 file with an ABSC field gets LayerXY and one without gets LayerMulti; type 4000
		// gets no layer.
		assertTrue(make("d",3000,2,"ABSC|SD,Y|SD").getLayer() instanceof LayerXY);
		assertTrue(make("e",3000,2,"X|SD,Y|SD").getLayer() instanceof LayerMulti);
		assertTrue(make("f",5000,2,"POS|3D").getLayer() instanceof LayerT5);
		assertTrue(make("g",1999,8,null).getLayer() instanceof LayerPoly);
		assertNull(make("h",4000,2,null).getLayer());

		File f = dir.resolve("t.csv").toFile();
		Files.writeString(f.toPath(),"X,Y\n1,2\n3,4\n");
		CsvFile csv = new CsvFile(M,f.getPath());
		assertTrue(csv.open(1));
		assertEquals(2,csv.getSize());
		assertTrue(csv.getLayer() instanceof LayerMulti);
		// Each call makes a new layer.
		assertNotSame(csv.getLayer(),csv.getLayer());
	}
}
