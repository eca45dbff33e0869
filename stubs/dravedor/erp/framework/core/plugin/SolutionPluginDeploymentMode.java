/* Stand-in for the ERP framework's solution plugin deployment mode. */
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
	Source, Package
}
