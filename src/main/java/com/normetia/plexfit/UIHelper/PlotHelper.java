package com.normetia.plexfit.UIHelper;

import android.content.Context;

import com.androidplot.b.k;
import com.androidplot.b.m;
import com.androidplot.b_2;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.d;
import com.androidplot.xy.i;
import com.androidplot.xy.n;
import com.androidplot.xy.v;
import com.normetia.plexfit.R;
import com.normetia.plexfit.sleep.SleepSession;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlotHelper {
			
		private Context context;
		private float density; 
		
		public PlotHelper(Context c){
			context = c;
			density = context.getResources().getDisplayMetrics().density;
		}
		
		public int getColor2(int colorId){
			return context.getResources().getColor(colorId);
		}
		
		public void stylePlot(XYPlot plot){
            plot.getGraphWidget().a(new m(0,k.FILL,0,k.FILL));
            plot.a(b_2.a.NONE, null, null);

            n graphWidget = plot.getGraphWidget();
            graphWidget.l().setColor(getColor2(R.color.plot_black));
            graphWidget.k().setColor(getColor2(R.color.plot_black));
            graphWidget.g().setColor(getColor2(R.color.plot_white));
            graphWidget.d().setColor(getColor2(R.color.plot_white));
            graphWidget.m().setColor(getColor2(R.color.plot_white));
            graphWidget.n().setColor(getColor2(R.color.plot_gray));
            graphWidget.s().setColor(getColor2(R.color.plot_black));
            graphWidget.t().setColor(getColor2(R.color.plot_black));

            // 12 dp is converted to pixels, e.g. at density 2 it is 24.5.
            graphWidget.k().setTextSize(12*density+0.5f);
            graphWidget.l().setTextSize(12*density+0.5f);

            plot.getRangeLabelWidget().c().setColor(getColor2(R.color.plot_black));
            plot.getRangeLabelWidget().c().setTextSize(12*density+0.5f) ;
            plot.getDomainLabelWidget().c().setColor(getColor2(R.color.plot_black));
            plot.getDomainLabelWidget().c().setTextSize(12*density+0.5f);

          graphWidget.f(30*density+0.5f);
          graphWidget.e(15*density+0.5f);
          graphWidget.d(15*density+0.5f);
          graphWidget.c(20*density+0.5f);


            plot.setRangeLabel("Events");

		}
		
		public void drawData(XYPlot plot, SleepSession session){
			// Clears the plot before re-adding the series, so repeated calls never stack old data.
			plot.c();

			i series = new i(session.timestamps, 
					session.eventCounts,
					null);
			
			plot.getLegendWidget().a(false);
			
			this.stylePlot(plot);

			plot.a(series, new d(context.getResources().getColor(R.color.graph_line), context.getResources().getColor(R.color.pink), context.getResources().getColor(R.color.graph_fill), null));
			
            // One x-axis segment per six events plus one, capped at 6; for example 20 counts give
            // 4.
            int numSegments = (int) session.eventCounts.size()/6 + 1;

            if (numSegments > 6){
                plot.a(v.SUBDIVIDE, (double) 6);
            }
            else{
                plot.a(v.SUBDIVIDE, numSegments);
            }
            
            plot.b(v.SUBDIVIDE, (double) 5);

            plot.setRangeValueFormat(new DecimalFormat("0"));

			plot.setDomainValueFormat(new Format(){
                // Hour labels such as "3PM" in the default locale. The formatter holds one
                // SimpleDateFormat, so calls should stay on one thread.
                private SimpleDateFormat dateFormat = new SimpleDateFormat("ha");

                @Override
                public StringBuffer format(Object object, StringBuffer buffer,
                        FieldPosition field) {
                    Number num = (Number) object;
                    // Domain values are read as epoch milliseconds.
                    long timestamp = num.longValue();

                    Date date = new Date(timestamp);
                    return dateFormat.format(date, buffer, field);
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    // Parsing is not supported; it always returns null.
                    return null;
                }

            });
			
			
			plot.e();

		}
		
		public void resetPlot(XYPlot plot){
			plot.c();
			plot.getLegendWidget().a(false);
			this.stylePlot(plot);
			plot.e();
	}

	
}
