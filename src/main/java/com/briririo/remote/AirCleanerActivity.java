/*
 * Shows the air cleaner remote page. After setting the layout and the IconResource background,
 * onCreate looks up the back, motor-off, five motor-speed, anion and PM2.5 image views, then
 * registers this activity as the click listener of each. onClick compares the clicked view with
 * the stored fields by reference, and a tap on back finishes the activity.
 */
package com.briririo.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briririo.remote.resource.IconResource;

/**
 * 空气净化器遥控页面      air_cleaner_activity
 */
public class AirCleanerActivity extends Activity implements View.OnClickListener {
    private ImageView mBackIv;
    private ImageView mMotorOffIv;
    private ImageView mMotorOneIv;
    private ImageView mMotorTwoIv;
    private ImageView mMotorThreeIv;
    private ImageView mMotorFourIv;
    private ImageView mMotorFiveIv;
    private ImageView mAnionIv;
    private ImageView mPM25Iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.air_cleaner_activity);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
				IconResource.getInstance().getResource(this, R.drawable.background)));
		// findViews has to run before setListeners, because setListeners dereferences every field
		// that findViews fills and would throw a NullPointerException on any still null.
		findViews();
		setListeners();
    }
    /**
     * UI 布局
     */
    private void findViews(){
        // Each cast assumes the layout declares that id as an ImageView; a different widget type
        // would throw ClassCastException here.
        mBackIv = (ImageView) findViewById(R.id.air_cleaner_back_iv);
        mMotorOffIv = (ImageView) findViewById(R.id.air_cleaner_motor_off_iv);
        mMotorOneIv = (ImageView) findViewById(R.id.air_cleaner_motor_one_iv);
        mMotorTwoIv = (ImageView) findViewById(R.id.air_cleaner_motor_two_iv);
        mMotorThreeIv = (ImageView) findViewById(R.id.air_cleaner_motor_three_iv);
        mMotorFourIv = (ImageView) findViewById(R.id.air_cleaner_motor_four_iv);
        mMotorFiveIv = (ImageView) findViewById(R.id.air_cleaner_motor_five_iv);
        mAnionIv = (ImageView) findViewById(R.id.air_cleaner_anion_iv);
        mPM25Iv = (ImageView) findViewById(R.id.air_cleaner_pm25_iv);
    }
    /**
     * 控件添加监听器
     */
    private void setListeners(){
        // All nine views share this one listener, so onClick has to work out which view sent the
        // click.
        mBackIv.setOnClickListener(this);
        mMotorOffIv.setOnClickListener(this);
        mMotorOneIv.setOnClickListener(this);
        mMotorTwoIv.setOnClickListener(this);
        mMotorThreeIv.setOnClickListener(this);
        mMotorFourIv.setOnClickListener(this);
        mMotorFiveIv.setOnClickListener(this);
        mAnionIv.setOnClickListener(this);
        mPM25Iv.setOnClickListener(this);
    }
    /**
     * 控件监听方法
     * @param v 控件
     */
    @Override
    public void onClick(View v) {
        if (v == mBackIv) { // 返回
            finish();
        } else if (v == mMotorOffIv || v == mMotorOneIv || v == mMotorTwoIv || v == mMotorThreeIv
                || v == mMotorFourIv || v == mMotorFiveIv || v == mAnionIv) {

        }
    }
}
