/* Stand-in for the ERP framework's layer manager. It reads every layers/<name>/Layer.xml of the
 * ERP folder; the current layer is the top of the chain, the one that no layer names as its
 * lower layer. */
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class LayerDefinationManager {
	private Map<String, LayerDefination> layers = new TreeMap<>();
	private LayerDefination currentLayer;

	public LayerDefinationManager() {
		resolveLayers();
	}

	public synchronized void resolveLayers() {
		Map<String, LayerDefination> read = new TreeMap<>();
		File[] dirs = DefinitionFile.layersDir().listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			File layerXml = new File(dir, "Layer.xml");
			if (layerXml.isFile()) {
				Element element = DefinitionFile.read(layerXml);
				read.put(dir.getName(), new LayerDefination(dir.getName(), element.getAttribute("version"),
						LayerDeploymentMode.valueOf(element.getAttribute("deploymentMode")),
						element.getAttribute("lowerLayer")));
			}
		}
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
