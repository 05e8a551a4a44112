/*
 * Offers two rows, each tied to its own package name, for opening or installing the watch app. The
 * arguments set by VersionUpdateNotifier choose the path: "NETWORK" passes the stored url to
 * openInApp, and "LOCAL" calls installWatchApp. Either row then dismisses the dialog, even when
 * the mode matches neither case.
 */
package com.normetia.plexfit.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;

public class PebbleInstallDialog extends DialogFragment {
    /**
     * Created in onCreateView and shut down in onDestroyView, so it is null before the view
     * exists.
     */
    public PebbleHelper pebbleHelper;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pebble_install_dialog, container, false);
        setCancelable(true);
        getDialog().setTitle(R.string.pebble_selection_title);
        context = getActivity();
        pebbleHelper = new PebbleHelper(context);
        view.findViewById(R.id.pebblell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the arguments on each click, not cached.
                switch (getArguments().getString("updateTypeKey")) {
                    case "NETWORK":
                        pebbleHelper.openInApp(context, getArguments().getString("url"), "com.getpebble.android");
                        break;
                    case "LOCAL":
                        pebbleHelper.installWatchApp(context, "com.getpebble.android");
                        break;
                }
                dismiss();
            }
        });
        view.findViewById(R.id.pebbletimell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first row; only the package name passed to the helper differs.
                switch (getArguments().getString("updateTypeKey")) {
                    case "NETWORK":
                        pebbleHelper.openInApp(context, getArguments().getString("url"), "com.getpebble.android.basalt");
                        break;
                    case "LOCAL":
                        pebbleHelper.installWatchApp(context, "com.getpebble.android.basalt");
                        break;
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pebbleHelper.shutdown();
    }
}
