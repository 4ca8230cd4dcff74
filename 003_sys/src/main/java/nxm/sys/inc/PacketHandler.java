package nxm.sys.inc;

/** Marks a packet header handler (ICE, SDDS, VRT) that a DataFile can carry. */
public interface PacketHandler {
}
