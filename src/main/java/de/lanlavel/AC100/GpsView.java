/*
 * Draws one of two screens chosen by AC100.showGpsOverlay: a satellite status screen with compass,
 * signal bars and GPS state, or the recorded track of positions scaled into the view. All data
 * comes from static members of AC100 (compass heading, GPS state and status, location manager,
 * display metrics and the sample list). setFields, run by each constructor, creates the paints and
 * text metrics once; onDraw paints background and border, then calls drawStatus or draws the
 * compass and the track. drawCompass is shared by both screens and undoes its own clip and
 * rotation.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import app.codec.FormatUtil;

/**
 * View für GPS. Zeichnet entweder den GPS-Status mit Satelliten und Kompass oder
 * den aufgezeichneten Pfad der Positionen.
 */
public class GpsView extends View {

    /**
     * Created once in setFields and reused; colours are changed while drawing, so each drawing
     * step sets the colour it needs first.
     */
    private Paint // Paints zur Beschreibung der notwendigen Attribute
            backgroundPaint,
            gridPaint,
            textPaint,
            satellitePaint,
            linePaint,
            ringPaint;

    /** Kenngrößen der Schrift im aktuellen Font (metrics) */
    private float textHeight, textDescent, textSize;

    /**
     * Metrics of the 1.6 mm text size, taken once; the 2 mm size used briefly in drawStatus does
     * not change textHeight or textDescent.
     */
    private Paint.FontMetrics fontMetrics;

    public GpsView(Context context) {
        super(context);
        setFields(context);
    }

    public GpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFields(context);
    }

    public GpsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFields(context);
    }

    /**
     * Zeichnet den Kompass mit dem Pfeil nach Norden
     * @param canvas Zu zeichnende Fläche
     * @param x  X-Koordinate des Mittelpunktes des Kompasses
     * @param y  Y-Koordinate des Mittelpunktes des Kompasses
     * @param radius Radius des Kompasses
     */
    private void drawCompass(Canvas canvas, float x, float y, float radius) {
        // Arrow sizes follow the text height and so scale with screen density.
        float pfeilHoehe = textHeight + textDescent;
        float pfeilSeite = textHeight/2;
        float pfeilRand = textHeight/4;
        Path outerPath = new Path();
        outerPath.reset();
        //--- Kreisscheibe, wird als Clip verwendet
        outerPath .moveTo(x, y - radius);
        outerPath.addCircle(x, y, radius, Path.Direction.CCW);
        outerPath.close();
        canvas.save();
        // The clip keeps star and arrow inside the disc (and the view). The save/restore pair undoes
        // both the clip and the rotation.
        canvas.clipPath(outerPath, Region.Op.INTERSECT);

        // --- Kompass nach der Ausrichtung drehen
        canvas.rotate((360.0f -  AC100.compassHeading),x,y);
        // The canvas was turned by 360 minus the heading: heading 90 turns it 270 degrees
        // clockwise, i.e. 90 counter-clockwise, so the star's top points to north on screen.
        outerPath.reset();
        // Four-pointed star traced from the top tip: with inset e the points run (x+e, y-e), (x+r,
        // y), (x+e, y+e), (x, y+r), (x-e, y+e), (x-r, y), (x-e, y-e) and back, giving tips at
        // north, east, south and west.
        outerPath.moveTo(x, y - radius);
        outerPath.rLineTo(pfeilRand, radius-pfeilRand);
        outerPath.rLineTo(radius-pfeilRand, pfeilRand);
        outerPath.rLineTo(-radius+pfeilRand, pfeilRand);
        outerPath.rLineTo(-pfeilRand, radius-pfeilRand);
        outerPath.rLineTo(-pfeilRand, -radius+pfeilRand);
        outerPath.rLineTo(-radius+pfeilRand, -pfeilRand);
        outerPath.rLineTo(radius-pfeilRand, -pfeilRand);
        outerPath.close();

        // --- Stern und Pfeil nach Norden
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0x7000c0ff);
        canvas.drawPath(outerPath, backgroundPaint);
        outerPath.reset();
        // Triangle whose apex sits on the star's northern tip, drawn over the star in the same
        // translucent paint to mark north.
        outerPath.moveTo(x, y - radius);
        outerPath.rLineTo(pfeilSeite,pfeilHoehe);
        outerPath.rLineTo(-pfeilSeite, -4);
        outerPath.rLineTo(-pfeilSeite, 4);
        outerPath.close();
        canvas.drawPath(outerPath, backgroundPaint);
        backgroundPaint.setAntiAlias(false);

        // Drops the circular clip and the rotation, so later drawing is not clipped or turned.
        canvas.restore();
    }

    /** Zeichnet die Satelliten mit Signalstärke, Kompass und GPS-Zustand */
    private void drawStatus(Canvas canvas, Rect clipBounds) {
        Rect dstrec = new Rect();
        float[] hsv = new float[3];
        RectF rect = new RectF(clipBounds);
        rect.bottom -= 1;

        float width = clipBounds.right - 1;
        // The disc centred at (mx, radius) touches the top edge and ends at
        // x = width. A width of 500 gives 240, mx 260 and a disc from x 20 to 500.
        float radius = (width - 20) / 2;
        float mx = width - radius;
        // Each satellite gets a bar one twelfth of the width wide, placed by its index; a width of
        // 500 gives bars about 41.7 px wide.
        float satmax = width / 12;
        // The bottom 20 px form the bar strip; max is its top line and linetext the baseline for
        // the bar numbers inside it.
        float linetext = rect.bottom - 20 + textHeight - textDescent;
        float max = rect.bottom - 20;

        canvas.drawLine(0, max, rect.right, max, gridPaint);
        gridPaint.setAntiAlias(true);
        // Elevation maps to distance from the centre as (90 - e) / 90 * radius, so the outer ring
        // is 0 degrees, the 2/3 ring 30, the 1/3 ring 60 and the centre 90.
        canvas.drawCircle(mx, radius, radius, gridPaint);
        canvas.drawCircle(mx, radius, 1f / 3 * radius, gridPaint);
        canvas.drawCircle(mx, radius, 2f / 3 * radius, gridPaint);

        drawCompass(canvas, mx, radius, radius);

        gridPaint.setAntiAlias(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // xdpi / 25.4 is pixels per millimetre, so the heading digits are 2 mm high; the size is
        // set back to textSize afterwards.
        float textsize2 = AC100.displayMetrics.xdpi / 25.4f * 2.0f;
        textPaint.setTextSize(textsize2);
        // The heading box is sized to fit "360", the widest value, plus 4 px padding.
        float stringlen = textPaint.measureText("360") + 4;
        float stringdesc = (textHeight - textDescent) + 4;
        backgroundPaint.setColor(0x5000e0ff);
        canvas.drawRect(0, 0, stringlen,stringdesc,backgroundPaint); //  Hintergrund für Gradzahl
        canvas.drawRect(0, 0, stringlen,stringdesc,gridPaint);  //  Rand für Gradzahl
        canvas.drawText(FormatUtil.formatDouble(AC100.compassHeading,0),stringlen/2,stringdesc-2,textPaint);
        textPaint.setTextSize(textSize);
        // Auswahl des passenden Symbols in Abhängigkeit vom GPS-Zustand
        int icon = 0;
        // No icon when the provider is out of service; AVAILABLE shows the fix icon and any other
        // state the acquiring icon.
        if (AC100.gpsState != LocationProvider.OUT_OF_SERVICE) {
               icon = (AC100.gpsState == LocationProvider.AVAILABLE)
                ?   R.drawable.stat_sys_gps_on
                :   R.drawable.stat_sys_gps_acquiring;
            Bitmap logo = BitmapFactory.decodeResource(getResources(), icon);
            dstrec.left = 0;
            dstrec.bottom = (int) (rect.bottom - 20);
            dstrec.right =  (int) stringlen;
            // The icon is square, as wide as the heading box, with its bottom on the top of the
            // bar strip.
            dstrec.top = dstrec.bottom - dstrec.right;
            canvas.drawBitmap(logo, null, dstrec,
                    satellitePaint);
        }
        boolean gpsval = AC100.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Full saturation and value 0.8; only the hue changes per satellite.
        hsv[2] = 0.8f;
        hsv[1] = 1.0f;
        if (!gpsval) {
            // With centred text this x places the text's right end 5 px from the right edge.
            canvas.drawText("Gps ist inaktiv", clipBounds.right - 5 - textPaint.measureText("Gps ist inaktiv") / 2,
                    clipBounds.bottom - 5, textPaint);
        }
        if (AC100.gpsStatus != null) {
            GnssStatus gpslist = AC100.gpsStatus;

            int num = 0;
            while (num < gpslist.getSatelliteCount()) {
                float azimuth = gpslist.getAzimuthDegrees(num);
                float elevation = gpslist.getElevationDegrees(num);
                if (elevation < 0) elevation = 0;
                float snr = gpslist.getCn0DbHz(num);
                // Signal is clamped at 58 dB-Hz and scaled to 0..1, so hue runs from 0 (red) to
                // 120 (green); 29 dB-Hz gives 0.5 and hue 60, yellow.
                if (snr > 58) snr = 58;
                snr = snr / 58.0f;  // normierte Signalstärke
                hsv[0] = 120 * snr;
                satellitePaint.setColor(Color.HSVToColor(hsv));
                // Heading 0 and azimuth 0 give 450, reduced to 90: sx equals the distance and sy
                // is 0, so the point lies straight above the centre. Azimuth 90 gives 360 and the
                // point lies to the right.
                double winkel = AC100.compassHeading + (360 - azimuth) + 90;
                if (winkel > 360) {
                    winkel -= 360;
                }
                double omikron = winkel / 180 * Math.PI; // Winkel im Bogenmaß
                // Negative elevations were clamped to 0 above, so no satellite lands outside the
                // outer ring.
                float centreDistance = (90 - elevation) / 90 * radius;
                float sx = (float) Math.sin(omikron) * centreDistance;
                float sy = (float) Math.cos(omikron) * centreDistance;
                float pointY = radius - sx;
                canvas.drawPoint(sy + mx, pointY, satellitePaint);
                rect.left = num * satmax;
                rect.right = rect.left + satmax;
                // Bar height is snr times 20 px, so a full-strength signal fills the strip.
                rect.top = rect.bottom - snr * 20;
                canvas.drawRect(rect, satellitePaint);
                // Incremented before the labels, so satellites are numbered from 1 both at the
                // point and under the bar.
                num++;
                // Near the top edge the label goes below the point, elsewhere 4 px above it, so it
                // stays inside the view.
                float texty = pointY < textHeight + 5 ?
                        pointY + textHeight :
                        pointY - 4;
                canvas.drawText("" + num, sy + mx, texty, textPaint);
                canvas.drawText("" + num, rect.right - satmax / 2, linetext, textPaint);
            }
        }
    }

    private void setFields(Context context) {
        backgroundPaint = new Paint();
        linePaint = new Paint();
        ringPaint = new Paint();
        satellitePaint = new Paint();
        gridPaint = new Paint();
        textPaint = new Paint();

        backgroundPaint.setStyle(Paint.Style.FILL);
        // A 9 px stroke with round caps makes drawPoint produce round dots of that size.
        satellitePaint.setStrokeWidth(9);
        satellitePaint.setAntiAlias(true);
        satellitePaint.setStyle(Paint.Style.FILL);
        satellitePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(0xff0000c0);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);
        ringPaint.setColor(0xffC00000);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setAntiAlias(false);
        textPaint.setColor(0xff202020);
        textPaint.setAntiAlias(true);

        // Anpassung von Schriftgrößen in Abhängigkeit der verwendeten
        // Hardware (dpi)
        textSize = AC100.displayMetrics.xdpi / 25.4f * 1.6f;
        // xdpi / 25.4 is pixels per millimetre, so this is 1.6 mm text: 254 dpi gives 10 px/mm and
        // 16 px.
        textPaint.setTextSize(textSize);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);
        fontMetrics = textPaint.getFontMetrics();
        // ascent is negative, so bottom minus ascent is the full line height.
        textHeight =  fontMetrics.bottom - fontMetrics.ascent;
        textDescent = fontMetrics.bottom;
    }

    /*
     * Die GPS Ansicht ermittelt die Daten aus <code>AC100</code>
     */
    @Override
    public void onDraw(Canvas canvas) {
        float[] hs = new float[3];
        Rect clipBounds = canvas.getClipBounds();
        RectF rect = new RectF(clipBounds);
        // The border rectangle is shifted by one pixel so its stroke lies inside the view's right
        // and bottom edges.
        rect.top -= 1;
        rect.bottom -= 1;
        rect.left -= 1;
        rect.right -= 1;
        // Drawing area for the track, leaving a 6 px margin on each side.
        float borderwidth = clipBounds.right - 12;
        float borderheight = clipBounds.bottom - 12;
        if (!AC100.showGpsOverlay) {
            backgroundPaint.setColor(0xfffff8f8);  // Hintergrund abhängig vom Modus (Status/Pfad)
        } else {
            backgroundPaint.setColor(0xffd0f8ff);
        }
        canvas.drawRect(clipBounds, backgroundPaint);
        canvas.drawRect(rect, gridPaint);
        // A null sample list is treated as empty.
        ArrayList<GpsSample> positions = AC100.getGpsSamples();
        int size = 0;
        if (positions != null)
            size = positions.size();
        // Status mode returns early; the track code below runs only in overlay mode.
        if (!AC100.showGpsOverlay) {// Anzeige der Statuswerte
            drawStatus(canvas, clipBounds);
            return;
        }
        float radius;
        // Compass radius is half the shorter side, centred in the view.
        if (clipBounds.right > clipBounds.bottom)
            radius = clipBounds.bottom / 2;
        else
            radius = clipBounds.right / 2;
        drawCompass(canvas, clipBounds.right / 2, clipBounds.bottom / 2,radius);
        // Without samples only the compass is shown.
        if (size == 0) {
            super.onDraw(canvas);
            return;
        }
        GpsSample gpssample;
        double[] gpsndata = new double[size];
        double[] gpsedata = new double[size];
        int[] colorval = new int[size];
        hs[2] = 0.8f;
        hs[1] = 1.0f;
        gpssample = positions.get(0);
        // Min and max start at the first sample; gpsndata comes from longitude and gpsedata from
        // latitude via FormatUtil.arcLengthMeters.
        double ndistmax = FormatUtil.arcLengthMeters(gpssample.longitude);
        double edistmax = FormatUtil.arcLengthMeters(gpssample.latitude);
        double ndistmin = ndistmax;
        double edistmin = edistmax;
        double trackdist = 0;
        // Positionen analysieren
        for (int p = 0; p < size; p++) {
            gpssample = positions.get(p);
            gpsndata[p] = FormatUtil.arcLengthMeters(gpssample.longitude);
            gpsedata[p] = FormatUtil.arcLengthMeters(gpssample.latitude);
            if (ndistmin > gpsndata[p]) ndistmin = gpsndata[p];
            if (edistmin > gpsedata[p]) edistmin = gpsedata[p];
            if (edistmax < gpsedata[p]) edistmax = gpsedata[p];
            if (ndistmax < gpsndata[p]) ndistmax = gpsndata[p];
            trackdist += gpssample.distance; // zurückgelegte Strecke
            // Accuracy is capped at 200 in the stored sample itself; hue (200 - accuracy) * 120 /
            // 200 gives 120 green at 0, 60 at 100 and red at 200.
            if (gpssample.accuracy > 200) gpssample.accuracy = 200;
            hs[0] = (float) ((200 - gpssample.accuracy) * 120.0 / 200);
            colorval[p] = Color.HSVToColor(hs);
        }
        // Ausdehnung der Pfadkomponenten
        double degressdistn = ndistmax - ndistmin;
        double degressdiste = edistmax - edistmin;
        double stretch;

        // With no extent on either axis a stretch of 1 avoids dividing by zero; all points then
        // fall on one spot.
        if (degressdistn == 0 && degressdiste == 0)
            stretch = 1.0f; // keine Bewegung
        else {
            float side;
            if (borderwidth > borderheight)
                side = borderheight;
            else
                side = borderwidth;
            // The longer extent fills the shorter side of the area, keeping the aspect ratio: side
            // 300 and extents 150 and 50 give stretch 2 and a 300 by 100 px path.
            if (degressdistn > degressdiste)
                stretch = side / degressdistn;
            else
                stretch = side / degressdiste;
        }

        float maxx = (float)(degressdistn * stretch);
        float maxy = (float)(degressdiste * stretch);
        float ay = 0;
        float offsetY, offsetX;
        // The shorter path dimension is centred inside the area.
        if (maxy < borderheight) {
            offsetY = (borderheight - maxy) / 2;
        } else { offsetY = 0; }
        if (maxx < borderwidth) {
            offsetX = (borderwidth - maxx) / 2;
        } else { offsetX = 0; }
        float ax = 0;

        // Zeichnen des Pfades
        for (int i = 0; i < size; i++) {
            // x grows with gpsndata to the right; y grows with gpsedata upwards, hence the
            // subtraction from the bottom of the area.
            float cx = offsetX + 6 + (float) ((gpsndata[i] - ndistmin) * stretch);
            float cy = -offsetY + borderheight + 6 - (float) ((gpsedata[i] - edistmin) * stretch);
            // Each segment runs from the previous point; that point's dot uses the colour set in
            // the previous pass, so every dot shows its own sample's accuracy.
            if (i > 0) {
                canvas.drawLine(ax, ay, cx, cy, linePaint);      // der gerade Pfad zwischen je zwei Punkten
                canvas.drawPoint(ax, ay, satellitePaint);
            }
            satellitePaint.setColor(colorval[i]);
            ay = cy;
            ax = cx;
        }
        // A lone sample gets a filled disc so the single point stands out.
        if (size == 1) {
            backgroundPaint.setColor(0xfff0ffff);
            canvas.drawCircle(ax, ay, 11, backgroundPaint);
        }
        // The last position is ringed and dotted in its own colour.
        canvas.drawCircle(ax, ay, 11, ringPaint);
        canvas.drawPoint(ax, ay, satellitePaint);
        // Under 1000 m the distance is shown in whole metres; otherwise in km with two decimals
        // below 10, one below 100 and none above, so 2345 m shows 2.345 formatted to two decimals
        // plus "km".
        if (trackdist > 0) {   // Anzeige der zurück gelegten Strecke in km bzw. in Metern
            String distkm;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            if (trackdist < 1e3) {
                distkm = FormatUtil.formatDouble(trackdist, 0)+"m";
            } else {
                trackdist /= 1e3;
                if (trackdist < 10.0)
                    distkm = FormatUtil.formatDouble(trackdist, 2)+"km";
                else if (trackdist < 1e2)
                    distkm = FormatUtil.formatDouble(trackdist, 1)+"km";
                else
                    distkm = FormatUtil.formatDouble(trackdist, 0)+"km";
            }
            // Right-aligned, 6 px from the bottom right corner.
            canvas.drawText(distkm, clipBounds.right-6,
                    clipBounds.bottom-6, textPaint);
        }
    }
}
