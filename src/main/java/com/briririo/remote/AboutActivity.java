/*
 * Shows the about page with the shared background bitmap from IconResource; its only interaction
 * is the back image, which onClick matches by reference and answers by finishing the activity.
 */
package com.briririo.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briririo.remote.resource.IconResource;

/**
 * 关于页面  about_page
 */
public class AboutActivity extends Activity implements View.OnClickListener {
    private ImageView mBackIv;  // 返回按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
				IconResource.getInstance().getResource(this, R.drawable.background)));
		initView();
    }

    /**
     * Must run after setContentView, because findViewById searches the layout inflated there.
     */
    private void initView(){
    	mBackIv = (ImageView) findViewById(R.id.about_back_iv);
    	mBackIv.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if (v == mBackIv) {
            finish();
        }
    }
}
