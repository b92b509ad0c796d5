/*
 * Builds a centred, anti-aliased text paint at the rounded size and caches rounded metrics: line
 * height from top to bottom, the bottom extent as descent, and an average char width taken from a
 * ten-char sample divided by ten.
 */
package de.lanlavel.AC100;

import android.graphics.Paint;

public class FontPaint extends Paint {
	int lineHeight;
	int descent;
	int avgCharWidth;
	
	public FontPaint(float size, int color) {
		Paint.FontMetrics metrics;
		float fsize = Math.round(size);
		setAntiAlias(true);
        setColor(color);
        setTextSize(fsize);
        setLinearText(true);
        setSubpixelText(true);
        setTextAlign(Align.CENTER);
        metrics = getFontMetrics();
        lineHeight =  Math.round((metrics.bottom - metrics.top));
        descent = Math.round(metrics.bottom);
        avgCharWidth = Math.round(measureText("MmAaEeLl12", 0, 10) / 10);
        }
};
