/*
 * Test base that gives each test its own copy of the sample ERP folder, opens action shells, finds
 * controls by label or text and reads dialogs back as text. copySample runs before each test and
 * closeShells after it; in between, awaitDialog and pumpUntil drive the SWT event loop on the test
 * thread, so UI events, including those posted by background work, are handled only while one of
 * them runs. pumpUntil gives up after 20 seconds without failing, so callers assert the condition
 * afterwards.
 */
package dravedor.gdt;

import static org.junit.Assert.assertNotNull;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.util.EclipsePluginUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;

import standin.Workbench;

/**
 * Runs the actions as the workbench stand-in does, on a fresh copy of the sample ERP folder,
 * and reads and closes the dialogs that they open.
 */
public abstract class UiTestSupport {
	protected Display display;
	protected Path erpDir;
	protected Path layersDir;
	/**
	 * Shells opened by runAction, kept for closeShells to dispose.
	 */
	private final List<Shell> opened = new ArrayList<>();

	@Before
	public void copySample() throws IOException {
		display = Display.getDefault();
		erpDir = Files.createTempDirectory("erp");
		Path sample = Paths.get("stubs/sample");
		try (Stream<Path> files = Files.walk(sample)) {
			// The walk visits a folder before its contents, so each target folder exists before
			// its files are copied; the sample root itself maps to erpDir.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = erpDir.resolve(sample.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		layersDir = erpDir.resolve("Project/Server/DravedorERP/WEB-INF/layers");
		// The property is set and the layers resolved again only after the copy is complete.
		System.setProperty("dravedor.dir", erpDir.toString());
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}

	@After
	public void closeShells() {
		for (Shell shell : opened) {
			// Waits until the shell is gone or shows no visible progress bar before disposing it.
			pumpUntil(() -> shell.isDisposed() || !find(shell, ProgressBar.class, Control::isVisible).isPresent());
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}
		// The packing threads turn "Build Automatically" back on last of all.
		pumpUntil(EclipsePluginUtils::isAutomaticallyBuild);
	}

	/** Chooses the menu item of plugin.xml with that label; returns the shell the action opens. */
	protected Shell runAction(String label) throws Exception {
		// The shells are listed first, so the new shell is the one missing from that list.
		List<Shell> before = Arrays.asList(display.getShells());
		Workbench.runAction(label, Workbench.readActions().get(label));
		Shell shell = Arrays.stream(display.getShells()).filter(s -> !before.contains(s)).findFirst().orElse(null);
		assertNotNull(label + " opened no shell", shell);
		opened.add(shell);
		return shell;
	}

	/** The editor whose label is that text. */
	protected static <T extends Composite> T editor(Shell shell, Class<T> type, String label) {
		// The label is the editor's first child, since FieldEditor creates it before the control;
		// a required field's star is dropped, so "版本说明*" matches "版本说明".
		return find(shell, type, c -> ((Label) c.getChildren()[0]).getText().replace("*", "").equals(label))
				.orElseThrow(() -> new AssertionError("no editor " + label));
	}

	protected static Button button(Shell shell, String text) {
		return find(shell, Button.class, b -> text.equals(b.getText()))
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	protected static <T extends Control> Optional<T> find(Composite root, Class<T> type, Predicate<T> test) {
		for (Control child : root.getChildren()) {
			// Depth-first: a control is tested before its children, and the first match wins.
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return Optional.of(type.cast(child));
			}
			if (child instanceof Composite) {
				Optional<T> found = find((Composite) child, type, test);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Does the step, then waits for the next JFace dialog, however it is opened (at once or from
	 * the packing thread); returns the texts of its labels and table rows and closes it.
	 */
	protected String awaitDialog(Runnable step) {
		StringBuilder text = new StringBuilder();
		// An array, so the anonymous Runnable can set it.
		boolean[] done = { false };
		Runnable catcher = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace sets a Window's shell data to the Window itself, which tells dialogs
					// apart from plain shells.
					if (!done[0] && shell.getData() instanceof Window && shell.isVisible()) {
						collect(shell, text);
						done[0] = true;
						((Window) shell.getData()).close();
						return;
					}
				}
				if (!done[0]) {
					// Polls again every 20 ms until a dialog is caught.
					display.timerExec(20, this);
				}
			}
		};
		// Scheduled before the step, because a step that opens a modal dialog at once blocks
		// inside that dialog's own event loop, where the timer still fires.
		display.timerExec(20, catcher);
		step.run();
		pumpUntil(() -> done[0]);
		if (!done[0]) {
			// Cancels the pending poll so that it can't close a dialog belonging to a later step.
			display.timerExec(-1, catcher);
			throw new AssertionError("no dialog appeared");
		}
		return text.toString().trim();
	}

	protected String click(Shell shell, String buttonText) {
		// Selection is sent straight to the listeners, not as a real mouse click.
		return awaitDialog(() -> button(shell, buttonText).notifyListeners(SWT.Selection, new Event()));
	}

	private static void collect(Composite root, StringBuilder text) {
		for (Control child : root.getChildren()) {
			// Empty labels are skipped, so spacers add no lines.
			if (child instanceof Label && !((Label) child).getText().isEmpty()) {
				text.append(((Label) child).getText()).append('\n');
			} else if (child instanceof Table) {
				for (TableItem item : ((Table) child).getItems()) {
					for (int i = 0; i < ((Table) child).getColumnCount(); i++) {
						text.append(item.getText(i)).append(' ');
					}
					text.append('\n');
				}
			} else if (child instanceof Composite) {
				collect((Composite) child, text);
			}
		}
	}

	protected void pumpUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// When no event is waiting, sleep briefly instead of spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set and stops waiting.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	protected String read(Path file) throws IOException {
		return Files.readString(file);
	}
}
