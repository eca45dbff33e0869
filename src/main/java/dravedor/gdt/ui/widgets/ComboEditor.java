/*
 * A read-only drop-down with a label, whose value is the selected item's text. Through the
 * inherited setValue, a null value is turned into "" first, and any text that is no item leaves
 * nothing selected.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ComboEditor extends TextFieldEditor {
	public ComboEditor(Composite parent, String label) {
		this(parent, label, new String[0]);
	}

	public ComboEditor(Composite parent, String label, String[] items) {
		super(parent, label, SWT.READ_ONLY);
		// Items are set only after super returns, since the combo exists only from then on.
		setItems(items);
	}

	@Override
	protected Control createControl(int style) {
		return new Combo(this, SWT.DROP_DOWN | style);
	}

	private Combo combo() {
		return (Combo) control;
	}

	public String[] getItems() {
		return combo().getItems();
	}

	public void setItems(String... items) {
		combo().setItems(items);
	}

	@Override
	public String getValue() {
		// With nothing selected the read-only combo's text is "".
		return combo().getText();
	}

	/**
	 * Selects the item with that text; a text that is no item clears the selection.
	 */
	@Override
	protected void setText(String value) {
		int index = combo().indexOf(value);
		if (index < 0) {
			combo().deselectAll();
		} else {
			combo().select(index);
		}
	}
}
