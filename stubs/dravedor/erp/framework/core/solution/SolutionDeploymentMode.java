/* Stand-in for the ERP framework's solution deployment mode. */
package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
	Source, Package
}
