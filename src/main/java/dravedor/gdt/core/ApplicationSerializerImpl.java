/*
 * Packs one solution of the Dravedor folder into BakProject/<name>_<version>.gpk. packApplication
 * first stamps the version onto the root element of the solution's Application.xml through
 * writeVersion, then zips the listed server and client paths, so the archive carries the new
 * version. Entry names are paths relative to the Project folder with forward slashes, for example
 * "Server/DravedorERP/WEB-INF/layers/app/crm/model/Lead.txt".
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Builds a solution's GPK file: a zip of the solution's server, client and project folders and
 * its Application.xml, the version written into Application.xml first.
 */
public class ApplicationSerializerImpl implements ApplicationSerializer {
	@Override
	public File packApplication(String solutionName, String version) throws IOException {
		File dravedorDir = FrameworkEnvironment.getDravedorDir();
		Path projectDir = new File(dravedorDir, "Project").toPath();
		String solutionPath = "Server/DravedorERP/WEB-INF/layers/app/" + solutionName;
		File applicationXml = projectDir.resolve(solutionPath + "/Application.xml").toFile();
		// Without Application.xml the solution counts as absent and nothing is written.
		if (!applicationXml.isFile()) {
			throw new IOException(String.format("应用%s不存在：%s", solutionName, applicationXml));
		}
		// Written before zipping so that the zipped Application.xml already holds the new version.
		writeVersion(applicationXml, version);

		File gpkFile = new File(dravedorDir, String.format("BakProject/%s_%s.gpk", solutionName, version));
		// When BakProject exists as a plain file, opening the output stream below fails and that
		// IOException reaches the caller.
		gpkFile.getParentFile().mkdirs();
		// Each source is a path under Project; a single file such as Application.xml works too,
		// since walking a file yields just that file.
		String[] sources = { solutionPath + "/binary/lib", solutionPath + "/model", solutionPath + "/Application.xml",
				"Server/LayerProject/app_" + solutionName, "Client/DravedorERP/layers/app/" + solutionName,
				"Client/LayerProject/src/app_" + solutionName };
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(gpkFile.toPath()))) {
			for (String source : sources) {
				Path sourcePath = projectDir.resolve(source);
				// Missing sources are skipped, so a solution without a client part still packs.
				if (!Files.exists(sourcePath)) {
					continue;
				}
				try (Stream<Path> files = Files.walk(sourcePath)) {
					// Only regular files become entries; folders get no entries of their own.
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						// Backslashes are replaced so entry names use '/' on Windows as well.
						zip.putNextEntry(new ZipEntry(projectDir.relativize(file).toString().replace('\\', '/')));
						Files.copy(file, zip);
						zip.closeEntry();
					}
				}
			}
		}
		return gpkFile;
	}

	private static void writeVersion(File applicationXml, String version) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationXml);
			document.getDocumentElement().setAttribute("version", version);
			try (OutputStream out = Files.newOutputStream(applicationXml.toPath())) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
						new StreamResult(out));
			}
		} catch (IOException e) {
			// I/O errors pass unchanged; parser and transformer errors are wrapped with the file
			// named.
			throw e;
		} catch (Exception e) {
			throw new IOException("写入应用版本错误：" + applicationXml, e);
		}
	}
}
