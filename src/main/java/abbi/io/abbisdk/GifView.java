/*
 * Plays an animated GIF downloaded from a URL. The constructor starts a background thread that
 * reads the whole file, then posts decoding to the main thread, where onDraw reads the result.
 * Until a movie with a real size exists, onDraw draws like a plain image view. Afterwards it picks
 * the frame from elapsed time, scales it to fit, centres it and invalidates to request the next
 * frame.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

// An animated GIF image widget: downloads the GIF and plays it in a loop.
@SuppressLint("ViewConstructor")
public class GifView extends AppCompatImageView {
    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs, ViewStyle style, final String url) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // Movie needs a software canvas
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reading continues until read returns -1 (or 0), and everything is collected
                    // before any decoding.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    final byte[] data = out.toByteArray();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Decoding and assigning here keeps movie written only on the thread
                            // that draws it.
                            movie = Movie.decodeByteArray(data, 0, data.length);
                            requestLayout();
                            invalidate();
                        }
                    });
                } catch (Exception e) {
                    AbbiLog.error("failed to load gif " + url + " " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        // A zero duration becomes 1000 ms so the modulo never divides by zero. For example, a
        // duration of 1200 with 2500 ms elapsed shows time 100.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Uses one uniform scale to fit. A 300x200 view and a 100x100 GIF give min(3, 2) = 2, a
        // 200x200 image shifted 50 px right. A zero-sized view gives 0, which is reset to 1.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        if (scale <= 0)
            scale = 1;
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Invalidating on every draw keeps frames coming for as long as the view is drawn.
        invalidate();
    }
}
