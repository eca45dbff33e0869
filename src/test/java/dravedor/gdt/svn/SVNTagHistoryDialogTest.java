/*
 * Presses the history button of the layer-packing dialog twice. The first press comes before any
 * repository exists, so Project is not a working copy and the message carries svn error E155007.
 * The second comes after cust/model is tagged as /cust/1.0.9, and the history then lists that tag
 * with its revision and message.
 */
package dravedor.gdt.svn;

import static org.junit.Assert.assertTrue;

import dravedor.gdt.UiTestSupport;
import dravedor.gdt.ui.widgets.ImageButton;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class SVNTagHistoryDialogTest extends UiTestSupport {
	/**
	 * Takes the first ImageButton in the shell and sends it a button-1 MouseUp at (1,1) as the
	 * click. awaitDialog returns the text of the dialog that the click opens.
	 */
	private String clickHistory(Shell shell) {
		ImageButton history = find(shell, ImageButton.class, b -> true).get();
		Event click = new Event();
		click.button = 1;
		click.x = 1;
		click.y = 1;
		return awaitDialog(() -> history.notifyListeners(SWT.MouseUp, click));
	}

	@Test
	public void historyButtonListsTheLayersTags() throws Exception {
		String notWorkingCopy = clickHistory(runAction("层打包"));
		assertTrue(notWorkingCopy, notWorkingCopy.contains("svn: E155007"));

		new SVNTestRepository(erpDir);
		SVNClient.get().markTagByWC(new File[] { layersDir.resolve("cust/model").toFile() }, "/cust/1.0.9", "first tag");
		String history = clickHistory(runAction("层打包"));
		// Revision 2 follows the import at revision 1, so the line for the tag begins with its
		// name and revision and ends with its commit message.
		assertTrue(history, history.contains("1.0.9 2 ") && history.endsWith("first tag"));
	}
}
