/*
 * Draws a horizontal sine line across the view with a 3 dp stroke. While setCallActive(true)
 * holds, each onDraw shifts the phase by the wall clock and schedules the next frame, so the wave
 * keeps moving. After false, one more redraw flattens the line and the frame loop stops.
 */
package in.jalnedex.dialer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A sound wave under the call status: it moves while a call is ringing or active and lies flat
 * otherwise.
 */
public class CallVisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean active;

    public CallVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.jalnedex_green_dark));
    }

    public void setCallActive(boolean callActive) {
        active = callActive;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        // An amplitude of 0.4 of the height keeps the peaks inside the view: on a 100 px view, mid
        // is 50 and the wave spans 10 to 90 px.
        float amplitude = active ? getHeight() * 0.4f : 0f;
        double phase = System.currentTimeMillis() / 120.0;
        path.reset();
        path.moveTo(0, mid);
        for (int x = 0; x <= getWidth(); x += 4) path.lineTo(x, mid + (float) (amplitude * Math.sin(x / 18.0 + phase)));
        canvas.drawPath(path, paint);
        if (active) postInvalidateOnAnimation();
    }
}
