package dravedor.gdt.core;

import java.io.File;
import java.io.IOException;

public interface ApplicationSerializer {
	/**
	 * Packs the solution as a GPK file with the given version and returns that file.
	 */
	File packApplication(String solutionName, String version) throws IOException;
}
