/*
 * Exercises the tip views and the toolbars under Robolectric. Each tip is built on a plain
 * activity whose content is a FrameLayout with id R.id.tipContainer, and the test finds the tip as
 * that container's first child. It then presses the tip's buttons and checks texts, started
 * intents and removal. The toolbar tests inflate R.layout.toolbar on their own and check labels,
 * hidden buttons, listener calls, alpha on touch and text colours.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.R;
import com.dratara.base.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipsAndToolbarsTest {

    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The id must be set before the tips are built, because they look up the container by it
        // and throw without it.
        container.setId(R.id.tipContainer);
        activity.setContentView(container);
    }

    private String text(View tip, int id) {
        return ((TextView) tip.findViewById(id)).getText().toString();
    }

    private void click(View tip, int id) {
        tip.findViewById(id).performClick();
    }

    private void animate() {
        // Runs the paused main looper one second ahead, so the hide animation ends and the tip
        // leaves the container before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tipShowsInItsContainerAndHidesOnClose() throws Exception {
        new OneButtonTip(activity, "Night mode", "Swipe to dim the screen.");
        // The tip constructor adds its own view to the empty container, so child 0 is the tip.
        View tip = container.getChildAt(0);
        assertEquals("Night mode", text(tip, R.id.tvTipTitle));
        assertEquals("Swipe to dim the screen.", text(tip, R.id.tvTipText));
        assertEquals(activity.getString(R.string.general_close), text(tip, R.id.bTipClose));

        click(tip, R.id.bTipClose);
        animate();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void tipWithoutContainerThrows() {
        // A fresh activity whose content holds no view with R.id.tipContainer.
        Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            new OneButtonTip(bare, "Title", "Text", "OK");
            fail();
        } catch (LayoutContainerNotFoundException expected) {
        }
    }

    @Test
    public void rateTipStepsToTheMarketTheMailOrAway() throws Exception {
        new RateTip(activity);
        View tip = container.getChildAt(0);
        assertEquals(activity.getString(R.string.rateTip_title1), text(tip, R.id.tvTipTitle));
        // On the first step the custom action moves the tip to its second step instead of leaving
        // it.
        click(tip, R.id.bCustomAction);
        assertEquals(activity.getString(R.string.rateTip_title2), text(tip, R.id.tvTipTitle));
        assertEquals(activity.getString(R.string.rateTip_leftbtn2), text(tip, R.id.bCustomAction));
        // On the second step the custom action opens the store page for this package.
        click(tip, R.id.bCustomAction);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dratara.base", market.getDataString());
        // With checkActivities(true), starting an activity that nothing resolves fails. Clicking
        // again in that state must not throw, and the check is switched off afterwards.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(tip, R.id.bCustomAction);
        shadowOf(activity.getApplication()).checkActivities(false);

        container.removeAllViews();
        new RateTip(activity);
        tip = container.getChildAt(0);
        // Closing on the first step leads to a third step, whose custom action offers mail through
        // a chooser.
        click(tip, R.id.bTipClose);
        assertEquals(activity.getString(R.string.rateTip_title3), text(tip, R.id.tvTipTitle));
        click(tip, R.id.bCustomAction);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        container.removeAllViews();
        new RateTip(activity);
        tip = container.getChildAt(0);
        // Here the first step is passed with the custom action, so close on the second step
        // removes the tip once the animation runs.
        click(tip, R.id.bCustomAction);
        click(tip, R.id.bTipClose);
        animate();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void shareTipOpensShareActivityWhichOpensTheShareChooser() throws Exception {
        new ShareTip(activity);
        View tip = container.getChildAt(0);
        assertEquals(activity.getString(R.string.shareTip_title), text(tip, R.id.tvTipTitle));
        click(tip, R.id.bCustomAction);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The tip starts ShareActivity, not the share chooser itself.
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

        // Running ShareActivity through its lifecycle with that intent starts a chooser around an
        // ACTION_SEND intent, and the activity finishes.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.shareActivity_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shareActivity.isFinishing());
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at point (1, 1) with no meta state; down time and event time are the same
        // moment.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void toolbarShowsItsButtonsCallsTheListenerAndDimsOnTouch() {
        View view = activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        final int[] clicks = {0};
        ToolbarButton back = new ToolbarButton("Back", new ColorDrawable(Color.RED), new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                clicks[0]++;
            }
        });
        // A null label and a null icon hide both views of the right button.
        new Toolbar(view, "Stations", back, new ToolbarButton((String) null, null));
        Button bLeft = view.findViewById(R.id.bLeft);
        ImageView bIconLeft = view.findViewById(R.id.bIconLeft);
        assertEquals("Stations", text(view, R.id.tvLabel));
        assertEquals("Back", bLeft.getText().toString());
        // The ImageView holds the very drawable given to the button.
        assertSame(back.getIcon(), bIconLeft.getDrawable());
        assertEquals(View.GONE, view.findViewById(R.id.bRight).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.bIconRight).getVisibility());

        // Label and icon share the one listener, so two clicks count 2.
        bLeft.performClick();
        bIconLeft.performClick();
        assertEquals(2, clicks[0]);

        // Touching either view dims both to half alpha; releasing restores full alpha.
        touch(bIconLeft, MotionEvent.ACTION_DOWN);
        assertEquals(0.5f, bLeft.getAlpha(), 0f);
        assertEquals(0.5f, bIconLeft.getAlpha(), 0f);
        touch(bIconLeft, MotionEvent.ACTION_UP);
        assertEquals(1f, bLeft.getAlpha(), 0f);
        assertEquals(1f, bIconLeft.getAlpha(), 0f);

        View plain = activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        // The label-only constructor hides the left button views as well.
        new Toolbar(plain, "Alarms");
        assertEquals(View.GONE, plain.findViewById(R.id.bLeft).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.bIconLeft).getVisibility());
    }

    @Test
    public void streamOverviewToolbarHighlightsTheClickedButtonBeforeItsListener() {
        View view = activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        final List<Integer> colorsSeen = new ArrayList<>();
        final int gold = activity.getColor(R.color.baseColorGold);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorsSeen.add(((Button) v).getCurrentTextColor());
            }
        };
        StreamOverviewToolbar toolbar = new StreamOverviewToolbar(activity, activity.getLayoutInflater(), view, null,
                "All", listener, "Favourites", listener);
        Button all = view.findViewById(R.id.button1);
        Button favourites = view.findViewById(R.id.button2);
        assertEquals("All", all.getText().toString());
        assertEquals("Favourites", favourites.getText().toString());

        // The listener reads gold, so the highlight is applied before it runs. The other button
        // turns white and the clicked one gets the selected background.
        favourites.performClick();
        assertEquals(List.of(gold), colorsSeen);
        assertEquals(Color.WHITE, all.getCurrentTextColor());
        assertEquals(R.drawable.toolbar_streamoverview_button_selected, shadowOf(favourites.getBackground()).getCreatedFromResId());

        // Selects the first button without a click: the colours swap, but no listener call is
        // recorded.
        toolbar.setActiveButton(true);
        assertEquals(gold, all.getCurrentTextColor());
        assertEquals(Color.WHITE, favourites.getCurrentTextColor());
        assertEquals(1, colorsSeen.size());
    }
}
