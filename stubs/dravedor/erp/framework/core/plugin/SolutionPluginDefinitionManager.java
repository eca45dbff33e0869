/* Stand-in for the ERP framework's solution plugin manager: each call reads
 * layers/plg/<solution>/<plugin>/ApplicationPlugin.xml of the ERP folder. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DefinitionFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SolutionPluginDefinitionManager {
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		if (solutionName != null && !solutionName.isEmpty()) {
			DefinitionFile.readAll(new File(DefinitionFile.layersDir(), "plg/" + solutionName), "ApplicationPlugin.xml")
					.forEach((name, element) -> plugins.add(new SolutionPluginDefinition(name, element.getAttribute("version"),
							SolutionPluginDeploymentMode.valueOf(element.getAttribute("deploymentMode")))));
		}
		return plugins;
	}

	/**
	 * The plugin of that name in any solution, or null.
	 */
	public SolutionPluginDefinition getSolutionPlugin(String name) {
		File[] solutions = new File(DefinitionFile.layersDir(), "plg").listFiles(File::isDirectory);
		for (File solution : solutions == null ? new File[0] : solutions) {
			for (SolutionPluginDefinition plugin : getSolutionPlugins(solution.getName())) {
				if (plugin.getName().equals(name)) {
					return plugin;
				}
			}
		}
		return null;
	}
}
