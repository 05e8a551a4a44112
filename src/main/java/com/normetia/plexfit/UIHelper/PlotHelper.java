package com.normetia.plexfit.UIHelper;

import android.content.Context;

import com.androidplot.Plot;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.normetia.plexfit.R;
import com.normetia.plexfit.sleep.SleepSession;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Draws a sleep session's event counts against time on an androidplot XYPlot. drawData clears the
 * plot, adds one series built from the session's timestamps and counts, and restyles it through
 * stylePlot. It then sets the axis steps and label formats and redraws. resetPlot leaves a styled,
 * empty plot. Sizes given in dp are turned into pixels with the density read once in the
 * constructor.
 */
public class PlotHelper {
			
		private Context context;
		private float density; 
		
		public PlotHelper(Context c){
			context = c;
			density = context.getResources().getDisplayMetrics().density;
		}
		
		/**
		 * Resolves a colour resource through the stored context.
		 */
		public int getColor(int colorId){
			return context.getResources().getColor(colorId);
		}
		
		public void stylePlot(XYPlot plot){
            // Makes the graph area fill the whole plot, with no border around it.
            plot.getGraphWidget().setSize(new SizeMetrics(0,SizeLayoutType.FILL,0,SizeLayoutType.FILL));
            plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);

            XYGraphWidget graphWidget = plot.getGraphWidget();
            graphWidget.getRangeLabelPaint().setColor(getColor(R.color.plot_black));
            graphWidget.getDomainLabelPaint().setColor(getColor(R.color.plot_black));
            graphWidget.getBackgroundPaint().setColor(getColor(R.color.plot_white));
            graphWidget.getGridBackgroundPaint().setColor(getColor(R.color.plot_white));
            graphWidget.getDomainGridLinePaint().setColor(getColor(R.color.plot_white));
            graphWidget.getRangeGridLinePaint().setColor(getColor(R.color.plot_gray));
            graphWidget.getDomainOriginLinePaint().setColor(getColor(R.color.plot_black));
            graphWidget.getRangeOriginLinePaint().setColor(getColor(R.color.plot_black));

            // 12 dp expressed in pixels plus 0.5; at density 2 this is 24.5.
            graphWidget.getDomainLabelPaint().setTextSize(12*density+0.5f);
            graphWidget.getRangeLabelPaint().setTextSize(12*density+0.5f);

            plot.getRangeLabelWidget().getLabelPaint().setColor(getColor(R.color.plot_black));
            plot.getRangeLabelWidget().getLabelPaint().setTextSize(12*density+0.5f) ;
            plot.getDomainLabelWidget().getLabelPaint().setColor(getColor(R.color.plot_black));
            plot.getDomainLabelWidget().getLabelPaint().setTextSize(12*density+0.5f);

          graphWidget.setMarginLeft(30*density+0.5f);
          graphWidget.setMarginBottom(15*density+0.5f);
          graphWidget.setMarginTop(15*density+0.5f);
          graphWidget.setMarginRight(20*density+0.5f);


            plot.setRangeLabel("Events");

		}
		
		public void drawData(XYPlot plot, SleepSession session){
			plot.clear();

			// timestamps supply the x values and eventCounts the y values, paired by index; the
			// series has no title.
			SimpleXYSeries series = new SimpleXYSeries(session.timestamps, 
					session.eventCounts,
					null);
			
			// The legend is hidden because the plot has only one untitled series.
			plot.getLegendWidget().setVisible(false);
			
			this.stylePlot(plot);

			plot.addSeries(series, new LineAndPointFormatter(context.getResources().getColor(R.color.graph_line), context.getResources().getColor(R.color.pink), context.getResources().getColor(R.color.graph_fill), null));
			
            // Uses one domain division per six samples plus one, capped at 6: 20 counts give 4, 36
            // give 7 and then 6, and an empty list gives 1.
            int numSegments = session.eventCounts.size()/6 + 1;

            if (numSegments > 6){
                plot.setDomainStep(XYStepMode.SUBDIVIDE, 6);
            }
            else{
                plot.setDomainStep(XYStepMode.SUBDIVIDE, numSegments);
            }
            
            // The range axis is fixed at 5 divisions, with whole-number labels.
            plot.setRangeStep(XYStepMode.SUBDIVIDE, 5);

            plot.setRangeValueFormat(new DecimalFormat("0"));

			// Treats each x value as epoch milliseconds and prints the hour with an AM/PM marker
			// in the default locale, such as "3PM"; parsing is not supported and returns null.
			plot.setDomainValueFormat(new Format(){
                private SimpleDateFormat dateFormat = new SimpleDateFormat("ha");

                @Override
                public StringBuffer format(Object object, StringBuffer buffer,
                        FieldPosition field) {
                    Number num = (Number) object;
                    long timestamp = num.longValue();

                    Date date = new Date(timestamp);
                    return dateFormat.format(date, buffer, field);
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    return null;
                }

            });
			
			
			plot.redraw();

		}
		
		/**
		 * Clears all series and restyles, so the plot shows empty axes.
		 */
		public void resetPlot(XYPlot plot){
			plot.clear();
			plot.getLegendWidget().setVisible(false);
			this.stylePlot(plot);
			plot.redraw();
	}

	
}
