/*
 * Shows the FAQ layout over a window background taken from the shared IconResource bitmap, and
 * finishes itself when the back image is tapped.
 */
package com.briririo.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briririo.remote.resource.IconResource;

/**
 * 常见问题页面  faq_page
 */
public class FAQActivity extends Activity implements View.OnClickListener {
    private ImageView mBackIv;  // 返回按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_page);
        // The window background is set instead of the layout's, using the bitmap IconResource
        // returns for R.drawable.background in this context.
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
				IconResource.getInstance().getResource(this, R.drawable.background)));
    	mBackIv = (ImageView) findViewById(R.id.faq_back_iv);
    	mBackIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity: mBackIv is the only view this listener is registered on.
        if (v == mBackIv) {
            finish();
        }
    }
}
