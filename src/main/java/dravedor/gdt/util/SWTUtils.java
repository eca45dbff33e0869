package dravedor.gdt.util;

import org.eclipse.swt.widgets.Display;

public class SWTUtils {
	/**
	 * Scales a size given for a 96 DPI screen to the display's DPI.
	 */
	public static int zoom(int value) {
		return value * Display.getDefault().getDPI().x / 96;
	}
}
