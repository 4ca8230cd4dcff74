package nxm.sys.inc;

/** An object that is one link of a chain of objects. */
public interface Chainable {

	/** @return the next object of the chain, or null */
	public Object getNextLink();

	/** @return the previous object of the chain, or null */
	public Object getPrevLink();
}
