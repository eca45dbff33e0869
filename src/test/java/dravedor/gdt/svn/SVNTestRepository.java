/*
 * Builds a repository, imports Project into trunk as revision 1 and swaps the plain folder for a
 * checkout, so later SVN calls on Project see a working copy.
 */
package dravedor.gdt.svn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * A local file:// repository whose trunk holds the ERP folder's Project, checked out in place so
 * that Project is a working copy.
 */
public class SVNTestRepository {
	public final SVNURL root;
	/**
	 * Tests also use this manager to commit from a second working copy.
	 */
	public final SVNClientManager manager = SVNClientManager.newInstance();

	public SVNTestRepository(Path erpDir) throws Exception {
		root = SVNRepositoryFactory.createLocalRepository(Files.createTempDirectory("repo").toFile(), true, false);
		File project = erpDir.resolve("Project").toFile();
		// The import leaves Project an unversioned folder, so the following steps turn it into a
		// working copy.
		manager.getCommitClient().doImport(project, root.appendPath("trunk", false), "import", null, false, false,
				SVNDepth.INFINITY);
		Path moved = erpDir.resolve("Project.imported");
		// Moving the imported folder aside leaves Project's place empty, so the checkout does not
		// meet files that are already there.
		Files.move(project.toPath(), moved);
		checkout(project);
	}

	/**
	 * Checks out trunk at HEAD with full depth. The constructor uses it for Project, and tests use
	 * it for extra working copies.
	 */
	public void checkout(File dir) throws Exception {
		manager.getUpdateClient().doCheckout(root.appendPath("trunk", false), dir, SVNRevision.HEAD, SVNRevision.HEAD,
				SVNDepth.INFINITY, false);
	}
}
