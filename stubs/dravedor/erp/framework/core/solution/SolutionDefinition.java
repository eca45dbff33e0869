/* Stand-in for the ERP framework's solution definition, read from layers/app/<solution>/Application.xml. */
package dravedor.erp.framework.core.solution;

public class SolutionDefinition {
	private final String solutionName;
	private final String solutionVersion;
	private final SolutionDeploymentMode deploymentMode;

	public SolutionDefinition(String solutionName, String solutionVersion, SolutionDeploymentMode deploymentMode) {
		this.solutionName = solutionName;
		this.solutionVersion = solutionVersion;
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
