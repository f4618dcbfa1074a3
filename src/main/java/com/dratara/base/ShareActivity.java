/*
 * Builds a plain-text ACTION_SEND intent with the app's share text and opens the system chooser.
 * It then finishes at once, so no screen of its own stays behind.
 */
package com.dratara.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Offers the app for sharing through the system's chooser, then closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareActivity_text));
        startActivity(Intent.createChooser(intent, getString(R.string.shareActivity_title)));
        finish();
    }
}
