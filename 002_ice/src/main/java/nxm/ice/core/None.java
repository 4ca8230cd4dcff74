/*
 * Passes 32-bit words straight from input to output, through a Java core and three native factory
 * variants.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

//----------------------------------------------------------------------------
// None passes each input word to the output unchanged.

public class None extends CoreFactory
{

public static final int FLOW = 1,  BW = 32;

//----------------------------------------------------------------------------
// Core State

static public class CORE extends Core
{
	int dummy;

	@Override public int init(){return 0;}
	@Override public int set( String key, CoreComponent.Value value )
		{ return super.set( key, value ); }
	@Override public int get( String key, CoreComponent.Value value )
		{ return super.get( key, value ); }
	@Override public int open(){return 0;}
	@Override public int close(){return 0;}
	@Override public int process
		( CoreComponent.Stream si, CoreComponent.Stream so )
	{
		// Copies one word per pass while the input is readable and the output writable, so it
		// stops when either side runs out and returns 0 in both cases.
		while( si.rok && so.wok )
		{
			int data = si.rdL();
			so.wrL( data );
		}
		return 0;
	}
}

//----------------------------------------------------------------------------
// Factory Methods

static public class JVM extends CORE
	{ public JVM() { setFlow( FLOW ); } }

/**
 * The native variants get their core from alloc(), and every variant sets the same FLOW in its
 * constructor.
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
