/* Stand-in for the ERP framework's layer definition, read from layers/<name>/Layer.xml. */
package dravedor.erp.framework.core;

public class LayerDefination {
	private final String layerName;
	private final String layerVersion;
	private final LayerDeploymentMode deploymentMode;
	private final String lowerLayer;

	public LayerDefination(String layerName, String layerVersion, LayerDeploymentMode deploymentMode, String lowerLayer) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.deploymentMode = deploymentMode;
		this.lowerLayer = lowerLayer;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}
}
