/*
 * Robolectric shadow of TableRenderer that records each drawing step as a prefixed text line in
 * the shared list lines. It then passes the call to the real method, so the actual drawing still
 * happens. beginPage clears the list, so lines holds only what was drawn since the last page
 * began. Titles and cells are joined with " | ", up to columnCount.
 */
package de.lanlavel.AC100.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import de.lanlavel.AC100.TableRenderer;

/**
 * Watches what the report screen (dmsl) draws into its bitmap: the column titles, title rows, data
 * rows and two-line rows, as text lines. It only records and then calls the real code.
 */
@Implements(value = TableRenderer.class, isInAndroidSdk = false)
public class ShadowTableRenderer {

	/**
	 * Static, so it is shared by every renderer instance; only beginPage clears it.
	 */
	static final List<String> lines = new ArrayList<>();

	@RealObject
	private TableRenderer real;

	@Implementation
	protected void beginPage(Canvas canvas) {
		lines.clear();
		lines.add("columns: " + join(TableRenderer.columnTitles, TableRenderer.columnCount));
		// The @Direct reflector runs the real method rather than this shadow, which avoids calling
		// itself again without end.
		reflector(TableRendererReflector.class, real).beginPage(canvas);
	}

	@Implementation
	protected void drawLoadingRow() {
		lines.add("waiting: " + TableRenderer.loadingText);
		reflector(TableRendererReflector.class, real).drawLoadingRow();
	}

	@Implementation
	protected void drawColumnHeader() {
		lines.add("header: " + join(TableRenderer.columnTitles, TableRenderer.columnCount));
		reflector(TableRendererReflector.class, real).drawColumnHeader();
	}

	@Implementation
	protected void drawTitleRow() {
		lines.add("title: " + real.rowLabel);
		reflector(TableRendererReflector.class, real).drawTitleRow();
	}

	@Implementation
	protected boolean drawDataRow() {
		lines.add("row: " + join(real.cellTexts, TableRenderer.columnCount));
		return reflector(TableRendererReflector.class, real).drawDataRow();
	}

	@Implementation
	protected void drawTwoLineRows() {
		// A null rowTitles logs nothing. A null rowSubtitles leaves the part after " / " empty.
		for (int i = 0; real.rowTitles != null && i < real.rowTitles.length; i++)
			lines.add("line: " + real.rowTitles[i] + " / " + (real.rowSubtitles == null ? "" : real.rowSubtitles[i]));
		reflector(TableRendererReflector.class, real).drawTwoLineRows();
	}

	/**
	 * Joins at most n trimmed items, with null items as "". For example, {" A ", null, "C"} with n
	 * = 2 gives "A | ", and a null array gives "".
	 */
	private static String join(String[] a, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.length && i < n; i++)
			b.append(i == 0 ? "" : " | ").append(a[i] == null ? "" : a[i].trim());
		return b.toString();
	}

	@ForType(TableRenderer.class)
	interface TableRendererReflector {
		@Direct
		void beginPage(Canvas canvas);

		@Direct
		void drawLoadingRow();

		@Direct
		void drawColumnHeader();

		@Direct
		void drawTitleRow();

		@Direct
		boolean drawDataRow();

		@Direct
		void drawTwoLineRows();
	}
}
