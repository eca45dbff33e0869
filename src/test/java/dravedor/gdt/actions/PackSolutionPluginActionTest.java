package dravedor.gdt.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.gdt.UiTestSupport;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.AppMarketServer;

public class PackSolutionPluginActionTest extends UiTestSupport {
	@Test
	public void packsAPluginAndUploadsIt() throws Exception {
		Path marketDir = Files.createTempDirectory("market");
		// Port 0 lets the system pick a free port, and the real port is read back from the
		// server's address for the URL.
		HttpServer market = AppMarketServer.start(0, marketDir.toFile());
		System.setProperty(AppMarketServiceImpl.MARKET_URL_PROPERTY, "http://127.0.0.1:" + market.getAddress().getPort());
		try {
			Shell shell = runAction("插件打包");
			// The solutions come back in name order because the definitions are read into a
			// TreeMap by folder name.
			assertArrayEquals(new String[] { "hr", "shop" }, editor(shell, ComboEditor.class, "应用名称").getItems());
			// Only payroll is offered: attendance, the other plugin of hr, is in Package mode
			// until the third test switches it to Source.
			assertArrayEquals(new String[] { "payroll" }, editor(shell, ComboEditor.class, "插件名称").getItems());
			assertEquals("1.0.08", editor(shell, StringEditor.class, "当前版本").getValue());
			// The proposed version is the current one with its last part raised by one, so 1.0.08
			// gives 1.0.09 and the zero is kept.
			assertEquals("1.0.09", editor(shell, StringEditor.class, "打包版本").getValue());
			editor(shell, StringEditor.class, "版本说明").setValue("工资");

			assertEquals("插件打包完成", click(shell, "确定"));
			Path plugin = erpDir.resolve("BakProject/payroll.plugin");
			// Equal sizes show that the body the market stored is the archive that was packed.
			assertEquals(Files.size(plugin), Files.size(marketDir.resolve("plugin/payroll.plugin")));
			assertEquals("工资", read(marketDir.resolve("plugin/payroll.plugin.txt")));
			assertTrue(read(layersDir.resolve("plg/hr/payroll/ApplicationPlugin.xml")).contains("version=\"1.0.09\""));

			assertTrue(click(shell, "确定").startsWith("插件打包错误：插件上传应用商店错误"));
		} finally {
			market.stop(0);
		}
	}

	@Test
	public void aSolutionWithoutSourcePluginsOffersNone() throws Exception {
		Shell shell = runAction("插件打包");
		// Choosing shop refills the plugin combo, and shop has no Source plugin, so both version
		// fields are left blank.
		editor(shell, ComboEditor.class, "应用名称").setValue("shop");
		assertEquals(0, editor(shell, ComboEditor.class, "插件名称").getItems().length);
		assertEquals("", editor(shell, StringEditor.class, "当前版本").getValue());
		assertEquals("", editor(shell, StringEditor.class, "打包版本").getValue());
		// An empty plugin name is rejected before packing, so no archive is written.
		assertEquals("插件名称不允许为空", click(shell, "确定"));
		assertFalse(Files.exists(erpDir.resolve("BakProject/payroll.plugin")));
	}

	@Test
	public void aPluginWithoutAProposedVersionLeavesNoneOfThePreviousOne() throws Exception {
		Path attendance = layersDir.resolve("plg/hr/attendance/ApplicationPlugin.xml");
		// Switches attendance to Source mode so it is offered, with a version of 0.9.
		Files.writeString(attendance, read(attendance).replace("version=\"1.0.0\" deploymentMode=\"Package\"", "version=\"0.9\" deploymentMode=\"Source\""));
		Shell shell = runAction("插件打包");
		ComboEditor plugin = editor(shell, ComboEditor.class, "插件名称");
		plugin.setValue("payroll");
		// Selecting payroll first fills the packed-version field, so the next check shows that it
		// is cleared rather than kept.
		assertEquals("1.0.09", editor(shell, StringEditor.class, "打包版本").getValue());
		plugin.setValue("attendance");
		assertEquals("0.9", editor(shell, StringEditor.class, "当前版本").getValue());
		assertEquals("", editor(shell, StringEditor.class, "打包版本").getValue());
	}
}
