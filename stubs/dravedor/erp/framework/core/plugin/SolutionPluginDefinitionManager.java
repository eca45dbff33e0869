/* Stand-in for the ERP framework's solution plugin manager: each call reads
 * layers/plg/<solution>/<plugin>/ApplicationPlugin.xml of the ERP folder. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DefinitionFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class SolutionPluginDefinitionManager {
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		File[] dirs = solutionName == null || solutionName.isEmpty() ? null
				: new File(DefinitionFile.layersDir(), "plg/" + solutionName).listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				File pluginXml = new File(dir, "ApplicationPlugin.xml");
				if (pluginXml.isFile()) {
					Element element = DefinitionFile.read(pluginXml);
					plugins.add(new SolutionPluginDefinition(dir.getName(), element.getAttribute("version"),
							SolutionPluginDeploymentMode.valueOf(element.getAttribute("deploymentMode"))));
				}
			}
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
