/* Stand-in for the ERP framework's solution plugin definition, read from
 * layers/plg/<solution>/<plugin>/ApplicationPlugin.xml. */
package dravedor.erp.framework.core.plugin;

public class SolutionPluginDefinition {
	private final String name;
	private final String version;
	private final SolutionPluginDeploymentMode deploymentMode;

	public SolutionPluginDefinition(String name, String version, SolutionPluginDeploymentMode deploymentMode) {
		this.name = name;
		this.version = version;
		this.deploymentMode = deploymentMode;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
