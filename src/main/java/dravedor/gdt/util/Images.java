/*
 * Reads images from the classpath; each call creates a new Image, which the caller must dispose.
 */
package dravedor.gdt.util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Images {
	/**
	 * Loads an image from the classpath, for example "/svn/svn_history.gif".
	 */
	public static Image loadImage(String path) {
		// The stream is closed once the Image has been read from it.
		try (InputStream in = Images.class.getResourceAsStream(path)) {
			if (in == null) {
				// SWT.error throws an SWTException here, so null never reaches the Image
				// constructor.
				SWT.error(SWT.ERROR_IO, null, path);
			}
			return new Image(Display.getDefault(), in);
		} catch (IOException e) {
			SWT.error(SWT.ERROR_IO, e, path);
			return null;
		}
	}
}
