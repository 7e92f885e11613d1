/*
 * Hands off to a mail app and closes at once, so it leaves no screen of its own.
 */
package com.ixnerio.androidpmp.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixnerio.androidpmp.R;

/**
 * Opens the phone's mail composer, addressed to PMP's help address.
 */
public class FeedbackEmailPage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ACTION_SENDTO with a mailto: URI lets only mail apps answer.
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		startActivity(mail);
		finish();
	}
}
