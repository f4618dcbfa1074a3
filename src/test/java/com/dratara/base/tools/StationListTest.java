/*
 * Tests the station list and the screens around it against the local station server.
 * StreamListController loads pages of stations into a ListView, with a footer and an empty view,
 * and EndlessScrollListener decides when to ask for more. A clicked station opens
 * StreamDetailActivity for a result, which plays the stream until the user confirms, and the
 * footer's request form posts new station requests. The server's status endpoint supplies the
 * open-stream count and the recorded requests that several assertions compare before and after.
 */
package com.dratara.base.tools;

import static com.dratara.base.TestSupport.openStreams;
import static com.dratara.base.TestSupport.server;
import static com.dratara.base.TestSupport.status;
import static com.dratara.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.base.R;
import com.dratara.base.StreamDetailActivity;
import com.dratara.base.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    private Activity activity;
    private ListView listView;
    private TextView emptyView;
    private View footer;
    private StreamListController controller;

    @Before
    public void setUp() throws Exception {
        server();
        // The sleep-timer extra is set to true here. The detail test later turns it off on the
        // intent it receives, to check that the spinner is hidden.
        activity = Robolectric.buildActivity(Activity.class, new Intent()
                .putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, true)).setup().get();
        listView = new ListView(activity);
        emptyView = new TextView(activity);
        footer = activity.getLayoutInflater().inflate(R.layout.listfooter_requeststream, null);
        SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(activity);
        swipeRefreshLayout.addView(listView);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(emptyView);
        layout.addView(swipeRefreshLayout);
        // The list sits inside a SwipeRefreshLayout and is attached as the content view, so the
        // list lays out and scroll events reach the controller.
        activity.setContentView(layout);
        controller = new StreamListController(activity, listView, emptyView, footer, swipeRefreshLayout, "streams?search=");
    }

    private StreamsAdapter adapter() {
        // The footer makes the ListView wrap the adapter in a HeaderViewListAdapter, so the
        // station adapter has to be unwrapped first.
        return (StreamsAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }

    private boolean shows(int count) {
        // The type check keeps waitFor from failing with a cast error while the controller has not
        // yet set its adapter.
        return listView.getAdapter() instanceof android.widget.HeaderViewListAdapter && adapter().getItemsCount() == count;
    }

    private void scrollToEnd() {
        listView.setSelection(listView.getCount() - 1);
        // Idling the looper lets the scroll callback run, and that callback asks for the next
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesFollowEachOtherWithoutGapsUpToTheTotalAndRefreshStartsAgain() throws Exception {
        controller.fetchStreams();
        assertEquals(activity.getString(R.string.selectStreamOverviewActivity_loading), emptyView.getText().toString());
        // The first page holds 20 stations. Scrolling loads 20 more, and then the last 5 of the 45
        // in all.
        waitFor(() -> shows(20));

        scrollToEnd();
        waitFor(() -> shows(40));
        scrollToEnd();
        waitFor(() -> shows(45));
        scrollToEnd();
        // After the total is reached, a further scroll must not grow the list. The pause gives an
        // unwanted request time to land before the check.
        Thread.sleep(500);
        waitFor(() -> shows(45));
        for (int i = 0; i < 45; i++) {
            // IDs 1 to 45 in order show that no page was skipped or repeated.
            assertEquals(i + 1, adapter().getItem(i).getInt("id"));
        }
        assertEquals(View.GONE, footer.findViewById(R.id.tvNoResults).getVisibility());

        controller.onRefresh();
        // Refresh empties the adapter straight away, before the first page is fetched again.
        assertEquals(0, adapter().getItemsCount());
        waitFor(() -> shows(20));
    }

    @Test
    public void emptyResultShowsNoResultsAndFailureShowsTheErrorText() throws Exception {
        controller.changeUrl("streams?search=nothing-like-this");
        controller.fetchStreams();
        waitFor(() -> footer.findViewById(R.id.tvNoResults).getVisibility() == View.VISIBLE);
        // An empty result is shown in the footer, while the empty view is hidden.
        assertEquals(View.GONE, emptyView.getVisibility());

        String error = activity.getString(R.string.selectStreamOverviewActivity_loading_error);
        // The first URL answers with a JSON error and the second with plain text. Both must end in
        // the same loading-error text in the empty view.
        for (String jsonThenPlainTextError : new String[]{"unknown?x=1", "streams?limit=x"}) {
            controller.changeUrl(jsonThenPlainTextError);
            controller.fetchStreams();
            waitFor(() -> error.equals(emptyView.getText().toString()));
            assertEquals(View.VISIBLE, emptyView.getVisibility());
        }
    }

    @Test
    public void clickedStationOpensItsDetailsWhichPlayItAndConfirmReturnsIt() throws Exception {
        controller.fetchStreams();
        waitFor(() -> shows(20));
        View row = listView.getAdapter().getView(2, null, listView);
        // Position 2 is the third row, so the station opened is "Station 03".
        listView.performItemClick(row, 2, 2);

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StreamListController.REQUEST_CONFIRM_STREAM, opened.requestCode);
        JSONObject stream = new JSONObject(opened.intent.getStringExtra("stream"));
        assertEquals("Station 03", stream.getString("title"));

        // The detail activity plays the stream, so a real service has to be bound. The server's
        // stream count is then expected to rise by one.
        TestSupport.bindPlayerService();
        int streams = openStreams();
        StreamDetailActivity detail = Robolectric.buildActivity(StreamDetailActivity.class, opened.intent).setup().get();
        assertEquals("Station 03", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals(stream.getString("country"), ((TextView) detail.findViewById(R.id.tvCountry)).getText().toString());
        waitFor(() -> openStreams() == streams + 1);

        detail.findViewById(R.id.bConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(opened.intent.getStringExtra("stream"), shadowOf(detail).getResultIntent().getStringExtra("stream"));
        // The sleep-timer spinner is shown, so its default of 15 minutes is returned with the
        // stream. Confirming also stops playback, as the next wait shows.
        assertEquals(15, shadowOf(detail).getResultIntent().getIntExtra("sleeptimerMinutes", 0));
        waitFor(() -> openStreams() == streams);

        opened.intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false);
        detail = Robolectric.buildActivity(StreamDetailActivity.class, opened.intent).setup().get();
        assertEquals(View.GONE, detail.findViewById(R.id.spSleeptimer).getVisibility());
        detail.findViewById(R.id.bConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the spinner hidden, the result carries no sleep-timer minutes at all.
        assertFalse(shadowOf(detail).getResultIntent().hasExtra("sleeptimerMinutes"));
    }

    @Test
    public void scrollListenerAsksForTheNextPageNearTheEndOnceLoadingEnds() {
        final java.util.List<String> asked = new java.util.ArrayList<>();
        final boolean[] loads = {false};
        EndlessScrollListener listener = new EndlessScrollListener(2, 1) {
            @Override
            public boolean onLoadMore(int page, int totalItemCount) {
                asked.add(page + "/" + totalItemCount);
                return loads[0];
            }
        };
        // With 10 items, a first visible position of 0 and 5 rows on screen are not near enough to
        // the end to ask for more.
        listener.onScroll(null, 0, 5, 10);
        assertTrue(asked.isEmpty());
        listener.onScroll(null, 3, 5, 10);
        listener.onScroll(null, 3, 5, 10);
        // While onLoadMore returns false, nothing is treated as loading, so each scroll near the
        // end asks again.
        assertEquals(java.util.List.of("3/10", "3/10"), asked);

        loads[0] = true;
        listener.onScroll(null, 3, 5, 10);
        listener.onScroll(null, 3, 5, 10);
        // Once onLoadMore returns true, the listener waits: the same total does not ask a second
        // time.
        assertEquals(3, asked.size());
        listener.onScroll(null, 13, 5, 20);
        // The total grew to 20, so loading is over, and the next scroll near the end asks for the
        // following page, 4.
        assertEquals("4/20", asked.get(3));

        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 3, 5, 10);
        // A total of 0 below the earlier count resets the listener, so it asks for page 3 again.
        assertEquals("3/10", asked.get(4));
    }

    private String dialogText(int id) {
        // Reads the text of a view in the most recently shown dialog, using ids from the
        // SweetAlert library.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void requestFormAsksForBothFieldsSendsAndReportsTheAnswer() throws Exception {
        EditText station = footer.findViewById(R.id.etStation);
        EditText country = footer.findViewById(R.id.etCountry);
        View submit = footer.findViewById(R.id.bSubmit);
        int requests = status().getJSONArray("requests").length();

        station.setText("Rock+Pop 24/7");
        submit.performClick();
        // With the country empty, the form shows its own error without sending anything. The
        // server's request count stays the same after the pause below.
        assertEquals(activity.getString(R.string.requestStreamController_submit_error),
                dialogText(cn.pedant.SweetAlert.R.id.content_text));
        Thread.sleep(300);
        assertEquals(requests, status().getJSONArray("requests").length());

        country.setText("Trinidad & Tobago");
        submit.performClick();
        String success = activity.getString(R.string.requestStreamController_submit_successtitle);
        waitFor(() -> success.equals(dialogText(cn.pedant.SweetAlert.R.id.title_text)));
        assertEquals("", station.getText().toString());
        assertEquals("", country.getText().toString());
        JSONObject sent = status().getJSONArray("requests").getJSONObject(requests);
        assertEquals("Rock+Pop 24/7", sent.getString("name"));
        // The name and country arrive exactly as typed, so "+", "/" and "&" must survive the
        // request's encoding.
        assertEquals("Trinidad & Tobago", sent.getString("country"));

        // A station made only of spaces gets past the form's own check, so it is the server's
        // refusal that produces the answer.
        station.setText("   ");
        country.setText("Italy");
        String api = System.getProperty("bedr.api.url");
        try {
            for (String refusingThenUnreachable : new String[]{api, "http://127.0.0.1:1/api/"}) {
                // The request target is read from bedr.api.url at each click, which lets the loop
                // switch between the real server and a port with nothing listening.
                System.setProperty("bedr.api.url", refusingThenUnreachable);
                Dialog before = ShadowDialog.getLatestDialog();
                submit.performClick();
                // Waiting for a new dialog instance, rather than for specific text, tells this
                // answer apart from the one shown before.
                waitFor(() -> ShadowDialog.getLatestDialog() != before);
                assertEquals(activity.getString(R.string.requestStreamController_submit_error2),
                        dialogText(cn.pedant.SweetAlert.R.id.content_text));
            }
        } finally {
            // The property is restored even when an assertion fails, so later tests still reach
            // the server.
            System.setProperty("bedr.api.url", api);
        }
        // After a failed send the form keeps what was typed, unlike after the successful send
        // above.
        assertEquals("   ", station.getText().toString());
    }
}
