package nxm.ice.lib;

/**
 * CoreTask is the base class for CORE executable task objects.
 */
public class CoreTask
        extends CoreCommon {

    /**
     * I/O compute method to be overridden taking input/output objects.
     * @params I1/O1 are generic I/O objects (Buffer/stream)
     * @return -1 in this base implementation
     */
    public int process(Object I1, Object O1) {
        // Subclasses override this; -1 marks that the base class does no work.
        return -1;
    }

}
