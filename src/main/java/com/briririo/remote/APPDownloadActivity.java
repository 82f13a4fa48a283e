/*
 * Shows a page for sharing the app: it paints the window background from IconResource and wires
 * three views to one click handler. onClick tells the views apart by reference. The back image
 * finishes the activity, while the two buttons build SMS and email intents that carry text from
 * string resources.
 */
package com.briririo.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.briririo.remote.resource.IconResource;

public class APPDownloadActivity extends Activity implements View.OnClickListener {
    private ImageView mBackIv;
    private Button mSmsShareBt;
    private Button mEmailShareBt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_download_page);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), 
				IconResource.getInstance().getResource(this, R.drawable.background)));
		findView();
    }

	private void findView() {
		mBackIv = (ImageView) findViewById(R.id.app_download_back_iv);
		mSmsShareBt = (Button) findViewById(R.id.app_download_sms_share_bt);
		mEmailShareBt = (Button) findViewById(R.id.app_download_email_share_bt);
		mBackIv.setOnClickListener(this);
		mSmsShareBt.setOnClickListener(this);
		mEmailShareBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackIv){
			finish();
		}else if (v == mSmsShareBt){
			// An empty smsto: address leaves the recipient for the user to choose, and the body
			// travels in the sms_body extra.
			Uri smsToUri = Uri.parse("smsto:");
			Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, smsToUri);
			sendIntent.putExtra("sms_body", getString(R.string.sms_share_content));
			sendIntent.setType("vnd.android-dir/mms-sms");
			// Each start is wrapped in a try, so a device with no app for the intent only logs the
			// failure and the page stays open.
			try {
				startActivityForResult(sendIntent, 1002);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (v == mEmailShareBt){
			Intent intent = new Intent(Intent.ACTION_SEND);  
			intent.setType("plain/text");  
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));  
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_share_content));  
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
