/*
 * Shows a modal dialog that packs a source-mode solution as a GPK or APP package, optionally
 * uploads a GPK to the app market, and can tag the solution's working-copy files in SVN. run
 * builds the widgets and wires listeners: choosing a solution shows its current version and
 * proposes the next pack version, and choosing a pack type switches the upload checkbox. buttonOK
 * validates the inputs on the UI thread, copies the widget values, then packs on a worker thread
 * that reaches the dialog only through syncExec. The dialog widgets are held in fields so the
 * listeners, openSVNHistory and buttonOK share them.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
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

public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter
{
	/**
	 * Pack type values offered in the combo; the pack type listener and buttonOK both choose their
	 * branch by comparing the combo text with these exact strings.
	 */
	private static final String PACK_TYPE_GPK = "GPK";
	private static final String PACK_TYPE_APP = "APP";
	/**
	 * Used only by the GPK branch of buttonOK, which receives from it the package file that may
	 * then be uploaded.
	 */
	private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();
	/**
	 * A new dialog shell is created on each run; it parents every message box, including those
	 * raised from the worker thread.
	 */
	private Shell shell;
	private ComboEditor solutionNameEditor;
	private StringEditor packVersionEditor;

	private ComboEditor packTypeEditor;
	private BooleanEditor uploadMarketEditor;
	private StringEditor versionDescEditor;
	private BooleanEditor markVersionEditor;
	/**
	 * Indeterminate bar along the bottom edge, visible only while a packing thread runs.
	 */
	private ProgressBar progressBar;
	/**
	 * Enabled only while the solution combo holds a non-blank name; it opens the SVN tag history
	 * of that solution.
	 */
	private ImageButton svnVersionButton;

	@Override
	public void run(IAction action)
	{
		Display display = Display.getCurrent();
		// APPLICATION_MODAL blocks input to the other windows of the application while the dialog
		// is open.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("应用打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(445));

		/*
		 * 主界面区域
		 */
		solutionNameEditor = new ComboEditor(shell, "应用名称");
		solutionNameEditor.setLabelRatio(30);
		solutionNameEditor.setRequired(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(40);
		solutionNameEditor.setLayoutData(formData);

		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(30);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 75, 0);

		markVersionEditor = new BooleanEditor(shell, "版本标记");
		markVersionEditor.setLabelRatio(60);
		markVersionEditor.setRequired(false);
		markVersionEditor.rightLayoutData(currentVersionEditor, 10, 100, -5);
		markVersionEditor.setValue(false);
		// Starts unchecked and read-only, and run never makes it editable.
		markVersionEditor.setEditable(false);

		packTypeEditor = new ComboEditor(shell, "打包方式");
		packTypeEditor.setLabelRatio(30);
		packTypeEditor.setRequired(false);
		packTypeEditor.setItems(PACK_TYPE_GPK, PACK_TYPE_APP);
		packTypeEditor.belowLayoutData(solutionNameEditor, 10);

		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(30);
		formData = new FormData();
		// Taking its top from the pack type row and its left and right edges from the current
		// version editor places pack version in the second column of the second row.
		formData.top = new FormAttachment(packTypeEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
		packVersionEditor.setLayoutData(formData);
		
		svnVersionButton = new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"), Images.loadImage("/svn/svn_history.gif"));
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
		svnVersionButton.setLayoutData(formData);
		svnVersionButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));
		svnVersionButton.setEnabled(false);

		uploadMarketEditor = new BooleanEditor(shell, "上传商店");
		uploadMarketEditor.setLabelRatio(60);
		uploadMarketEditor.setRequired(false);
		uploadMarketEditor.belowLayoutData(markVersionEditor, 10);

		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(11);
		versionDescEditor.setMessage("描述版本更新内容");
		formData = versionDescEditor.belowLayoutData(packTypeEditor, 10);
		formData.right = new FormAttachment(markVersionEditor, 0, SWT.RIGHT);
		// The bottom edge sits 55 zoomed pixels above the shell bottom, leaving space for the
		// button row that is attached below this editor.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));

		/*
		 * 确定取消按钮
		 */
		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.right = new FormAttachment(45);
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// 填充应用列表
		String[] sourceSolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
				.map(solution -> solution.getSolutionName()).toArray(String[]::new);
		solutionNameEditor.setItems(sourceSolutions);

		// A blank name disables the history button and clears the pack version; otherwise the
		// definition is looked up, its version is shown read-only, and a pack version is proposed
		// from it.
		solutionNameEditor.addModifyListener(e -> {
			String solutionName = solutionNameEditor.getValue();
			if (StringUtils.isBlank(solutionName))
			{
				svnVersionButton.setEnabled(false);
				packVersionEditor.setValue("");
				return;
			}
			
			svnVersionButton.setEnabled(true);

			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(solutionName);
			String currentVersion = solutionDefinition.getSolutionVersion();
			
			currentVersionEditor.setValue(currentVersion);
			
			String packVersion = currentVersion;
			// Three-part versions get the last part raised by one: for "1.0.9", "9" becomes "10",
			// giving "1.0.10".
			if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) // 自动三位的版本
			{
				String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
				String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
				// When the raised number has fewer digits than the old one, it is passed to
				// StringHelper.long2str with the old width; "1.0.09" gives "09" and 10, both two
				// digits, so the call is skipped and the result is "1.0.10".
				if (packSubversion.length() < currentSubversion.length())
					packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());
				packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
				packVersionEditor.setValue(packVersion);
			}
			else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) // 自动两位的版本
			{
				// Two-part versions get a third part: "2.1" is proposed as "2.1.0".
				packVersionEditor.setValue(currentVersion + ".0");
			}
			else
			{
				// Any other form leaves the pack version empty for manual entry; buttonOK then
				// insists on x.y.z.
				packVersionEditor.setValue("");
			}
		});
		
		// 打包方式选择
		packTypeEditor.addModifyListener(e -> {
			String packType = packTypeEditor.getValue();
			if (PACK_TYPE_GPK.equals(packType))
			{
				uploadMarketEditor.setEditable(true);
				uploadMarketEditor.setValue(true);
			}
			else if (PACK_TYPE_APP.equals(packType))
			{
				uploadMarketEditor.setEditable(false);
				uploadMarketEditor.setValue(false);
			}
			else
			{
				MessageDialog.openInformation(shell, "提示", String.format("无效的打包方式：%s", packType));
			}
		});

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		showInScreenCenter(shell);
		
		// With no source solutions the combo stays empty and the history button stays disabled.
		if (sourceSolutions.length > 0)
		{
			solutionNameEditor.setValue(sourceSolutions[0]);
		}
		packTypeEditor.setValue(PACK_TYPE_GPK);
	}

	/**
	 * Builds the tag location as the repository root of the local app layer directory plus
	 * "/tags/app/<solution>"; any exception, including from the SVN lookup, is shown as a message
	 * instead of the history dialog.
	 */
	private void openSVNHistory(SelectionEvent e)
	{
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName))
			return;
		
		try
		{
			SVNClient svnClient = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/app");
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL solutionURL = rootURL.appendPath("/tags/app/" + solutionName, false);

			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(solutionURL);
			historyDialog.open();
		}
		catch (Exception e1)
		{
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
		}
	}

	/**
	 * Checks run in order (solution, non-blank version, x.y.z form, description), and the first
	 * failure shows a message and returns before any work starts.
	 */
	public void buttonOK(SelectionEvent event)
	{
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName))
		{
			MessageDialog.openInformation(shell, "提示", "打包应用不允许为空");
			return;
		}

		String packVersion = packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion))
		{
			MessageDialog.openInformation(shell, "提示", "打包版本号不允许为空");
			return;
		}
		
		// The pattern must match the whole string: "1.0.0" and "10.2.33" pass, while "0.1.0",
		// "1.0" and "1.0.0-rc" fail.
		if (!packVersion.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
			MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return;
		}

		String description = versionDescEditor.getValue();
		if (StringUtils.isBlank(description))
		{
			MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
			return;
		}

		// Values are copied here on the UI thread because SWT allows widget access only from the
		// display thread, and the worker uses these copies.
		boolean markVersion = markVersionEditor.getValue();
		String packType = packTypeEditor.getValue();
		boolean uploadMarket = uploadMarketEditor.getValue();

		// Packing runs off the UI thread. Every widget update and dialog inside goes through
		// syncExec. The confirm button stays disabled until the run ends, so a second click starts
		// no second run.
		Button button_Confirm = (Button) event.widget;
		button_Confirm.setEnabled(false);
		new Thread(() -> {

			// The earlier auto-build state is remembered so the finally block turns it back on
			// only if it was on.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild)
				EclipsePluginUtils.disableAutomaticallyBuild(); // 打包期间禁止自动编译

			try
			{
				Display.getDefault().syncExec(() -> {
					progressBar.setVisible(true);
				});

				if (PACK_TYPE_GPK.equals(packType))
				{
					// The upload error is wrapped with a prefixed message so the error dialog
					// below shows where packing failed.
					File applicationFile = applicationSerializer.packApplication(solutionName, packVersion);
					if (uploadMarket)
					{
						try
						{
							new AppMarketServiceImpl().uploadSolution(applicationFile, description, false);
						}
						catch (Exception e)
						{
							throw new Exception("上传应用商店失败" + e.getMessage(), e);
						}
					}
				}
				else if (PACK_TYPE_APP.equals(packType))
				{
					// APP packing is delegated to SolutionService and has no upload step.
					SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
					solutionService.packSolution(solutionName, packVersion);
				}

				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				// 需要标记SVN版本的应用文件
				final File[] sourceFiles = new File[] {
						new File(projectDir,String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/binary/lib", solutionName)),
						new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/model", solutionName)),
						new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/%s", solutionName, "Application.xml")), 
						new File(projectDir, String.format("/Server/LayerProject/app_%s", solutionName)), 
						new File(projectDir, String.format("/Client/DravedorERP/layers/app/%s", solutionName)),
						new File(projectDir, String.format("/Client/LayerProject/src/app_%s", solutionName)),
						};
				
				// Layer definitions are resolved again after packing and before success is
				// reported.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();

				// Success is shown before tagging, so a tagging failure produces an error dialog
				// after the success message; the tag path is "/app/<solution>/<version>", such as
				// "/app/crm/1.0.1".
				Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell, "提示", "打包成功"));
				if (markVersion)
				{
					try
					{
						SVNClient.get().markTagByWC(sourceFiles, String.format("/app/%s/%s", solutionName,packVersion),description);
					}
					catch (Exception e)
					{
						throw new Exception(String.format("应用%s标记SVN版本错误", solutionName), e);
					}
				}
			}
			catch (Exception e)
			{
				// Failures from packing, upload or tagging all end here: the cause is logged with
				// the solution name, and its message is shown in an error dialog.
				log.error(String.format("打包%s应用错误", solutionName), e);
				Display.getDefault().syncExec(() -> {
					MessageDialog.openError(shell, "提示", e.getMessage());
				});
			}
			finally
			{
				// The dialog may have been closed meanwhile.
				Display.getDefault().syncExec(() -> {
					if (!progressBar.isDisposed())
					{
						progressBar.setVisible(false);
						button_Confirm.setEnabled(true);
					}
				});
				// Auto-build is restored last, after the UI reset, whether packing succeeded or
				// failed.
				if (automaticallyBuild)
					EclipsePluginUtils.enableAutomaticallyBuild();
			}
		}).start();
	}
}
