package jet.util;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;

/**
 * Screen facts that also answer on a machine without a display.
 */
public class HeadlessHelper {
	/** The resolution taken when there is no screen. */
	public static final int DEFAULT_SCREEN_RESOLUTION = 96;

	private HeadlessHelper() {
	}

	/** The screen resolution in dots per inch, or 96 without a screen. */
	public static int getScreenResolution() {
		if (GraphicsEnvironment.isHeadless()) {
			return DEFAULT_SCREEN_RESOLUTION;
		}
		try {
			return Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (HeadlessException e) {
			return DEFAULT_SCREEN_RESOLUTION;
		} catch (AWTError e) {
			return DEFAULT_SCREEN_RESOLUTION;
		}
	}
}
