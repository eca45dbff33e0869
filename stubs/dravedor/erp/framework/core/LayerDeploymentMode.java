/* Stand-in for the ERP framework's layer deployment mode. */
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	Source, Package
}
