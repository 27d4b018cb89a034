/*
 * Draws a filled, anti-aliased circle whose colour comes from the icon URL's hash, so the same URL
 * always gives the same colour.
 */
package flipboard.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A service's icon: a solid round badge whose colour follows the icon URL, so each service's row
 * looks different.
 */
public class ServiceIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ServiceIconDrawable(String iconUrl) {
        // Keeping the low 16 bits makes the value non-negative before it is taken mod 360 as a
        // hue. A null URL gives hue 0, a red.
        float hue = iconUrl == null ? 0 : (iconUrl.hashCode() & 0xffff) % 360;
        paint.setColor(Color.HSVToColor(new float[]{hue, 0.6f, 0.8f}));
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the shorter side, so in non-square bounds the circle still fits and
        // stays centred.
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), Math.min(getBounds().width(), getBounds().height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return 48;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the circle is drawn and the corners of the bounds stay clear.
        return PixelFormat.TRANSLUCENT;
    }
}
