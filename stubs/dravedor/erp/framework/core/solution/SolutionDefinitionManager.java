/* Stand-in for the ERP framework's solution manager: each call reads the solutions'
 * layers/app/<solution>/Application.xml of the ERP folder, in name order. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DefinitionFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SolutionDefinitionManager {
	public List<SolutionDefinition> getSolutions() {
		List<SolutionDefinition> solutions = new ArrayList<>();
		DefinitionFile.readAll(new File(DefinitionFile.layersDir(), "app"), "Application.xml").forEach((name, element) ->
				solutions.add(new SolutionDefinition(name, element.getAttribute("version"),
						SolutionDeploymentMode.valueOf(element.getAttribute("deploymentMode")))));
		return solutions;
	}

	public SolutionDefinition getSolution(String name) {
		return getSolutions().stream().filter(solution -> solution.getSolutionName().equals(name)).findFirst().orElse(null);
	}
}
