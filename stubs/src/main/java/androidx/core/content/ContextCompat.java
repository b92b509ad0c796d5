/*
 * Stand-in for outside code (androidx.core ContextCompat). Only the member the app calls is
 * here: checkSelfPermission, which hands on to Context.checkSelfPermission.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
