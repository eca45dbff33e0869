/* Stand-in for the ERP framework's layer manager. It reads every layers/<name>/Layer.xml of the
 * ERP folder; the current layer is the top of the chain, the one that no layer names as its
 * lower layer. */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.TreeMap;

public class LayerDefinationManager {
	private Map<String, LayerDefination> layers = new TreeMap<>();
	private LayerDefination currentLayer;

	public LayerDefinationManager() {
		resolveLayers();
	}

	public synchronized void resolveLayers() {
		Map<String, LayerDefination> read = new TreeMap<>();
		DefinitionFile.readAll(DefinitionFile.layersDir(), "Layer.xml").forEach((name, element) -> read.put(name,
				new LayerDefination(name, element.getAttribute("version"),
						LayerDeploymentMode.valueOf(element.getAttribute("deploymentMode")),
						element.getAttribute("lowerLayer"))));
		currentLayer = read.values().stream()
				.filter(layer -> read.values().stream().noneMatch(other -> layer.getLayerName().equals(other.getLowerLayer())))
				.findFirst().orElse(null);
		layers = read;
	}

	public synchronized LayerDefination getCurrentLayer() {
		return currentLayer;
	}

	public synchronized LayerDefination getLayer(String name) {
		return layers.get(name);
	}
}
