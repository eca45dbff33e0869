/*
 * A text box with a label, single-line by default, or wrapping with a vertical scroll bar when
 * multiLine is true. The value is read and written straight on the Text.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class StringEditor extends TextFieldEditor {
	public StringEditor(Composite parent, String label) {
		this(parent, label, false);
	}

	public StringEditor(Composite parent, String label, boolean multiLine) {
		super(parent, label, multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE);
	}

	@Override
	protected Control createControl(int style) {
		// The border is added whichever line style was chosen.
		return new Text(this, SWT.BORDER | style);
	}

	private Text text() {
		return (Text) control;
	}

	/**
	 * A read-only field still shows its text; it only refuses input.
	 */
	@Override
	public void setEditable(boolean editable) {
		text().setEditable(editable);
	}

	/**
	 * The hint shown while the field is empty.
	 */
	public void setMessage(String message) {
		text().setMessage(message);
	}

	@Override
	public String getValue() {
		return text().getText();
	}

	@Override
	protected void setText(String value) {
		// The Modify event this raises is held back by the inherited setValue, which then fires a
		// single event of its own.
		text().setText(value);
	}
}
