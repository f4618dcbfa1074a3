package com.dratara.base.tools;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Vertical swipes change the window brightness, and the value reached is stored as
 * "nightModeBrightness" when the finger lifts.
 */
public class ChangeBrightnessGesture {
	private static String LOG_TAG = "ChangeBrightnessGesture";
	
	private SharedPreferences preferences;
	private float downX, downY, lastX, lastY;
	private Window window;
	private ContentResolver contentResolver;
	private float systemBrightness;
	private float currentBrightness;

	
	/**
	 * Applies the stored night mode brightness to the window, falling back to the system brightness.
	 */
	public ChangeBrightnessGesture(SharedPreferences preferences, Window window, ContentResolver contentResolver) {
		this.preferences = preferences;
		this.window = window;
		this.contentResolver = contentResolver;
		
		// Read before the window is changed, so restore() can return to it.
		systemBrightness = getSystemBrightness();
		
		// Until a gesture has been stored, the window starts at the system brightness.
		currentBrightness = preferences.getFloat("nightModeBrightness", systemBrightness);
		Log.d(LOG_TAG, "systembrightness: " + this.systemBrightness);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = currentBrightness;
		window.setAttributes(lp);
		
	}
	
	
	/**
	 * @return the system brightness as a value from 0 to 1. it stays negative when the
	 * brightness can neither be read from the window nor from the system settings.
	 */
	private float getSystemBrightness() {
		float systemBrightness = window.getAttributes().screenBrightness;
		
		// a negative value means the window follows the system setting, so read it from there
		if (systemBrightness < 0) {
			try {
				// SCREEN_BRIGHTNESS runs 0–255, so 128 gives about 0.5.
				systemBrightness = (float) (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}	
		}
		return systemBrightness;
	}


	public boolean onTouchEvent(MotionEvent touchevent) {
		switch (touchevent.getAction()) {
			// when user first touches the screen we get x and y coordinate
			case MotionEvent.ACTION_DOWN: {
				downX = touchevent.getX();
				downY = touchevent.getY();
				break;
			}
	
			case MotionEvent.ACTION_UP: {
				lastX = touchevent.getX();
				lastY = touchevent.getY();
				// The window value becomes the new base, so the next swipe continues from where
				// this one ended. The value is stored even for a tap.
				this.currentBrightness = window.getAttributes().screenBrightness;
				preferences.edit().putFloat("nightModeBrightness", currentBrightness).commit();
	
				// if there are almost no movements -> return false: that means it was no gesture -> onTouch is handled by controlbar onTouch
				if (Math.abs((downX - lastX)) < 5 && Math.abs((downY - lastY)) < 5) {
					return false;
				}
	
				break;
			}
	
			case MotionEvent.ACTION_MOVE: {
				lastX = touchevent.getX();
				lastY = touchevent.getY();
	
				// Brightness moves 0.001 per pixel from the base set at the last lift: a 300 px
				// swipe up from 0.5 gives 0.8.
				if (downY > lastY) { // swipe up: brighter
					
					WindowManager.LayoutParams lp = this.window.getAttributes();
					float tempBrightness = (float) (currentBrightness + ((downY-lastY)*0.001));
					
					if (tempBrightness < 1)
						lp.screenBrightness = tempBrightness;
					else 
						lp.screenBrightness = 1;
					this.window.setAttributes(lp);
					
				} else if (lastY > downY) { // swipe down: darker
					
					WindowManager.LayoutParams lp = this.window.getAttributes();
					float tempBrightness = (float) (currentBrightness - ((lastY-downY)*0.001));
					
					// Clamped at 0.1, so a swipe down never takes the window below that.
					if (tempBrightness > 0.1)
						lp.screenBrightness = tempBrightness;
					else 
						lp.screenBrightness = 0.1f;
					this.window.setAttributes(lp);
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Puts back the brightness read at construction. A negative value hands control back to the
	 * system setting.
	 */
	public void restore() {
		WindowManager.LayoutParams lp = this.window.getAttributes();
		lp.screenBrightness = systemBrightness;
		this.window.setAttributes(lp);
		Log.d(LOG_TAG, "systembrightness restore: " + systemBrightness);
	}
}
