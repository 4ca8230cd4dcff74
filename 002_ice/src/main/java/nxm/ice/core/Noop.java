/*
 * Copies samples from input to output, keeping one in every dec. set and get expose DEC and
 * THROTTLE. open turns dec into the wrap value mdec and resets the phase counter. process writes a
 * sample whenever that counter is at zero. Because dec is read only in open, DEC must be set
 * before open to take effect.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

//----------------------------------------------------------------------------
// Noop copies the input to the output, keeping one of every dec samples.

public class Noop extends CoreFactory
{

public static final int FLOW = 1,  BW = 32;

//----------------------------------------------------------------------------
// Core State

static public class CORE extends Core
{
	/**
	 * mdec and idec are derived in open, and vx is the one-sample buffer reused for every read.
	 */
	int dec, throttle, mdec, idec; CoreComponent.Value vx;

	@Override public int init()
	{
		dec = 1; throttle = 0;
		return 0;
	}

	@Override public int set( String key, CoreComponent.Value value )
	{
		if( isMatch( key, "L:DEC" ) ) dec = value.toL();
		else if( isMatch( key, "L:THROTTLE" ) ) throttle = value.toL();
		else return super.set( key, value );
		return 0;
	}

	@Override public int get( String key, CoreComponent.Value value )
	{
		if( isMatch( key, "L:DEC" ) ) value.fromL( dec );
		else if( isMatch( key, "L:THROTTLE" ) ) value.fromL( throttle );
		else return super.get( key, value );
		return 0;
	}

	@Override public int open()
	{
		// With dec 3, mdec is 2 and idec cycles 0, 1, 2, so samples 0, 3 and 6 are written; dec 1
		// writes every sample.
		mdec = dec - 1;
		idec = 0;
		vx = new CoreComponent.Value( "CI", 1 );
		return 0;
	}

	@Override public int close(){return 0;}
	@Override public int process
		( CoreComponent.Stream si, CoreComponent.Stream so )
	{
		while( si.rok && so.wok )
		{
			// Every sample is read even when it is dropped, so input is consumed at the full rate.
			si.rd( vx );
			if( idec == 0 )
				so.wr( vx );
			idec = (idec == mdec) ? 0 : idec + 1;
		}
		return 0;
	}
}

//----------------------------------------------------------------------------
// Factory Methods

static public class JVM extends CORE
	{ public JVM() { setFlow( FLOW ); } }

/**
 * The native variants build their core through alloc().
 */
static public class CPU extends CoreNative {
	@Override public native long alloc();
	public CPU() { setFlow( FLOW ); } }

static public class VHS extends CoreNative {
	@Override public native long alloc();
	public VHS() { setFlow( FLOW ); } }

static public class ICE extends CoreNative {
	@Override public native long alloc();
	public ICE() { setFlow( FLOW ); } }

//----------------------------------------------------------------------------

}
