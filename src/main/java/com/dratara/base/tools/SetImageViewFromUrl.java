/*
 * Downloads an image from a URL on a background thread, then puts the decoded bitmap into the
 * given ImageView on the UI thread and notifies the callback. execute must be called with the URL
 * as its first argument, and only that first one is used.
 */
package com.dratara.base.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SetImageViewFromUrl extends AsyncTask<String,Void,Bitmap> {

    public interface IAsyncTask {
        void onAlbumCoverLoaded();
    }

    private IAsyncTask callback;
    private ImageView imageView;

    public SetImageViewFromUrl(IAsyncTask callback, ImageView imageView)
    {
        this.callback = callback;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String imageUrl = urls[0];
        Bitmap bitmap = null;
        // The stream is closed when the try ends, and with it the connection.
        try (InputStream in = new URL(imageUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Error Message", e.getMessage());
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result from a failed download is set too, which clears the image, and the
        // callback fires either way.
        imageView.setImageBitmap(result);
        this.callback.onAlbumCoverLoaded();
    }
}
