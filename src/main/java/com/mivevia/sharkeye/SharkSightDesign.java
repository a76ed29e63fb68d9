/*
 * Draws the app's vector icons, background and camera status tiles with Canvas calls on a fixed
 * design grid. drawIcon is the shared painter: IconView and Icon each map their own size onto its
 * 48-unit square before calling it, and CameraTile calls it for its placeholder glyph. Artwork
 * paints a backdrop laid out in 1920×1080 units. CameraTile keeps a label, a state string and a
 * presented flag, and every setter refreshes the accessibility text and redraws.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

final class SharkSightDesign {
    /**
     * Strokes one named icon inside a 48×48 unit box using the caller's paint, so the caller must
     * scale the canvas first. An unrecognised type draws nothing. The paint keeps the new color,
     * stroke width, cap and join after the call; only the style is put back to FILL.
     */
    static void drawIcon(Canvas c, Paint p, String type, int color) {
        // Clears any shader left by an earlier user of the shared paint, which would otherwise
        // override the plain color.
        p.setShader(null);
        p.setColor(color);
        p.setStrokeWidth(2.6f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (type) {
            case "live":
                c.drawRoundRect(5,13,31,36,3,3,p);
                path.moveTo(31,20);
                path.lineTo(43,13);
                path.lineTo(43,36);
                path.lineTo(31,29);
                c.drawPath(path,p);
                break;
            case "play":
                c.drawRoundRect(5,7,43,41,3,3,p);
                path.moveTo(19,15);
                path.lineTo(32,24);
                path.lineTo(19,33);
                path.close();
                c.drawPath(path,p);
                break;
            case "events":
                path.moveTo(24,4);
                path.lineTo(41,11);
                path.lineTo(39,28);
                path.quadTo(36,38,24,45);
                path.quadTo(12,38,9,28);
                path.lineTo(7,11);
                path.close();
                c.drawPath(path,p);
                path.reset();
                path.moveTo(16,24);
                path.lineTo(22,30);
                path.lineTo(33,18);
                c.drawPath(path,p);
                break;
            case "settings":
                // Eight spokes 45° apart run from radius 16 to radius 21 outside the outer ring;
                // for i=2, a=π/2 gives a line from (24,40) to (24,45).
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    float cx = (float)Math.cos(a), cy = (float)Math.sin(a);
                    c.drawLine(24 + cx * 16, 24 + cy * 16, 24 + cx * 21, 24 + cy * 21, p);
                }
                c.drawCircle(24,24,16,p);
                c.drawCircle(24,24,6,p);
                break;
            case "about":
                c.drawCircle(24,24,20,p);
                c.drawLine(24,22,24,35,p);
                c.drawCircle(24,14,1,p);
                break;
            case "camera":
                path.moveTo(5,14);
                path.lineTo(15,14);
                path.lineTo(19,8);
                path.lineTo(29,8);
                path.lineTo(33,14);
                path.lineTo(43,14);
                path.lineTo(43,39);
                path.lineTo(5,39);
                path.close();
                c.drawPath(path,p);
                c.drawCircle(24,26,9,p);
                break;
            case "bookmark":
                path.moveTo(11,5);
                path.lineTo(37,5);
                path.lineTo(37,43);
                path.lineTo(24,33);
                path.lineTo(11,43);
                path.close();
                c.drawPath(path,p);
                break;
            case "storage":
                path.moveTo(12,5);
                path.lineTo(34,5);
                path.lineTo(39,14);
                path.lineTo(39,43);
                path.lineTo(9,43);
                path.lineTo(9,12);
                path.close();
                c.drawPath(path,p);
                // Draws short vertical ticks at x=16, 22 and 28; the loop stops before 34.
                for (int x = 16; x < 32; x += 6) c.drawLine(x,10,x,15,p);
                c.drawLine(10,30,38,30,p);
                break;
            case "loop":
                // The open arc starts at 40° and sweeps 270°, and the path after it adds an
                // arrowhead near the top right.
                c.drawArc(6,6,42,42,40,270,false,p);
                path.moveTo(38,6);
                path.lineTo(39,18);
                path.lineTo(28,15);
                c.drawPath(path,p);
                break;
            case "trash":
                c.drawLine(7,12,41,12,p);
                c.drawRoundRect(12,13,36,43,2,2,p);
                c.drawRect(18,5,30,12,p);
                c.drawLine(20,20,20,35,p);
                c.drawLine(28,20,28,35,p);
                break;
            case "mic":
                c.drawRoundRect(18,5,30,29,6,6,p);
                c.drawArc(11,13,37,37,0,180,false,p);
                c.drawLine(24,37,24,44,p);
                c.drawLine(17,44,31,44,p);
                c.drawLine(7,6,42,42,p);
                break;
            case "back":
                path.moveTo(31,8);
                path.lineTo(15,24);
                path.lineTo(31,40);
                c.drawPath(path,p);
                break;
            case "chevron":
                path.moveTo(19,14);
                path.lineTo(29,24);
                path.lineTo(19,34);
                c.drawPath(path,p);
                break;
            case "full":
                // Draws the same corner bracket four times and rotates it 90° about the centre
                // (24,24) each time, so one bracket lands in each corner.
                for (int i = 0; i < 4; i++) {
                    // Each pass uses save/restore, so each rotation is i*90 from the unrotated
                    // canvas; without it the rotations would add up to 0, 90, 270 and 540 degrees.
                    c.save();
                    c.rotate(i * 90,24,24);
                    path.reset();
                    path.moveTo(7,18);
                    path.lineTo(7,7);
                    path.lineTo(18,7);
                    c.drawPath(path,p);
                    c.restore();
                }
                break;
            case "stop":
                // The only shape drawn filled rather than stroked.
                p.setStyle(Paint.Style.FILL);
                c.drawRoundRect(4,4,44,44,5,5,p);
                break;
            case "car":
                c.drawRoundRect(14,4,34,44,7,7,p);
                c.drawRoundRect(17,13,31,34,3,3,p);
                c.drawLine(14,11,9,14,p);
                c.drawLine(34,11,39,14,p);
                break;
        }
        // Puts the style back to FILL for callers that draw text or shapes with the same paint
        // afterwards.
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * A View that draws one icon at the largest uniform scale that fits, centred inside its
     * bounds.
     */
    static class IconView extends View {
        final String type;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int color;
        IconView(Context ctx, String type, int color) { super(ctx); this.type=type; this.color=color; }
        @Override protected void onDraw(Canvas c) {
            c.save();
            // Uses the smaller side so the icon keeps its proportions; a 96×64 view gives
            // s=64/48≈1.33 and an x offset of (96-64)/2=16.
            float s = Math.min(getWidth(), getHeight()) / 48f;
            c.translate((getWidth() - 48 * s) / 2f, (getHeight() - 48 * s) / 2f);
            c.scale(s, s);
            drawIcon(c, p, type, color);
            c.restore();
        }
    }

    /**
     * A Drawable form of the icon that stretches the 48-unit grid to fill its bounds, so
     * non-square bounds distort it.
     */
    static class Icon extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String type;
        int color;
        int alpha=255;
        Icon(String t,int c) { type=t; color=c; }
        /**
         * Moves to the bounds origin and scales each axis on its own; bounds of 42×42 give a scale
         * of 0.875.
         */
        @Override public void draw(Canvas c) { c.save(); Rect b=getBounds(); c.translate(b.left,b.top); c.scale(b.width()/48f,b.height()/48f); drawIcon(c,p,type,Color.argb(Color.alpha(color)*alpha/255,Color.red(color),Color.green(color),Color.blue(color))); c.restore(); }
        /**
         * The alpha scales the colour that draw hands to drawIcon, which sets the paint's colour;
         * the color filter is kept on the paint.
         */
        @Override public void setAlpha(int a) { alpha=a; }
        @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return 42; }
        @Override public int getIntrinsicHeight() { return 42; }
    }

    /**
     * A backdrop that is hidden from accessibility services and painted in 1920×1080 design units,
     * then stretched to the view size.
     */
    static class Artwork extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Artwork(Context c) {
            super(c);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas c) {
            c.save();
            // Scales each axis on its own, so every coordinate below is in the 1920×1080 design
            // space whatever the view's aspect ratio.
            c.scale(getWidth()/1920f,getHeight()/1080f);
            c.drawColor(SharkSightUi.BG);
            p.setColor(Color.rgb(5,15,23));
            c.drawRect(0,145,1920,1027,p);
            p.setColor(Color.rgb(3,10,16));
            c.drawRect(0,0,1920,145,p);
            c.drawRect(0,1027,1920,1080,p);
            p.setColor(Color.rgb(65,78,87));
            p.setStrokeWidth(1);
            c.drawLine(0,145,1920,145,p);
            c.drawLine(0,1027,1920,1027,p);
            c.restore();
        }
    }

    /**
     * A rounded camera card with a 42-pixel header showing a status dot, the upper-cased label and
     * the state text, above an image area.
     */
    static class CameraTile extends View {
        final String label;
        final boolean vehicle;
        /**
         * Starts as "RECONNECTING" until the first setState call.
         */
        String state = "RECONNECTING";
        /**
         * When true, the image area is left undrawn so whatever lies behind the view shows, unless
         * the state is "RECORDING".
         */
        boolean presented;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        CameraTile(Context ctx,String label,boolean vehicle){super(ctx);this.label=label;this.vehicle=vehicle;setState("RECONNECTING");}
        void setState(String s){state=s;setContentDescription(SharkSightHomeStatus.accessibility(label,s));invalidate();}
        /**
         * Same as setState(String) but also updates the presented flag, which decides in onDraw
         * whether the placeholder covers the image area.
         */
        void setState(String s, boolean presented){state=s;this.presented=presented;setContentDescription(SharkSightHomeStatus.accessibility(label,s));invalidate();}
        /**
         * Header and placeholder are drawn inside a rounded clip; the border is stroked after the
         * restore so it is not clipped. The placeholder shows when the state is not "LIVE" and the
         * tile is either not presented or recording. The glyph is scaled 1.12, about 54 units
         * wide, so offsets of -27 and -42 centre it just above the state text at centreY+44. The
         * dot is blue only for "LIVE"; the right-hand state text is blue for "LIVE", amber for
         * "PAUSED" and muted otherwise.
         */
        @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight(),headerHeight=42;RectF img=new RectF(5,headerHeight,w-5,h-5);c.save();Path r=new Path();r.addRoundRect(new RectF(1,1,w-1,h-1),11,11,Path.Direction.CW);c.clipPath(r);p.setColor(Color.rgb(12,20,27));c.drawRect(0,0,w,headerHeight,p);if(!"LIVE".equals(state)&&(!presented||"RECORDING".equals(state))){p.setColor(Color.argb(242,12,20,27));c.drawRect(img,p);c.save();float centreX=w/2f,centreY=headerHeight+(h-headerHeight)/2f;c.translate(centreX-27f,centreY-42);c.scale(1.12f,1.12f);SharkSightDesign.drawIcon(c,p,vehicle?"car":"camera",Color.rgb(126,148,166));c.restore();p.setColor(SharkSightUi.MUTED);p.setTextSize(16);p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));c.drawText(state,centreX-p.measureText(state)/2f,centreY+44f,p);}p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor("LIVE".equals(state)?SharkSightUi.BLUE:Color.rgb(255,188,80));c.drawCircle(20,21,5,p);p.setColor(SharkSightUi.TEXT);p.setTextSize(19);p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));c.drawText(label.toUpperCase(Locale.US),37,28,p);p.setColor("LIVE".equals(state)?SharkSightUi.BLUE:"PAUSED".equals(state)?Color.rgb(255,188,80):SharkSightUi.MUTED);p.setTextSize(14);p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));c.drawText(state,w-p.measureText(state)-17,27,p);c.restore();p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1);p.setColor("LIVE".equals(state)?SharkSightUi.BLUE:SharkSightUi.LINE);c.drawRoundRect(1.5f,1.5f,w-1.5f,h-1.5f,11,11,p);p.setStyle(Paint.Style.FILL);}
    }
}
