/*
 * Welcome screen that opens ProductActivity and finishes after five seconds. Tapping any of the
 * six language images makes the jump at once. The Chinese and English images first set the app
 * locale, and the other images jump without changing it. mJumpTimer links the timed jump and the
 * tap path, and each path cancels it so only one of them starts ProductActivity.
 */
package com.briririo.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briririo.remote.coverflow.ImageAdapter;
import com.briririo.remote.resource.IconResource;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomActivity extends Activity implements View.OnClickListener {
	
	private Timer mJumpTimer;
	private ImageView mChineseIv;
	private ImageView mEnglishIv;
	private ImageView mGerman;
	private ImageView mFrancaise;
	private ImageView mEspanola;
	private ImageView mItaliana;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page);
		ImageAdapter.getInstance(WelcomActivity.this);
		findView();
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), IconResource.getInstance().getResource(WelcomActivity.this, R.drawable.background)));
		mJumpTimer = new Timer();
		// The TimerTask runs once on the Timer's own thread after 5 * 1000 ms. It starts
		// ProductActivity from there and then cancels the timer so its thread ends.
		mJumpTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				WelcomActivity.this.startActivity(new Intent(WelcomActivity.this, ProductActivity.class));
				WelcomActivity.this.finish();
				if (mJumpTimer != null) {
					mJumpTimer.cancel();
					mJumpTimer.purge();
				}
			}
		}, 5 * 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the page before the five seconds (back) stops the timed jump.
		mJumpTimer.cancel();
	}
	
	private void findView() {
		mChineseIv = (ImageView)findViewById(R.id.welcome_chinese_iv);
		mEnglishIv = (ImageView)findViewById(R.id.welcome_english_iv);
		mGerman = (ImageView)findViewById(R.id.welcome_german_iv);
		mFrancaise = (ImageView)findViewById(R.id.welcome_francaise_iv);
		mEspanola = (ImageView)findViewById(R.id.welcome_espanola_iv);
		mItaliana = (ImageView)findViewById(R.id.welcome_italiana_iv);
		mChineseIv.setOnClickListener(this);
		mEnglishIv.setOnClickListener(this);
		mGerman.setOnClickListener(this);
		mFrancaise.setOnClickListener(this);
		mEspanola.setOnClickListener(this);
		mItaliana.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mChineseIv) {
			setLanguage(Locale.SIMPLIFIED_CHINESE);
		} else if (v == mEnglishIv) {
			setLanguage(Locale.ENGLISH);
		} else if (v == mGerman) {
			
		} else if (v == mFrancaise) {
			
		} else if (v == mEspanola) {
			
		}
		// mJumpTimer is set in onCreate, so every tap reaches this block. Cancelling first keeps
		// the pending timed jump from starting a second ProductActivity.
		if (mJumpTimer != null) {
			mJumpTimer.cancel();
			mJumpTimer.purge();
			startActivity(new Intent(WelcomActivity.this, ProductActivity.class));
			WelcomActivity.this.finish();
		}
		
	}
	
	private void setLanguage(Locale locale) {
		// Sets the JVM default locale and pushes a fresh Configuration holding only this locale
		// into the base context's resources. Strings resolved through those resources afterwards
		// use the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		WelcomActivity.this.getBaseContext().getResources().updateConfiguration(config, null);
	}

}
