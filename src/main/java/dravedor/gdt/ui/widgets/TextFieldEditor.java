package dravedor.gdt.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * An editor whose value is text. Its modify listeners hear each change by the user, and each
 * {@link #setValue(String)} once, even when the value stays the same.
 */
abstract class TextFieldEditor extends FieldEditor {
	private final List<ModifyListener> listeners = new ArrayList<>();
	private boolean settingValue;

	TextFieldEditor(Composite parent, String labelText, int style) {
		super(parent, labelText, style);
		control.addListener(SWT.Modify, e -> {
			if (!settingValue) {
				fireModify(e);
			}
		});
	}

	public abstract String getValue();

	protected abstract void setText(String value);

	public void setValue(String value) {
		settingValue = true;
		try {
			setText(value == null ? "" : value);
		} finally {
			settingValue = false;
		}
		Event event = new Event();
		event.widget = control;
		fireModify(event);
	}

	public void addModifyListener(ModifyListener listener) {
		listeners.add(listener);
	}

	private void fireModify(Event event) {
		ModifyEvent modifyEvent = new ModifyEvent(event);
		for (ModifyListener listener : new ArrayList<>(listeners)) {
			listener.modifyText(modifyEvent);
		}
	}
}
