/*
 * Runs SVNClient against a new local repository that @Before builds for each test, whose trunk is
 * the ERP folder's Project checked out in place. The queries test covers lookups by URL and by
 * working copy. The other tests cover tagging chosen working-copy paths under tags/, switching a
 * working copy to a tag, and the commit and up-to-date check done before tagging.
 */
package dravedor.gdt.svn;

import static org.junit.Assert.*;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.UiTestSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;

public class SVNClientTest extends UiTestSupport {
	private SVNTestRepository repository;
	/**
	 * Every test uses the one client that SVNClient.get() gives, while the repository is new for
	 * each test.
	 */
	private final SVNClient client = SVNClient.get();

	@Before
	public void makeRepository() throws Exception {
		// A new repository per test means each one starts with only the import commit at revision
		// 1, so a tag made in one test does not show up in another.
		repository = new SVNTestRepository(erpDir);
	}

	@Test
	public void queries() throws Exception {
		File cust = layersDir.resolve("cust").toFile();
		assertEquals(repository.root, client.getRepositoryRootURL(cust));
		assertEquals(repository.root.appendPath("trunk/Server/DravedorERP/WEB-INF/layers/cust", false),
				client.getSVNInfo(cust).getURL());
		// A path that is not in the working copy throws FileNotFoundException rather than
		// returning null info.
		assertThrows(FileNotFoundException.class, () -> client.getSVNInfo(new File(cust, "missing")));
		SVNURL trunk = repository.root.appendPath("trunk", false);
		assertTrue(client.ifExitInSVN(trunk.toString()));
		// tags was never imported, so it does not exist yet.
		assertFalse(client.ifExitInSVN(repository.root.appendPath("tags", false).toString()));
		assertEquals("trunk", client.getDirByURL(trunk).getName());
		// The two children of trunk are Server and Client, the folders imported from Project.
		assertEquals(2, client.getChildFile(trunk).size());
		// A missing URL gives an empty list here rather than an exception.
		assertTrue(client.getChildFile(repository.root.appendPath("tags", false)).isEmpty());
		SVNLogEntry first = client.getFirstSubmitLog(trunk);
		assertEquals(1, first.getRevision());
		assertEquals("import", first.getMessage());
		// A missing URL gives null rather than an exception.
		assertNull(client.getFirstSubmitLog(repository.root.appendPath("missing", false)));
	}

	/**
	 * These six paths of the cust layer are the same ones PackageWriter.addModule gathers for
	 * layerPath cust and projectName layer_cust.
	 */
	private File[] custFiles() {
		Path project = erpDir.resolve("Project");
		return new File[] { layersDir.resolve("cust/binary/lib").toFile(), layersDir.resolve("cust/model").toFile(),
				layersDir.resolve("cust/Layer.xml").toFile(), project.resolve("Server/LayerProject/layer_cust").toFile(),
				project.resolve("Client/DravedorERP/layers/cust").toFile(),
				project.resolve("Client/LayerProject/src/layer_cust").toFile() };
	}

	@Test
	public void marksATagFromTheWorkingCopy() throws Exception {
		client.markTagByWC(custFiles(), "/cust/1.0.9", "tag cust");
		SVNURL tag = repository.root.appendPath("tags/cust/1.0.9", false);
		assertTrue(client.ifExitInSVN(tag.appendPath("Server/DravedorERP/WEB-INF/layers/cust/Layer.xml", false).toString()));
		assertTrue(client.ifExitInSVN(tag.appendPath("Client/LayerProject/src/layer_cust/main.txt", false).toString()));
		assertEquals("tag cust", client.getFirstSubmitLog(tag).getMessage());

		// With dravedor.debug set, markTagByWC creates no tag, as the check after the finally
		// block shows. The property is cleared in finally so later tests run without it.
		System.setProperty("dravedor.debug", "true");
		try {
			client.markTagByWC(custFiles(), "/cust/1.0.10", "while debugging");
		} finally {
			System.clearProperty("dravedor.debug");
		}
		assertFalse(client.ifExitInSVN(repository.root.appendPath("tags/cust/1.0.10", false).toString()));

		RuntimeException missing = assertThrows(RuntimeException.class, () -> client.markTagByWC(
				new File[] { layersDir.resolve("nothing").toFile() }, "/nothing/1.0.0", "none"));
		// The message names the tag path, not the missing file.
		assertEquals("SVN版本标记源文件不存在：/nothing/1.0.0", missing.getMessage());
	}

	@Test
	public void switchesAWorkingCopyToATag() throws Exception {
		// The tag is made first so that the switch has a target that exists.
		client.markTagByWC(custFiles(), "/cust/1.0.9", "tag cust");
		File cust = layersDir.resolve("cust").toFile();
		SVNURL tagged = repository.root.appendPath("tags/cust/1.0.9/Server/DravedorERP/WEB-INF/layers/cust", false);
		client.switchTags(cust, tagged);
		assertEquals(tagged, client.getSVNInfo(cust).getURL());
	}

	@Test
	public void commitsPendingChangesBeforeMarking() throws Exception {
		Path model = layersDir.resolve("cust/model");
		Files.writeString(model.resolve("Customer.txt"), "changed");
		Files.writeString(model.resolve("Contact.txt"), "new");
		// Customer.txt is modified and Contact.txt is unversioned, and checkBeforeMark commits
		// both.
		client.checkBeforeMark(custFiles());
		SVNURL modelURL = repository.root.appendPath("trunk/Server/DravedorERP/WEB-INF/layers/cust/model", false);
		assertTrue(client.ifExitInSVN(modelURL.appendPath("Contact.txt", false).toString()));
		assertEquals("标记版本 自动提交", client.getDirByURL(modelURL.appendPath("Customer.txt", false)).getCommitMessage());

		File other = Files.createTempDirectory("other").toFile();
		// A second working copy of trunk commits a change to the same file, which leaves the first
		// copy out of date.
		repository.checkout(other);
		Files.writeString(other.toPath().resolve("Server/DravedorERP/WEB-INF/layers/cust/model/Customer.txt"), "elsewhere");
		repository.manager.getCommitClient().doCommit(new File[] { other }, false, "elsewhere", null, null, false,
				false, org.tmatesoft.svn.core.SVNDepth.INFINITY);
		// An out-of-date file is not committed over; checkBeforeMark throws instead.
		ERPException outdated = assertThrows(ERPException.class, () -> client.checkBeforeMark(custFiles()));
		assertTrue(outdated.getMessage(), outdated.getMessage().startsWith("存在未更新的文件"));
	}
}
