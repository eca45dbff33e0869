/* Stand-in for Eclipse's workspace description: only the "Build Automatically" setting. */
package org.eclipse.core.resources;

public interface IWorkspaceDescription {
	boolean isAutoBuilding();

	void setAutoBuilding(boolean value);
}
