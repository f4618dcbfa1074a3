/*
 * Checks two screen helpers on a Robolectric activity. ChangeBrightnessGesture turns vertical
 * touch movement into window brightness, stores the result in preferences, and can restore the
 * system value. SetImageViewFromUrl loads an image into an ImageView and signals its callback
 * whether or not loading succeeds.
 */
package com.dratara.base.tools;

import static com.dratara.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreenToolsTest {

    private static MotionEvent event(int action, float y) {
        // Only y varies between events. x stays at 100 and both times are 0, so the gesture can
        // depend on nothing but vertical travel.
        return MotionEvent.obtain(0, 0, action, 100, y, 0);
    }

    @Test
    public void swipesChangeAndStoreTheBrightnessAndRestorePutsItBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Window window = activity.getWindow();
        ChangeBrightnessGesture gesture = new ChangeBrightnessGesture(preferences, window, activity.getContentResolver());
        // With no stored value yet, the gesture starts from the system brightness of 128, scaled
        // to 128/255.
        assertEquals(128 / 255f, window.getAttributes().screenBrightness, 1e-4f);

        gesture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500));
        // Moving up 300 px, from 500 to 200, raises brightness by 0.3, which is 0.001 per pixel.
        gesture.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200));
        assertEquals(128 / 255f + 0.3f, window.getAttributes().screenBrightness, 1e-4f);
        assertTrue(gesture.onTouchEvent(event(MotionEvent.ACTION_UP, 200)));
        assertEquals(128 / 255f + 0.3f, preferences.getFloat("nightModeBrightness", 0), 1e-4f);

        gesture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        gesture.onTouchEvent(event(MotionEvent.ACTION_MOVE, 1500));
        // A 1400 px downward swipe would take brightness below zero, so it stops at the floor of
        // 0.1 rather than going dark.
        assertEquals(0.1f, window.getAttributes().screenBrightness, 1e-6f);
        gesture.onTouchEvent(event(MotionEvent.ACTION_UP, 1500));
        gesture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        gesture.onTouchEvent(event(MotionEvent.ACTION_MOVE, -2000));
        // A 2100 px upward swipe stops at the ceiling of 1.
        assertEquals(1f, window.getAttributes().screenBrightness, 0f);
        gesture.onTouchEvent(event(MotionEvent.ACTION_UP, -2000));
        gesture.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300));
        // A 2 px movement is treated as a tap and not consumed, unlike the swipe release checked
        // above.
        assertFalse(gesture.onTouchEvent(event(MotionEvent.ACTION_UP, 302)));

        gesture.restore();
        // restore puts back the system brightness, not the stored one.
        assertEquals(128 / 255f, window.getAttributes().screenBrightness, 1e-4f);
        new ChangeBrightnessGesture(preferences, window, activity.getContentResolver());
        // A new gesture applies the stored preference, which the last swipe left at 1, in place of
        // the system value.
        assertEquals(1f, window.getAttributes().screenBrightness, 0f);
    }

    @Test
    public void coverImageIsSetAndTheCallbackCalledAlsoWhenLoadingFails() throws Exception {
        File file = File.createTempFile("cover", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A tiny PNG written to a temporary file gives a real image that can be loaded through
            // a file URI, with no network involved.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageView imageView = new ImageView(activity);
        // Counting calls shows that the callback fires exactly once per load, including the failed
        // one.
        final int[] loaded = {0};
        SetImageViewFromUrl.IAsyncTask callback = new SetImageViewFromUrl.IAsyncTask() {
            @Override
            public void onAlbumCoverLoaded() {
                loaded[0]++;
            }
        };

        new SetImageViewFromUrl(callback, imageView).execute(file.toURI().toString());
        waitFor(() -> loaded[0] == 1);
        assertNotNull(((BitmapDrawable) imageView.getDrawable()).getBitmap());

        new SetImageViewFromUrl(callback, imageView).execute(new File(file.getParent(), "missing-cover.png").toURI().toString());
        waitFor(() -> loaded[0] == 2);
        // When the file is missing, the callback still runs, and the view is left with a drawable
        // holding no bitmap.
        assertNull(((BitmapDrawable) imageView.getDrawable()).getBitmap());
    }
}
