/*
 * Reads and switches the workspace's automatic build. Switching fetches the workspace description,
 * changes the flag on it and sets the description back; the change takes effect only through
 * setDescription.
 */
package dravedor.gdt.util;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The workspace's "Build Automatically" setting.
 */
public class EclipsePluginUtils {
	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().getDescription().isAutoBuilding();
	}

	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(autoBuilding);
		try {
			workspace.setDescription(description);
		} catch (CoreException e) {
			// CoreException is wrapped as unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
