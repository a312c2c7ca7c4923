package com.evremex.payscan.widget.linegraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.util.Formatter;

import java.text.DecimalFormat;

/**
 * Simple line graph view with labelled x and y axes.
 *
 */
public class GraphView extends LinearLayout
{
	/**
	 * Pixel width per x label. The content view is also sized to one such column per data point.
	 */
	private static final int X_AXIS_LABEL_WIDTH = 85;
	private static final int Y_AXIS_LABEL_HEIGHT = 85;
	/**
	 * Pixel margin kept at the top and bottom of the plot. The right side keeps 1.5 times this.
	 */
	private static final float BORDER = 20f;
	protected final Paint mLineTextPaint;
	private final Paint mRegionBelowLinePaint;
	/**
	 * Must be sorted by ascending x, because getMinX and getMaxX read only the first and last
	 * points.
	 */
	private final GraphViewData[] mGraphSeries;
	private final View mYAxisLabelsView;
	private String[] mXAxisLabels;
	private String[] mYAxisLabels;
	private boolean mPaintRegionUnderLine;

	/**
	 * Class that handles drawing the graph.
	 * 
	 */
	private class GraphViewContentView 
	extends View
	{
		private float mGraphWidth;

		/**
		 * Constructor
		 * @param context
		 */
		public GraphViewContentView(final Context context, final View graphLayoutView)
		{
			super(context);
			setWillNotDraw(false);
			int width;
			if(mGraphSeries != null) {
				// One label column per point, e.g. 12 points give 12 × 85 = 1020 px.
				width = (mGraphSeries.length) * X_AXIS_LABEL_WIDTH;
			} else {
				// Without data the view takes the inflated layout's width.
				width = graphLayoutView.getLayoutParams().width;
			}
			setLayoutParams(new LayoutParams(width, graphLayoutView.getLayoutParams().height));
		}

		/**
		 * Called when drawing the graph.
		 * @param canvas
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Set various drawing setting and information about the canvas in use.
			mLineTextPaint.setStrokeWidth(0);
			final float canvasHeight = getHeight();
			// Leaves 1.5 × 20 = 30 px free at the right.
			final float canvasWidth = getWidth() - (BORDER * 1.5f);
			double maxY = getMaxY(false);
			double minY = getMinY();
			double minX = getMinX(false);
			double maxX = getMaxX(false);
			double valXPerParts = (maxX - minX);
			// This is the vertical span between the top and bottom borders, e.g. a height of 240
			// px gives 200.
			final float paintingWidth = canvasHeight - (BORDER * 2f);
			mGraphWidth = canvasWidth;
			
			// Determine where the bottom of the graph area is, how much space it be, the number of ticks, and the width of each tick.
			if(mXAxisLabels == null) {
				// Labels are built once and kept, so later size changes reuse them. setXAxisLabels
				// and setYAxisLabels replace them.
				mXAxisLabels = generateXAxisLabels(mGraphWidth);
			}
			if(mYAxisLabels == null) {
				// Shared with YAxisLabelsView, and whichever view draws first builds the array.
				mYAxisLabels = generateYAxisLabels(paintingWidth);
			}
			mLineTextPaint.setTextAlign(Paint.Align.LEFT);
			final int verticalTicks = mYAxisLabels.length - 1;
			// Eleven default labels give ten gaps, e.g. 200 / 10 = 20 px between horizontal lines.
			final float tickWidth = (float) (paintingWidth / verticalTicks);
			// Draw the horizontal lines for the graph.
			for(int loop = 0; loop < mYAxisLabels.length; loop++)
			{
				float yPoint = ((float) (tickWidth * loop) + BORDER);
				// The paint is shared with the series, which leaves it blue with stroke 3. The
				// stroke was reset to a hairline above, and grey is restored here before grid
				// lines.
				mLineTextPaint.setARGB(255, 100, 100, 100);
				canvas.drawLine(
						0, 
						yPoint, 
						canvasWidth, 
						yPoint, 
						mLineTextPaint);
			}
			
			// Draw the lines for the x col component of the graph.
			final int xAxisTicks = mXAxisLabels.length > 0 ? mXAxisLabels.length-1 : 0;
			for (int loop = 0; loop < mXAxisLabels.length; loop++)
			{
				float xPoint = xAxisTicks > 0 ? (float) (mGraphWidth / xAxisTicks * loop) : 0f;
				mLineTextPaint.setARGB(255, 100, 100, 100);
				canvas.drawLine(
						xPoint, 
						canvasHeight - BORDER, 
						xPoint, 
						BORDER, 
						mLineTextPaint);
				
				// Display the text on the x axis.
				mLineTextPaint.setTextAlign((loop == 0) 
						? Paint.Align.LEFT 
								: (loop == mXAxisLabels.length - 1)
								? Paint.Align.RIGHT
										: Paint.Align.CENTER);
				// End labels are anchored left and right so they stay inside the view. Inner
				// labels are centred on their line.
				canvas.drawText(
						mXAxisLabels[loop], 
						xPoint, 
						canvasHeight - 4, 
						mLineTextPaint
						);
			}

			// Plot the series when the y range is not empty.
			if(maxY != minY)
			{
				// A flat series draws only the grid and labels.
				mLineTextPaint.setTextAlign(Paint.Align.CENTER);
				mLineTextPaint.setStrokeCap(Paint.Cap.ROUND);
				mLineTextPaint.setStrokeWidth(3);
				mLineTextPaint.setARGB(255, 0, 120, 200);
				drawSeries(
						canvas, 
						mGraphSeries, 
						mGraphWidth, 
						paintingWidth, 
						BORDER, 
						minX, 
						minY, 
						valXPerParts, 
						(getMaxY(true) - minY), 
						0f
						);
			}
		}

		public void drawSeries(
				final Canvas canvas, 
				final GraphViewData[] values, 
				final float graphwidth, 
				final float graphHeight,
				final float border, 
				final double minX, 
				final double minY, 
				final double diffX, 
				final double diffY, 
				final float horstart)
		{
			// Paint the filled in area under the graph line.
			if(mPaintRegionUnderLine)
			{
				// The fill starts at the bottom border line.
				final float startY = graphHeight + border;
				double lastDrawnXValue = 0, lastDrawnYValue = 0;
				for (int loop = 0; loop < values.length; loop++)
				{
					// Get Y.
					double valYPerParts = (values[loop].mValueY - minY) / diffY;
					double ratY = graphHeight * valYPerParts;
					// Get X.
					double valXPerParts = (values[loop].mValueX - minX) / diffX;
					float ratX = (float) (graphwidth * valXPerParts);
					// Calculate the next X and Y however offset by half a pixel to ensure that the area under the graph
					// remains flush against the graph line. 
					float x = ratX + 1 + horstart;
					// Screen y grows downward, so minY lands on the bottom border and maxY on the
					// top. With height 200 and border 20, half the range gives y = 120, plus the 2
					// px offset.
					float y = (float) (border - ratY) + graphHeight + 2;
					// Draw a line if any graph line has been drawn already.
					if(loop > 0)
					{
						// Draw the underneath line by smearing out the area formed by the graph lines.
						final double theteK = 3;
						double diff = x - lastDrawnXValue;
						// Vertical strokes about every 3 px fill the gap between two points with a
						// linearly interpolated top, e.g. an 85 px gap gives 29 strokes.
						int steps = (int)((diff / theteK)) + 1;
						for(int loop2 = 0; loop2 < steps; loop2++) 
						{
					
							float iX = (float) (lastDrawnXValue + (diff * loop2 / (steps - 1d)));
							float iY = (float) (lastDrawnYValue + (((y - lastDrawnYValue)) * loop2 / (steps - 1d)));
							// Skips strokes within a pixel of the left edge.
							if((iX - horstart) > 1) {
								canvas.drawLine(iX, startY, iX, iY , mRegionBelowLinePaint);
							}
						}
					}
					// The fill loop keeps screen coordinates, unlike the line loop below, which
					// keeps unscaled offsets.
					lastDrawnXValue = x;
					lastDrawnYValue = y;
				}
			}

			// Paint the graph line.
			double lastDrawnXValue = 0, lastDrawnYValue = 0;
			for (int loop = 0; loop < values.length; loop++)
			{
				double valYPerParts = (values[loop].mValueY - minY) / diffY;
				double ratY = valYPerParts * graphHeight;
				double valXPerParts = (values[loop].mValueX - minX) / diffX;
				double ratX = valXPerParts * graphwidth;
				if(loop > 0)
				{
					float x = (float) ratX + 1 + horstart;
					// Same mapping as the fill but without the 2 px offset, so the fill's top edge
					// sits 2 px below the line.
					float y = (float) (border - ratY) + graphHeight;
					mLineTextPaint.setARGB(150, 0, 120, 200);
					canvas.drawLine((float) lastDrawnXValue + 1 + horstart, (float) (border - lastDrawnYValue) + graphHeight, x, y, mLineTextPaint);
				}
				// Stored unscaled and converted to screen coordinates when the next segment is
				// drawn.
				lastDrawnXValue = ratX;
				lastDrawnYValue = ratY;
			}
		}

	}

	/**
	 * Class that handles drawing the labels on the y axis of the graph.
	 * 
	 */
	private class YAxisLabelsView
	extends View
	{
		/**
		 * Constructor
		 * @param context
		 */
		public YAxisLabelsView(final Context context)
		{
			super(context);
		}

		/**
		 * Draws the y axis labels from top to bottom.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Set various properties to the canvas to draw.
			mLineTextPaint.setStrokeWidth(0);
			final float canvasHeight = getHeight() - (BORDER * 2f);
			if(mYAxisLabels == null) {
				mYAxisLabels = generateYAxisLabels(canvasHeight);
			}
			mLineTextPaint.setTextAlign(Paint.Align.LEFT);
			int labelCount = mYAxisLabels.length;
			// Same spacing as the grid lines in GraphViewContentView, so each label lines up with
			// its line when both views share a height.
			final float verticalTicks = (float) (canvasHeight / (labelCount-1));
			// Draw the Y axis labels.
			for(int loop = 0; loop < labelCount; loop++) 
			{
				float yPoint = ((float) (verticalTicks * loop) + BORDER);
				mLineTextPaint.setARGB(255, 100, 100, 100);
				mLineTextPaint.setTextAlign(Paint.Align.LEFT);
				// The text baseline sits on the grid line, so each label appears just above it.
				canvas.drawText(mYAxisLabels[loop], 0, yPoint, mLineTextPaint);
			}
		}
	}

	/**
	 * Graph data class that represents each point that should be graphed.
	 * 
	 */
	public static class GraphViewData
	{
		public final double mValueX;
		public final double mValueY;

		public GraphViewData(double x, double y)
		{
			mValueX = x;
			mValueY = y;
		}
	}

	public GraphView(final Context context, final GraphViewData[] graphSeries)
	{
		// Header call for all views.
		super(context);
		// Set all the various paint objects used by the graph object.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mLineTextPaint = new Paint();
		mLineTextPaint.setARGB(255, 100, 100, 100);
		mRegionBelowLinePaint = new Paint();
		mRegionBelowLinePaint.setARGB(150, 0, 120, 200);
		mRegionBelowLinePaint.setStrokeWidth(4);
		mGraphSeries = graphSeries;
		// Setup the view that contains the graph and invoke all dependent views to be added to the main activity.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, then added with match-parent parameters.
		View graphDefaultLayout = inflater.inflate(R.layout.vendor_spending_graph, this, false);
		this.addView(graphDefaultLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mYAxisLabelsView = new YAxisLabelsView(context);
		LinearLayout layout = (LinearLayout) graphDefaultLayout.findViewById(R.id.vendor_spending_y_axis_labels);
		layout.addView(mYAxisLabelsView);
		layout = (LinearLayout) graphDefaultLayout.findViewById(R.id.vendor_spending_graph_table);
		GraphViewContentView graphView = new GraphViewContentView(context, graphDefaultLayout);
		layout.addView(graphView);
	}

	/**
	 * Helper method that can be used to convert doubles to properly formatted strings.  Can be overridden by 
	 * invokers of this class for any necessary pre formatting of values to be graphed.
	 * @param value - Numeric value to be formatted.
	 * @return - Returns the string formatted value.
	 */
	protected String formatLabel(double value)
	{
		// No fraction digits, e.g. 1234.6 prints as 1,235, with grouping from the default locale.
		final DecimalFormat theFormatter = new DecimalFormat();
		theFormatter.setMaximumFractionDigits(0);
		return theFormatter.format(value);
	}

	/**
	 * Helper method that is used to generate the x axis labels based on the data provided and the drawing dimensions
	 * the graph is working with.
	 * @param widthParts - The width available for drawing operations.
	 * @return - The formatted x axis label strings.
	 */
	private String[] generateXAxisLabels(final float widthParts)
	{
		// One label per 85 px plus the end label, e.g. 300 px gives 3 intervals and 4 labels.
		int numLabels = (int) (widthParts / X_AXIS_LABEL_WIDTH);
		String[] labels = new String[numLabels + 1];
		double minX = getMinX(false);
		double maxX = getMaxX(false);
		for (int loop = 0; loop <= numLabels; loop++)
			labels[loop] = formatLabel(numLabels > 0 ? (maxX - minX) * loop / numLabels + minX : minX);
		return labels;
	}

	/**
	 * Helper method that is used to generate the y axis labels based on the data provided and the drawing dimensions
	 * the graph is working with.
	 * @param heightParts - The height available for drawing operations.
	 * @return - The formatted y axis label strings.
	 */
	private String [] generateYAxisLabels(final float heightParts)
	{
		synchronized(this) {
			// Set the size of the labels to draw.
			int numLabels = 10;
			// Calculate the max and min y values of the graph series provided.
			String[] labels = new String[numLabels + 1];
			double minY = getMinY();
			double maxY = getMaxY(true);
			// Determine the formatted label for each y and iterate through them all.
			for (int loop = 0; loop <= numLabels; loop++) {
				// Filled from the end so index 0 holds the largest value at the top, e.g. a range
				// of 0 to 100 gives 100, 90, … 0.
				labels[numLabels - loop] = formatLabel((maxY - minY) * loop / numLabels + minY);
			}
			// Return the list of labels.
			return labels;
		}
	}

	/**
	 * Helper method that is used to determine the maximum x value of all the series provided to the graph object.
	 * @return - Returns the maximum x value.
	 */
	private double getMaxX(final boolean round)
	{
		double largest = 0;
		// Return 0 if the list of data points doesn't have anything provided.
		if ((mGraphSeries != null) && (mGraphSeries.length > 0)) {
			// Takes the last point as the maximum, without scanning.
			largest = mGraphSeries[mGraphSeries.length - 1].mValueX;
		}
		return largest;
	}

	/**
	 * Helper method that is used to determine the minimum x value of all the series provided to the graph object.
	 * @return - Returns the minimum x value.
	 */
	private double getMinX(final boolean round)
	{
		// Return 0 if the list of data points doesn't have anything provided.
		double largest = 0;
		if ((mGraphSeries != null) && (mGraphSeries.length > 0)) {
			largest = mGraphSeries[0].mValueX;
		}
		return largest;
	}

	/**
	 * Helper method that is used to determine the maximum y values of all the series given to the graph object.
	 * @return - Returns the maximum y value.
	 */
	private double getMaxY(final boolean yRounding)
	{
		double largest;
		// Starts at Integer.MIN_VALUE so an all-negative series still finds its maximum. An empty
		// series gives 0.
		largest = Integer.MIN_VALUE;
		if ((mGraphSeries != null) && (mGraphSeries.length > 0)) {
			for (int loop = 0; loop < mGraphSeries.length; loop++)
				if (mGraphSeries[loop].mValueY > largest)
					largest = mGraphSeries[loop].mValueY;
		} else {
			largest = 0;
		}
		if(yRounding) {
			return Formatter.roundNumber(largest);
		}
		return largest;
	}

	/**
	 * Helper method that is used to determine the minimum y value of all the series provided to the graph object.
	 * @return - Returns the minimum y value.
	 */
	private double getMinY()
	{
		double smallest = 0;
		if ((mGraphSeries != null) && (mGraphSeries.length > 0)) {
			// Starts at Integer.MAX_VALUE only when data exists. An empty series gives 0.
			smallest = Integer.MAX_VALUE;
			for (int loop = 0; loop < mGraphSeries.length; loop++) {
				if (mGraphSeries[loop].mValueY < smallest) {
					smallest = mGraphSeries[loop].mValueY;
				}
			}
		}
		return smallest;
	}

	/**
	 * Method can be called to return the current state flag that determines if the region under the graph line
	 * should be painted or not.
	 */
	public boolean getPaintRegionUnderLine() 
	{
		return this.mPaintRegionUnderLine;
	}

	/**
	 * Method can be called to set the state flag that determines if the region under the graph line should be
	 * painted or not.
	 */
	public void setPaintRegionUnderLine(boolean flag) 
	{
		this.mPaintRegionUnderLine = flag;
	}

	/**
	 * Method can be called to override the y axis string array that contains all the labels to be drawn on the
	 * y axis.
	 */
	public void setYAxisLabels(String [] labels)
	{
		this.mYAxisLabels = labels;
	}

	/**
	 * Method can be called to override the x axis string array that contains all the labels to be drawn on the
	 * x axis.
	 */
	public void setXAxisLabels(String [] labels)
	{
		this.mXAxisLabels = labels;
	}
}
