package de.lanlavel.AC100.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import de.lanlavel.AC100.StatusView;

/**
 * Watches what the status panel draws: the background colour index of the last clearCells and the
 * cells drawCell adds after it (each as drawn: the lower text, then the upper one). It only
 * records and then calls the real code.
 */
@Implements(value = StatusView.class, isInAndroidSdk = false)
public class ShadowStatusView extends ShadowTextView {

	static int color = -1;
	static final List<String[]> cells = new ArrayList<>();

	@Implementation
	protected static void clearCells(int c) {
		color = c;
		cells.clear();
		reflector(StatusViewReflector.class).clearCells(c);
	}

	@Implementation
	protected static void drawCell(char align, String label, String value) {
		cells.add(new String[] { label, value });
		reflector(StatusViewReflector.class).drawCell(align, label, value);
	}

	@ForType(StatusView.class)
	interface StatusViewReflector {
		@Static
		@Direct
		void clearCells(int c);

		@Static
		@Direct
		void drawCell(char align, String label, String value);
	}
}
