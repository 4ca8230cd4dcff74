package nxm.sys.lib;

/**
 * A command whose process() the shell calls once.
 */
public abstract class Intrinsic extends Command {
}
