/* Stand-in for the ERP framework's environment: the ERP folder is named by the system property
 * dravedor.dir (the working directory when unset). */
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {
	public static File getDravedorDir() {
		return new File(System.getProperty("dravedor.dir", ".")).getAbsoluteFile();
	}
}
