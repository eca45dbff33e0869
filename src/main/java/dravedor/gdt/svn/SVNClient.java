/*
 * Wraps the SVNKit library in one shared instance that reads working-copy status, queries remote
 * repositories, and tags working-copy files by copying them under a tags folder of their
 * repository root. The lazily built instance holds one client manager and one authentication
 * manager, both built from the default SVN configuration directory, and every method reuses them.
 * Each remote query opens its own repository session and closes it in a finally block.
 * checkBeforeMark adds and commits pending local changes. markTagByWC finds the files' common
 * parent folder and shared repository root, copies each file under the tag URL, and deletes that
 * URL when any step fails.
 */
package dravedor.gdt.svn;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNDiffStatusHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNCopyClient;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNDiffStatus;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNClient {
	private static Logger log = Logger.getLogger(SVNClient.class);
	private static final Object lock = new Object();
	/**
	 * Volatile so that a thread reading a non-null value in get() without taking the lock sees a
	 * fully constructed client.
	 */
	private static volatile SVNClient instance = null;

	/**
	 * Double-checked locking: the outer check avoids locking once the instance exists, and the
	 * inner check stops two threads that both saw null from each building a client.
	 */
	public static SVNClient get() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new SVNClient();
				}
			}
		}

		return instance;
	}

	private SVNClientManager svnClientManager = null;
	private ISVNAuthenticationManager authManager = null;

	private SVNClient() {
		// Registers http and https support, which the repository factory and client managers need
		// before they can open such URLs.
		DAVRepositoryFactory.setup();
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
		File configDir = SVNWCUtil.getDefaultConfigurationDirectory();
		authManager = SVNWCUtil.createDefaultAuthenticationManager(configDir);
		svnClientManager = SVNClientManager.newInstance(options, authManager);
	}

	/**
	 * Copies the working-copy item at its working revision straight to a repository URL as one
	 * commit. The flags mean a copy rather than a move and create missing parent folders, so tag
	 * subfolders need not exist beforehand. dest must already be URI-encoded.
	 */
	public SVNCommitInfo doCopy(File source, String dest, String message) throws SVNException {
		SVNCopySource copySource = new SVNCopySource(SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, source);
		copySource.setCopyContents(true);
		SVNURL copyTo = SVNURL.parseURIEncoded(dest);
		SVNCopyClient svnCopyClient = this.svnClientManager.getCopyClient();
		SVNProperties copyRevisionProperties = new SVNProperties();
		return svnCopyClient.doCopy(
			new SVNCopySource[] { copySource }, copyTo, false, true, false, message, copyRevisionProperties);
	}

	public SVNURL getRepositoryRootURL(File workCopy) throws FileNotFoundException, SVNException {
		SVNStatus status = null;
		File temp = workCopy;
		// Walks upward from workCopy until an item reports as versioned, for example from an
		// unversioned /wc/new/a.txt up to /wc. A missing workCopy leaves status null, so the
		// method returns null.
		while (temp != null && temp.exists()) {
			status = this.svnClientManager.getStatusClient().doStatus(temp, false);
			if (status == null) {
				break;
			}
			if (status.isVersioned()) {
				break;
			}
			temp = temp.getParentFile();
		}
		if (status != null) {
			return status.getRepositoryRootURL();
		}
		return null;
	}

	public SVNInfo getSVNInfo(File workCopy) throws FileNotFoundException, SVNException {
		// Checked up front so a missing path fails with a readable message that names the absolute
		// path.
		if (!workCopy.exists()) {
			throw new FileNotFoundException(String.format("文件【%s】不存在", workCopy.getAbsolutePath()));
		}
		return this.svnClientManager.getWCClient().doInfo(workCopy, SVNRevision.HEAD);
	}

	public boolean ifExitInSVN(String URL) throws SVNException {

		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(URL));

		repository.setAuthenticationManager(this.authManager);

		try {
			//检查目录 根据路径，版本号  版本号-1 
			SVNNodeKind nodeKind = repository.checkPath("", -1);

			// -1 means the latest revision, and "" is the URL itself, so any node kind other than
			// NONE means the path exists at HEAD.
			return !SVNNodeKind.NONE.equals(nodeKind);
		} finally {
			repository.closeSession();
		}

	}

	public void switchTags(File workCopy, SVNURL svnURL) throws SVNException {
		// Switches the working copy to the new URL at HEAD, then updates it to HEAD over its full
		// depth.
		this.svnClientManager.getUpdateClient().doSwitch(workCopy, svnURL, SVNRevision.HEAD, SVNRevision.HEAD,
			SVNDepth.INFINITY, false, false);
		this.svnClientManager.getUpdateClient().doUpdate(workCopy, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
	}

	public SVNLogEntry getFirstSubmitLog(SVNURL svnurl) {
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(svnurl);
			repository.setAuthenticationManager(this.authManager);
			@SuppressWarnings("unchecked")
			Collection<SVNLogEntry> entries = repository.log(new String[] {}, null, 0, -1, true, true);
			if (entries.size() > 0) {
				return entries.iterator().next();
			}
		} catch (Exception e) {
		} finally {
			if (repository != null) {
				repository.closeSession();
			}
		}
		return null;
	}

	public SVNDirEntry getDirByURL(SVNURL svnurl) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(svnurl);
		repository.setAuthenticationManager(this.authManager);
		try {
			// Returns the entry for the URL's own node at HEAD.
			return repository.info("", -1);
		} finally {
			repository.closeSession();
		}
	}

	public Collection<SVNDirEntry> getChildFile(SVNURL repositoryRootURL) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(repositoryRootURL);
		repository.setAuthenticationManager(this.authManager);
		try {
			SVNNodeKind nodeKind = repository.checkPath("", -1);
			// Checked first so a missing path gives an empty list instead of a failing getDir
			// call. Otherwise the immediate children at HEAD are listed without properties.
			if (SVNNodeKind.NONE.equals(nodeKind)) {
				return Collections.emptyList();
			}
			return repository.getDir("", -1, null, (Collection) null);
		} finally {
			repository.closeSession();
		}
	}

	@SuppressWarnings("deprecation")
	public void checkBeforeMark(File[] sourceFiles) {
		SVNStatusClient statusClient = this.svnClientManager.getStatusClient();
		final List<File> commitFiles = new ArrayList<>();
		final List<File> addFiles = new ArrayList<>();
		for (final File file : sourceFiles) {
			if (!file.exists()) {
				continue;
			}
			try {
				// Runs a remote status over the full depth with reportAll off, so the handler sees
				// only items that have some change, local or in the repository.
				statusClient.doStatus(file, SVNRevision.HEAD, SVNDepth.INFINITY, true, false, false, false,
					new ISVNStatusHandler() {

						public void handleStatus(SVNStatus status) throws SVNException {
							// Any conflicted item aborts the whole check before anything is
							// committed.
							if (status.isConflicted()) {
								throw new ERPException(ERPExceptionType.ERROR,
									String.format("存在冲突的文件：%s", status.getFile().getPath()));
							}
							// Unversioned items still on disk are queued both for add and for
							// commit. Unversioned ones missing from disk are rejected.
							if (!status.isVersioned()) {
								if (status.getFile().exists()) {
									addFiles.add(status.getFile());
									commitFiles.add(status.getFile());
								} else {
									throw new ERPException(ERPExceptionType.ERROR,
										String.format("存在未更新的文件：%s", status.getFile()));
								}
								return;
							}
							// A normal-content item still on disk is rejected as not updated,
							// while one missing from disk is queued for commit. Modified and added
							// items are queued, and other statuses are left alone.
							if (status.getContentsStatus() == SVNStatusType.STATUS_NORMAL) {
								if (status.getFile().exists()) {
									throw new ERPException(ERPExceptionType.ERROR,
										String.format("存在未更新的文件：%s", status.getFile()));
								} else {
									commitFiles.add(status.getFile());
								}
							} else if (status.getContentsStatus() == SVNStatusType.STATUS_MODIFIED
							|| status.getContentsStatus() == SVNStatusType.STATUS_ADDED) {
								commitFiles.add(status.getFile());
							}

						}
					}, null);
			} catch (SVNException e) {
				throw new ERPException(ERPExceptionType.ERROR,
					String.format("获取SVN 对比信息错误：%s", file), e);
			}
		}

		if (!commitFiles.isEmpty()) {
			SVNCommitClient commitClient = this.svnClientManager.getCommitClient();
			File[] commitFileArray = commitFiles.toArray(new File[commitFiles.size()]);
			try {
				// Adds must run before the commit, because an unversioned path cannot be
				// committed. Non-recursive parent handling means these items' parents must already
				// be versioned.
				for (File file : addFiles) {
					svnClientManager.getWCClient().doAdd(file, false, false, false, SVNDepth.INFINITY, false, false);
				}
				// All queued paths go into one commit with a fixed message.
				commitClient.doCommit(commitFileArray, false, "标记版本 自动提交",
					null, null, false, false, SVNDepth.INFINITY);
			} catch (SVNException e) {
				throw new ERPException(ERPExceptionType.ERROR,
					"标记版本时提交未提交的文件时出现出异常" + e.getMessage(), e);
			}
			try {
				// Brings the committed paths up to HEAD so their working revisions include the new
				// commit. Update failures are ignored because the commit has already succeeded.
				this.svnClientManager.getUpdateClient().doUpdate(commitFileArray, SVNRevision.HEAD, SVNDepth.INFINITY,
					false, false);
			} catch (SVNException e) {
			}
		}
	}

	public void markTagByWC(File[] sourceFiles, String tag, String message) {
		// No tagging while debugging: in debug mode the call does nothing.
		if (ProjectConstants.isDebug()) {
			return;
		}

		if (sourceFiles == null || sourceFiles.length == 0) {
			throw new ERPException("标记SVN版本错误，源文件为空");
		}

		// Drops paths missing from disk, and fails when none remain.
		final List<File> workCopys = Arrays.stream(sourceFiles)
			.filter(File::exists)
			.collect(Collectors.toList());
		if (workCopys.isEmpty()) {
			throw new RuntimeException(String.format("SVN版本标记源文件不存在：%s", tag));
		}

		for (File file : workCopys) {
			try {
				// Unversioned or status-less files are skipped. An SVN error while comparing a
				// file with its repository URL aborts tagging.
				SVNStatus targetStatus = this.svnClientManager.getStatusClient().doStatus(file, false);
				if (targetStatus == null || !targetStatus.isVersioned()) {
					continue;
				}
				this.svnClientManager.getDiffClient().doDiffStatus(file,
					SVNRevision.create(targetStatus.getRevision().getNumber()), targetStatus.getRemoteURL(),
					SVNRevision.HEAD, SVNDepth.INFINITY, false, new ISVNDiffStatusHandler() {
						public void handleDiffStatus(SVNDiffStatus diffStatus) throws SVNException {
							System.out.println("【" + diffStatus.getKind() + "】" + diffStatus.getPath() + " "
								+ diffStatus.getModificationType());
							SVNStatusType action = diffStatus.getModificationType();
							if (action == SVNStatusType.STATUS_ADDED || action == SVNStatusType.STATUS_MODIFIED) {
							} else if (SVNStatusType.CONFLICTED == action) {
							}
						}
					});
			} catch (SVNException e) {
				throw new RuntimeException(String.format("与资源库同步错误：%s", file.getAbsolutePath()), e);
			}
		}

		//获取标记根目录
		Map<String, File> copyFiles = new HashMap<>();
		SVNURL parentURL = null;
		try {
			File parentDir = findCommonParent(workCopys.toArray(new File[workCopys.size()]));

			for (File file : workCopys) {
				if (!file.exists()) {
					continue;
				}
				// The key is the path relative to the common parent with forward slashes. For
				// example, parent /wc/proj and file /wc/proj/src/A.java give "/src/A.java", which
				// is later appended to the tag URL.
				String url = file.getCanonicalPath().substring(parentDir.getCanonicalPath().length())
					.replace("\\", "/");
				copyFiles.put(url, file);
			}
			if (copyFiles.isEmpty()) {
				throw new ERPException("标记文件为空");
			}

		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
				String.format("标记SVN Tag错误：%s", tag), e);
		}

		for (Map.Entry<String, File> entry : copyFiles.entrySet()) {
			try {
				// Every file must resolve to the same repository root, compared as decoded
				// strings. Any error here, including the mismatch, is rewrapped with the file's
				// relative key.
				SVNURL url = get().getRepositoryRootURL(entry.getValue());
				if (parentURL == null) {
					parentURL = url;
				} else if (!parentURL.toDecodedString().equals(url.toDecodedString())) {
					throw new ERPException("资源文件属于多个不同的资源库，无法标记版本");
				}
			} catch (Throwable e) {
				throw new ERPException(ERPExceptionType.ERROR,
					"获取SVN资源库根目录信息错误：" + entry.getKey(), e);
			}
		}

		if (parentURL == null) {
			throw new ERPException(ERPExceptionType.ERROR,
				"SVN资源库根目录地址为空");
		}

		if (tag.startsWith("/")) {
			tag = tag.substring(1);
		}
		final String tagURL = String.format("%s/tags/%s", parentURL.toDecodedString(), tag);
		try {
			SVNRepository repository = SVNRepositoryFactory.create(parentURL);
			repository.setAuthenticationManager(this.authManager);
			SVNNodeKind nodeKind = repository.checkPath(tag, -1);
			repository.closeSession();
			if (nodeKind != SVNNodeKind.NONE) {
				throw new ERPException(String.format("标记的Url地址已存在：%s", tag));
			}

			// Each file is copied as a separate commit to tagURL plus its key, and parent folders
			// are created as needed.
			copyFiles.entrySet().forEach(copyEntry -> {
				try {
					get().doCopy(copyEntry.getValue(), tagURL + copyEntry.getKey(),
						message);
				} catch (Exception e) {
					throw new ERPException(ERPExceptionType.ERROR,
						"标记SVN版本错误：" + copyEntry.getKey(), e);
				}
			});
		} catch (Exception e) {
			// On any failure the tag URL is deleted remotely to remove partial copies. Delete
			// errors are ignored so that the original exception is the one thrown.
			try {
				this.svnClientManager.getCommitClient().doDelete(new SVNURL[] { SVNURL.parseURIEncoded(tagURL) },
					"Mark Tag Exception");
			} catch (SVNException e1) {
			}
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException("标记SVN Tag错误", e);
		}
	}

	/**
	 * Picks the deepest path (the first one found on ties), then climbs its ancestors until one is
	 * the path or an ancestor of every other path, compared by canonical path. For /wc/p/a/X.java
	 * and /wc/p/b/Y.java, the ancestor a fails for Y but p matches, so /wc/p is returned. A single
	 * file yields its own parent.
	 */
	private static File findCommonParent(File[] workCopys) throws IOException {
		if (workCopys == null || workCopys.length == 0) {
			return null;
		}
		if (workCopys.length == 1) {
			return workCopys[0].getParentFile();
		}
		File maxFile = workCopys[0];
		for (File file : workCopys) {
			if (file != maxFile) {
				if (countDepth(file) > countDepth(maxFile)) {
					maxFile = file;
				}
			}
		}
		// Returns null when the deepest item is a file directly under a root (depth 2, for example
		// /a.txt) or is a root itself (depth 1).
		if ((maxFile.isFile() && countDepth(maxFile) <= 2) || countDepth(maxFile) <= 1) {
			return null;
		}
		File parent = maxFile.getParentFile();
		while (parent != null) {
			int count = 0;
			for (File file : workCopys) {
				if (file == maxFile) {
					continue;
				}
				File temp = file;
				while (temp!=null) {
					if (temp.getCanonicalPath().equals(parent.getCanonicalPath())) {
						count++;
						break;
					}
					temp = temp.getParentFile();
				}
			}
			// The deepest path is skipped in the loop, so a match needs every one of the other
			// length - 1 paths.
			if (count == workCopys.length - 1) {
				return parent;
			}
			parent = parent.getParentFile();
		}
		return null;
	}

	/**
	 * Counts the path itself plus each ancestor returned by getParentFile. For example, /a/b gives
	 * 3 (b, a and /), and relative a/b gives 2.
	 */
	private static int countDepth(File file) {
		int count = 0;
		File temp = file;
		while (temp != null) {
			count++;
			temp = temp.getParentFile();
		}
		return count;
	}
}
