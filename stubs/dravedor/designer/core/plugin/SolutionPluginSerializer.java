/* Stand-in for the designer's solution plugin serializer: packs a plugin into
 * BakProject/<plugin>.plugin and writes the version into its ApplicationPlugin.xml. */
package dravedor.designer.core.plugin;

import dravedor.designer.core.PackageWriter;
import dravedor.erp.framework.core.DefinitionFile;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

public class SolutionPluginSerializer {
	public void packSolutionPlugin(String solutionName, String pluginName, String version) throws IOException {
		String layerPath = String.format("plg/%s/%s", solutionName, pluginName);
		File pluginXml = new File(DefinitionFile.layersDir(), layerPath + "/ApplicationPlugin.xml");
		if (!pluginXml.isFile()) {
			throw new ERPException("插件不存在：" + pluginName);
		}
		DefinitionFile.writeVersion(pluginXml, version);
		try (PackageWriter writer = new PackageWriter(pluginName + ".plugin")) {
			writer.addModule(layerPath, "plg_" + pluginName, "ApplicationPlugin.xml");
		}
	}
}
