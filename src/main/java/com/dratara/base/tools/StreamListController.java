/*
 * Fills a ListView with stations fetched page by page from a JSON API and reacts to taps,
 * pull-to-refresh and scrolling. fetchStreams or a refresh starts at offset 0 and replaces the
 * adapter. After the first page arrives, the endless scroll listener asks for further pages by
 * offset until the adapter holds totalResults items. This object is the response handler for every
 * request, so the start field set before each request tells onSuccess whether to replace or
 * append. The footer, which holds the request-a-station form, is removed while a request runs and
 * added back after a successful reply.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.base.R;
import com.dratara.base.StreamDetailActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamListController extends JsonHttpResponseHandler
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    // VARIABLES
    // =========

    // constants
    private static int pageSize = 20;
    /**
     * Request code passed to startActivityForResult when a stream's detail screen is opened.
     */
    public static final int REQUEST_CONFIRM_STREAM = 1;

    // variables
    private Activity activity;
    private ListView listView;
    private TextView emptyView;
    private View footerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Base query URL; it must already contain a query string, since loadStreams appends its
     * parameters with an ampersand.
     */
    private String url;
    /**
     * Offset of the page last requested; 0 marks an initial load for onSuccess.
     */
    private int start = 0;
    /**
     * Total count the server reports with the first page; customLoadMoreDataFromApi stops
     * requesting once the adapter holds this many items.
     */
    private int totalResults = 0;
    private RequestStreamController requestStreamController;


    // objects
    private Toast loadingToast;
    private StreamsAdapter streamsAdapter;
    /**
     * The page number passed here is only logged; customLoadMoreDataFromApi takes the offset from
     * the adapter's item count instead.
     */
    private EndlessScrollListener endlessScrollListener = new EndlessScrollListener() {
        @Override
        public boolean onLoadMore(int page, int totalItemsCount) {
            customLoadMoreDataFromApi(page);
            return true;
        }
    };


    // CONSTRUCTORS
    // ============
    public StreamListController(Activity activity, ListView listView, TextView emptyElement, View footerView,
                                SwipeRefreshLayout swipeRefreshLayout, String url) {
        this.activity = activity;
        this.listView = listView;
        this.emptyView = emptyElement;
        this.footerView = footerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.url = url;

        this.setup();
    }

    private void setup() {
        this.listView.setEmptyView(this.emptyView);
        // RequestStreamController binds the form fields and the submit button inside the footer
        // once, here.
        this.requestStreamController = new RequestStreamController(this.activity, this.footerView);

        this.listView.setOnItemClickListener(this);

        this.swipeRefreshLayout.setOnRefreshListener(this);
    }


    // PUBLIC METHODS
    // ==============
    public void changeUrl(String url)
    {
        // Only stores the URL; nothing is loaded for it until fetchStreams is called.
        this.url = url;
    }

    public void fetchStreams() {
        this.loadStreams(0);
    }


    // PRIVATE METHODS
    // ===============
    private void loadStreams(int start) {
        this.start = start;

        if (start == 0) { // it is the initial load
            this.emptyView.setText(activity.getString(R.string.selectStreamOverviewActivity_loading));
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setEmptyView(this.emptyView);
            // A fresh empty adapter drops the old rows at once, so the loading text in the empty
            // view shows while the reply is pending.
            this.streamsAdapter = new StreamsAdapter(activity, new ArrayList<JSONObject>());
            this.listView.setAdapter(this.streamsAdapter);
        }

        // remove footer to avoid that it is showing until response is loaded
        if (this.footerView != null) {
            this.listView.removeFooterView(footerView);
        }

        // load streams
        BedrRestClient.get(this.url + "&start=" + start + "&limit=" + pageSize,
                null, this);
    }

    // stream/station clicked
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag is the JSON object that StreamsAdapter.getView stored on it, passed on to
        // the detail screen as a string extra.
        JSONObject selItem = (JSONObject)view.getTag();
        Intent intent = new Intent(activity, StreamDetailActivity.class);
        intent.putExtra("stream", selItem.toString());
        // Both flags are copied from the intent that started this activity, defaulting to false.
        intent.putExtra("playThroughSpeaker",
                activity.getIntent().getBooleanExtra("playThroughSpeaker", false));
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,
                activity.getIntent().getBooleanExtra(
                        StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        activity.startActivityForResult(intent, REQUEST_CONFIRM_STREAM);
        // Called right after starting the activity so that this transition uses the given
        // animations.
        activity.overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (loadingToast != null) {
            loadingToast.cancel();
        }
        if (activity == null) { // do not proceed if activity no longer exists
            return;
        }

        try {
            // A reply of any other type changes nothing, and the footer stays removed.
            if ("success".equals(response.getString("type"))) {
                // convert JSONArray into ArrayList
                JSONArray jsonArray = response.getJSONObject("params").getJSONArray("streams");
                ArrayList<JSONObject> streams = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    streams.add(jsonArray.getJSONObject(i));
                }

                // update stream view adapter
                if (start == 0) { // it is the initial load
                    // The total is read only from the first page; later pages keep this value.
                    totalResults = response.getJSONObject("params").getInt("results");

                    // show empty view or not?
                    TextView tvNoResults = this.footerView.findViewById(R.id.tvNoResults);
                    // With no results the loading empty view is hidden and detached, and the
                    // footer's tvNoResults message takes its place, so the request form in the
                    // footer still appears.
                    if (streams.size() == 0) {
                        this.emptyView.setVisibility(View.GONE);
                        this.listView.setEmptyView(null);
                        tvNoResults.setVisibility(View.VISIBLE);
                    }
                    else {
                        tvNoResults.setVisibility(View.GONE);
                    }

                    // set adapter
                    this.streamsAdapter = new StreamsAdapter(activity, streams);
                    this.listView.setAdapter(streamsAdapter);
                    // The scroll listener is attached only after the first page, so scrolling
                    // cannot request more pages before totalResults is known.
                    this.attachScrollListener();
                }
                else {
                    this.streamsAdapter.addAll(streams);
                }

                // add footer
                this.listView.addFooterView(this.footerView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (loadingToast != null) {
            loadingToast.cancel();
        }
        if (activity == null) { // do not proceed if activity no longer exists
            return;
        }

        this.emptyView.setText(activity.getString(R.string.selectStreamOverviewActivity_loading_error));
        this.emptyView.setVisibility(View.VISIBLE);
        this.listView.setEmptyView(this.emptyView);
        ArrayList<JSONObject> emptyItems = new ArrayList<>();
        this.streamsAdapter = new StreamsAdapter(activity,emptyItems);
        this.listView.setAdapter(streamsAdapter);
        // Resetting start makes the next reply count as a first page.
        this.start = 0;

        // remove footer
        if (this.footerView != null) {
            this.listView.removeFooterView(this.footerView);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A text body or a missing body is handled like a JSON error, through the other onFailure.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    private void attachScrollListener() {
        this.listView.setOnScrollListener(this.endlessScrollListener);
    }

    public void customLoadMoreDataFromApi(int offset) {
        // Example: with 40 rows loaded and totalResults 55, start becomes 40 and the request asks
        // for up to 20 more; once 55 rows are in, nothing more is requested.
        if (this.streamsAdapter.getItemsCount() < this.totalResults) {
            this.start = this.streamsAdapter.getItemsCount();
            Log.d("radioalarm", "load more: offset: " + offset + " start: " + this.start
                    + " in list: " + this.streamsAdapter.getItemsCount() + " results: "
                    + this.totalResults);
            if (this.loadingToast != null) {
                this.loadingToast.cancel();
            }
            this.loadingToast = Toast.makeText(this.activity,
                    activity.getString(R.string.selectStreamOverviewActivity_fetching), Toast.LENGTH_LONG);
            this.loadingToast.show();

            this.loadStreams(this.start);
        }
    }

    @Override
    public void onRefresh() {
        this.fetchStreams();
        // The refresh spinner is turned off at once, while the request started by fetchStreams
        // completes later.
        swipeRefreshLayout.setRefreshing(false);
    }
}
