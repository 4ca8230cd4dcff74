package nxm.sys.lib;

/**
 * A command built from other commands, with its own registry.
 */
public abstract class Macro extends Command {

	/**
	 * Made per instance, so each macro has its own registry, apart from Midas.registry.
	 */
	private final Table registry = new Table();

	/** @return the macro's own registry */
	public Table getRegistry() {
		return registry;
	}
}
