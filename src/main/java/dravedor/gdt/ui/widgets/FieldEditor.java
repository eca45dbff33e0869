package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A label and an input control side by side in one composite. The label takes the left part,
 * its width given in percent by {@link #setLabelRatio(int)}.
 */
abstract class FieldEditor extends Composite {
	private final Label label;
	private final String labelText;
	protected final Control control;

	FieldEditor(Composite parent, String labelText, int style) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
		this.labelText = labelText;
		this.label = new Label(this, SWT.RIGHT);
		this.label.setText(labelText);
		this.control = createControl(style);
		setLabelRatio(30);
	}

	protected abstract Control createControl(int style);

	public void setLabelRatio(int ratio) {
		FormData labelData = new FormData();
		labelData.left = new FormAttachment(0);
		labelData.right = new FormAttachment(ratio);
		labelData.top = new FormAttachment(0, SWTUtils.zoom(4));
		label.setLayoutData(labelData);
		FormData controlData = new FormData();
		controlData.left = new FormAttachment(ratio, SWTUtils.zoom(5));
		controlData.right = new FormAttachment(100);
		controlData.top = new FormAttachment(0);
		controlData.bottom = new FormAttachment(100);
		control.setLayoutData(controlData);
	}

	/**
	 * A required field shows a star after its label.
	 */
	public void setRequired(boolean required) {
		label.setText(required ? labelText + "*" : labelText);
	}

	public void setEditable(boolean editable) {
		control.setEnabled(editable);
	}

	/**
	 * Places this editor below the control, with the same left and right edges.
	 */
	public FormData belowLayoutData(Control above, int offset) {
		FormData formData = new FormData();
		formData.top = new FormAttachment(above, SWTUtils.zoom(offset), SWT.BOTTOM);
		formData.left = new FormAttachment(above, 0, SWT.LEFT);
		formData.right = new FormAttachment(above, 0, SWT.RIGHT);
		setLayoutData(formData);
		return formData;
	}

	/**
	 * Places this editor right of the control, on the same top, reaching to rightPercent of the
	 * parent plus rightOffset.
	 */
	public void rightLayoutData(Control left, int offset, int rightPercent, int rightOffset) {
		FormData formData = new FormData();
		formData.top = new FormAttachment(left, 0, SWT.TOP);
		formData.left = new FormAttachment(left, SWTUtils.zoom(offset), SWT.RIGHT);
		formData.right = new FormAttachment(rightPercent, SWTUtils.zoom(rightOffset));
		setLayoutData(formData);
	}
}
