/*
 * Drives the "层打包" action against the sample layers: the layers and versions the dialog offers, a
 * full pack with the rewritten Layer.xml and the .layer archive, the validation messages in their
 * order, and a failure while writing. Each test starts on a fresh copy, so edits to Layer.xml
 * files stay within one test.
 */
package dravedor.gdt.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.UiTestSupport;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PackLayerActionTest extends UiTestSupport {
	@Test
	public void packsTheChosenLayerWithTheProposedVersion() throws Exception {
		Shell shell = runAction("层打包");
		// ext, plg and app are left out, and base is a Package layer.
		assertArrayEquals(new String[] { "cust", "std" }, editor(shell, ComboEditor.class, "层").getItems());
		assertEquals("1.0.9", editor(shell, StringEditor.class, "当前版本").getValue());
		assertEquals("1.0.10", editor(shell, StringEditor.class, "打包版本").getValue());
		editor(shell, StringEditor.class, "版本说明").setValue("first release");
		editor(shell, BooleanEditor.class, "多层打包").setValue(true);

		// click returns the text of the message dialog; only after that dialog closes does the
		// editor shell dispose.
		assertEquals("cust层打包成功", click(shell, "确定"));
		pumpUntil(shell::isDisposed);
		assertTrue(shell.isDisposed());
		// Build Automatically is on again once the pack is done.
		assertTrue(EclipsePluginUtils.isAutomaticallyBuild());
		assertTrue(read(layersDir.resolve("cust/Layer.xml")).contains("version=\"1.0.10\""));
		try (ZipFile archive = new ZipFile(erpDir.resolve("BakProject/cust_1.0.10.layer").toFile())) {
			List<String> entries = Collections.list(archive.entries()).stream().map(e -> e.getName()).toList();
			assertTrue(entries.contains("Server/DravedorERP/WEB-INF/layers/cust/Layer.xml"));
			assertTrue(entries.contains("Client/LayerProject/src/layer_cust/main.txt"));
			// The std entry is present because 多层打包 was checked.
			assertTrue(entries.contains("Server/DravedorERP/WEB-INF/layers/std/model/Order.txt"));
		}

		// Opening the action again reads the version just written.
		assertEquals("1.0.10", editor(runAction("层打包"), StringEditor.class, "当前版本").getValue());
	}

	@Test
	public void proposesTheNextVersionKeepingTheLastPartsWidth() throws Exception {
		Path std = layersDir.resolve("std/Layer.xml");
		// Layer.xml is edited on disk and the layers resolved again, so the dialog opened next
		// sees "2.1".
		Files.writeString(std, read(std).replace("1.2.007", "2.1"));
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		Shell shell = runAction("层打包");
		ComboEditor layer = editor(shell, ComboEditor.class, "层");
		StringEditor packVersion = editor(shell, StringEditor.class, "打包版本");
		// Choosing std fires the modify listeners, which recompute the proposal: "2.1" gets a
		// third part, giving "2.1.0".
		layer.setValue("std");
		assertEquals("2.1.0", packVersion.getValue());

		Files.writeString(std, read(std).replace("\"2.1\"", "\"1.2.007\""));
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		// The combo already shows std, but setValue fires even when the value stays the same, so
		// the proposal is recomputed: "007" plus one keeps three digits, giving "008".
		layer.setValue("std");
		assertEquals("1.2.008", packVersion.getValue());
	}

	@Test
	public void refusesIncompleteInputAndKeepsTheDialogOpen() throws Exception {
		Shell shell = runAction("层打包");
		StringEditor packVersion = editor(shell, StringEditor.class, "打包版本");
		// The checks run in this order: description, version format, empty version, chosen layer;
		// each one leaves the dialog open.
		assertEquals("版本说明不允许为空", click(shell, "确定"));
		editor(shell, StringEditor.class, "版本说明").setValue("notes");
		packVersion.setValue("1.0");
		assertEquals("打包版本1.0不符合版本规范x.y.z (示例：1.0.0)", click(shell, "确定"));
		packVersion.setValue("");
		assertEquals("版本号不允许为空", click(shell, "确定"));
		editor(shell, ComboEditor.class, "层").setValue("");
		assertEquals("请选择需要打包的层", click(shell, "确定"));
		assertFalse(shell.isDisposed());
		assertFalse(Files.exists(erpDir.resolve("BakProject/cust_1.0.10.layer")));
	}

	@Test
	public void showsAPackingFailure() throws Exception {
		Path bak = erpDir.resolve("BakProject");
		// Files.delete refuses a folder that is not empty, so the kept file goes first; a plain
		// file then takes BakProject's place so that writing the archive fails.
		Files.delete(bak.resolve(".gitkeep"));
		Files.delete(bak);
		Files.writeString(bak, "a file where the folder should be");
		Shell shell = runAction("层打包");
		editor(shell, StringEditor.class, "版本说明").setValue("notes");
		Button confirm = button(shell, "确定");
		assertTrue(awaitDialog(() -> {
			confirm.notifyListeners(SWT.Selection, new Event());
			// Checked inside the step, right after the click, while packing still runs.
			assertFalse("a second click would start a second pack", confirm.isEnabled());
		}).startsWith("cust层打包错误："));
		assertFalse(shell.isDisposed());
		// The button comes back after the failure, so the user can try again.
		pumpUntil(confirm::isEnabled);
		assertTrue(confirm.isEnabled());
	}
}
