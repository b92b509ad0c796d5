/*
 * Draws a table page into one offscreen RGB_565 bitmap whose size, fonts, canvas, column geometry
 * and vertical cursor sit in static fields, so every instance draws onto the same page. A page
 * starts with an 'n' or 'f' instance whose column widths, titles and alignments the caller fills;
 * beginPage then sizes everything from the display and picks the highlighted column.
 * drawLoadingRow restarts cursorY under a title strip, and drawTitleRow, drawTwoLineRows and
 * drawColumnHeader move it down. drawColumnHeader records the column x positions that drawDataRow
 * needs, and drawDataRow grows the bitmap when it is full. getBitmap hands out the finished image.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.weltaria.ColorPalette;

public class TableRenderer
{
    /**
     * pageType decides which arrays get count entries. The 'n' and 'f' column arrays are static, so
     * they are replaced for all instances, and a new table must be set up before its rows. 'i'
     * keeps a columnCount that is already set, so its cell arrays match the current header;
     * count is used only when no column count exists yet.
     */
    public TableRenderer(
            Context context,
            View view,
            int count,
            char pageType // 's', 'f' Formular, 't' Titel, 'n' normale Tabelle, 'i' Eintrag
    )
    {
        this.context = context;
        this.view = view;
        switch (pageType)
        {
            // 't' clears the label and both color indexes so that drawTitleRow falls back to its
            // defaults.
            case 't':
                rowLabel = (null);
                rowLabelColor = (0);
                rowBackgroundColor = (0);
                break;
            // 's' sizes the four per-entry arrays read by drawTwoLineRows; count is the number of
            // two-line entries.
            case 's':
                rowCount = (count);
                rowSubtitles = (new String[rowCount]);
                rowTitles = (new String[rowCount]);
                rowFlags = (new int[rowCount]);
                rowBackgrounds = (new int[rowCount]);
                break;
            case 'n':
                columnCount = (count);
                cellTexts = (new String[columnCount]);
                cellColors = (new int[columnCount]);
                cellFlags = (new int[columnCount]);
                columnStartX = (new int[columnCount]);
                columnEndX = (new int[columnCount]);
                columnAlignments = (new int[columnCount]);
                columnWidths = (new int[columnCount]);
                columnTitles = (new String[columnCount]);
                rowCount = 0;
                rowSubtitles = null;
                rowTitles = null;
                rowFlags = null;
                rowBackgrounds = null;
                // The highlight colors come from palette 15 in HSV: the top is that color
                // brightened by 30% and capped at 1, then the fill and the bottom are each 8%
                // darker than the step before. With value 0.5 this gives 0.65, 0.598 and 0.550. A
                // color already above 0.95 stays as the top and only the darker steps are derived,
                // so 0.98 gives 0.902 and 0.829.
                float[] hsv = new float[3];
                selectionColor = ColorPalette.paletteColors[15];
                Color.colorToHSV(selectionColor, hsv);
                if (hsv[2] > 0.95)
                    gradientTopColor = selectionColor;
                else
                {
                    hsv[2] *= 1.3f;
                    if (hsv[2] > 1.0f)
                        hsv[2] = 1.0f;
                    gradientTopColor = Color.HSVToColor(hsv);
                }
                hsv[2] *= 0.92f;
                selectionColor = Color.HSVToColor(hsv);
                hsv[2] *= 0.92f;
                gradientBottomColor = Color.HSVToColor(hsv);
                break;
            // 'f' lays out columns like 'n' but allocates no cellTexts and does not recompute the
            // highlight colors.
            case 'f':
                columnCount = (count);
                cellColors = (new int[columnCount]);
                cellFlags = (new int[columnCount]);
                columnStartX = (new int[columnCount]);
                columnEndX = (new int[columnCount]);
                columnAlignments = (new int[columnCount]);
                columnWidths = (new int[columnCount]);
                columnTitles = (new String[columnCount]);
                break;
            case 'i':
                if (columnCount == 0)
                    columnCount = (count);
                cellColors = (new int[columnCount]);
                cellFlags = (new int[columnCount]);
                cellTexts = (new String[columnCount]);
                break;
        }
    }

    /**
     * Frees the page pixels. Afterwards getBitmap returns null, and beginPage must run again
     * before any drawing, because the static canvas still refers to the recycled bitmap.
     */
    public static void recycleBitmap()
    {
        if (pageBitmap != null)
            pageBitmap.recycle();
        pageBitmap = null;
    }

    /**
     * drawDataRow swaps in a taller bitmap and recycles the old one when the page grows, so a
     * reference fetched before the last row was drawn may already be recycled; fetch it after
     * drawing.
     */
    public static Bitmap getBitmap()
    {
        return pageBitmap;
    }

    /**
     * After drawing, this is the y of the first unused pixel row, i.e. the height the page content
     * actually occupies.
     */
    public static int getCursorY()
    {
        return cursorY;
    }

    /**
     * Derived in beginPage from the display metrics; pixelsPerMm is the scale for every text size.
     */
    private static float widthMm;
    private static float dpi;
    private static float pixelsPerMm;

    /**
     * Shared vertical write position: each draw method places its row at cursorY and moves it past
     * the row, except drawLoadingRow, which always starts at 0.
     */
    private static int cursorY;
    private static int viewWidth;
    private static int viewHeight;
    private static Context context;
    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Pixel heights set in beginPage: rowHeight for header and data rows, headerRowHeight for
     * two-line entries, titleRowHeight for title and loading rows; bitmapHeight tracks the current
     * page bitmap.
     */
    public static int rowHeight;
    private static int headerRowHeight;
    private static int titleRowHeight;
    private static int bitmapHeight;
    private static int tableWidth;
    private static PaintFlagsDrawFilter drawFilter;

    public static int columnCount;
    /**
     * Per column, the text anchor x and the last pixel x, both written by drawColumnHeader;
     * drawDataRow reads them, so a header must be drawn before any data row.
     */
    private static int[] columnStartX;
    private static int[] columnEndX;
    /**
     * Widths count average-width body characters and become pixels through avgCharWidth;
     * alignments are 0 left, 1 center and 2 right, and 3 or more marks an icon column in
     * drawDataRow.
     */
    public static int[] columnWidths;
    public static String[] columnTitles;
    /**
     * Counts the data rows since the last header; its parity picks the stripe color.
     */
    public static int rowIndex;
    public static int[] columnAlignments;
    /**
     * Selection state set in beginPage: hasSelection is 1 when a column is highlighted and
     * selectedIndex is that zero-based column. selectedValues collects that column's text per data
     * row, with selectedRowCount slots used out of selectedCapacity. selectionTop is the y of the
     * first such row, and focusLeft and focusRight hold the column's pixel span from
     * drawColumnHeader.
     */
    static public char selectionKind;
    static public int hasSelection;
    static public int selectedIndex;
    static public int selectedCapacity;
    static public int selectedRowCount;
    static public int selectionBase;
    static public int selectionTop;
    static public int focusLeft;
    static public int focusRight;
    static public String[] selectedValues;

    /**
     * Computed by the 'n' constructor and used for the gradient and fill of highlighted cells.
     */
    private static int gradientTopColor;
    private static int selectionColor;
    private static int gradientBottomColor;

    public static float bodyTextSize;
    public static float titleTextSize;
    public static float captionTextSize;
    public static float headerTextSize;
    private static Bitmap pageBitmap;
    private static Canvas canvas;
    private static FontPaint bodyPaint;
    private static FontPaint titlePaint;
    private static FontPaint headerPaint;
    private static FontPaint captionPaint;
    private static Paint paint;
    /**
     * Instance fields carry the content of one row or block; which of them are allocated depends
     * on the pageType given to the constructor.
     */
    public int[] rowFlags;
    public String rowLabel;
    public int rowLabelColor;
    public int[] cellColors;
    public int rowBackgroundColor;
    public String[] cellTexts;
    public String[] rowTitles;
    public int[] rowBackgrounds;
    public int[] cellFlags;
    public int rowColorIndex;
    /**
     * Shared text for drawLoadingRow; when null it becomes "loading".
     */
    public static String loadingText;
    Shader gradientShader;
    private View view;
    public String[] rowSubtitles;
    public int rowCount;

    /**
     * Legt das Bild für die Seite in der benötigten Breite an, berechnet
     * Schriftgrößen und Zeilenhöhen und bestimmt die hervorzuhebende Spalte.
     */
    public void beginPage(Canvas screenCanvas)
    {
        /*
            Anhand der Bildschirmgröße und der DPI Zahl werden die Pixel pro
            Millimeter und daraus die Schriftgrößen errechnet
        */
        {
            // The display metrics describe the whole screen; these sizes only hold until the view
            // has been laid out.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            display.getMetrics(displayMetrics);
            dpi = displayMetrics.densityDpi;
            viewWidth = displayMetrics.widthPixels;
            viewHeight = displayMetrics.heightPixels;
        }
        // pixelsPerMm works out to dpi / 25.4 whatever the width. At 320 dpi it is about 12.6, so
        // body text at 2.6 mm is about 32.8 px, titles and headers at 3.2 mm about 40.3 px, and
        // captions at 2 mm about 25.2 px.
        widthMm = viewWidth * 25.4f / dpi;
        pixelsPerMm = viewWidth / widthMm;

        bodyTextSize = 2.6f * pixelsPerMm;
        titleTextSize = 3.2f * pixelsPerMm;
        captionTextSize = 2 * pixelsPerMm;
        headerTextSize = 3.2f * pixelsPerMm;

        bodyPaint = new FontPaint(bodyTextSize, ColorPalette.primaryColor);
        titlePaint = new FontPaint(titleTextSize, ColorPalette.highlightColor);
        captionPaint = new FontPaint(captionTextSize, ColorPalette.shadowColor);
        headerPaint = new FontPaint(headerTextSize, ColorPalette.highlightColor);
        headerRowHeight = captionPaint.lineHeight + headerPaint.lineHeight;
        paint = new Paint();

        // Once the view has a height, its own size replaces the screen size, so the page matches
        // the view rather than the display.
        if (view.getHeight() != 0)
        {
            viewHeight = view.getHeight();
            viewWidth = view.getWidth();
        }
        // Raising descent by one lifts every body-text baseline computed from it by a pixel; this
        // changes the shared bodyPaint, which beginPage recreates on each call.
        bodyPaint.descent += 1;
        rowHeight = bodyPaint.lineHeight + 1;
        titleRowHeight = titlePaint.lineHeight + 1;
        tableWidth = 0;
        // The table is as wide as its columns need but never narrower than the view. For example,
        // widths 10 and 6 at 15 px per character give 240 px, so a 1080 px view keeps 1080.
        for (int s = 0; s < columnCount; s++)
        {
            tableWidth += columnWidths[s] * bodyPaint.avgCharWidth;
        }
        if (tableWidth < viewWidth)
            tableWidth = viewWidth;
        // The bitmap starts one view high, and drawDataRow extends it as rows accumulate.
        bitmapHeight = viewHeight;
        pageBitmap = Bitmap.createBitmap(tableWidth, bitmapHeight, Bitmap.Config.RGB_565);
        canvas = new Canvas();
        canvas.setBitmap(pageBitmap);
        Rect rect = new Rect(0, 0, tableWidth, bitmapHeight);
        canvas.clipRect(rect);
        // Re-read from the bitmap so that later fit checks use its real height.
        bitmapHeight = pageBitmap.getHeight();
        // The filter clears no flags and forces kerning, subpixel and linear text plus dithering
        // on every paint drawn through this canvas.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.LINEAR_TEXT_FLAG | Paint.DITHER_FLAG)
                ;
        canvas.setDrawFilter(drawFilter);

//  Den Hintergrund des Bildes einfärben
        paint.setColor(ColorPalette.secondaryColor);
        paint.setStyle(Paint.Style.FILL);
        rect.left = 0;
        rect.right = tableWidth;
        rect.top = 0;
        rect.bottom = bitmapHeight;
        canvas.drawRect(rect, paint);
        // The current request's key map entry decides the highlight: a first target character
        // above space enables it. The follow-up value is a one-based column number made zero-based
        // here, e.g. 3 with five columns selects index 2. A column at or beyond columnCount falls
        // through and leaves hasSelection at 0.
        int i = AC100.currentRequestId;
        selectionKind = AC100.currentKeyMap.targets[i].charAt(0);
        selectedIndex = AC100.currentKeyMap.followUps[i];
        if (selectionKind > ' ')
        {
            hasSelection = 1;
            selectedCapacity = 200;
            selectedValues = new String[selectedCapacity];
            selectedRowCount = 0;
            selectionBase = 0;
            if (selectedIndex > 0)
                --selectedIndex;
            if (selectedIndex < columnCount)
                return ;
        }
        hasSelection = 0;
    }

    /**
     * Zeichnet eine Datenzeile in der Tabelle.
     * Falls erforderlich wird die Tabelle um 20 Zeilen verlängert;
     * ist dafür kein Speicher vorhanden, wird false geliefert.
     * Die Farbgebung erfolgt entsprechend rowColorIndex und cellColors.
     */
    public boolean drawDataRow()
    {
        RectF cell = new RectF();
        Rect rect = new Rect();
        Bitmap b;
        Bitmap oldBitmap;

        // When the row would cross the bottom, the page grows by 20 rows and the old pixels are
        // copied into the top of the new bitmap; bitmapHeight 1920 and rowHeight 34 give 2600. If
        // allocation fails, the method returns false before cursorY or rowIndex change, leaving
        // the page as it was.
        if ((cursorY + rowHeight) > bitmapHeight)
        {
            rect = new Rect(0, 0, tableWidth, bitmapHeight);
            int additionalHeight = (rowHeight * 20);
            int h = bitmapHeight + additionalHeight;

            try
            {
                b = Bitmap.createBitmap(tableWidth, h, Bitmap.Config.RGB_565);
            }
            catch (OutOfMemoryError e)
            {
                return false;
            }
            if (b != null)
            {
                bitmapHeight = b.getHeight();
                canvas.setBitmap(b);
                canvas.drawBitmap(pageBitmap, rect, rect, null);

                oldBitmap = pageBitmap;
                pageBitmap = b;

                // setBitmap resets canvas state such as the draw filter, so the filter and the
                // clip are set again for the larger bitmap.
                canvas.setBitmap(pageBitmap);
                canvas.setDrawFilter(drawFilter);
                rect = new Rect(0, 0, tableWidth, bitmapHeight);
                canvas.clipRect(rect);
                // Recycled only after its pixels have been copied into the new bitmap.
                oldBitmap.recycle();
            }
        }
        rect.left = 0;
        rect.right = tableWidth;
        rect.top = cursorY;
        rect.bottom = rect.top + rowHeight;
        // With rowColorIndex 0 the rows alternate between the page background and palette 2,
        // starting with the background after each header; any other value is a palette index for
        // the whole row.
        if (rowColorIndex == 0)
        {
            if (rowIndex % 2 == 0)
                paint.setColor(ColorPalette.secondaryColor);
            else
                paint.setColor(ColorPalette.paletteColors[2]);
        }
        else
            paint.setColor(ColorPalette.paletteColors[rowColorIndex]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        // Shared text baseline for every cell in this row, using the descent raised in beginPage.
        int rowTextBottom = rect.bottom - bodyPaint.descent;

        paint.setColor(ColorPalette.accentColor);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        // b held the grown page bitmap above. It is cleared so that the icon is decoded on first
        // use and then reused for every icon column of this row.
        b = null;
        for (int i = 0; i < columnCount; i++)
        {
            int columnStartPos = columnStartX[i];
            // A cell spans from one pixel right of the previous column's line to one pixel left of
            // its own line. It starts a pixel above the row, so its outline meets the line above.
            cell.left = ((i == 0) ? 0 : columnEndX[i - 1] + 1);
            cell.bottom = rect.bottom;
            cell.top = (rect.top - 1);
            cell.right = (columnEndX[i] - 1);
            // Only the selected column gets the rounded gradient highlight, and only when its text
            // is not blank. The paint is set back to an unshaded accent stroke afterwards, because
            // the grid lines below reuse it.
            if (hasSelection == 1)
            {
                if (i == selectedIndex)
                {
                    if (cellTexts[i] != null)
                    {
                        if (cellTexts[i].trim().length() != 0)
                        {
                            gradientShader = new LinearGradient(
                                    0,
                                    rect.top,
                                    0,
                                    rect.bottom,
                                    gradientTopColor,
                                    gradientBottomColor,
                                    Shader.TileMode.REPEAT
                            );
                            float rounding;

                            // Integer division before the float conversion, so rowHeight 34 gives
                            // a radius of 6.
                            rounding = rowHeight / 5;
                            paint.setAntiAlias(true);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(selectionColor);
                            paint.setShader(gradientShader);
                            canvas.drawRoundRect(cell, rounding, rounding, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(ColorPalette.accentColor);
                            paint.setShader(null);
                            canvas.drawRoundRect(cell, rounding, rounding, paint);
                            paint.setAntiAlias(false);
                            paint.setShader(null);
                        }
                    }
                }
            }
            // Alignments 0, 1 and 2 draw text at the anchor x stored by drawColumnHeader.
            // cellColors 0 means the default text color; any other value is a palette index.
            if (columnAlignments[i] < 3)
            {
                switch (columnAlignments[i])
                {
                    case 0:
                        bodyPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 1:
                        bodyPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 2:
                        bodyPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                }
                if (cellColors[i] == 0)
                    bodyPaint.setColor(ColorPalette.primaryColor);
                else
                    bodyPaint.setColor(ColorPalette.paletteColors[cellColors[i]]);
                if (cellTexts[i] != null)
                {
                    String s = cellTexts[i].trim();
                    float widthAvailable = cell.right - cell.left + 1.0f;
                    int textLength = s.length();
                    float requiredWidth = bodyPaint.measureText(s, 0, s.length());

                    // Text that is too wide is shortened one character at a time while it still
                    // overflows and is longer than two characters; then one more character is
                    // dropped to make room for "..". If 9 characters are the most that fit, 8
                    // characters plus ".." are drawn.
                    if (requiredWidth > widthAvailable)
                    {
                        for (; requiredWidth > widthAvailable && textLength > 2; )
                        {
                            s = s.substring(0, --textLength);
                            requiredWidth = bodyPaint.measureText(s, 0, s.length());
                        }
                        s = s.substring(0, --textLength) + "..";
                    }
                    canvas.drawText(s, columnStartPos, rowTextBottom, bodyPaint);
                }
            }
            else
            {
                // Icon columns draw the ok drawable into a square. The cell is inset by one pixel,
                // two at the bottom, and if it is wider than tall it is narrowed equally on both
                // sides; a 100 by 30 area loses 35 px on each side.
                cell.left += 1.0f;
                cell.right -= 1.0f;
                cell.top += 1.0f;
                cell.bottom -= 2.0f;
                float availableHeight = cell.bottom - cell.top;
                float availableWidth = cell.right - cell.left;

                if (availableWidth > availableHeight)
                {
                    float deltaX = (availableWidth - availableHeight) / 2;
                    cell.left += deltaX;
                    cell.right -= deltaX;
                }
                if (b == null)
                    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok);
                canvas.drawBitmap(b, null, cell, null);
            }
            // The column's right grid line uses the accent stroke that is set on paint at this
            // point.
            canvas.drawLine(columnEndX[i], rect.bottom - 1, columnEndX[i], rect.top, paint);
        }
        canvas.drawLine(rect.left, rect.bottom - 1, rect.right, rect.bottom - 1, paint);
        // For a highlighted column, this row's cell text is remembered and selectionTop records
        // the y of the first such row. When the array is full it grows by 100, so the 201st value
        // lands at index 200 of a 300-slot array.
        if (hasSelection == 1)
        {
            if (selectedRowCount == 0)
                selectionTop = cursorY;
            selectedRowCount++;
            if (selectedRowCount > selectedCapacity)
            {
                int newcapacity = selectedCapacity + 100;
                String[] values = new String[selectedCapacity];

                for (int i = 0; i < selectedCapacity; i++)
                    values[i] = selectedValues[i];
                selectedValues = new String[newcapacity];
                for (int i = 0; i < selectedCapacity; i++)
                    selectedValues[i] = values[i];
                selectedCapacity = newcapacity;
            }
            selectedValues[selectedRowCount - 1] = cellTexts[selectedIndex];

        }
        cursorY += rowHeight;
        rowIndex++;
        return true;
    }

    /**
     * Zeichnet die Ladezeile als Titelzeile am Anfang der Seite.
     */
    public void drawLoadingRow()
    {
        Rect rect = new Rect();

        if (loadingText == null)
            loadingText = "loading";

//      Einfärben der Titelzeile
        paint.setColor(ColorPalette.paletteColors[11]);
        paint.setStyle(Paint.Style.FILL);
        rect.left = 0;
        rect.right = tableWidth;
        rect.top = 0;
        rect.bottom = titleRowHeight;
        canvas.drawRect(rect, paint);

//      Zeichnet Titel Zeile
        int textbottom = titlePaint.lineHeight - titlePaint.descent;

        titlePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(loadingText, 4, textbottom, titlePaint);
//      Linien um Titelbereich
        paint.setColor(ColorPalette.accentColor);
        paint.setStrokeWidth(1.0f);
        canvas.drawLine(0f, rect.bottom, tableWidth, rect.bottom, paint);

        // cursorY is set absolutely, so this row always begins the page, and the next row starts
        // just under its separator line.
        cursorY = (titleRowHeight + 1);
    }

    /**
     * Zeichnet die Spaltentitelzeile in der Tabelle.
     * Von der Tabelle wird an der Stelle cursorY eine Spaltenüberschriftzeile
     * in der Höhe rowHeight gezeichnet.
     * Sie wird in columnCount Spalten aufgeteilt, anhand der im
     * Array columnWidths gespeicherten Anzahl der zu verwendenden Zeichen.
     * columnAlignments regelt die Ausrichtung; die X-Positionen der Spalten
     * werden in columnStartX und columnEndX abgelegt.
     */
    public void drawColumnHeader()
    {
        Rect rect = new Rect();
        int columnWidthPixels;

        paint.setColor(ColorPalette.paletteColors[12]);
        paint.setStyle(Paint.Style.FILL);
        rect.left = 0;
        rect.right = tableWidth;
        rect.top = cursorY;
        rect.bottom = rect.top + rowHeight;
        canvas.drawRect(rect, paint);

        paint.setColor(ColorPalette.accentColor);
        paint.setStrokeWidth(1.0f);
        bodyPaint.setColor(ColorPalette.shadowColor);
        int rowBottomY = rect.bottom - bodyPaint.descent;
        int columnRightX = 0;

        for (int i = 0; i < columnCount; i++)
        {
            // Pixel width is characters times avgCharWidth; at this point columnRightX holds the
            // column's left edge.
            columnWidthPixels = columnWidths[i] * bodyPaint.avgCharWidth;

            {
                int nextColumnX = columnRightX + columnWidthPixels;
                int columnEndPos = nextColumnX - 1;

                // columnRightX is reused as the text anchor: left is 2 px in, and this default
                // also covers every value other than 1 or 2, icon columns included; center is the
                // middle and right is 2 px before the end. With widths 10 and 6 at 15 px and the
                // second column right-aligned, column 0 spans 0 to 149 with anchor 2, and column 1
                // spans 150 to 239 with anchor 237.
                switch (columnAlignments[i])
                {
                    default:
                        bodyPaint.setTextAlign(Paint.Align.LEFT);
                        columnRightX += 2;
                        break;
                    case 1:
                        bodyPaint.setTextAlign(Paint.Align.CENTER);
                        columnRightX += columnWidthPixels / 2;
                        break;
                    case 2:
                        bodyPaint.setTextAlign(Paint.Align.RIGHT);
                        columnRightX = columnEndPos - 2;
                        break;
                }
                canvas.drawText(columnTitles[i], columnRightX, rowBottomY, bodyPaint);
                canvas.drawLine(columnEndPos, rect.bottom, columnEndPos, rect.top, paint);
                columnStartX[i] = columnRightX;
                columnEndX[i] = columnEndPos;
                // Set back to the true next column edge after being moved to the anchor.
                columnRightX = nextColumnX;
            }
        }
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
        canvas.drawLine(rect.left, rect.top - 1, rect.right, rect.top - 1, paint);
        // Data rows start under the bottom line, and rowIndex restarts so that the first data row
        // gets the background color.
        cursorY = rect.bottom + 1;
        rowIndex = 0;
        // The highlighted column's span runs from the previous column's line to its own line;
        // beginPage keeps hasSelection at 1 only while selectedIndex is below columnCount.
        if (hasSelection == 1)
        {
            focusRight = columnEndX[selectedIndex];
            if (selectedIndex == 0)
                focusLeft = 0;
            else
                focusLeft = columnEndX[selectedIndex - 1];
        }
    }

    /**
     * Eine Zeile mit Titel mit der Höhe titleRowHeight, und den mittels rowLabel,
     * rowLabelColor und rowBackgroundColor hinterlegten Parametern
     */
    public void drawTitleRow()
    {
        Rect rect = new Rect();

        // The defaults, label "StdTextzeile" and palette 12 as background, are written back to the
        // fields, so this instance keeps them for later calls.
        if (rowLabel == null)
            rowLabel = "StdTextzeile";
        if (rowBackgroundColor == 0)
            rowBackgroundColor = 12;

//      Einfärben der Titelzeile
        paint.setColor(ColorPalette.paletteColors[rowBackgroundColor]);
        paint.setStyle(Paint.Style.FILL);
        rect.left = 0;
        rect.right = tableWidth;
        rect.top = cursorY;
        rect.bottom = rect.top + titleRowHeight;
        canvas.drawRect(rect, paint);

//      Zeichnet Titel Zeile
        if (rowLabelColor == 0)
            titlePaint.setColor(ColorPalette.highlightColor);
        else
            titlePaint.setColor(ColorPalette.paletteColors[rowLabelColor]);
        int textbottom = rect.bottom - titlePaint.descent;

        titlePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(rowLabel, 4, textbottom, titlePaint);
//      Linien um Titelbereich
        paint.setColor(ColorPalette.accentColor);
        paint.setStrokeWidth(1.0f);
        // The separator lies on the row's last pixel, so cursorY advances by exactly
        // titleRowHeight with no extra gap, unlike after the header and loading rows.
        canvas.drawLine(0f, rect.bottom - 1, tableWidth, rect.bottom - 1, paint);
        cursorY += titleRowHeight;
    }

    /**
     * Zeichnet die Einträge aus rowTitles und rowSubtitles (je rowCount Einträge)
     * als zweizeilige Zellen nebeneinander. Passt ein Eintrag nicht mehr in die
     * aktuelle Zeile, wird eine neue Zeile in der Höhe headerRowHeight begonnen.
     */
    public void drawTwoLineRows()
    {
        Rect rect = new Rect();
        String title;
        String subtitle;

        int columnRightX = tableWidth;  // Zaehlt die X-Position, bis wohin die Zeile bereits belegt ist
        int rowBottomY = (cursorY + headerRowHeight);

        for (int index = 0; index < rowCount; index++)
        {
            title = rowTitles[index];
            subtitle = rowSubtitles[index];
            float titleWidth = headerPaint.measureText(title, 0, title.length());
            float subtitleWidth = captionPaint.measureText(subtitle, 0, subtitle.length());
            float totalWidth = (titleWidth > subtitleWidth ? titleWidth : subtitleWidth);
            // Each entry is as wide as the wider of its two lines plus 6 px, which leaves 3 px on
            // each side, rounded to whole pixels.
            int entryWidth = Math.round(totalWidth + 6);

            // An entry that would pass the right edge starts a new row. Because columnRightX
            // starts at tableWidth, entry 0 always opens the first row without closing anything.
            // An entry wider than the table still gets a row of its own.
            if ((columnRightX + entryWidth) > tableWidth)
            {
                if (index != 0)   // Vorherige Zeile abschliessen
                {
                    paint.setColor(ColorPalette.accentColor);
                    paint.setStrokeWidth(1.0f);
                    canvas.drawLine(0.0f, rowBottomY - 1, tableWidth, rowBottomY - 1, paint);
                    cursorY += headerRowHeight;
                }

//              Beginnt eine Zeile
                rect.left = 0;
                rect.right = tableWidth;
                rect.top = cursorY;
                rect.bottom = rect.top + headerRowHeight;
                rowBottomY = rect.bottom;
                // The row's background comes from the entry that opens it; later entries on the
                // same row do not change it.
                int actualBackground = rowBackgrounds[index];

                if (actualBackground == 0)
                    actualBackground = 12;   // Wenn keine Farbe vorgegeben, dann Standardfarbe nehmen
                paint.setColor(ColorPalette.paletteColors[actualBackground]);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);

                columnRightX = 0;
            }

            paint.setColor(ColorPalette.accentColor);
            paint.setStrokeWidth(1.0f);

            // The title sits on the bottom of the row and the subtitle in the top caption line,
            // which matches headerRowHeight being the caption and header line heights added
            // together.
            int titleBaseline = rowBottomY - headerPaint.descent;
            int subtitleBaseline = (cursorY + captionPaint.lineHeight) - captionPaint.descent;

            headerPaint.setTextAlign(Paint.Align.LEFT);
            captionPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title, columnRightX + 3, titleBaseline, headerPaint);
            canvas.drawText(subtitle, columnRightX + 3, subtitleBaseline, captionPaint);

            {
                int nextColumnX = columnRightX + entryWidth;

                columnRightX = nextColumnX;
                // A separator is drawn at the entry's right edge across the height of the current
                // row.
                canvas.drawLine(columnRightX, rect.bottom, columnRightX, rect.top, paint);
                columnRightX = nextColumnX;
            }
        }
        // Closes the last row; with rowCount 0 this is only a line one headerRowHeight below
        // cursorY.
        canvas.drawLine(0, rowBottomY, tableWidth, rowBottomY, paint);
        cursorY = (rowBottomY + 1);
    }
}
