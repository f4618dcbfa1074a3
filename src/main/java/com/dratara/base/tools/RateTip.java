/*
 * Shows a two-step rating prompt in a tip built on the tip_rate layout. The first tap on either
 * button records whether the user likes the app and swaps the title and button labels. The second
 * tap opens the store page, opens a mail chooser for feedback, or hides the tip. Both buttons
 * route to onClick, which updates the single choice field and then lets refreshView act on it.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.dratara.base.R;

public class RateTip extends TwoButtonTip {
    /**
     * States of the prompt: NO_CHOICE until the first tap, LOVE_IT and COULD_BE_BETTER change the
     * texts, and the other three trigger an action.
     */
    enum Choice {
        NO_CHOICE,
        LOVE_IT,
        COULD_BE_BETTER,
        RATE,
        SEND_FEEDBACK,
        NOT_NOW
    }
    private Choice choice = Choice.NO_CHOICE;

    public RateTip(Activity activity) throws LayoutContainerNotFoundException {
        // The body text is empty and the two button labels are the first-step ones; refreshView
        // replaces them after the first answer.
        super(activity, ((LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_rate, null),
                activity.getString(R.string.rateTip_title1), "",
                activity.getString(R.string.rateTip_leftbtn1), activity.getString(R.string.rateTip_rightbtn1));

        // A view holds one click listener, so this makes close-button taps reach onClick; on the
        // first step such a tap counts as COULD_BE_BETTER.
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (choice == Choice.NO_CHOICE) { // no choice made yet - set choice
            // Any view other than actionBtn, here the close button, gives COULD_BE_BETTER.
            choice = (v == actionBtn) ? Choice.LOVE_IT : Choice.COULD_BE_BETTER;
        }
        else if (v == closeBtn) { // choice already made
            choice = Choice.NOT_NOW;
        }
        else { // choice already made
            // The second answer with actionBtn depends on the first: LOVE_IT leads to the store
            // page, again on each further tap, and anything else leads to the feedback mail.
            choice = (choice == Choice.LOVE_IT || choice == Choice.RATE) ? Choice.RATE : Choice.SEND_FEEDBACK;
        }

        refreshView();
    }

    /**
     * Only LOVE_IT and COULD_BE_BETTER change the texts; NOT_NOW, RATE and SEND_FEEDBACK act
     * without changing them, and NO_CHOICE does nothing.
     */
    private void refreshView() {
        if (choice == Choice.LOVE_IT) {
            setTitle(activity.getString(R.string.rateTip_title2));
            actionBtn.setText(activity.getString(R.string.rateTip_leftbtn2));
            closeBtn.setText(activity.getString(R.string.rateTip_rightbtn2));
        }
        else if (choice == Choice.COULD_BE_BETTER) {
            setTitle(activity.getString(R.string.rateTip_title3));
            actionBtn.setText(activity.getString(R.string.rateTip_leftbtn3));
            closeBtn.setText(activity.getString(R.string.rateTip_rightbtn3));
        }
        else if (choice == Choice.NOT_NOW) {
            hideAnimated();
        }
        else if (choice == Choice.RATE) {
            openMarketPage();
        }
        else if (choice == Choice.SEND_FEEDBACK) {
            sendFeedbackEmail();
        }
    }

    private void openMarketPage() {
        // If no installed app handles the market scheme, nothing opens and the tip stays.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","feedback@sample-app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sample App (Android): Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // The chooser title comes from rateTip_sendEmail, and the mail body is left empty.
        activity.startActivity(Intent.createChooser(
                intent, activity.getString(R.string.rateTip_sendEmail)));
    }
}
