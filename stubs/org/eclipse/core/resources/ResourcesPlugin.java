/* Stand-in for Eclipse's resources plug-in, which needs a running Eclipse: one in-memory
 * workspace whose "Build Automatically" starts on. */
package org.eclipse.core.resources;

public final class ResourcesPlugin {
	private static final IWorkspace WORKSPACE = new IWorkspace() {
		private boolean autoBuilding = true;

		@Override
		public synchronized IWorkspaceDescription getDescription() {
			return new Description(autoBuilding);
		}

		// Takes only isAutoBuilding and never throws; Eclipse's applies every setting and may
		// throw CoreException.
		@Override
		public synchronized void setDescription(IWorkspaceDescription description) {
			autoBuilding = description.isAutoBuilding();
		}
	};

	private static final class Description implements IWorkspaceDescription {
		private boolean autoBuilding;

		Description(boolean autoBuilding) {
			this.autoBuilding = autoBuilding;
		}

		@Override
		public boolean isAutoBuilding() {
			return autoBuilding;
		}

		@Override
		public void setAutoBuilding(boolean value) {
			autoBuilding = value;
		}
	}

	public static IWorkspace getWorkspace() {
		return WORKSPACE;
	}
}
