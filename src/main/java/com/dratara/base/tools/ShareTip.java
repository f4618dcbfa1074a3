/*
 * Shows a two-button tip inviting the user to share the app; its action button opens
 * ShareActivity.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dratara.base.R;
import com.dratara.base.ShareActivity;

public class ShareTip extends TwoButtonTip {
    public ShareTip(Activity activity) throws LayoutContainerNotFoundException {
        super(activity, activity.getString(R.string.shareTip_title),
                activity.getString(R.string.shareTip_message),
                activity.getString(R.string.shareTip_okay),
                activity.getString(R.string.tooltip_buy_button_notnow));
    }

    @Override
    public void onClick(View v) {
        // Each click reaching this listener opens the share screen; the tip itself is not hidden
        // here.
        Intent intent = new Intent(activity, ShareActivity.class);
        activity.startActivity(intent);
    }
}
