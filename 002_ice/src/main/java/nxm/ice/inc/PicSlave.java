package nxm.ice.inc;

/** A card primitive that a master (sinkpic /MASTER=name) drives through the registry. */
public interface PicSlave {

  /** @return the DMA mode now running (0 when stopped) */
  public int getDmaMode ();

  /** Sets the replay mode by name (e.g. "File", "StopNow"). */
  public void setReplay (String value);
}
