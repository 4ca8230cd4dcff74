/*
 * Resolves "classpath:" URLs by looking the path up on several class loaders, then hands the URL
 * found, with any "!" suffix kept, to IOResource.getInstance.
 */
package nxm.sys.lib;

import java.net.URL;

import nxm.sys.inc.IOResourceFactory;
import nxm.sys.inc.InternalUseOnly;

/**
 * 
 * A resource factory for resources that are defined with protocol
 * <code>classpath:</code>.
 *
 */

public class ClassPathResource implements IOResourceFactory {

	static final ClassPathResource INSTANCE = new ClassPathResource();


	@Override
	public IOResource getResourceFor(Midas M, int type, String urlstr, int dir, Table quals) {
		
		// Only the classpath: scheme is accepted; any other URL throws.
		if (!urlstr.startsWith("classpath:"))
			throw new MidasException("Invalid URL for ClassPathResource: "+urlstr);
		int i = urlstr.indexOf('!');
		// The offset 10 is the length of "classpath:"; "classpath:a/b.tmp!x" gives the path
		// "a/b.tmp" and the suffix "!x".
		String filePath = i < 0? urlstr.substring(10):urlstr.substring(10, i);
		String suffix = i < 0? "":urlstr.substring(i);

        URL fileURL = getResource(filePath);
        // Null when no class loader has the path.
        if (fileURL != null)
		    return IOResource.getInstance(M, 0, fileURL + suffix, dir, quals);
		else return null;
	}
	
	//
	// HELPER METHODS
	//
	
	@InternalUseOnly
	private URL getResource(String pathName) {
		// Backslashes and repeated slashes are normalised, and a leading slash is removed, because
		// ClassLoader.getResource expects a relative name.
		pathName = pathName.replace('\\', '/').replaceAll("/+", "/");
		if (pathName.startsWith("/")) pathName = pathName.substring(1);
    	// Lookup order: the thread context loader, then the loader of Shell, then the system
    	// loader.
    	URL url = Thread.currentThread().getContextClassLoader().getResource(pathName);
    	if (url != null) return url;
    	url = Shell.class.getClassLoader().getResource(pathName);
    	if (url != null) return url;
    	url = ClassLoader.getSystemClassLoader().getResource(pathName);
    	if (url != null) return url;
    	return null;
	}

}
