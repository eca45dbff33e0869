/* Part of the designer stand-in: writes a package archive under BakProject/ of the ERP folder, a
 * zip of modules. A module is a layer, solution or plugin: its server folders (binary/lib, model),
 * its definition file, its server and client project sources and its client folder, each stored
 * under its path below Project/. */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageWriter implements AutoCloseable {
	private final Path projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project").toPath();
	private final ZipOutputStream zip;

	public PackageWriter(String archiveName) throws IOException {
		File archive = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + archiveName);
		archive.getParentFile().mkdirs();
		zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()));
	}

	/**
	 * @param layerPath the module below layers/: "cust", "app/crm" or "plg/hr/payroll"
	 * @param projectName its project folder: "layer_cust", "app_crm" or "plg_payroll"
	 * @param definitionFile "Layer.xml", "Application.xml" or "ApplicationPlugin.xml"
	 */
	public void addModule(String layerPath, String projectName, String definitionFile) throws IOException {
		String server = "Server/DravedorERP/WEB-INF/layers/" + layerPath;
		for (String source : new String[] { server + "/binary/lib", server + "/model", server + "/" + definitionFile,
				"Server/LayerProject/" + projectName, "Client/DravedorERP/layers/" + layerPath,
				"Client/LayerProject/src/" + projectName }) {
			Path sourcePath = projectDir.resolve(source);
			if (!Files.exists(sourcePath)) {
				continue;
			}
			try (Stream<Path> files = Files.walk(sourcePath)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
					zip.putNextEntry(new ZipEntry(projectDir.relativize(file).toString().replace('\\', '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}
}
