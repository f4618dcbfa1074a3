/*
 * Builds a Tip from the tip_onebutton layout inflated without a parent, passing a headline, a text
 * and one button label; the shorter constructor labels the button with the general_close string.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.dratara.base.R;

public class OneButtonTip extends Tip {

	public OneButtonTip(Activity currentActivity, String headline, String text) throws LayoutContainerNotFoundException {
        super(currentActivity, ((LayoutInflater)currentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_onebutton,null), headline, text, currentActivity.getString(R.string.general_close));
	}
	
	/**
	 * Same layout, with a button label chosen by the caller.
	 */
	public OneButtonTip(Activity currentActivity, String headline, String text, String buttonText) throws LayoutContainerNotFoundException {
        super(currentActivity, ((LayoutInflater)currentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_onebutton,null), headline, text, buttonText);
	}
	
}
