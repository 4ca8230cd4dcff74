/*
 * Holds runMode and writes the route to 0x01008008 through its own awBusx.
 */
package nxm.ice.lib;

public class IceMC extends IceJVM
{

    public static int runMode;
 
    public static void openAlgorithmX(int port, int type, int route)
    {
	awBusx(0x01008008, route);
    }

    protected static void awBusx(int addr, int data)
    {
	saddr = addr;
	saddr = addr;
	sdata = data;
    }
}
