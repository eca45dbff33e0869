/*
 * Builds and runs a modal dialog that packs one source-mode plugin of a package-mode solution into
 * a plugin file. Optionally, it uploads that file to the app market and tags its sources in SVN.
 * The solution combo drives the plugin combo. The plugin combo fills the current version, proposes
 * the next pack version and enables the tag-history button. The OK handler validates the form on
 * the UI thread and then hands packing, layer re-resolution, upload and tagging to a worker
 * thread. The worker reaches the widgets only through syncExec.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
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

/**
 * <p>
 * 插件打包Action
 */
public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Parent of every message and error dialog opened by the listeners and the worker thread; set
     * anew on each run.
     */
    private Shell shell;

    /**
     * The form widgets are kept in fields because the listeners, openSVNHistory and buttonOK read
     * them after run has returned.
     */
    private ComboEditor solutionNameEditor;
    private ComboEditor pluginNameEditor;
    private StringEditor packVersionEditor;
    private BooleanEditor uploadMarketEditor;
    private StringEditor versionDescEditor;
    private BooleanEditor markVersionEditor;
    private ProgressBar progressBar;
    private ImageButton svnTagButton;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // Application-modal with only a close trim, so the rest of the workbench is blocked while
        // the dialog is open.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("插件打包");
        shell.setLayout(new FormLayout());
        // Pixel sizes and offsets pass through SWTUtils.zoom throughout, so the layout scales with
        // the display.
        shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(445));

        // 应用名称
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(30);
        solutionNameEditor.setRequired(true);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        // A single-argument FormAttachment is a percentage, so the solution combo ends at 40% of
        // the shell width.
        formData.right = new FormAttachment(40);
        solutionNameEditor.setLayoutData(formData);

        // Lists only the plugins of the chosen solution whose deployment mode is Source, and
        // selects the first one. This registration reads pluginNameEditor, which is created
        // further down; that is fine because the lambda only runs on a later value change.
        solutionNameEditor.addModifyListener(e -> {
            String[] sourcePlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                    .getSolutionPlugins(solutionNameEditor.getValue()).stream()
                    .filter(plugin -> plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                    .map(plugin -> plugin.getName())
                    .toArray(String[]::new);
            // An empty list clears both the items and the value, so the plugin listener then sees
            // a blank name.
            if (sourcePlugins == null || sourcePlugins.length == 0) {
                pluginNameEditor.setItems();
                pluginNameEditor.setValue("");
            } else {
                pluginNameEditor.setItems(sourcePlugins);
                pluginNameEditor.setValue(sourcePlugins[0]);
            }
        });

        // 当前版本
        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(35);
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 75, 0);

        // 是否版本标记
        markVersionEditor = new BooleanEditor(shell, "版本标记");
        markVersionEditor.setLabelRatio(65);
        markVersionEditor.setRequired(false);
        markVersionEditor.rightLayoutData(currentVersionEditor, 10, 100, -10);
        // Starts unchecked and cannot be edited here, so buttonOK reads false unless the value is
        // changed elsewhere.
        markVersionEditor.setValue(false);
        markVersionEditor.setEditable(false);

        // 插件名称
        pluginNameEditor = new ComboEditor(shell, "插件名称");
        pluginNameEditor.setLabelRatio(30);
        pluginNameEditor.setRequired(true);
        pluginNameEditor.belowLayoutData(solutionNameEditor, 10);

        // 打包版本
        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(35);
        packVersionEditor.belowLayoutData(currentVersionEditor, 10);

        // SVN历史
        svnTagButton = new ImageButton(shell,
                Images.loadImage("/svn/svn_history.gif"),
                Images.loadImage("/svn/svn_history.gif"));
        formData = new FormData();
        formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
        formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
        formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
        // Stays disabled until the plugin listener finds a definition for the selected plugin.
        svnTagButton.setEnabled(false);
        svnTagButton.setLayoutData(formData);
        svnTagButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));

        // 是否上传应用商店
        uploadMarketEditor = new BooleanEditor(shell, "上传商店");
        uploadMarketEditor.setLabelRatio(65);
        uploadMarketEditor.setRequired(false);
        // Uploading to the market is on by default.
        uploadMarketEditor.setValue(true);
        uploadMarketEditor.belowLayoutData(markVersionEditor, 10);

        // 描述
        versionDescEditor = new StringEditor(shell, "版本说明", true);
        versionDescEditor.setLabelRatio(11);
        versionDescEditor.setMessage("描述版本更新内容");

        // The description box spans from the left column to the right edge of the upload checkbox.
        // Its bottom sits 55 scaled pixels above the shell bottom, which leaves room for the
        // buttons.
        formData = versionDescEditor.belowLayoutData(pluginNameEditor, 10);
        formData.right = new FormAttachment(uploadMarketEditor, 0, SWT.RIGHT);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));

        // 确定
        Button buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("确定");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        // OK ends at 45% of the width and Cancel starts at 55%, so the pair sits centred with a
        // gap between them.
        formData.right = new FormAttachment(45);
        buttonOK.setLayoutData(formData);
        buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
        // 取消
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        // Registered after every widget it writes to exists. It recomputes the current and
        // proposed version each time the plugin name changes.
        pluginNameEditor.addModifyListener(e -> {
            String pluginName = pluginNameEditor.getValue();
            SolutionPluginDefinition solutionPluginDefinition =
                    ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
            // With no definition, the version fields are cleared and history stays off, so
            // buttonOK later stops at the blank pack version.
            if (solutionPluginDefinition == null) {
                currentVersionEditor.setValue("");
                packVersionEditor.setValue("");
                svnTagButton.setEnabled(false);
            } else {
                String currentVersion = solutionPluginDefinition.getVersion();
                currentVersionEditor.setValue(currentVersion);
                String packVersion = currentVersion;
                // Three-part versions get the last part incremented. For example, 1.2.9 becomes
                // 1.2.10. The major part may not start with 0, so a version such as 0.1.0 takes
                // neither branch and gets no proposal.
                if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
                    // Takes the text after the last dot, for example "3" from 1.2.3.
                    String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
                    String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
                    // Keeps a zero-padded last part at its width. For 1.2.08, parseInt gives 8 and
                    // the increment gives "9", whose length 1 is below 2, so long2str is asked for
                    // width 2.
                    if (packSubversion.length() < currentSubversion.length()) {
                        packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());
                    }
                    packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) +
                            packSubversion;
                    packVersionEditor.setValue(packVersion);
                } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
                    packVersionEditor.setValue(currentVersion + ".0");
                } else {
                    packVersionEditor.setValue("");
                }
                // Enabled for any found plugin, even when no version could be proposed.
                svnTagButton.setEnabled(true);
            }
        });

        // 进度条
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        // Top at 5 scaled pixels above the bottom and bottom at the edge gives a thin strip along
        // the bottom of the shell.
        formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.bottom = new FormAttachment(100, 0);
        progressBar.setLayoutData(formData);
        progressBar.setVisible(false);

        showInScreenCenter(shell);

        // The solution combo is filled last. Its listener writes to pluginNameEditor, and that
        // listener writes to the version editors and svnTagButton, so all of them must exist
        // before this value changes. Only solutions deployed as Package are offered.
        String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
                .filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package)
                .map(solution -> solution.getSolutionName())
                .toArray(String[]::new);
        if (binarySolutions == null || binarySolutions.length == 0) {
            solutionNameEditor.setItems();
            solutionNameEditor.setValue("");
        } else {
            solutionNameEditor.setItems(binarySolutions);
            solutionNameEditor.setValue(binarySolutions[0]);
        }
    }

    /**
     * Opens the SVN tag history of the selected plugin, and does nothing while the solution or
     * plugin name is blank.
     */
    private void openSVNHistory(SelectionEvent e) {
        String solutionName = solutionNameEditor.getValue();
        String solutionPluginName = pluginNameEditor.getValue();
        if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
            return;
        }

        try {
            SVNClient svnClient = SVNClient.get();
            File dravedorDir = FrameworkEnvironment.getDravedorDir();
            File layer = new File(dravedorDir, String.format("Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s",
                    solutionName, solutionPluginName));
            // The repository root is found from the plugin's layer folder in the local working
            // copy, so that folder must be under SVN.
            SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
            // The history URL is root plus /tags/plg/solution/plugin. The tag name built in
            // buttonOK uses the same /plg/solution/plugin prefix followed by the version. With
            // false, SVNKit takes the path as not yet URI-encoded.
            SVNURL layerURL = rootURL.appendPath("/tags/plg/" + solutionName + "/"
                    + solutionPluginName, false);
            SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
            historyDialog.open();
        } catch (Exception ex) {
            // Any failure, such as a folder that is not a working copy, is shown as a plain notice
            // rather than an error.
            MessageDialog.openInformation(shell, "提示", ex.getMessage());
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: solution, plugin, pack version
     * present, pack version format, description.
     */
    private void buttonOK(SelectionEvent e) {
        // 校验
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;
        }
        String pluginName = pluginNameEditor.getValue();
        if (StringUtils.isBlank(pluginName)) {
            MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
            return;
        }
        if (!packVersion.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
            MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
            return;
        }
        String description = versionDescEditor.getValue();
        if (StringUtils.isBlank(description)) {
            MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
            return;
        }
        // All inputs are read here on the UI thread, because SWT rejects widget access from the
        // worker thread started below.
        boolean markVersion = markVersionEditor.getValue();
        boolean uploadMarket = uploadMarketEditor.getValue();

        // Packing, uploading and tagging run off the UI thread so the modal dialog stays
        // responsive. Every widget access from here goes through syncExec. The OK button stays
        // disabled until the run ends, so a second click starts no second run.
        Button buttonOK = (Button) e.widget;
        buttonOK.setEnabled(false);
        new Thread(() -> {
            // Auto-build is switched off for the run only if it was on, and the finally block
            // switches it back under the same flag.
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            try {
                // syncExec blocks the worker until the UI thread has shown the bar.
                Display.getDefault().syncExec(() -> progressBar.setVisible(true));

                File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
                // These six folders and files are the plugin's server jars, model and plugin
                // descriptor, its server source project, its web layer and its web source. They
                // are used only for the SVN tag.
                File[] sourceFiles = new File[]{
                        // layer jar
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/binary/lib", solutionName, pluginName)),
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/model", solutionName, pluginName)),
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/%s", solutionName, pluginName, "ApplicationPlugin.xml")),
                        // layer java源码
                        new File(projectDir, String.format("/Server/LayerProject/plg_%s", pluginName)),
                        // layer web端
                        new File(projectDir, String.format("/Client/DravedorERP/layers/plg/%s/%s", solutionName, pluginName)),
                        // layer web端工程源码
                        new File(projectDir, String.format("/Client/LayerProject/src/plg_%s", pluginName)),
                };

                // 打包插件
                ObjectContainer.getInstance(SolutionPluginSerializer.class).packSolutionPlugin(solutionName, pluginName, packVersion);

                // 重新解析层定义
                ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();

                // 插件文件路径
                File solutionPluginFile = new File(FrameworkEnvironment.getDravedorDir(),
                        String.format("BakProject/%s%s", pluginName, ".plugin"));

                // 上传应用商店
                if (uploadMarket) {
                    try {
                        new AppMarketServiceImpl().uploadSolutionPlugin(solutionPluginFile, description, false);
                    } catch (Exception ex) {
                        // Upload and tag failures are wrapped with a fixed message. The error
                        // dialog shows that message, and the cause reaches only the log.
                        throw new RuntimeException("插件上传应用商店错误", ex);
                    }
                }

                // SVN标记tag
                if (markVersion) {
                    try {
                        // The tag name is /plg/solution/plugin/version, for example
                        // /plg/S/P/1.2.10, and the description becomes the commit message.
                        SVNClient.get().markTagByWC(sourceFiles, String.format("/plg/%s/%s/%s", solutionName, pluginName, packVersion), description);
                    } catch (Exception ex) {
                        throw new RuntimeException("插件标记SVN Tag错误", ex);
                    }
                }

                Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell, "提示", "插件打包完成"));
            } catch (Throwable ex) {
                log.error(String.format("插件【%s】打包错误", solutionName), ex);
                Display.getDefault().syncExec(() -> MessageDialog.openError(shell, "提示", String.format("插件打包错误：%s", ex.getMessage())));
            } finally {
                // Runs on success and failure alike, so the progress bar is hidden and the build
                // setting restored either way, also when the dialog was closed meanwhile.
                Display.getDefault().syncExec(() -> {
                    // If the dialog was closed during the run, its widgets, OK button included,
                    // are disposed, and touching them would throw. In that case the UI reset is
                    // skipped.
                    if (!progressBar.isDisposed()) {
                        progressBar.setVisible(false);
                        buttonOK.setEnabled(true);
                    }
                });
                // Runs outside syncExec, so auto-build is restored even when the shell is gone.
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }
            }
        }).start();
    }

}
