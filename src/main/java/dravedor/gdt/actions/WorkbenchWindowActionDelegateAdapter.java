package dravedor.gdt.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Base of the menu actions: the workbench calls {@link #run(IAction)}, the other callbacks do
 * nothing.
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate {
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Centres the shell on its monitor and opens it without waiting for it to close.
	 */
	protected void showInScreenCenter(Shell shell) {
		Rectangle screen = shell.getMonitor().getClientArea();
		Rectangle bounds = shell.getBounds();
		shell.setLocation(screen.x + (screen.width - bounds.width) / 2,
				screen.y + (screen.height - bounds.height) / 2);
		shell.open();
	}
}
