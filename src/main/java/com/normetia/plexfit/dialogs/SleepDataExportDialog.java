/*
 * Collects a from date and a to date for exporting sleep data, then starts the
 * SleepDataBatchExport service with both as millisecond times. Each date is held in a CalendarDate
 * that starts at its default value, is changed through a date picker, and is shown with the
 * pattern "MMM dd, yyyy". Start checks the range first. It then clears an earlier notification,
 * launches the service, closes the dialog and tells the user where the files are saved.
 */
package com.normetia.plexfit.dialogs;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.normetia.plexfit.Background.SleepDataBatchExport;
import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.util.CalendarDate;

import java.text.SimpleDateFormat;

public class SleepDataExportDialog extends DialogFragment {
    private Context context;
    /**
     * Changed by the picker listeners; the export reads whatever both dates hold when Start is
     * pressed.
     */
    private CalendarDate fromDate;
    private CalendarDate toDate;
    private SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sleep_date_save_dialog, container, false);
        setCancelable(true);
        getDialog().setTitle("Sleep Data Export");

        context = getActivity();
        fromDate = new CalendarDate();
        toDate = new CalendarDate();
        // This constructor formats in the device's default locale and time zone.
        dateFormat = new SimpleDateFormat("MMM dd, yyyy");

        final TextView fromDateView = (TextView) view.findViewById(R.id.sleepDataFromDate);
        fromDateView.setText(dateFormat.format(fromDate.getCalendar().getTime()));

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the date currently held, and its callback writes the chosen
                // date back to the same object.
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picked year, month and day pass through the chained setters, and the
                        // result is formatted into the label.
                        fromDateView.setText(dateFormat.format(fromDate.setYear(year).setMonth(month).
                                setDay(day).getCalendar().getTime()));
                    }
                }, fromDate.year, fromDate.month, fromDate.day).show();
            }
        });

        final TextView toDateView = (TextView) view.findViewById(R.id.sleepDataToDate);
        toDateView.setText(dateFormat.format(toDate.getCalendar().getTime()));

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        toDateView.setText(dateFormat.format(toDate.setYear(year).setMonth(month).
                                setDay(day).getCalendar().getTime()));
                    }
                }, toDate.year, toDate.month, toDate.day).show();
            }
        });

        view.findViewById(R.id.startExportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Equal dates pass, so a one-day range is allowed; only a to date strictly earlier
                // than the from date is rejected, and the dialog stays open so it can be
                // corrected.
                if (toDate.getTimeInMillis() < fromDate.getTimeInMillis()) {
                    PebbleHelper.showMessageDialog(context, "Invalid Date Range",
                            "Invalid date range detected. To date cannot be earlier than from date.");
                } else {
                    NotificationManager manager = (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    // Clears any notification posted under id 3235 before a new export starts.
                    manager.cancel(3235);

                    Intent intent = new Intent(context, SleepDataBatchExport.class);
                    // The service receives the range through these two extras as millisecond
                    // timestamps.
                    intent.putExtra("sleep_export_start_time_extra", fromDate.getTimeInMillis());
                    intent.putExtra("sleep_export_stop_time_extra", toDate.getTimeInMillis());

                    context.startService(intent);
                    dismiss();

                    // The confirmation is built on the activity context, not the fragment, so it
                    // can still be shown after dismiss().
                    PebbleHelper.showMessageDialog(context, "Export Task Started", "Sleep data export task has been " +
                            "started. Sleep data will be saved to folder " + "/PlexFit/SleepData/" +
                            ". You will be notified once done.");
                }
            }
        });

        view.findViewById(R.id.cancelExportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
