/*
 * A check box with its label on the left; the value is the check state, read and written straight
 * on the button.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BooleanEditor extends FieldEditor {
	public BooleanEditor(Composite parent, String label) {
		// SWT.CHECK reaches createControl through the FieldEditor constructor.
		super(parent, label, SWT.CHECK);
	}

	@Override
	protected Control createControl(int style) {
		return new Button(this, style);
	}

	public boolean getValue() {
		return ((Button) control).getSelection();
	}

	public void setValue(boolean value) {
		((Button) control).setSelection(value);
	}
}
