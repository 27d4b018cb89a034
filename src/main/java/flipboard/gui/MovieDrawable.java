/*
 * Plays an animated Movie as a Drawable. Each draw advances the movie clock by the real time
 * elapsed since the last draw and renders the frame into an RGB_565 bitmap the size of the movie.
 * That bitmap is then drawn onto the target canvas, scaled to cover the bounds and centered. While
 * running, each draw schedules another invalidation after 44ms through
 * FlipboardManager.postDelayed, which keeps frames coming until stop is called.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public final class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final Bitmap bitmap;
    private final Canvas bitmapCanvas;
    private final int duration;
    private Rect bounds;
    private boolean running;
    private int movieTime;
    private long lastFrameTime;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        this.bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        this.bitmapCanvas = new Canvas(this.bitmap);
        // A duration of 0 means the movie time never advances, and isRunning stays false even
        // after start.
        this.duration = movie.duration();
        this.bounds = getBounds();
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public final void start() {
        this.running = true;
        invalidateSelf();
    }

    @Override
    public final void stop() {
        this.running = false;
    }

    @Override
    public final boolean isRunning() {
        return this.movie.duration() > 0 && this.running;
    }

    @Override
    public final void draw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();

        // On the first draw lastFrameTime is still 0, so the first frame is shown without
        // advancing the clock.
        if (duration > 0 && lastFrameTime > 0) {
            // Advance movie time by the same amount of time since last frame
            movieTime += now - lastFrameTime;
            // Wraps the clock so the animation loops. Example: duration 1000, time 950 and 100ms
            // elapsed give 1050 % 1000 = 50.
            movieTime %= duration;

            // Update the movie
            movie.setTime(movieTime);
        }

        // Draw the movie to its canvas
        movie.draw(bitmapCanvas, 0, 0);

        // Center crop bitmap
        canvas.save();
        final int boundsWidth = bounds.width();
        final int boundsHeight = bounds.height();
        // Taking the larger ratio makes the bitmap cover the bounds fully. Example: a 200x100
        // movie in 300x300 bounds gives scale 3, size 600x300 and dx -150, so the sides are
        // cropped.
        final float scale = Math.max((float) boundsWidth / movie.width(), (float) boundsHeight / movie.height());
        final int scaledMovieWidth = (int) (movie.width() * scale);
        final int scaledMovieHeight = (int) (movie.height() * scale);
        final int dx = (boundsWidth - scaledMovieWidth) / 2;
        final int dy = (boundsHeight - scaledMovieHeight) / 2;
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        // Draw the movie's bitmap at the given time onto our canvas
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();

        // Time has advanced
        lastFrameTime = now;

        // Stopping only prevents the next frame from being scheduled. A delayed invalidation
        // already posted still runs once.
        if (isRunning()) {
            FlipboardManager.postDelayed(44, new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            });
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }
}
