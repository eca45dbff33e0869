/* Stand-in for the designer's solution service: packs a solution into
 * BakProject/<solution>_<version>.app and writes the version into its Application.xml. */
package dravedor.designer.services;

import dravedor.designer.core.PackageWriter;
import dravedor.erp.framework.core.DefinitionFile;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

public class SolutionService {
	public void packSolution(String solutionName, String version) throws IOException {
		File applicationXml = new File(DefinitionFile.layersDir(), "app/" + solutionName + "/Application.xml");
		if (!applicationXml.isFile()) {
			throw new ERPException("应用不存在：" + solutionName);
		}
		DefinitionFile.writeVersion(applicationXml, version);
		try (PackageWriter writer = new PackageWriter(String.format("%s_%s.app", solutionName, version))) {
			writer.addModule("app/" + solutionName, "app_" + solutionName, "Application.xml");
		}
	}
}
