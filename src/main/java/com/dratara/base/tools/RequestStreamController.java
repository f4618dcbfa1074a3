/*
 * Handles a form where the user asks for a new station to be added. A click on the submit button
 * checks the name and country fields, and if both are filled it sends them with the device's
 * Android ID to the report endpoint through BedrRestClient. The server's JSON reply decides
 * between a success dialog, which also clears both fields, and an error dialog; network or HTTP
 * failures show the same error dialog. The constructor expects the given view to contain
 * etStation, etCountry and bSubmit.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestStreamController implements View.OnClickListener {

    private static String tag = RequestStreamController.class.getSimpleName();
    /**
     * Request path handed to BedrRestClient.get; it already carries an os query parameter, and the
     * form values are added to it as RequestParams.
     */
    private static String requestUrl = "report/requestNewStation?os=android";

    private Context context;
    private View view;

    private EditText stationNameInput;
    private EditText countryInput;
    private Button submitButton;

    public RequestStreamController(Context context, View view)
    {
        this.context = context;
        this.view = view;
        // findViewById returns null for a missing id, so a view without bSubmit makes the
        // setOnClickListener call below throw.
        stationNameInput = this.view.findViewById(R.id.etStation);
        countryInput = this.view.findViewById(R.id.etCountry);
        submitButton = this.view.findViewById(R.id.bSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        String stationName = stationNameInput.getText().toString();
        String country = countryInput.getText().toString();

        // some field empty => show error
        if(stationName.length() == 0 || country.length() == 0)
        {
            // The check uses length, so a field holding only spaces passes it.
            new SweetAlertDialog(context)
                    .setTitleText(context.getString(R.string.requestStreamController_submit_errortitle))
                    .setContentText(context.getString(R.string.requestStreamController_submit_error))
                    .show();
            // Returning here sends no request and leaves the entered text in place for the user to
            // complete.
            return;
        }

        // send request
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The values go as RequestParams, which the client encodes after it has decoded the URL, so
        // spaces, "&", "+" or "=" in user input cannot break the query string.
        RequestParams params = new RequestParams();
        // ANDROID_ID comes from Settings.Secure and goes with the request as device_id.
        params.put("device_id", androidId);
        params.put("name", stationName);
        params.put("country", country);
        BedrRestClient.get(requestUrl, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Only a reply whose type is success counts as accepted; a reply
                            // without a type key throws JSONException, which is only logged, so no
                            // dialog appears.
                            if ("success".equals(response.getString("type"))) {
                                new SweetAlertDialog(context)
                                        .setTitleText(context.getString(R.string.requestStreamController_submit_successtitle))
                                        .setContentText(context.getString(R.string.requestStreamController_submit_success))
                                        .show();
                                // The fields are cleared only after the server accepts the
                                // request, so on an error the user can resend without retyping.
                                stationNameInput.setText("");
                                countryInput.setText("");
                            } else {
                                new SweetAlertDialog(context)
                                        .setTitleText(context.getString(R.string.requestStreamController_submit_errortitle))
                                        .setContentText(context.getString(R.string.requestStreamController_submit_error2))
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(tag, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e(tag, "onFailure response: " + responseString);
                        new SweetAlertDialog(context)
                                .setTitleText(context.getString(R.string.requestStreamController_submit_errortitle))
                                .setContentText(context.getString(R.string.requestStreamController_submit_error2))
                                .show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A JSON error body is turned into text (String.valueOf gives "null" for a
                        // missing body), so both failure paths share one log line and one dialog.
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });
    }
}
