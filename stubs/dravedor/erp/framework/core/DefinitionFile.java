/* Part of the ERP framework stand-in: reads and writes the definition files (Layer.xml,
 * Application.xml, ApplicationPlugin.xml), whose root element holds the attributes version,
 * deploymentMode and, for a layer, lowerLayer. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefinitionFile {
	/** Project/Server/DravedorERP/WEB-INF/layers of the ERP folder. */
	public static File layersDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers");
	}

	/** The root element of fileName in each folder of parent that holds one, by folder name in name order. */
	public static Map<String, Element> readAll(File parent, String fileName) {
		Map<String, Element> elements = new TreeMap<>();
		File[] dirs = parent.listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			File file = new File(dir, fileName);
			if (file.isFile()) {
				elements.put(dir.getName(), read(file));
			}
		}
		return elements;
	}

	public static Element read(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new ERPException("读取定义文件错误：" + file, e);
		}
	}

	public static void writeVersion(File file, String version) {
		try {
			Document document = read(file).getOwnerDocument();
			document.getDocumentElement().setAttribute("version", version);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		} catch (ERPException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException("写入定义文件错误：" + file, e);
		}
	}
}
