/* Stand-in for the Eclipse workbench, which cannot run here. It does Eclipse's part for this
 * plug-in and no more: reads the actions of plugin.xml, shows them in a menu of a window, and on
 * a click creates the action's class and calls run(IAction). */
package standin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Workbench {
	/** Label to class name of each action in plugin.xml, in its order. */
	public static Map<String, String> readActions() throws Exception {
		Map<String, String> actions = new LinkedHashMap<>();
		try (InputStream in = Workbench.class.getResourceAsStream("/plugin.xml")) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("action");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element action = (Element) nodes.item(i);
				actions.put(action.getAttribute("label"), action.getAttribute("class"));
			}
		}
		return actions;
	}

	/** What Eclipse does when the menu item is chosen. */
	public static void runAction(String label, String className) throws Exception {
		IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) Class.forName(className)
				.getDeclaredConstructor().newInstance();
		delegate.init(null);
		delegate.run(new Action(label) {
		});
	}

	public static Shell open(Display display) throws Exception {
		Shell shell = new Shell(display);
		shell.setText("Workbench stand-in");
		shell.setLayout(new FillLayout());
		new Label(shell, SWT.CENTER).setText("ERP folder: " + System.getProperty("dravedor.dir", "."));
		Menu bar = new Menu(shell, SWT.BAR);
		MenuItem top = new MenuItem(bar, SWT.CASCADE);
		top.setText("Dravedor");
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		top.setMenu(menu);
		shell.setMenuBar(bar);
		for (Map.Entry<String, String> action : readActions().entrySet()) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(action.getKey());
			item.addListener(SWT.Selection, e -> {
				try {
					runAction(action.getKey(), action.getValue());
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageDialog.openError(shell, "错误", String.valueOf(ex));
				}
			});
		}
		shell.setSize(640, 400);
		shell.open();
		return shell;
	}

	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		Shell shell = open(display);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
