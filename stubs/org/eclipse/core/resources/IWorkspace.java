/* Stand-in for Eclipse's workspace: getDescription hands out a copy, setDescription applies it. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IWorkspace {
	IWorkspaceDescription getDescription();

	void setDescription(IWorkspaceDescription description) throws CoreException;
}
