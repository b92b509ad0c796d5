/*
 * Stand-in for outside code (androidx.core ActivityCompat). Only the member the app calls is
 * here: requestPermissions, which hands on to Activity.requestPermissions.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
