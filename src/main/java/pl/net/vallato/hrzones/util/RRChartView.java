/*
 * Line chart for a series of whole-number rates, with a fixed 30–220 vertical range, white lines,
 * visible min and max markers and a transparent background.
 */
package pl.net.vallato.hrzones.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.google.common.primitives.Floats;

import java.util.List;

public class RRChartView extends chart.line.view.LineChartView {

	public RRChartView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setYAxisRange(30.0F, 220.0F);
		setShowLatestSpot(false);
		setShowMaxPoint(true);
		setShowMinSpot(true);
		setLineWidth(5.0F);
		setSpotRadius(10.0F);
		setLineColor(Color.WHITE);
		setBackgroundColor(Color.TRANSPARENT);
	}

	private static List<Float> toFloatList(List<Integer> values) {
		// Guava copies the values into a float array; a null element makes Floats.toArray throw.
		return Floats.asList(Floats.toArray(values));
	}

	public void setIntegerValues(List<Integer> values) {
		setValues(toFloatList(values));
		// Requests a redraw so the new values appear.
		invalidate();
	}
}
