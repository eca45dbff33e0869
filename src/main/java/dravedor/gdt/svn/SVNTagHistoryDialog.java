/*
 * A resizable dialog with a five-column table of the tags found directly under a URL. The
 * constructor does all repository work up front, listing the children, sorting them by name and
 * fetching a log entry for each into rows; createDialogArea only turns those rows into table
 * items. An SVNException from the listing therefore surfaces while the dialog is being built,
 * before anything is shown.
 */
package dravedor.gdt.svn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Lists the tags under a URL, each with the first log entry of its path: where the tag was made.
 */
public class SVNTagHistoryDialog extends Dialog {
	private final SVNURL tagsURL;
	/**
	 * Each row holds name, revision, author, date and message, in the order of the column titles
	 * below.
	 */
	private final List<String[]> rows = new ArrayList<>();

	public SVNTagHistoryDialog(SVNURL tagsURL) throws SVNException {
		// The parent is whatever shell is active on the default display, which may be null.
		super(Display.getDefault().getActiveShell());
		this.tagsURL = tagsURL;
		SVNClient client = SVNClient.get();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Collection<SVNDirEntry> tags = client.getChildFile(tagsURL);
		// Sorting is plain string order, so "v10" comes before "v9".
		tags.stream().sorted(Comparator.comparing(SVNDirEntry::getName)).forEach(tag -> {
			SVNLogEntry log = client.getFirstSubmitLog(tag.getURL());
			// A tag without a log entry still gets a row, with only its name filled.
			rows.add(log == null ? new String[] { tag.getName(), "", "", "", "" }
					: new String[] { tag.getName(), String.valueOf(log.getRevision()), log.getAuthor(),
							log.getDate() == null ? "" : dateFormat.format(log.getDate()), log.getMessage() });
		});
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The decoded form shows escaped characters of the URL as plain text.
		shell.setText("版本历史：" + tagsURL.toDecodedString());
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The table takes any extra space when the dialog is resized; the hints give 640 by 300 at
		// the start.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 640;
		data.heightHint = 300;
		table.setLayoutData(data);
		// The widths, the titles and each row have five entries in the same order; adding a column
		// means changing all three.
		int[] widths = { 120, 70, 90, 150, 200 };
		String[] titles = { "版本", "修订号", "作者", "日期", "说明" };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		for (String[] row : rows) {
			new TableItem(table, SWT.NONE).setText(row);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button carries the Close label but the OK id, so closing with it returns OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
