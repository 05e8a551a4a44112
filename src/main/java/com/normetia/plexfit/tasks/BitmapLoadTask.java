/*
 * doInBackground decodes the drawable on a worker thread, and onPostExecute then runs on the UI
 * thread to put the bitmap in each image view and the credit in each credit view. The activity and
 * both lists are held until the task finishes.
 */
package com.normetia.plexfit.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Decodes a photo off the UI thread, then shows it in every given ImageView and its credit in
 * every given TextView.
 */
public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private Activity activity;
    private List<ImageView> imageViews;
    private int photoResId;
    private List<TextView> creditViews;
    private String credit;

    public BitmapLoadTask(Activity activity, List<ImageView> imageViews, int photoResId,
                          List<TextView> creditViews, String credit) {
        this.activity = activity;
        this.imageViews = imageViews;
        this.photoResId = photoResId;
        this.creditViews = creditViews;
        this.credit = credit;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // decodeResource returns null when the resource can't be decoded, and the views are then
        // given a null bitmap.
        return BitmapFactory.decodeResource(activity.getResources(), photoResId);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Views may only be touched on the UI thread, which is why the bitmap is set here and not
        // in doInBackground.
        for (ImageView imageView : imageViews) {
            imageView.setImageBitmap(bitmap);
        }
        for (TextView creditView : creditViews) {
            creditView.setText(credit);
        }
    }
}
