/*
 * Draws a filled oval with a border and centred text, sized to whatever bounds the view gives it,
 * so it is a circle only in square bounds. A builder collects the border, text colour, font size,
 * bold and upper-case settings. buildRound then copies them into three paints, so later builder
 * changes don't affect drawables already built. Alpha and colour filters apply to all three paints
 * alike.
 */
package com.drarimex.onesource.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.drarimex.onesource.android.MyApplication;

/**
 * Round avatar showing the user's initials, drawn when there is no photo.
 */
public class AvatarDrawable extends Drawable {
    private final String text;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderThickness;

    /**
     * Copies every builder value, so one builder can make several drawables with different text
     * and fill colours.
     */
    private AvatarDrawable(AvatarDrawableBuilder builder, String text, int color) {
        // String.toUpperCase() without a Locale uses the device's default locale, so the casing
        // follows its language rules.
        this.text = builder.toUpperCase ? text.toUpperCase() : text;
        this.borderThickness = builder.borderThickness;
        fillPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(builder.borderThickness);
        borderPaint.setColor(builder.borderColor);
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static AvatarDrawableBuilder builder() {
        return new AvatarDrawableBuilder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF oval = new RectF(bounds);
        // Insets by half the stroke width, because a stroke is centred on its path. For example,
        // thickness 4 on 100×100 bounds draws the oval from 2 to 98, so the border covers 0 to 4
        // and stays inside the bounds.
        oval.inset(borderThickness / 2f, borderThickness / 2f);
        canvas.drawOval(oval, fillPaint);
        canvas.drawOval(oval, borderPaint);
        // ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the middle of the glyphs. Subtracting it centres the text vertically. For
        // example, ascent −30 and descent 8 give −11, which puts the baseline 11px below the
        // centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the oval are never painted.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Border and text colours are colour resources; the fill colour of buildRound is a colour value (0 = none).
     */
    public static class AvatarDrawableBuilder {
        /**
         * All fields start at zero or false. With no withBorder call the stroke width is 0, which
         * Android draws as a hairline, but in colour 0, which is transparent. With no fontSize
         * call the text size stays 0.
         */
        private int borderThickness;
        private int borderColor;
        private int textColor;
        private int fontSize;
        private boolean bold;
        private boolean toUpperCase;

        /**
         * Only returns this, as endConfig does, so the calls between them can come in any order.
         */
        public AvatarDrawableBuilder beginConfig() {
            return this;
        }

        public AvatarDrawableBuilder withBorder(int thickness, int colorResId) {
            this.borderThickness = thickness;
            // The colour is resolved against the application context at once, so MyApplication
            // must be initialised and the resource must exist, or getColor throws.
            this.borderColor = ContextCompat.getColor(MyApplication.getInstance(), colorResId);
            return this;
        }

        public AvatarDrawableBuilder textColor(int colorResId) {
            this.textColor = ContextCompat.getColor(MyApplication.getInstance(), colorResId);
            return this;
        }

        public AvatarDrawableBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public AvatarDrawableBuilder bold() {
            this.bold = true;
            return this;
        }

        public AvatarDrawableBuilder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        public AvatarDrawableBuilder endConfig() {
            return this;
        }

        /**
         * color is used as a colour value as is, not looked up as a resource, so 0 gives a
         * transparent fill.
         */
        public AvatarDrawable buildRound(String text, int color) {
            return new AvatarDrawable(this, text, color);
        }
    }
}
