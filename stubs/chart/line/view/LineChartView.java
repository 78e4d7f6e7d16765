/*
 * The setters only store fields, and none of them calls invalidate(). onDraw joins the values into
 * one path, taking x from the index and y from the value clamped to the Y range, and places the
 * spots on the first highest and first lowest values.
 */
package chart.line.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an outside chart library that is not served: a View that draws its values as a
 * line across its width, scaled into the Y axis range, with optional spots on the highest, the
 * lowest and the latest value.
 */
public class LineChartView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> values = new ArrayList<>();
    private float minY;
    private float maxY = 1;
    private boolean showLatestSpot;
    private boolean showMaxPoint;
    private boolean showMinSpot;
    private float spotRadius;

    public LineChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setYAxisRange(float min, float max) {
        minY = min;
        maxY = max;
    }

    public void setShowLatestSpot(boolean show) {
        showLatestSpot = show;
    }

    public void setShowMaxPoint(boolean show) {
        showMaxPoint = show;
    }

    public void setShowMinSpot(boolean show) {
        showMinSpot = show;
    }

    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
    }

    public void setSpotRadius(float radius) {
        spotRadius = radius;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        spotPaint.setColor(color);
    }

    public void setValues(List<Float> values) {
        this.values = new ArrayList<>(values);
    }

    private float x(int index) {
        return values.size() < 2 ? 0 : index * (float) getWidth() / (values.size() - 1);
    }

    private float y(float value) {
        float clamped = Math.max(minY, Math.min(maxY, value));
        return getHeight() - (clamped - minY) / (maxY - minY) * getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.isEmpty()) {
            return;
        }
        Path path = new Path();
        int max = 0;
        int min = 0;
        for (int i = 0; i < values.size(); i++) {
            if (i == 0) {
                path.moveTo(x(i), y(values.get(i)));
            } else {
                path.lineTo(x(i), y(values.get(i)));
            }
            if (values.get(i) > values.get(max)) {
                max = i;
            }
            if (values.get(i) < values.get(min)) {
                min = i;
            }
        }
        canvas.drawPath(path, linePaint);
        if (showMaxPoint) {
            canvas.drawCircle(x(max), y(values.get(max)), spotRadius, spotPaint);
        }
        if (showMinSpot) {
            canvas.drawCircle(x(min), y(values.get(min)), spotRadius, spotPaint);
        }
        if (showLatestSpot) {
            int last = values.size() - 1;
            canvas.drawCircle(x(last), y(values.get(last)), spotRadius, spotPaint);
        }
    }
}
