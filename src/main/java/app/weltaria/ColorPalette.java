/*
 * Holds the color scheme in static fields, so every instance shares one set of values, and
 * constructing any ColorPalette resets all of them to the defaults: five named colors plus a
 * 41-entry palette.
 */
package app.weltaria;

import android.graphics.Color;

/**
 *
 * Contains the application color scheme
 *
 * @see StationRecord
 */

public class ColorPalette extends StationRecord {

    public static int accentColor;
    public static int highlightColor;
    public static int primaryColor;
    public static int secondaryColor;
    public static int shadowColor;
    public static int[] paletteColors = new int[41];

    /**
     * Initializes the default color scheme
     */
    public ColorPalette() {
        primaryColor = Color.BLACK;
        secondaryColor = 0xfffaf7d2;
        accentColor = 0xff6464ff;
        highlightColor = 0xff0000a4;
        shadowColor = 0xfffaf7d2;

        // Filling every slot with white first means any index not set below stays white.
        for (int k = 0; k < paletteColors.length; k++) {
            paletteColors[k] = Color.WHITE;
        }

        paletteColors[2] = 0xffe6ffff;
        paletteColors[11] = 0xfff5d3d3;
        paletteColors[12] = 0xfffffae6;
        paletteColors[13] = 0xffc8f4ff;
        paletteColors[13] = 0xffe9ffff;
    }
}
