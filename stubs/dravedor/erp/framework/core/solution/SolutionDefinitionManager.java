/* Stand-in for the ERP framework's solution manager: each call reads the solutions'
 * layers/app/<solution>/Application.xml of the ERP folder, in name order. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DefinitionFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class SolutionDefinitionManager {
	public List<SolutionDefinition> getSolutions() {
		List<SolutionDefinition> solutions = new ArrayList<>();
		File[] dirs = new File(DefinitionFile.layersDir(), "app").listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				File applicationXml = new File(dir, "Application.xml");
				if (applicationXml.isFile()) {
					Element element = DefinitionFile.read(applicationXml);
					solutions.add(new SolutionDefinition(dir.getName(), element.getAttribute("version"),
							SolutionDeploymentMode.valueOf(element.getAttribute("deploymentMode"))));
				}
			}
		}
		return solutions;
	}

	public SolutionDefinition getSolution(String name) {
		return getSolutions().stream().filter(solution -> solution.getSolutionName().equals(name)).findFirst().orElse(null);
	}
}
