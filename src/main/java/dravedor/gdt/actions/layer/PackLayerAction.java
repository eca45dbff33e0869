/*
 * Opens a modal dialog that packs one source-deployed layer into a new version and can also tag
 * its source folders in SVN. `run` builds the form and fills the layer combo from
 * `getSourceLayers`. Changing the layer calls `modifyLayerName`, which shows the layer's current
 * version and proposes the next one. `buttonOK` checks the inputs on the UI thread, then packs on
 * a worker thread: it calls `LayerService.packLayer`, reloads the layer definitions, optionally
 * tags SVN, and reports the result. Every other method reads the widget fields that `run` creates,
 * so `run` must come first.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * A new shell and new widgets are created on each `run`, so these fields always point at the
	 * most recent dialog.
	 */
	private Shell shell;
	private ComboEditor packLayerEditor;
	private StringEditor currentVersionEditor;
	private StringEditor packVersionEditor;
	private BooleanEditor multiPackEditor;
	private BooleanEditor versionMarkEditor;
	private ProgressBar progressBar;
	private StringEditor versionDescEditor;
	private ImageButton svnVersionButton;

	@Override
	public void run(IAction action) {
		// `Display.getCurrent()` is null off the UI thread, so `run` must be called on the UI
		// thread.
		final Display display = Display.getCurrent();
		// The dialog blocks input to the other windows of the application until it is closed.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("层打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(445));

		this.packLayerEditor = new ComboEditor(shell, "层", getSourceLayers());
		this.packLayerEditor.setLabelRatio(35);
		this.packLayerEditor.setRequired(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(40);
		this.packLayerEditor.setLayoutData(formData);
		// The listener is added before the first item is selected at the end of `run`, so that
		// selection can already fill the version fields.
		this.packLayerEditor.addModifyListener(e -> modifyLayerName());

		this.currentVersionEditor = new StringEditor(shell, "当前版本");
		this.currentVersionEditor.setLabelRatio(50);
		this.currentVersionEditor.setEditable(false);
		this.currentVersionEditor.setRequired(false);
		this.currentVersionEditor.rightLayoutData(this.packLayerEditor, 10, 75, 0);

		this.packVersionEditor = new StringEditor(shell, "打包版本");
		this.packVersionEditor.setLabelRatio(35);
		this.packVersionEditor.belowLayoutData(this.packLayerEditor, 10);

		this.svnVersionButton = new ImageButton(shell,
				Images.loadImage("/svn/svn_history.gif"),
				Images.loadImage("/svn/svn_history.gif"));
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3),
				SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, -1, SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, 1, SWT.BOTTOM);
		// The history button stays disabled until `modifyLayerName` sees a non-blank layer,
		// because the tag URL needs a layer name.
		this.svnVersionButton.setEnabled(false);
		this.svnVersionButton.setLayoutData(formData);
		this.svnVersionButton.addSelectionListener(SelectionListener
				.widgetSelectedAdapter(this::openSVNHistory));

		this.versionMarkEditor = new BooleanEditor(shell, "版本标记");
		this.versionMarkEditor.setLabelRatio(50);
		this.versionMarkEditor.setRequired(false);
		// The version mark starts unchecked, so by default `buttonOK` packs without creating an
		// SVN tag.
		this.versionMarkEditor.setValue(false);
		this.versionMarkEditor.setEditable(false);
		this.versionMarkEditor.belowLayoutData(this.currentVersionEditor, 10);

		this.multiPackEditor = new BooleanEditor(shell, "多层打包");
		this.multiPackEditor.setLabelRatio(65);
		this.multiPackEditor.setRequired(false);
		this.multiPackEditor.rightLayoutData(this.versionMarkEditor, 0, 100,
				-10);

		this.versionDescEditor = new StringEditor(shell, "版本说明", true);
		this.versionDescEditor.setLabelRatio(12);
		this.versionDescEditor.setMessage("描述版本更新内容");
		// The description box stretches to the right edge of the multi-pack checkbox, and its
		// bottom sits 55 scaled pixels above the shell bottom, leaving room for the buttons and
		// the progress bar.
		formData = this.versionDescEditor.belowLayoutData(packVersionEditor, 10);
		formData.right = new FormAttachment(multiPackEditor, 0, SWT.RIGHT);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));

		// The bar is indeterminate because packing reports no progress. It fills a 5-pixel strip
		// at the bottom and is shown only while the worker thread runs.
		this.progressBar = new ProgressBar(shell, SWT.HORIZONTAL
				| SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		this.progressBar.setLayoutData(formData);
		this.progressBar.setVisible(false);

		final Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10),
				SWT.BOTTOM);
		// Confirm ends at 45% of the width and Cancel starts at 55%, so the two buttons sit on
		// either side of the centre.
		formData.right = new FormAttachment(45);
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener
				.widgetSelectedAdapter(this::buttonOK));

		final Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(SelectionListener
				.widgetSelectedAdapter(e -> shell.close()));

		String[] items = this.packLayerEditor.getItems();
		// If no source layer exists, the combo stays blank and the version fields and history
		// button keep their empty or disabled state.
		if (items != null && items.length > 0) {
			this.packLayerEditor.setValue(items[0]);
		}
		showInScreenCenter(shell);
	}

	/**
	 * Builds the tag location from the layer's working copy. For example, for layer `abc` the
	 * repository root is read from `.../WEB-INF/layers/abc`, and the dialog lists
	 * `<root>/tags/abc`. Any failure is logged and its message is shown.
	 */
	private void openSVNHistory(SelectionEvent event) {
		String layerName = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			return;
		}
		try {
			SVNClient svnClient = SVNClient.get();
			File layer = new File(FrameworkEnvironment.getDravedorDir(),
					"Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL.appendPath("/tags/" + layerName, false);
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(
					layerURL);
			historyDialog.open();
		} catch (Exception e) {
			log.error("打开版本历史记录错误", e);
			MessageDialog.openInformation(shell, "提示", e.getMessage());
		}
	}

	/**
	 * Runs the checks in order and stops at the first failure with a message: layer chosen,
	 * version non-blank, version format valid, then description non-blank.
	 */
	private void buttonOK(SelectionEvent event) {
		// 检查层是否选择
		final String packLayer = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(packLayer)) {
			this.progressBar.setVisible(false);
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
			return;
		}
		// 检查版本号是否可用
		final String packVersion = this.packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}
		if (!packVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}")) {
			MessageDialog.openInformation(shell, "提示", String.format(
					"打包版本%s不符合版本规范x.y.z (示例：1.0.0)", packVersion));
			return;
		}
		// 打包标记
		final boolean versionMark = this.versionMarkEditor.getValue();
		// 是否多层打包
		final boolean multiLayer = this.multiPackEditor.getValue();
		// 版本说明
		final String versionDesc = this.versionDescEditor.getValue();
		if (StringUtils.isBlank(versionDesc)) {
			MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
			return;
		}

		// Packing runs off the UI thread, so every widget access from here goes through syncExec.
		// The confirm button stays disabled until the run ends, so a second click starts no second
		// run.
		final Button button_Confirm = (Button) event.widget;
		button_Confirm.setEnabled(false);
		// Automatic building is switched off for the whole run. The `finally` block turns it back
		// on only if it was on when the run started.
		new Thread(() -> {
			boolean automaticallyBuild = EclipsePluginUtils
					.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			final File projectDir = new File(FrameworkEnvironment
					.getDravedorDir(), "Project");
			// These six paths are the layer's server binaries, model, `Layer.xml`, server project,
			// client folder and client project source; they are tagged together when the version
			// mark is set.
			final File[] sourceFiles = new File[] {
					new File(projectDir,
							String.format(
									"/Server/DravedorERP/WEB-INF/layers/%s/binary/lib",
									packLayer)),
					new File(projectDir,
							String.format(
									"/Server/DravedorERP/WEB-INF/layers/%s/model",
									packLayer)),
					new File(projectDir, String.format(
							"/Server/DravedorERP/WEB-INF/layers/%s/%s",
							packLayer, "Layer.xml")),
					new File(projectDir, String.format(
							"/Server/LayerProject/layer_%s", packLayer)),
					new File(projectDir, String.format(
							"/Client/DravedorERP/layers/%s", packLayer)),
					new File(projectDir, String.format(
							"/Client/LayerProject/src/layer_%s", packLayer)) };
			try {
				Display.getDefault().syncExec(
						() -> {
							progressBar.setVisible(true);
						});
				// 开始打包
				ObjectContainer.getInstance(LayerService.class).packLayer(
						packLayer, packVersion, multiLayer);
				// 重新加载部署信息
				ObjectContainer.getInstance(LayerDefinationManager.class)
						.resolveLayers();
				// 版本标记
				if (versionMark) {
					// The tag path is `/<layer>/<version>`, e.g. `/abc/1.0.3`. If tagging fails,
					// the packing has already happened: the return skips the success message, the
					// dialog stays open, and the `finally` block still re-enables the button.
					try {
						SVNClient.get().markTagByWC(
								sourceFiles,
								String.format("/%s/%s", packLayer,
										packVersion), versionDesc);
					} catch (Exception e) {
						log.error("版本标记错误", e);
						Display.getDefault().syncExec(
								() -> {
									progressBar.setVisible(false);
									MessageDialog.openInformation(shell, "提示",
											e.getMessage());
								});
						return;
					}
				}
				Display.getDefault().syncExec(
						() -> {
							MessageDialog.openInformation(shell, "提示",
									String.format("%s层打包成功", packLayer));
							shell.close();
						});
			} catch (Throwable ex) {
				log.error(String.format("%s层打包错误", packLayer), ex);
				Display.getDefault().syncExec(
						() -> {
							MessageDialog.openError(shell, "提示",
									String.format("%s层打包错误：%s", packLayer,
											ex.getMessage()));
						});
			} finally {
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				Display.getDefault().syncExec(() -> {
					// 打包成功后窗口已关闭
					if (!progressBar.isDisposed()) {
						progressBar.setVisible(false);
						button_Confirm.setEnabled(true);
					}
				});
			}
		}).start();
	}

	/**
	 * Proposes the next version by incrementing the last part and keeping its digit count where
	 * possible. For example, `1.0.9` gives `1.0.10`. `1.0.09` gives `1.0.10`, because `10` is as
	 * long as `09`. `1.0.007` gives the increment `8` to `StringHelper.long2str` with width 3.
	 * `1.2` gives `1.2.0`, and any other form clears the pack version. A blank layer resets all
	 * three fields.
	 */
	private void modifyLayerName() {
		String layerName = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			this.currentVersionEditor.setValue("");
			this.packVersionEditor.setValue("");
			this.svnVersionButton.setEnabled(false);
			return;
		}
		this.svnVersionButton.setEnabled(true);
		LayerDefinationManager definationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(layerName);
		String currentVersion = layerDefination.getLayerVersion();
		this.currentVersionEditor.setValue(currentVersion);
		String packVersion = currentVersion;
		// The `$` adds nothing here because `matches` already requires the whole string to fit.
		// The check is the same three-part rule that `buttonOK` enforces.
		if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
			String currentSubversion = currentVersion.substring(currentVersion
					.lastIndexOf(".") + 1);
			String packSubversion = String.valueOf(Integer
					.parseInt(currentSubversion) + 1);
			if (packSubversion.length() < currentSubversion.length()) {
				packSubversion = StringHelper.long2str(Long
						.parseLong(packSubversion), currentSubversion.length());
			}
			packVersion = currentVersion.substring(0,
					currentVersion.lastIndexOf(".") + 1)
					+ packSubversion;
			this.packVersionEditor.setValue(packVersion);
		} else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
			this.packVersionEditor.setValue(currentVersion + ".0");
		} else {
			this.packVersionEditor.setValue("");
		}
	}

	/**
	 * Collects, from the current layer downward, the names of layers deployed as Source, skipping
	 * `app`, `plg` and `ext`. The order follows the chain, so the current layer, if eligible,
	 * comes first and is preselected by `run`.
	 */
	private String[] getSourceLayers() {
		List<String> sourceLayers = new ArrayList<>();
		LayerDefination layer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getCurrentLayer();
		// This walks from the current layer down through each lower layer. It stops at a null
		// lookup or at the "Dravedor_ERP_No_More_Layer" marker.
		while (layer != null) {
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source
					&& !"app".equals(layer.getLayerName())
					&& !"plg".equals(layer.getLayerName())
					&& !"ext".equals(layer.getLayerName())) {
				sourceLayers.add(layer.getLayerName());
			}
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}
			layer = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layer.getLowerLayer());
		}
		// No eligible layer yields an empty array, and `run` then leaves the combo blank.
		if (sourceLayers.isEmpty()) {
			return new String[] {};
		}
		return sourceLayers.toArray(new String[sourceLayers.size()]);
	}
}
