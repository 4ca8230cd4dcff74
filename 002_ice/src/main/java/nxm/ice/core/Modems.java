/*
 * Turns modulation, FEC and bit-mapping names into numeric codes, and derives from those codes the
 * tables a modem core runs on. Name lookups feed two table builders. getSymbolMap fills I/Q
 * constellation arrays and places points through the getMap and getMapXY bit mappings. getFECLUT
 * builds encoder lookup tables through genLUT. getFrameSize combines bits per symbol with the
 * period and puncture fields that genLUT packs into its return value to pick a frame length, and
 * packs its result so getFrameAWG and getFrameFEC can unpack it. All methods are static and share
 * no state besides the mapBT constant.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreCommon;

//----------------------------------------------------------------------------

/** Support core for the modem cores. */
public class Modems extends CoreCommon implements Modefs
{

/**
 * Packed table of sixteen 4-bit symbol codes, read by getMapXY for map 7 at a bit offset of four
 * times the combined (x<<lut)|y index.
 */
public static final long mapBT = 3631889515600001775L;

//----------------------------------------------------------------------------
// Modulation Constants

public static int getModID( String mod )
{
	// The returned position is used as the mf code, as getFrameFor does when it hands it to
	// getFrameSize; a negative result marks a name not in the list and is still returned after the
	// warning.
	int im = CoreCommon.findListItem
		( "CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM", mod, -2 );
	if( im < 0 ) System.out.printf( "Unknown MOD type=%s\n", mod );
	return im;
}

public static int getFecID( String fec )
{
	// The position selects the alg case in getFECLUT; a negative value means the name was not
	// found.
	int fc = CoreCommon.findListItem
		( "NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23", fec, -2 );
	if( fc < 0 ) System.out.printf( "Unknown FEC type=%s\n", fec );
	return fc;
}

public static int getMapID( String map )
{
	int fc = CoreCommon.findListItem
		( "LINEAR,BRGC,BNRGC,BRGCIX,BRGCIY,BRGCIXY,BRGCBT", map, -2 );
	if( fc < 0 ) System.out.printf( "Unknown MAP type=%s\n", map );
	return fc;
}

/**
 * For codes 15 to 21 the factor is half the per-side grid size hmap used in getSymbolMap, so 17
 * with an 8-point side gives 4; any code not listed gives 1.
 */
public static int getGridSF( int mf )
{
	int sf = 1;
	switch( mf )
	{
		case 11:
		case 15: sf = 2; break;
		case 12:
		case 16: sf = 3; break;
		case 13:
		case 17: sf = 4; break;
		case 14: sf = 2; break;
		case 18: sf = 6; break;
		case 19: sf = 8; break;
		case 20: sf = 12; break;
		case 21: sf = 16; break;
	}
	return sf;
}

/**
 * For every code from 2 to 21 this matches the elut that getSymbolMap returns, so 15 gives 4 for a
 * 16-point grid; unlisted codes default to 2.
 */
public static int getBitsPerSym( int mf )
{
	int bps = 2;
	switch( mf )
	{
		case 2:
		case 4:  bps = 1; break;
		case 9:  bps = 3; break;
		case 10:
		case 11:
		case 15: bps = 4; break;
		case 12:
		case 16: bps = 5; break;
		case 13:
		case 17: bps = 6; break;
		case 14: bps = 3; break;
		case 18: bps = 7; break;
		case 19: bps = 8; break;
		case 20: bps = 9; break;
		case 21: bps = 10; break;
	}
	return bps;
}

/**
 * Maps a ring index to its table slot. Maps 0 and 1 keep sym, map 2 and above Gray-code it, and
 * map 3 first reverses the upper half. With lut 2, map 3 and sym 2, the flip gives 4-1-2+2=3 and
 * the Gray step gives 3^1=2.
 */
public static int getMap( int map, int lut, int sym )
{
	int n = 1 << lut, nh = n / 2;
	int o = sym;

	// if quasi-binary, flip top half
	if( map == 3 && sym >= nh )
		sym = n - 1 - sym + nh;

	if( map >= 2 )
		o = sym ^ (sym >> 1);

	return o;
}

/**
 * Maps grid coordinates to a table index. Maps 4 and 6 mirror x, maps 5 and 6 mirror y, maps 2 and
 * above Gray-code each axis, and x fills the high lut bits. With lut 2, map 2, x=2 and y=3, sx is
 * 3, sy is 2 and the index is 14.
 */
public static int getMapXY
	( int map, int lut, int x, int y )
{
	int n = 1 << lut;
	if( map == 4 || map == 6 )
		x = n - 1 - x;
	if( map == 5 || map == 6 )
		y = n - 1 - y;
	int sx = (map >= 2) ? (x ^ (x >> 1)) : x;
	int sy = (map >= 2) ? (y ^ (y >> 1)) : y;
	int o = (sx << lut) | sy;

	// Map 7 discards the Gray result and reads a 4-bit code from mapBT using the unmirrored
	// coordinates.
	if( map == 7 )
	{
		o = (int)(mapBT>>(((x<<lut)|y) * 4)) & 0xf;
	}

	return o;
}

/**
 * Fills svi and svq with scaled constellation points and returns elut, the log2 of the table
 * length used. Ring points are placed through getMap, so map decides each point's slot.
 */
static public int getSymbolMap
	( int mf, int map, double amp, double phs
		, int spc, float [] svi, float [] svq )
{
	int hmap = 0, elut = 0, k = 0;
	float r1, r2, r3, r4, scl = (float)amp;
	double pix = 0.5 * phs, pi;
	int im;

	// A negative map falls back to map 2, the plain Gray mapping.
	if( map < 0 ) map = 2;

	// Code 1 ignores map and phs and fills 1024 entries in order at one fixed radius.
	if( mf == 1 )
	{
		// set list symbols in order
		elut = 10;
		r1 = 0.707f * scl;
		for( int i = 0; i < 1<<10; i++ )
		{
			pi = (i + 0.5) / (1<<10);
			svi[i] = r1 * coscf( pi );
			svq[i] = r1 * sincf( pi );
		}
	}
	else if( mf == 2 )
	{
		elut = 1;
		r1 = 0.707f * scl;

		// Codes 2 and 3 write a phase ramp of spc*2 samples per tone at stride 16: tone t, sample
		// i goes to t+(i<<4), so the arrays need room for index 3+16*(2*spc-1).
		for( int i = 0; i < spc*2; i++ )
		{
			pi = pix * i / spc;
			im = 0 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 0; i < spc*2; i++ )
		{
			pi = -pix * i / spc;
			im = 1 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 3 )
	{
		elut = 2;
		r1 = 0.707f * scl;

		for( int i = 0; i < spc*2; i++ )
		{
			pi = pix * i / spc;
			im = 0 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 0; i < spc*2; i++ )
		{
			pi = -pix * i / spc;
			im = 1 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 0; i < spc*2; i++ )
		{
			pi = 3 * pix * i / spc;
			im = 2 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 0; i < spc*2; i++ )
		{
			pi = -3 * pix * i / spc;
			im = 3 + (i << 4);
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 4 )
	{
		elut = 1;
		r1 = 0.707f * scl;

		for( int i = 0; i < 2; i++ )
		{
			pi = (i + 0.25) / 2;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 5 || mf == 6 || mf == 7 || mf == 8 )
	{
		elut = 2;
		r1 = 0.707f * scl;
		for( int i = 0; i < 4; i++ )
		{
			pi = (i + 0.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 11 )
	{
		elut = 4;
		r2 = 0.75f * scl;
		// An inner ring of 4 points and an outer ring of 12, with the inner radius a fixed
		// fraction of the outer.
		r1 = 0.3891050583657587f * r2;
		for( int i = 0; i < 4; i++ )
		{
			pi = (i + 0.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 4; i < 16; i++ )
		{
			pi = (i - 3.5) / 12;
			im = getMap( map, elut, i );
			svi[im] = r2 * coscf( pi );
			svq[im] = r2 * sincf( pi );
		}
	}
	else if( mf == 9 )
	{
		elut = 3;
		r1 = 0.707f * scl;
		for( int i = 0; i < 8; i++ )
		{
			pi = (i + 0.5) / 8;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 10 )
	{
		elut = 4;
		r1 = 0.707f * scl;
		for( int i = 0; i < 16; i++ )
		{
			pi = (i + 0.5) / 16;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
	}
	else if( mf == 14 )
	{
		elut = 3;
		r2 = 0.7392f * scl;
		r1 = 0.3072f * scl;
		for( int i = 0; i < 4; i++ )
		{
			pi = (i + 0.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 4; i < 8; i++ )
		{
			pi = (i - 3.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r2 * coscf( pi );
			svq[im] = r2 * sincf( pi );
		}
	}
	else if( mf == 12 )
	{
		// Three rings of 4, 12 and 16 points fill all 32 slots.
		elut = 5;
		r3 = 0.8333333333f * scl;
		r2 = 0.5883720930f * r3;
		r1 = 0.2325581395f * r3;
		for( int i = 0; i < 4; i++ )
		{
			pi = (i + 0.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 4; i < 16; i++ )
		{
			pi = (i - 3.5) / 12;
			im = getMap( map, elut, i );
			svi[im] = r2 * coscf( pi );
			svq[im] = r2 * sincf( pi );
		}
		for( int i = 16; i < 32; i++ )
		{
			pi = (i - 15) / 16.0;
			im = getMap( map, elut, i );
			svi[im] = r3 * coscf( pi );
			svq[im] = r3 * sincf( pi );
		}
	}
	else if( mf == 13 )
	{
		// Four rings of 4, 12, 20 and 28 points fill all 64 slots.
		elut = 6;
		r4 = 0.875f * scl;
		r3 = 0.7547169811f * r4;
		r2 = 0.4773584906f * r4;
		r1 = 0.1886792453f * r4;
		for( int i = 0; i < 4; i++ )
		{
			pi = (i + 0.5) / 4;
			im = getMap( map, elut, i );
			svi[im] = r1 * coscf( pi );
			svq[im] = r1 * sincf( pi );
		}
		for( int i = 4; i < 16; i++ )
		{
			pi = (i - 3.5) / 12;
			im = getMap( map, elut, i );
			svi[im] = r2 * coscf( pi );
			svq[im] = r2 * sincf( pi );
		}
		for( int i = 16; i < 36; i++ )
		{
			pi = (i - 15.5) / 20;
			im = getMap( map, elut, i );
			svi[im] = r3 * coscf( pi );
			svq[im] = r3 * sincf( pi );
		}
		for( int i = 36; i < 64; i++ )
		{
			pi = (i - 35.5) / 28;
			im = getMap( map, elut, i );
			svi[im] = r4 * coscf( pi );
			svq[im] = r4 * sincf( pi );
		}
	}
	else
	{
		// Square and cross grids use hmap points per side, and elut is the log2 of the point
		// count.
		switch( mf )
		{
			case 15: hmap =  4; elut = 4; break;
			case 16: hmap =  6; elut = 5; break;
			case 17: hmap =  8; elut = 6; break;
			case 18: hmap = 12; elut = 7; break;
			case 19: hmap = 16; elut = 8; break;
			case 20: hmap = 24; elut = 9; break;
			case 21: hmap = 32; elut = 10; break;
		}
		// Levels are spread evenly over -scl to scl. With mf 15 and scl 1, hmap 4 gives ampd 0.5
		// and levels -0.75, -0.25, 0.25 and 0.75. An mf outside 15 to 21 leaves hmap at 0, so no
		// point is written and 0 is returned.
		float ampd = 2 * scl / hmap;
		float am0 = -scl + ampd/2;
		int hlut = elut / 2;
		for( int i = 0; i < hmap; i++ )
		{
			for( int j = 0; j < hmap; j++ )
			{
				// cross constellations skip the corner points
				if(  mf == 16
					&& !(i >= 1 && i <= 4)
					&& !(j >= 1 && j <= 4) )
						continue;
				if(  mf == 18
					&& !(i >= 2 && i <= 9)
					&& !(j >= 2 && j <= 9) )
						continue;
				if(  mf == 20
					&& !(i >= 4 && i <= 19)
					&& !(j >= 4 && j <= 19) )
						continue;
				// An even elut is a square grid placed by getMapXY on hlut bits per axis. An odd
				// elut is a cross grid numbered in scan order by k, so map has no effect there.
				if( elut % 2 == 0 )
					k = getMapXY( map, hlut, i, j );
				svi[k] = am0 +  i * ampd;
				svq[k] = am0 +  j * ampd;
				k++;
			}
		}
	}

	return elut;
}

// Forward error correction encoding is table driven: genLUT builds one
// lookup table per puncture step, indexed by the encoder state.

static public int tcm( int k0, int k1, int i )
	{ int k = (i >> 1) & 0b1; return k0 | (k1 << 1) | (k << 2); }

/**
 * Bit i of the result is bit i of in XORed with bit i-1, with the lowest bit compared against 0;
 * order 3 and in 0b110 give 0b010.
 */
static public int diff( int order, int in )
{
	int d = 0, x = 0, x0;
	for( int i = 0; i < order; i++ )
	{
		x0 = x; x = (in >> i) & 0x01;
		d |= (x0 ^ x) << i;
	}
	return d;
}

/**
 * Builds one table row per puncture step j at offset j<<9, with each row indexed by encoder state
 * i, and returns the packed layout read by getFrameSize. For order 7 and iper 1 a row has 128
 * states and mask 127. Rows of up to 512 entries fit the 9-bit stride.
 */
static public int genLUT
	( int order
	, int poly0, int poly1
	, boolean denc
	, int iper, int oper
	, int plen, int ppat
	, int [] lut, int [] pflg )
{
	final int MO=9;
	int len = (order == 0) ? 1 << iper : 1 << (order + iper - 1);
	int mask  = len - 1;
	int mpunc = plen - 1; if( mpunc < 0 ) mpunc = 0;

	if( lut != null )
		for( int i = 0; i < len; i++ )
		{
			// k0 and k1 are the low bit of ones() on the state masked by each polynomial; with
			// denc the state first passes through diff.
			int k = (denc) ? diff( order, i ) : i;
			int k0 = ones( k & poly0, order ) & 0x1;
			int k1 = ones( k & poly1, order ) & 0x1;

			// each pattern nibble selects the output: 1 for k0, 2 for k1,
			// 3 for both bits, 7 for TCM, anything else the default
			int pDef = (i % 2 == 1) ? (1<<oper)-1 : 0;
			// Single-bit outputs carry bit 8 set alongside the chosen bit.
			int pK0  = k0 | (1<<8);
			int pK1  = k1 | (1<<8);
			int pK01 = k1 | (k0<<1);
			int pTcm = tcm( k0, k1, i );

			for( int j = 0; j < plen; j++ )
			{
				// Step j uses nibble j of ppat. Case 10 passes ppat 3 with plen 1, so its single
				// row holds both bits as k1|(k0<<1). Order 0 ignores the pattern and stores i &
				// mask.
				int pp = (ppat >> (j*4)) & 0xf;
				lut[( j << MO ) | i]
					= (short)((order == 0) ? i & mask
					          : pp == 0 ? pDef
					          : pp == 1 ? pK0
					          : pp == 2 ? pK1
					          : pp == 3 ? pK01
					          : pp == 7 ? pTcm : pDef);
			}
		}

	// pflg marks each step 9 where only k1 is kept, 10 where only k0 is kept, and 0 otherwise.
	if( pflg != null )
		for( int j = 0; j < plen; j++ )
		{
			int pp = (ppat >> (j*4)) & 0xf;
			if( pp == 2 ) pflg[j] = 9;
			else if( pp == 1 ) pflg[j] = 10;
			else pflg[j] = 0;
		}

	// Case 1 (order 1, iper 1, oper 2, plen 1) returns 0x00010201.
	return (mpunc << 28) | (mask << 16) | (oper << 8) | iper;
}

/**
 * Passing null tables only computes the packed layout, as getFrameSize does.
 */
static public int getFECLUT( int alg, int [] lut, int [] pflg )
{
	int io = 0;
	switch( alg )
	{
		case 0: io = genLUT( 0, 0,0, false, 1, 1, 1, 0, lut, pflg ); break;
		case 1: io = genLUT( 1, 1,0, false, 1, 2, 1, 0, lut, pflg ); break;
		case 2: io = genLUT( 1, 1,0, false, 1, 3, 1, 0, lut, pflg ); break;
		case 10:
		case 11: io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 1, 3, lut, pflg ); break;

		case 12:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 2, 19, lut, pflg ); break;
		case 13:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 3, 531, lut, pflg ); break;
		case 14:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 4, 4371, lut, pflg ); break;
		case 15:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 5, 135699, lut, pflg ); break;
		case 16:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 6, 2171155, lut, pflg ); break;
		case 17:io = genLUT( 7, 0x6d, 0x4f, false, 1, 2, 7, 34738451, lut, pflg ); break;

		case 18:
		case 19: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 1, 3, lut, pflg ); break;

		case 20: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 2, 19, lut, pflg ); break;
		case 21: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 3, 275, lut, pflg ); break;
		case 22: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 4, 4627, lut, pflg ); break;
		case 23: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 5, 135459, lut, pflg ); break;
		case 24: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 6, 2167315, lut, pflg ); break;
		case 25: io = genLUT( 9, 0x1af, 0x11d, false, 1, 2, 7, 17961491, lut, pflg ); break;

		case 28:
		case 29:io = genLUT( 7, 0x6d, 0x4f, true, 2, 3, 1, 7, lut, pflg ); break;

		default:
		{
			// Any other alg is read as a user code: the top nibble is the order, the next nibble
			// the step count, and the whole word is the pattern, whose nibbles genLUT takes from
			// the bottom.
			int order= (alg >> 28) & 0xf;
			int npunc= (alg >> 24) & 0xf;
			System.out.printf
				( "User specified FEC alg=%08x order=%d npunc=%d\n"
				, alg, order, npunc );
			if( order == 7 ) io = genLUT( order, 0x6d, 0x4f, false, 1, 2, npunc, alg, lut, pflg );
			else if( order == 9) io = genLUT( order, 0x1af, 0x11d, false, 1, 2, npunc, alg, lut, pflg );
			else io = genLUT( order, 0, 0, false, 8, 8, 1, 0, lut, pflg );
			break;
		}
	}
	return io;
}

//----------------------------------------------------------------------------
// Code construction configuration routines.
// getFrameSize searches down from len for a frame length whose symbols
// carry a whole number of FEC periods and input words, and returns
//  oper<<28 | iper<<24 | punc<<20 | bps<<16 | frame length

static public int getFrameSize( int modt, int fect, int word, int len )
{
	int bps = getBitsPerSym( modt );
	int iom = getFECLUT( fect, null, null );
	int iper = (iom >>  0) & 0xff;
	int oper = (iom >>  8) & 0xff;
	int mask = (iom >> 16) & 0xfff;
	// punc counts puncture steps, and each step after the first adds oper-1 output bits, so plen 2
	// with iper 1 and oper 2 gives 2 input bits per 3 output bits.
	int punc = (iom >> 28) & 0xf; punc++;
	int iperp = iper*punc;
	int operp = oper + (punc-1)*(oper-1);

	int fs;
	// Take alg 12 (iperp 2, operp 3) with bps 2, word 8 and len 100. Lengths 100, 99, 98 and 97
	// fail, and 96 gives 192 bits and 128 input bits, a multiple of 8. If nothing fits, the loop
	// stops at 30.
	for( fs = len; fs > 30; fs-- )
	{
		int fsb = fs * bps;
		if( fsb % operp != 0 ) continue;
		int isb = fsb / operp * iperp;
		if( isb % word != 0 ) continue;
		break;
	}

	if( fs != len ) System.out.printf
		( "RFP Frame: ask=%d use=%d\n", len, fs );

	// Any result under 32, including the fallback 30, is only reported, and the caller still gets
	// it packed.
	if( fs < 32 ) System.out.printf
		( "Problem finding frame size for bps=%d"
		+ " word=%d feci=%d feco=%d punc=%d\n"
		, bps, word, iper, oper, punc );

	return (oper<<28) | (iper<<24) | (punc<<20) | (bps<<16) | fs;
}

/**
 * Both lookups print a warning on an unknown name and pass the negative ID on.
 */
static public int getFrameFor
	( String mod, String fec, int word, int len )
		{ return getFrameSize
			( getModID( mod ), getFecID( fec ), word, len ); }

/**
 * Frame length in symbols, taken from the low 16 bits.
 */
static public int getFrameAWG( int fsm )
	{ int fs = (fsm >> 0) & 0xffff; return fs; }

/**
 * Input units per frame are the output bits over the punctured output period, times iperp, divided
 * by iper. The alg 12 example with fs 96 and bps 2 gives 192/3*2 = 128.
 */
static public int getFrameFEC( int fsm )
{
	int fs = (fsm >> 0) & 0xffff;
	int bps = (fsm >> 16) & 0xf;
	int punc = (fsm >> 20) & 0xf;
	int iper = (fsm >> 24) & 0xf;
	int oper = (fsm >> 28) & 0xf;
	int iperp = iper * punc;
	int operp = oper + (punc-1)*(oper-1);
	return ((fs*bps)/operp)*iperp/iper;
}

//----------------------------------------------------------------------------

}
