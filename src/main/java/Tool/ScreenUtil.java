package Tool;

import android.app.Activity;
import android.graphics.Point;

public class ScreenUtil {

	/**
	 * The screen's size in pixels: x is its width and y its height.
	 */
	public static Point getScreenParams(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
