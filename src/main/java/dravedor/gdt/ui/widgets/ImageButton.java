/*
 * A 22 by 22 canvas used as a button: its paint listener draws the hover or plain image centred,
 * mouse enter and exit flip the hover flag and repaint, and a left-button release inside the area
 * calls each selection listener. It owns both images and disposes them together with itself.
 */
package dravedor.gdt.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A flat button that shows an image, and the hover image while the mouse is over it. A click
 * tells the selection listeners.
 */
public class ImageButton extends Canvas {
	private final List<SelectionListener> listeners = new ArrayList<>();
	private boolean hover;

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, SWT.NONE);
		addListener(SWT.Paint, e -> {
			// Without a hover image the plain one shows in both states.
			Image shown = hover && hoverImage != null ? hoverImage : image;
			Rectangle area = getClientArea();
			Rectangle size = shown.getBounds();
			// Centring: a 16 by 16 image in a 22 by 22 area is drawn at 3, 3.
			e.gc.drawImage(shown, (area.width - size.width) / 2, (area.height - size.height) / 2);
		});
		addListener(SWT.MouseEnter, e -> setHover(true));
		addListener(SWT.MouseExit, e -> setHover(false));
		addListener(SWT.MouseUp, e -> {
			// Pressing on the button and releasing outside it counts as no click.
			if (e.button == 1 && getClientArea().contains(e.x, e.y)) {
				SelectionEvent event = new SelectionEvent(e);
				// The list is copied, so a listener may add listeners while it is being called.
				for (SelectionListener listener : new ArrayList<>(listeners)) {
					listener.widgetSelected(event);
				}
			}
		});
		addListener(SWT.Dispose, e -> {
			image.dispose();
			// The hover image is skipped when it is the same object, so one image is never
			// disposed twice.
			if (hoverImage != null && hoverImage != image) {
				hoverImage.dispose();
			}
		});
	}

	private void setHover(boolean hover) {
		this.hover = hover;
		redraw();
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(wHint == SWT.DEFAULT ? 22 : wHint, hHint == SWT.DEFAULT ? 22 : hHint);
	}
}
