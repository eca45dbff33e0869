/* Stand-in for the designer's layer service: packs a layer into BakProject/<layer>_<version>.layer
 * and writes the version into its Layer.xml. */
package dravedor.designer.services;

import dravedor.designer.core.PackageWriter;
import dravedor.erp.framework.core.DefinitionFile;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

public class LayerService {
	/**
	 * With multiLayer, the archive also holds each Source-mode layer below this one in the chain.
	 */
	public void packLayer(String layerName, String version, boolean multiLayer) throws IOException {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getLayer(layerName);
		if (layer == null) {
			throw new ERPException("层不存在：" + layerName);
		}
		DefinitionFile.writeVersion(new File(DefinitionFile.layersDir(), layerName + "/Layer.xml"), version);
		try (PackageWriter writer = new PackageWriter(String.format("%s_%s.layer", layerName, version))) {
			writer.addModule(layerName, "layer_" + layerName, "Layer.xml");
			for (LayerDefination lower = manager.getLayer(layer.getLowerLayer()); multiLayer && lower != null;
					lower = manager.getLayer(lower.getLowerLayer())) {
				if (lower.getDeploymentMode() == LayerDeploymentMode.Source) {
					writer.addModule(lower.getLayerName(), "layer_" + lower.getLayerName(), "Layer.xml");
				}
			}
		}
	}
}
