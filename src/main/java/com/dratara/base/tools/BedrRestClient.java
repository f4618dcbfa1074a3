package com.dratara.base.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class BedrRestClient {
	
	/**
	 * One shared client serves all requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * relativeUrl is appended after the trailing slash as given, without any encoding. The system
     * property "bedr.api.url" points the client at another server.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("bedr.api.url", "https://api.wakeup-stream.example/api/") + relativeUrl;
    }
	
}
