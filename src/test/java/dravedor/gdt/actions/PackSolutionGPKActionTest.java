/*
 * Drives the "应用打包" action against a local HTTP market, started for each test and reached through
 * the market URL property. The tests cover a GPK packed and uploaded, an APP packed without
 * upload, an upload the market refuses, and closing the dialog while packing runs.
 */
package dravedor.gdt.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.gdt.UiTestSupport;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.AppMarketServer;

public class PackSolutionGPKActionTest extends UiTestSupport {
	private HttpServer market;
	private Path marketDir;

	@Before
	public void startMarket() throws Exception {
		marketDir = Files.createTempDirectory("market");
		// Port 0 lets the system choose a free port, read back from the server's address.
		market = AppMarketServer.start(0, marketDir.toFile());
		System.setProperty(AppMarketServiceImpl.MARKET_URL_PROPERTY, "http://127.0.0.1:" + market.getAddress().getPort());
	}

	@After
	public void stopMarket() {
		// Stops at once, with no delay for exchanges still open.
		market.stop(0);
	}

	@Test
	public void packsAGpkAndUploadsItToTheMarket() throws Exception {
		Shell shell = runAction("应用打包");
		// Defaults from the sample: the crm solution, 2.1.0 proposed, upload checked.
		assertEquals("crm", editor(shell, ComboEditor.class, "应用名称").getValue());
		assertEquals("2.1.0", editor(shell, StringEditor.class, "打包版本").getValue());
		assertTrue(editor(shell, BooleanEditor.class, "上传商店").getValue());
		editor(shell, StringEditor.class, "版本说明").setValue("线索管理");

		assertEquals("打包成功", click(shell, "确定"));
		Path gpk = erpDir.resolve("BakProject/crm_2.1.0.gpk");
		try (ZipFile archive = new ZipFile(gpk.toFile())) {
			assertTrue(archive.getEntry("Server/DravedorERP/WEB-INF/layers/app/crm/model/Lead.txt") != null);
		}
		assertTrue(read(layersDir.resolve("app/crm/Application.xml")).contains("version=\"2.1.0\""));
		// The market received the whole file, the same size as the local GPK under solution/, with
		// the description saved beside it in a .txt file.
		assertEquals(Files.size(gpk), Files.size(marketDir.resolve("solution/crm_2.1.0.gpk")));
		assertEquals("线索管理", read(marketDir.resolve("solution/crm_2.1.0.gpk.txt")));
		assertEquals("2.1.0", editor(runAction("应用打包"), StringEditor.class, "当前版本").getValue());
	}

	@Test
	public void packsAnAppWithoutUpload() throws Exception {
		Shell shell = runAction("应用打包");
		// Switching to APP clears the upload box.
		editor(shell, ComboEditor.class, "打包方式").setValue("APP");
		assertFalse(editor(shell, BooleanEditor.class, "上传商店").getValue());
		editor(shell, StringEditor.class, "打包版本").setValue("2.1");
		// A two-part version is refused for an app as well.
		assertEquals("应用版本不符合版本规范x.y.z (示例：1.0.0)", click(shell, "确定"));
		editor(shell, StringEditor.class, "打包版本").setValue("3.0.0");
		editor(shell, StringEditor.class, "版本说明").setValue("notes");

		assertEquals("打包成功", click(shell, "确定"));
		// APP packing writes a .app archive instead of a GPK.
		assertTrue(Files.exists(erpDir.resolve("BakProject/crm_3.0.0.app")));
		assertTrue(read(layersDir.resolve("app/crm/Application.xml")).contains("version=\"3.0.0\""));
		// No solution folder in the market means no upload was made.
		assertFalse(Files.exists(marketDir.resolve("solution")));
	}

	@Test
	public void showsARefusedUpload() throws Exception {
		Files.createDirectories(marketDir.resolve("solution"));
		// An existing file makes the market answer 409, and that status shows up in the message
		// checked below.
		Files.writeString(marketDir.resolve("solution/crm_2.1.0.gpk"), "already there");
		Shell shell = runAction("应用打包");
		editor(shell, StringEditor.class, "版本说明").setValue("notes");
		String message = click(shell, "确定");
		assertTrue(message, message.startsWith("上传应用商店失败") && message.contains("409"));
	}

	@Test
	public void closingTheDialogWhilePackingRestoresBuildAutomatically() throws Exception {
		Shell shell = runAction("应用打包");
		editor(shell, StringEditor.class, "版本说明").setValue("notes");
		button(shell, "确定").notifyListeners(SWT.Selection, new Event());
		// A visible progress bar means packing has started, and by then Build Automatically is
		// off.
		pumpUntil(() -> find(shell, ProgressBar.class, Control::isVisible).isPresent());
		assertFalse(EclipsePluginUtils.isAutomaticallyBuild());
		// Closing the dialog does not stop the pack; its success dialog still appears.
		assertEquals("打包成功", awaitDialog(shell::close));
		// The event loop keeps running until Build Automatically is back on, which happens only
		// after the dialog is gone.
		pumpUntil(EclipsePluginUtils::isAutomaticallyBuild);
		assertTrue(EclipsePluginUtils.isAutomaticallyBuild());
	}
}
