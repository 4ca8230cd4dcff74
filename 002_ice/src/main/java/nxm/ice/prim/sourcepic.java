package nxm.ice.prim;

import nxm.sys.lib.Primitive;

/** The card acquisition command; only its type is used here (picfanin /SP names one). */
public class sourcepic extends Primitive {
}
