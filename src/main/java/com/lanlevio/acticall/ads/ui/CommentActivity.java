/*
 * Collects a reply (name, phone, email, message) to the ad passed in the launching intent and
 * hands it to the ad manager. The result comes back later as a broadcast rather than a return
 * value. The publish button runs sendAnswer, which shows the progress view and calls addComment.
 * The receiver, registered only between onStart and onStop, hides the progress view. On an empty
 * error map it opens the details screen for the same ad; otherwise it shows the errors in a toast.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.activities.ActicallFragmentActivity;

import java.util.HashMap;

public class CommentActivity extends ActicallFragmentActivity implements View.OnClickListener {
	public static final String AD_PARAM = "AD";
	private View loading;
	private Ad ad;
	private TextView title;
	private EditText name;
	private EditText phone;
	private EditText email;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_comment);
		loading = findViewById(R.id.progress);
		title = (TextView) findViewById(R.id.ad_comment_title);
		name = (EditText) findViewById(R.id.ad_comment_name);
		phone = (EditText) findViewById(R.id.ad_comment_phone);
		email = (EditText) findViewById(R.id.ad_comment_mail);
		message = (EditText) findViewById(R.id.ad_comment_content);
		findViewById(R.id.ad_create_publish).setOnClickListener(this);
		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey(AD_PARAM)) {
			// The ad is set only when the intent carries the AD extra; without it the field stays
			// null and sendAnswer passes null to addComment.
			ad = (Ad) args.getSerializable(AD_PARAM);
			title.setText(String.format(getString(R.string.ad_create_answer_ad), ad.getTitle()));
		}
	}

	private void sendAnswer() {
		loading.setVisibility(View.VISIBLE);

		Comment comment = new Comment();
		comment.setAuteur(name.getText().toString());
		comment.setPhone(phone.getText().toString());
		comment.setEmail(email.getText().toString());
		comment.setContent(message.getText().toString());

		// Nothing is returned here; the progress view stays visible until commentReceiver gets a
		// response or an error.
		DataManager.getInstance(getApplicationContext()).getAdManager().addComment(ad, comment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_create_publish:
			sendAnswer();
			break;
		default:
			break;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Pairs with the unregister in onStop, so responses broadcast while the activity is
		// stopped are not received here.
		registerReceiver(commentReceiver,
				AdsConstants.WebService.CommentAd.createIntentFilter());
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(commentReceiver);
	}

	private BroadcastReceiver commentReceiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {
		@Override
		public void onResponse(HashMap<String, String> errors) {
			loading.setVisibility(View.GONE);
			// A non-empty map is shown as an error toast; an empty map counts as success and
			// reopens the details of the same ad.
			if (!errors.isEmpty()) {
				showErrorToast(getApplicationContext(), errors);
			} else {
				Intent intent = new Intent(CommentActivity.this,
						AdDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AD_PARAM, ad);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

		@Override
		public void onError(WebserviceError error) {
			// Only the progress view is hidden on error; no message is shown to the user.
			loading.setVisibility(View.GONE);
		}
	};

}
