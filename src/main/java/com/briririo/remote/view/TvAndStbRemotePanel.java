/*
 * Builds and runs an on-screen remote for a TV and set-top box. It loads the learned key records
 * of one device and remote into mKeyList and paints each key as studied or unstudied from them. A
 * tap on a studied key sends its stored code over the LAN or WAN connection chosen by
 * Config.IS_LAN_CONNECTED. A tap on an unstudied key starts a study task; its result is written
 * through KeyRecordManager and the panel is repainted. Long presses open restudy or delete
 * dialogs, and the direction ring is one touch target that onTouch maps to segment tags, timing
 * long presses with a polling Timer.
 */
package com.briririo.remote.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.CombinationKeyStudyActivity;
import com.briririo.remote.R;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.LanConnection.SendMessageCallback;
import com.briririo.remote.connection.LanConnection.StudyTaskCallback;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.connection.WanConnection.WriteMessageCallback;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.Tools;
import com.briririo.remote.view.KeyLongClickedChoiceDialog.ChoiceCallback;
import com.briririo.remote.view.KeyTypeChoiceDialog.KeyTypeCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 電視机和电视机顶盒的遥控
 * 
 */
@SuppressLint("NewApi")
public class TvAndStbRemotePanel implements OnClickListener, RemotePanel, OnTouchListener, OnLongClickListener {
	/**
	 * Activity that owns the panel. It inflates the layout, loads bitmaps and strings, shows
	 * toasts and dialogs, posts callback work to the UI thread with runOnUiThread and starts the
	 * combination study activity for a result.
	 */
	private Activity mContext;
	/**
	 * mDeviceID and mRemoteID together select which key records are loaded, studied, updated and
	 * deleted, and every placeholder KeyItem handed to a study task carries both.
	 */
	private String mDeviceID;
	private String mRemoteID;
	/**
	 * Label written into mNameTv by initView; a null name leaves the layout's own text in place.
	 */
	private String mName;
	/**
	 * Inner panel layout returned by getView; every other view is looked up inside it.
	 */
	private LinearLayout mView;

	// view
	private TextView mNameTv;
	/**
	 * Key images: a press swaps in a _sel bitmap, and release puts back the study or unstudy
	 * bitmap according to mKeyList.
	 */
	private ImageView mPowerIv;
	private ImageView mMuteIv;
	private ImageView mVolAddIv;
	private ImageView mVolReduceIv;
	private ImageView mChannelAddIv;
	private ImageView mChannelReduceIv;
	/**
	 * The four arrow images only display ring state and get no listeners, because every touch on
	 * the ring arrives through mCentreIv and annulusTouch picks the segment.
	 */
	private ImageView mUpIv;
	private ImageView mDownIv;
	private ImageView mLeftIv;
	private ImageView mRightIv;
	/**
	 * mCentreIv spans the whole direction ring and has a touch listener but no click or long-click
	 * listener, so onTouch alone turns its touches into sends, studies and long-press dialogs.
	 */
	private ImageView mCentreIv;
	private ImageView mAvTvIv;
	private ImageView mHomeIv;
	private ImageView mBackIv;
	/**
	 * Backgrounds of the six custom keys; the TextViews on top receive the taps, and studied state
	 * shows in the text colour, not in these images.
	 */
	private ImageView mCustom1Iv;
	private ImageView mCustom2Iv;
	private ImageView mCustom3Iv;
	private ImageView mCustom4Iv;
	private ImageView mCustom5Iv;
	private ImageView mCustom6Iv;
	/**
	 * Custom key labels, tags 15 to 20 in order; their text is the stored key name or the default
	 * custom string.
	 */
	private TextView mCustom1Tv;
	private TextView mCustom2Tv;
	private TextView mCustom3Tv;
	private TextView mCustom4Tv;
	private TextView mCustom5Tv;
	private TextView mCustom6Tv;
	/**
	 * Digit labels that take the input; tags 21 to 29 stand for digits 1 to 9 and tag 30 for digit
	 * 0, the mapping initView and initSingleView use.
	 */
	private TextView mKeyNum0Tv;
	private TextView mKeyNum1Tv;
	private TextView mKeyNum2Tv;
	private TextView mKeyNum3Tv;
	private TextView mKeyNum4Tv;
	private TextView mKeyNum5Tv;
	private TextView mKeyNum6Tv;
	private TextView mKeyNum7Tv;
	private TextView mKeyNum8Tv;
	private TextView mKeyNum9Tv;
	/**
	 * Bitmaps painted behind the digit labels; only their images are set, and they get no
	 * listeners.
	 */
	private Button mKeyNum0Bt;
	private ImageView mKeyNum1Iv;
	private ImageView mKeyNum2Iv;
	private ImageView mKeyNum3Iv;
	private ImageView mKeyNum4Iv;
	private ImageView mKeyNum5Iv;
	private ImageView mKeyNum6Iv;
	private ImageView mKeyNum7Iv;
	private ImageView mKeyNum8Iv;
	private ImageView mKeyNum9Iv;
	/**
	 * Static captions beside the volume and channel pairs, set once in initView with no studied
	 * state.
	 */
	private ImageView mVolIv;
	private ImageView mChannelIv;

	/**
	 * Records for this device and remote, rebuilt from the database by initKeyList. A key counts
	 * as studied when a row with its tag has a non-null keyCode1; the lookups differ on whether
	 * they stop at the first row with the tag or at the first studied row.
	 */
	private List<KeyItem> mKeyList;

	// 圓環
	private final long mLongClickThreshold = 1000;
	/**
	 * Polls every 100 ms while the ring is held and fires dirKeyLongClick once the hold reaches
	 * mLongClickThreshold, 1000 ms. A new Timer is made for every press because a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	private Timer mDirKeyTouchTimer;
	/**
	 * SystemClock.elapsedRealtime at the ring press; the timer subtracts it from the current
	 * elapsed time, so wall-clock changes do not stretch or shorten the hold.
	 */
	private long mDirKeyTouchTime = 0;
	/**
	 * Tag of the ring segment last hit by annulusTouch. Release does not clear it; a later touch
	 * that hits no segment sets it to null.
	 */
	private String mDirTouchTag;
	/**
	 * Written on the UI thread in onTouch and read and written on the timer thread; the release
	 * and the timer's check hold the panel's lock, so only one of them acts on a press.
	 * mIsDirKeyLongTouch is the flag that tells ACTION_UP to skip the short click.
	 */
	private boolean mIsDirKeyTouch = false;
	/**
	 * Reset to false on every ring press, so a long press that came before cannot suppress the
	 * next short click.
	 */
	private boolean mIsDirKeyLongTouch = false;

	// dialog
	private StudyDialog mStudyDialog;
	
	// timer
	private Timer mTimer;

	/**
	 * Stores the identifiers and creates the empty list, then binds views before initView;
	 * initView loads the records and paints into those views, so reversing the two calls would
	 * write into null fields.
	 */
	public TvAndStbRemotePanel(Activity context, String deviceID, String remoteID, String name) {
		super();
		this.mContext = context;
		this.mDeviceID = deviceID;
		this.mRemoteID = remoteID;
		this.mName = name;
		this.mKeyList = new ArrayList<KeyItem>();

		findView();
		initView();
	}

	private void findView() {
		// Inflates with no parent and keeps only the inner panel layout as mView, so getView hands
		// out that inner view rather than the inflated root.
		mView = (LinearLayout) View.inflate(mContext, R.layout.tv_and_stb_view, null).findViewById(R.id.tv_and_stb_remote_panel);
		mNameTv = (TextView) mView.findViewById(R.id.tv_stb_name_tv);
		mPowerIv = (ImageView) mView.findViewById(R.id.tv_power_iv);
		mMuteIv = (ImageView) mView.findViewById(R.id.tv_mute_iv);
		mVolAddIv = (ImageView) mView.findViewById(R.id.tv_vol_add_iv);
		mVolReduceIv = (ImageView) mView.findViewById(R.id.tv_vol_reduce_iv);
		mChannelAddIv = (ImageView) mView.findViewById(R.id.tv_channel_add_iv);
		mChannelReduceIv = (ImageView) mView.findViewById(R.id.tv_channel_reduce_iv);
		mUpIv = (ImageView) mView.findViewById(R.id.tv_dir_up_iv);
		mDownIv = (ImageView) mView.findViewById(R.id.tv_dir_down_iv);
		mLeftIv = (ImageView) mView.findViewById(R.id.tv_dir_left_iv);
		mRightIv = (ImageView) mView.findViewById(R.id.tv_dir_right_iv);
		mCentreIv = (ImageView) mView.findViewById(R.id.tv_dir_centre_iv);
		mAvTvIv = (ImageView) mView.findViewById(R.id.tv_av_tv_iv);
		mHomeIv = (ImageView) mView.findViewById(R.id.tv_home_iv);
		mBackIv = (ImageView) mView.findViewById(R.id.tv_back_iv);
		mCustom1Iv = (ImageView) mView.findViewById(R.id.tv_custom1_iv);
		mCustom2Iv = (ImageView) mView.findViewById(R.id.tv_custom2_iv);
		mCustom3Iv = (ImageView) mView.findViewById(R.id.tv_custom3_iv);
		mCustom4Iv = (ImageView) mView.findViewById(R.id.tv_custom4_iv);
		mCustom5Iv = (ImageView) mView.findViewById(R.id.tv_custom5_iv);
		mCustom6Iv = (ImageView) mView.findViewById(R.id.tv_custom6_iv);
		mCustom1Tv = (TextView) mView.findViewById(R.id.tv_custom1_tv);
		mCustom2Tv = (TextView) mView.findViewById(R.id.tv_custom2_tv);
		mCustom3Tv = (TextView) mView.findViewById(R.id.tv_custom3_tv);
		mCustom4Tv = (TextView) mView.findViewById(R.id.tv_custom4_tv);
		mCustom5Tv = (TextView) mView.findViewById(R.id.tv_custom5_tv);
		mCustom6Tv = (TextView) mView.findViewById(R.id.tv_custom6_tv);
		mKeyNum1Tv = (TextView) mView.findViewById(R.id.tv_num1_tv);
		mKeyNum2Tv = (TextView) mView.findViewById(R.id.tv_num2_tv);
		mKeyNum3Tv = (TextView) mView.findViewById(R.id.tv_num3_tv);
		mKeyNum4Tv = (TextView) mView.findViewById(R.id.tv_num4_tv);
		mKeyNum5Tv = (TextView) mView.findViewById(R.id.tv_num5_tv);
		mKeyNum6Tv = (TextView) mView.findViewById(R.id.tv_num6_tv);
		mKeyNum7Tv = (TextView) mView.findViewById(R.id.tv_num7_tv);
		mKeyNum8Tv = (TextView) mView.findViewById(R.id.tv_num8_tv);
		mKeyNum9Tv = (TextView) mView.findViewById(R.id.tv_num9_tv);
		mKeyNum0Tv = (TextView) mView.findViewById(R.id.tv_num0_tv);
		mKeyNum0Bt = (Button) mView.findViewById(R.id.tv_num0_bt);
		mKeyNum1Iv = (ImageView) mView.findViewById(R.id.tv_num1_iv);
		mKeyNum2Iv = (ImageView) mView.findViewById(R.id.tv_num2_iv);
		mKeyNum3Iv = (ImageView) mView.findViewById(R.id.tv_num3_iv);
		mKeyNum4Iv = (ImageView) mView.findViewById(R.id.tv_num4_iv);
		mKeyNum5Iv = (ImageView) mView.findViewById(R.id.tv_num5_iv);
		mKeyNum6Iv = (ImageView) mView.findViewById(R.id.tv_num6_iv);
		mKeyNum7Iv = (ImageView) mView.findViewById(R.id.tv_num7_iv);
		mKeyNum8Iv = (ImageView) mView.findViewById(R.id.tv_num8_iv);
		mKeyNum9Iv = (ImageView) mView.findViewById(R.id.tv_num9_iv);
		mVolIv = (ImageView) mView.findViewById(R.id.tv_vol_iv);
		mChannelIv = (ImageView) mView.findViewById(R.id.tv_channel_iv);

		// Plain keys, custom labels and digit labels share this object as click, long-click and
		// touch listener. The handlers find the key by the view's tag, so each view's tag must
		// equal the tag stored in its key record.
		mPowerIv.setOnClickListener(this);
		mMuteIv.setOnClickListener(this);
		mVolAddIv.setOnClickListener(this);
		mVolReduceIv.setOnClickListener(this);
		mChannelAddIv.setOnClickListener(this);
		mChannelReduceIv.setOnClickListener(this);

		mAvTvIv.setOnClickListener(this);
		mHomeIv.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mCustom1Tv.setOnClickListener(this);
		mCustom2Tv.setOnClickListener(this);
		mCustom3Tv.setOnClickListener(this);
		mCustom4Tv.setOnClickListener(this);
		mCustom5Tv.setOnClickListener(this);
		mCustom6Tv.setOnClickListener(this);
		mKeyNum0Tv.setOnClickListener(this);
		mKeyNum1Tv.setOnClickListener(this);
		mKeyNum2Tv.setOnClickListener(this);
		mKeyNum3Tv.setOnClickListener(this);
		mKeyNum4Tv.setOnClickListener(this);
		mKeyNum5Tv.setOnClickListener(this);
		mKeyNum6Tv.setOnClickListener(this);
		mKeyNum7Tv.setOnClickListener(this);
		mKeyNum8Tv.setOnClickListener(this);
		mKeyNum9Tv.setOnClickListener(this);
		
		mPowerIv.setOnLongClickListener(this);
		mMuteIv.setOnLongClickListener(this);
		mVolAddIv.setOnLongClickListener(this);
		mVolReduceIv.setOnLongClickListener(this);
		mChannelAddIv.setOnLongClickListener(this);
		mChannelReduceIv.setOnLongClickListener(this);
		mAvTvIv.setOnLongClickListener(this);
		mHomeIv.setOnLongClickListener(this);
		mBackIv.setOnLongClickListener(this);
		mCustom1Tv.setOnLongClickListener(this);
		mCustom2Tv.setOnLongClickListener(this);
		mCustom3Tv.setOnLongClickListener(this);
		mCustom4Tv.setOnLongClickListener(this);
		mCustom5Tv.setOnLongClickListener(this);
		mCustom6Tv.setOnLongClickListener(this);
		mKeyNum0Tv.setOnLongClickListener(this);
		mKeyNum1Tv.setOnLongClickListener(this);
		mKeyNum2Tv.setOnLongClickListener(this);
		mKeyNum3Tv.setOnLongClickListener(this);
		mKeyNum4Tv.setOnLongClickListener(this);
		mKeyNum5Tv.setOnLongClickListener(this);
		mKeyNum6Tv.setOnLongClickListener(this);
		mKeyNum7Tv.setOnLongClickListener(this);
		mKeyNum8Tv.setOnLongClickListener(this);
		mKeyNum9Tv.setOnLongClickListener(this);

		// The touch listener only manages the pressed look and the ring; onTouch returns false, so
		// the click and long-click listeners set above still receive the same gestures.
		mPowerIv.setOnTouchListener(this);
		mMuteIv.setOnTouchListener(this);
		mVolAddIv.setOnTouchListener(this);
		mVolReduceIv.setOnTouchListener(this);
		mChannelAddIv.setOnTouchListener(this);
		mChannelReduceIv.setOnTouchListener(this);
		// The ring is the one view that gets a touch listener without click listeners; onTouch
		// handles its whole gesture.
		mCentreIv.setOnTouchListener(this);
		mAvTvIv.setOnTouchListener(this);
		mHomeIv.setOnTouchListener(this);
		mBackIv.setOnTouchListener(this);
		mCustom1Tv.setOnTouchListener(this);
		mCustom2Tv.setOnTouchListener(this);
		mCustom3Tv.setOnTouchListener(this);
		mCustom4Tv.setOnTouchListener(this);
		mCustom5Tv.setOnTouchListener(this);
		mCustom6Tv.setOnTouchListener(this);
		mKeyNum0Tv.setOnTouchListener(this);
		mKeyNum1Tv.setOnTouchListener(this);
		mKeyNum2Tv.setOnTouchListener(this);
		mKeyNum3Tv.setOnTouchListener(this);
		mKeyNum4Tv.setOnTouchListener(this);
		mKeyNum5Tv.setOnTouchListener(this);
		mKeyNum6Tv.setOnTouchListener(this);
		mKeyNum7Tv.setOnTouchListener(this);
		mKeyNum8Tv.setOnTouchListener(this);
		mKeyNum9Tv.setOnTouchListener(this);

	}

	/**
	 * Full repaint. It reloads mKeyList from the database, sets every key to its unstudied look
	 * and default text, then walks the records and switches studied keys to their study look; the
	 * varargs parameter is ignored. Each successful study, delete or clear calls this, so the
	 * screen follows what is stored.
	 */
	@Override
	public void initView(Object... parameter) {
		initKeyList();

		// A null name keeps the layout's text.
		if (mName != null) {
			mNameTv.setText(mName);
		}
		// init
		mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_unstudy));

		mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.mute_unstudy));

		mVolAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_unstudy));

		mVolReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_unstudy));

		mChannelAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_unstudy));

		mChannelReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_unstudy));

		mAvTvIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.av_tv_unstudy));
		mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.home_unstudy));
		mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.back_unstudy));

		// The volume and channel captions have one bitmap each and no studied state.
		mVolIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.volume));
		mChannelIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.channel));

		// Custom keys show studied state through text colour, so their images stay the normal
		// bitmap in every case.
		mCustom1Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));
		mCustom2Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));
		mCustom3Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));
		mCustom4Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));
		mCustom5Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));
		mCustom6Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.custom_nor));

		// The zero key is a Button, so its digit bitmap goes in as a background drawable instead
		// of an image.
		mKeyNum0Bt.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),
				IconResource.getInstance().getResource(mContext, R.drawable.key_zero_nor)));
		mKeyNum1Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_one_nor));
		mKeyNum2Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_two_nor));
		mKeyNum3Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_three_nor));
		mKeyNum4Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_four_nor));
		mKeyNum5Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_five_nor));
		mKeyNum6Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_six_nor));
		mKeyNum7Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_senven_nor));
		mKeyNum8Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_eight_nor));
		mKeyNum9Iv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.key_nine_nor));

		// Resets every label to the unstudied text colour and the custom labels to the default
		// custom string; the loop below then overrides studied keys and stored names. Without this
		// reset a key deleted since the last repaint would keep its studied colour or old name.
		mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom4Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom5Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom6Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom1Tv.setText(mContext.getString(R.string.custom));
		mCustom2Tv.setText(mContext.getString(R.string.custom));
		mCustom3Tv.setText(mContext.getString(R.string.custom));
		mCustom4Tv.setText(mContext.getString(R.string.custom));
		mCustom5Tv.setText(mContext.getString(R.string.custom));
		mCustom6Tv.setText(mContext.getString(R.string.custom));
		mKeyNum0Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum1Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum2Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum3Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum4Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum5Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum6Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum7Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum8Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mKeyNum9Tv.setTextColor(Color.parseColor("#2f4f4f"));

		// Ring segments start unstudied too; the OK key in the middle is tag 09.
		mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.up_unstudy));
		mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.down_unstudy));
		mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.left_unstudy));
		mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.right_unstudy));
		mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.ok_unstudy));

		// Tags map to views as follows: 01 mPowerIv, 02 mMuteIv, 03 and 04 mVolAddIv and
		// mVolReduceIv, 05 to 08 mUpIv, mDownIv, mLeftIv and mRightIv, 09 mCentreIv, 10 and 11
		// mChannelAddIv and mChannelReduceIv, 12 mAvTvIv, 13 mHomeIv, 14 mBackIv, 15 to 20
		// mCustom1Tv to mCustom6Tv, 21 to 29 mKeyNum1Tv to mKeyNum9Tv and 30 mKeyNum0Tv. Other
		// tags change nothing.
		for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
			KeyItem item = mKeyList.get(i);
			// A key is painted studied only when keyCode1 is neither null nor empty.
			if (item.getKeyCode1() != null && !"".equals(item.getKeyCode1())) {// 是否学习
				if ("01".equals(item.getTag())) {
					mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_study));
				} else if ("02".equals(item.getTag())) {
					mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.mute_study));
				} else if ("03".equals(item.getTag())) {
					mVolAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_study));
				} else if ("04".equals(item.getTag())) {
					mVolReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_study));
				} else if ("05".equals(item.getTag())) {
					mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.up_study));
				} else if ("06".equals(item.getTag())) {
					mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.down_study));
				} else if ("07".equals(item.getTag())) {
					mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.left_study));
				} else if ("08".equals(item.getTag())) {
					mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.right_study));
				} else if ("09".equals(item.getTag())) {
					mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.ok_study));
				} else if ("10".equals(item.getTag())) {
					mChannelAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_study));
				} else if ("11".equals(item.getTag())) {
					mChannelReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_study));
				} else if ("12".equals(item.getTag())) {
					mAvTvIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.av_tv_study));
				} else if ("13".equals(item.getTag())) {
					mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.home_study));
				} else if ("14".equals(item.getTag())) {
					mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.back_study));
				} else if ("15".equals(item.getTag())) {
					mCustom1Tv.setTextColor(Color.WHITE);
				} else if ("16".equals(item.getTag())) {
					mCustom2Tv.setTextColor(Color.WHITE);
				} else if ("17".equals(item.getTag())) {
					mCustom3Tv.setTextColor(Color.WHITE);
				} else if ("18".equals(item.getTag())) {
					mCustom4Tv.setTextColor(Color.WHITE);
				} else if ("19".equals(item.getTag())) {
					mCustom5Tv.setTextColor(Color.WHITE);
				} else if ("20".equals(item.getTag())) {
					mCustom6Tv.setTextColor(Color.WHITE);
				} else if ("21".equals(item.getTag())) {
					mKeyNum1Tv.setTextColor(Color.WHITE);
				} else if ("22".equals(item.getTag())) {
					mKeyNum2Tv.setTextColor(Color.WHITE);
				} else if ("23".equals(item.getTag())) {
					mKeyNum3Tv.setTextColor(Color.WHITE);
				} else if ("24".equals(item.getTag())) {
					mKeyNum4Tv.setTextColor(Color.WHITE);
				} else if ("25".equals(item.getTag())) {
					mKeyNum5Tv.setTextColor(Color.WHITE);
				} else if ("26".equals(item.getTag())) {
					mKeyNum6Tv.setTextColor(Color.WHITE);
				} else if ("27".equals(item.getTag())) {
					mKeyNum7Tv.setTextColor(Color.WHITE);
				} else if ("28".equals(item.getTag())) {
					mKeyNum8Tv.setTextColor(Color.WHITE);
				} else if ("29".equals(item.getTag())) {
					mKeyNum9Tv.setTextColor(Color.WHITE);
				} else if ("30".equals(item.getTag())) {
					mKeyNum0Tv.setTextColor(Color.WHITE);
				}
			}

			// Names apply only to the custom keys and are set whether or not the key is studied,
			// so a named row without a code still shows its name.
			if (item.getName() != null) {
				if ("15".equals(item.getTag())) {
					mCustom1Tv.setText(item.getName());
				} else if ("16".equals(item.getTag())) {
					mCustom2Tv.setText(item.getName());
				} else if ("17".equals(item.getTag())) {
					mCustom3Tv.setText(item.getName());
				} else if ("18".equals(item.getTag())) {
					mCustom4Tv.setText(item.getName());
				} else if ("19".equals(item.getTag())) {
					mCustom5Tv.setText(item.getName());
				} else if ("20".equals(item.getTag())) {
					mCustom6Tv.setText(item.getName());
				}
			}
		}
	}

	/**
	 * Replaces mKeyList with every row KeyRecordManager returns for this device and remote. The
	 * list is cleared first, so repeated calls do not pile up duplicates, and a null cursor leaves
	 * it empty.
	 */
	private void initKeyList() {
		mKeyList.clear();
		Cursor cursor = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column indexes are looked up by name on every row, then the values are read by
				// index.
				int keyIdIndex = cursor.getColumnIndex("key_tag");
				int keyCode1Index = cursor.getColumnIndex("key_code1");
				int keyCode2Index = cursor.getColumnIndex("key_code2");
				int keyCode3Index = cursor.getColumnIndex("key_code3");
				int keyCode4Index = cursor.getColumnIndex("key_code4");
				int keyCode5Index = cursor.getColumnIndex("key_code5");
				int keyCode6Index = cursor.getColumnIndex("key_code6");
				int delay1Index = cursor.getColumnIndex("delay1");
				int delay2Index = cursor.getColumnIndex("delay2");
				int delay3Index = cursor.getColumnIndex("delay3");
				int delay4Index = cursor.getColumnIndex("delay4");
				int delay5Index = cursor.getColumnIndex("delay5");
				int nameIndex = cursor.getColumnIndex("key_name");
				int keyTypeIndex = cursor.getColumnIndex("is_combination_key");

				String keyId = cursor.getString(keyIdIndex);
				String keyCode1 = cursor.getString(keyCode1Index);
				String keyCode2 = cursor.getString(keyCode2Index);
				String keyCode3 = cursor.getString(keyCode3Index);
				String keyCode4 = cursor.getString(keyCode4Index);
				String keyCode5 = cursor.getString(keyCode5Index);
				String keyCode6 = cursor.getString(keyCode6Index);
				// Delays are whole seconds; the combination sender multiplies each by 1000 for
				// Thread.sleep.
				int delay1 = cursor.getInt(delay1Index);
				int delay2 = cursor.getInt(delay2Index);
				int delay3 = cursor.getInt(delay3Index);
				int delay4 = cursor.getInt(delay4Index);
				int delay5 = cursor.getInt(delay5Index);
				String name = cursor.getString(nameIndex);
				// Any positive is_combination_key value marks a combination key; zero or a
				// negative value means a single code.
				boolean isCombinationKey = (cursor.getInt(keyTypeIndex)) > 0;

				// The first code goes through the constructor and the other five codes and delays
				// through setters, so every KeyItem built here carries all six code slots and five
				// delays, any of which may be null or zero.
				KeyItem item = new KeyItem(keyId, mDeviceID, mRemoteID, isCombinationKey, keyCode1);
				item.setKeyCode2(keyCode2);
				item.setKeyCode3(keyCode3);
				item.setKeyCode4(keyCode4);
				item.setKeyCode5(keyCode5);
				item.setKeyCode6(keyCode6);
				item.setDelay1(delay1);
				item.setDelay2(delay2);
				item.setDelay3(delay3);
				item.setDelay4(delay4);
				item.setDelay5(delay5);
				item.setName(name);

				mKeyList.add(item);
			}
			// The cursor is closed after the loop, and the manager is closed below even when no
			// cursor came back.
			cursor.close();
		}
		KeyRecordManager.close();
	}

	/**
	 * Handles taps on plain, custom and digit keys. It finds the first record with the view's tag
	 * and a non-null keyCode1; if one exists the stored code is sent, otherwise a study flow
	 * starts. Custom keys add two branches: a studied combination key replays its codes on a
	 * worker thread, and an unstudied custom key first asks whether to learn a single or a
	 * combination key.
	 */
	@Override
	public void onClick(View v) {
		Log.i("test", " onclicked ---- id:" + v.getId());
		// Vibrates on every tap, before the send or study is chosen.
		Tools.smartVibrate(mContext);// 震动
		String tag = v.getTag().toString();
		if (tag != null) {
			boolean isStudy = false;

			KeyItem item = null;
			// item keeps the matching record when the loop breaks; when nothing matches, isStudy
			// stays false and the study branches do not use item.
			for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
				item = mKeyList.get(i);
				if (tag.equals(item.getTag()) && item.getKeyCode1() != null) {// 是否学习
					isStudy = true;
					break;
				}
			}

			if (isStudy) {
				// Identity checks against the six custom labels decide whether combination
				// handling applies; every other view sends keyCode1 only.
				if (v == mCustom1Tv || v == mCustom2Tv || v == mCustom3Tv || v == mCustom4Tv || v == mCustom5Tv || v == mCustom6Tv) {
					if (item.isCombinationKey()) {// 判断是否是组合键
						final KeyItem combinationKey = item;
						// The sequence runs on its own thread because it sleeps between codes; run
						// on the UI thread it would freeze the panel for the sum of the delays.
						Thread thread = new Thread() {
							@Override
							public void run() {
								// The transport is read from Config.IS_LAN_CONNECTED again before
								// every code, so a change during the sequence moves the remaining
								// codes to the other connection.
								if (Config.IS_LAN_CONNECTED) {// 局域网
									// A LAN send reports only whether it was received; a false
									// result is shown as the device-in-study message.
									LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode1(), TimeType.REALTIME, null, new SendMessageCallback() {

										@Override
										public void onMessageSend(final boolean isRecv) {
											if (!isRecv) {
												// Toasts go through runOnUiThread so they run on the
												// UI thread whatever thread delivers the callback.
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													}
												});
											}
										}
									});
								} else {
									// The WAN callback checks in priority order: phone offline
									// first, then device offline when the write was not sent, then
									// busy. Only the first match is shown, and a clean send shows
									// nothing.
									WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode1(), TimeType.REALTIME, null, new WriteMessageCallback() {

										@Override
										public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
											if (!isOnline) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
													}
												});
											} else if (!isSend) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
													}

												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													}

												});
											}
										}
									});
								}

								Log.i("time", "-------send key 1");

								// Each later code is sent only if present, after sleeping the
								// delay before it: code 2 waits delay1, code 3 waits delay2 and so
								// on. With codes 1 to 3 set, delay1 = 2 and delay2 = 1, code 1
								// goes at once, code 2 about 2 s later and code 3 about 3 s after
								// the tap. A null code is skipped along with its delay.
								if (combinationKey.getKeyCode2() != null) {
									try {
										Thread.sleep(combinationKey.getDelay1() * 1000);
									} catch (InterruptedException e) {
										// An interrupted sleep is only logged, and the code is
										// then sent at once.
										e.printStackTrace();
									}

									if (Config.IS_LAN_CONNECTED) {// 局域网
										LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode2(), TimeType.REALTIME, null, new SendMessageCallback() {

											@Override
											public void onMessageSend(final boolean isRecv) {
												if (!isRecv) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}
													});
												}
											}
										});
									} else {
										WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode2(), TimeType.REALTIME, null, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}

													});
												}
											}
										});
									}
									Log.i("time", "-------send key 2,delay " + combinationKey.getDelay1());
								}

								if (combinationKey.getKeyCode3() != null) {
									try {
										Thread.sleep(combinationKey.getDelay2() * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (Config.IS_LAN_CONNECTED) {// 局域网
										LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode3(), TimeType.REALTIME, null, new SendMessageCallback() {

											@Override
											public void onMessageSend(final boolean isRecv) {
												if (!isRecv) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}
													});
												}
											}
										});
									} else {
										WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode3(), TimeType.REALTIME, null, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}

													});
												}
											}
										});
									}
									Log.i("time", "-------send key 3,delay " + combinationKey.getDelay2());
								}

								if (combinationKey.getKeyCode4() != null) {
									try {
										Thread.sleep(combinationKey.getDelay3() * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (Config.IS_LAN_CONNECTED) {// 局域网
										LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode4(), TimeType.REALTIME, null, new SendMessageCallback() {

											@Override
											public void onMessageSend(final boolean isRecv) {
												if (!isRecv) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}
													});
												}
											}
										});
									} else {
										WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode4(), TimeType.REALTIME, null, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}

													});
												}
											}
										});
									}
									Log.i("time", "-------send key 4------");
								}

								if (combinationKey.getKeyCode5() != null) {
									try {
										Thread.sleep(combinationKey.getDelay4() * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (Config.IS_LAN_CONNECTED) {// 局域网
										LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode5(), TimeType.REALTIME, null, new SendMessageCallback() {

											@Override
											public void onMessageSend(final boolean isRecv) {
												if (!isRecv) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}
													});
												}
											}
										});
									} else {
										WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode5(), TimeType.REALTIME, null, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}

													});
												}
											}
										});
									}
									Log.i("time", "-------send key 5------");
								}

								// Sixth and last slot; nothing follows it, so one tap sends at
								// most six codes.
								if (combinationKey.getKeyCode6() != null) {
									try {
										Thread.sleep(combinationKey.getDelay5() * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (Config.IS_LAN_CONNECTED) {// 局域网
										LanConnection.getInstance().sendRemoteCode(combinationKey.getKeyCode6(), TimeType.REALTIME, null, new SendMessageCallback() {

											@Override
											public void onMessageSend(boolean isRecv) {
												if (!isRecv) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}
													});
												}
											}
										});
									} else {
										WanConnection.getInstance().sendIRCode(combinationKey.getKeyCode6(), TimeType.REALTIME, null, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
														}

													});
												}
											}
										});
									}
									Log.i("time", "-------send key 6------");
								}
							}
						};
						// start returns at once, so onClick finishes while the codes are still
						// going out, and another tap meanwhile starts a second sequence alongside
						// the first.
						thread.start();
					} else {
						// A custom key learned as a single code sends keyCode1 once, like any
						// other studied key.
						if (Config.IS_LAN_CONNECTED) {// 局域网
							LanConnection.getInstance().sendRemoteCode(item.getKeyCode1(), TimeType.REALTIME, null, new SendMessageCallback() {

								@Override
								public void onMessageSend(final boolean isRecv) {
									if (!isRecv) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
											}
										});
									}
								}
							});
						} else {
							WanConnection.getInstance().sendIRCode(item.getKeyCode1(), TimeType.REALTIME, null, new WriteMessageCallback() {

								@Override
								public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
									if (!isOnline) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
											}
										});
									} else if (!isSend) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
											}

										});
									} else if (isBusy) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
											}

										});
									}
								}
							});
						}
					}
				} else {
					// Studied non-custom keys send keyCode1 once, with the same error toasts as
					// above.
					if (Config.IS_LAN_CONNECTED) {// 局域网
						LanConnection.getInstance().sendRemoteCode(item.getKeyCode1(), TimeType.REALTIME, null, new SendMessageCallback() {

							@Override
							public void onMessageSend(final boolean isRecv) {
								if (!isRecv) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
										}
									});
								}
							}
						});
					} else {
						WanConnection.getInstance().sendIRCode(item.getKeyCode1(), TimeType.REALTIME, null, new WriteMessageCallback() {

							@Override
							public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
								if (!isOnline) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
										}
									});
								} else if (!isSend) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
										}

									});
								} else if (isBusy) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
										}

									});
								}
							}
						});
					}
				}

			} else {
				// Unstudied custom key: a dialog first asks whether to learn a single code or a
				// combination.
				if (v == mCustom1Tv || v == mCustom2Tv || v == mCustom3Tv || v == mCustom4Tv || v == mCustom5Tv || v == mCustom6Tv) {
					KeyTypeChoiceDialog dialog = new KeyTypeChoiceDialog(mContext, new KeyTypeCallback() {

						@Override
						public void onKeyTypeCallback(boolean iscombinationKey) {
							if (iscombinationKey) {
								// Combination keys are learned in CombinationKeyStudyActivity,
								// started for a result with the key's device, remote, tag and
								// current label; nothing in this branch repaints the panel.
								Intent intent = new Intent(mContext, CombinationKeyStudyActivity.class);
								intent.putExtra("device_id", mDeviceID);
								intent.putExtra("remote_id", mRemoteID);
								intent.putExtra("tag", tag);
								// The name extra is whatever the label shows now, the stored name
								// or the default custom string.
								intent.putExtra("name", ((TextView) v).getText());
								mContext.startActivityForResult(intent, Config.COMBINATION_KEY_STUDY_REQUET_CODE);
							} else {// 普通学习

								// Single-code learning shows the study dialog before the task is
								// queued, so the result callback has a dialog to dismiss.
								showStudyDialog();

								if (Config.IS_LAN_CONNECTED) {// 局域网
									// The placeholder KeyItem holds the tag, this device and
									// remote, the single-code type and no code; the callback
									// receives the learned KeyItem, and that is what gets saved.
									LanConnection.getInstance().addStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											// The study dialog is dismissed first whatever the
											// outcome; busy and timeout only toast and leave the
											// database untouched.
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 输入按键名后更新数据库
														final EditText keyNameEt = new EditText(mContext);
														// A learned custom key is saved only after the user
														// confirms a name; Cancel discards the learned code,
														// so the key stays unstudied.
														new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
																.setView(keyNameEt)
																.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		String keyName = keyNameEt.getText().toString();
																		// The typed text becomes the key name even when
																		// empty, and update writes the whole learned record
																		// before the full repaint.
																		key.setName(keyName);
																		KeyRecordManager.update(mContext, key);
																		initView();
																	}
																}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
													}
												}
											});
										}
									});
								} else {
									// WAN study takes a second callback that reports whether the
									// study request itself was written and delivered, separate
									// from the study result.
									WanConnection.getInstance().addIrStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 输入按键名后更新数据库
														final EditText keyNameEt = new EditText(mContext);
														new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
																.setView(keyNameEt)
																.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		String keyName = keyNameEt.getText().toString();
																		key.setName(keyName);
																		KeyRecordManager.update(mContext, key);
																		initView();
																	}
																}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
													}
												}
											});
										}
									}, new WriteMessageCallback() {

										@Override
										public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
											if (!isOnline) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
													}
												});
											} else if (!isSend) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
													}

												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													}

												});
											}
										}
									});
								}
							}
						}
					});// 普通键和组合键选择框
					dialog.show();
				} else {
					// Unstudied plain or digit key: study starts at once, and the learned code is
					// saved without asking for a name.
					showStudyDialog();

					if (Config.IS_LAN_CONNECTED) {// 局域网
						LanConnection.getInstance().addStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

							@Override
							public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
								mContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Dismisses only while the dialog is showing, so a dialog
										// the user already closed is left alone.
										if (mStudyDialog != null && mStudyDialog.isShowing()) {
											mStudyDialog.dismiss();
										}

										if (isBusy) {
											Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
										} else if (isTimeOut) {
											Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
										} else {
											// 更新数据库
											KeyRecordManager.update(mContext, key);
											// initView reloads mKeyList, so the key reads as
											// studied on the next tap.
											initView();
										}
									}
								});
							}
						});
					} else {
						// Same flow over WAN, with the write callback reporting offline or busy
						// states while the study is pending.
						WanConnection.getInstance().addIrStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

							@Override
							public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
								mContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (mStudyDialog != null && mStudyDialog.isShowing()) {
											mStudyDialog.dismiss();
										}

										if (isBusy) {
											Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
										} else if (isTimeOut) {
											Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
										} else {
											// 更新数据库
											KeyRecordManager.update(mContext, key);
											initView();
										}
									}
								});
							}
						}, new WriteMessageCallback() {

							@Override
							public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
								if (!isOnline) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
										}
									});
								} else if (!isSend) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
										}

									});
								} else if (isBusy) {
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
										}

									});
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Maps a touch point on the ring view to a key and shows that key's selected bitmap. The point
	 * is moved to centre-based coordinates with y pointing up; within radius width / 6 it is the
	 * OK key, and within radius width / 2 the two diagonals split the ring into four quarters.
	 * Both radii use only the width and integer division, so a non-square view is treated as a
	 * circle of its width.
	 */
	private void annulusTouch(float x, float y, int width, int height) {
		boolean isAboveLine1, isAboveLine2;
		// xx is the horizontal offset from the centre and yy the vertical offset, positive above
		// it; for a width of 301 the centre is taken at 150 because of integer division.
		float xx = x - width / 2;
		float yy = height / 2 - y;
		if (y > height / 2) {
			yy = 0 - (y - height / 2);// 是否在第三 四象限
		}
		// isAboveLine1 tests yy > xx and isAboveLine2 tests yy > -xx. On a 300 by 300 view, (40,
		// 150) gives xx = -110 and yy = 0: above the first line only, so left. (260, 150) gives xx
		// = 110: above the second line only, so right. A point exactly on a diagonal counts as not
		// above it, so (200, 100), with xx = yy = 50, selects right.
		isAboveLine1 = (yy > xx) ? true : false;
		isAboveLine2 = (yy > -xx) ? true : false;
		mDirTouchTag = null;
		// The centre test comes first, so a point inside radius width / 6 never reaches the
		// direction checks. For width 300 that radius is 50, and (160, 140), squared distance 200,
		// selects OK.
		if ((xx * xx + yy * yy <= ((width / 6) * (width / 6)))) {
			mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.ok_sel));
			// The OK key's tag is the ring view's own tag, so the centre key and the ring share
			// one tag.
			mDirTouchTag = mCentreIv.getTag().toString();
		} else if (xx * xx + yy * yy <= ((width / 2) * (width / 2))) {
			// The outer limit is radius width / 2, which is 150 for width 300. A touch at (150,
			// 40) gives xx = 0 and yy = 110. Its squared distance, 12100, lies between 2500 and
			// 22500, and the point is above both lines, so it selects up. Outside the outer circle
			// nothing is set, and mDirTouchTag stays null.
			if (isAboveLine1 && isAboveLine2) {
				mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.up_sel));
				mDirTouchTag = mUpIv.getTag().toString();
			} else if (!isAboveLine1 && !isAboveLine2) {
				mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.down_sel));
				mDirTouchTag = mDownIv.getTag().toString();
			} else if (isAboveLine1 && !isAboveLine2) {
				mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.left_sel));
				mDirTouchTag = mLeftIv.getTag().toString();
			} else if (!isAboveLine1 && isAboveLine2) {
				mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.right_sel));
				mDirTouchTag = mRightIv.getTag().toString();
			}
		}
	}

	/**
	 * Acts on a released ring press that was not long: sends the code of the segment last hit if
	 * it is studied, otherwise starts learning it. Nothing happens when the last touch hit no
	 * segment.
	 */
	private void dirKeyShortClick() {
		if (mDirTouchTag != null) {
			Tools.smartVibrate(mContext);// 震动
			boolean isStudy = false;
			int i;
			// i is declared outside the loop so the send below can read the matching record; it is
			// used only when isStudy is true, which keeps it in range.
			for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
				KeyItem item = mKeyList.get(i);
				if (mDirTouchTag.equals(item.getTag()) && item.getKeyCode1() != null) {// 是否学习
					isStudy = true;
					break;// 是学习过的状态然后主动退出
				}
			}

			if (isStudy) {
				if (Config.IS_LAN_CONNECTED) {// 局域网
					// mKeyList.get(i) is the first studied row for the segment's tag.
					LanConnection.getInstance().sendRemoteCode(mKeyList.get(i).getKeyCode1(), TimeType.REALTIME, null, new SendMessageCallback() {

						@Override
						public void onMessageSend(final boolean isRecv) {
							if (!isRecv) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
									}
								});
							}
						}
					});
				} else {
					// WAN send with the same priority of offline, not-sent and busy messages as
					// the keys.
					WanConnection.getInstance().sendIRCode(mKeyList.get(i).getKeyCode1(), TimeType.REALTIME, null, new WriteMessageCallback() {

						@Override
						public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
							if (!isOnline) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
									}
								});
							} else if (!isSend) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
									}

								});
							} else if (isBusy) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
									}

								});
							}
						}
					});
				}
			} else {

				// An unstudied segment is learned and saved at once, without a name prompt; the
				// placeholder KeyItem uses the segment tag.
				if (Config.IS_LAN_CONNECTED) {// 局域网
					LanConnection.getInstance().addStudyTask(new KeyItem(mDirTouchTag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

						@Override
						public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
							mContext.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mStudyDialog != null && mStudyDialog.isShowing()) {
										mStudyDialog.dismiss();
									}

									if (isBusy) {
										Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
									} else if (isTimeOut) {
										Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
									} else {
										// 更新数据库
										KeyRecordManager.update(mContext, key);
										initView();
									}
								}
							});
						}
					});
				} else {
					// WAN study for the segment; the write callback only toasts and leaves the
					// study dialog to the result callback.
					WanConnection.getInstance().addIrStudyTask(new KeyItem(mDirTouchTag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

						@Override
						public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
							mContext.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mStudyDialog != null && mStudyDialog.isShowing()) {
										mStudyDialog.dismiss();
									}

									if (isBusy) {
										Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
									} else if (isTimeOut) {
										Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
									} else {
										// 更新数据库
										KeyRecordManager.update(mContext, key);
										initView();
									}
								}
							});
						}
					}, new WriteMessageCallback() {

						@Override
						public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
							if (!isOnline) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
									}
								});
							} else if (!isSend) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
									}

								});
							} else if (isBusy) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
									}

								});
							}
						}
					});
				}

				// Here the study dialog is opened after the task is queued, the reverse of the
				// key-tap order.
				showStudyDialog();
			}
		}
	}

	/**
	 * Runs on the UI thread once a hold passes the threshold. Only a studied segment opens the
	 * restudy-or-delete dialog; a long press on an unstudied segment does nothing, and its short
	 * click is still suppressed by mIsDirKeyLongTouch.
	 */
	private void dirKeyLongClick() {
		if (mDirTouchTag != null) {
			boolean isStudy = false;
			int i = 0;
			// The search stops at the first row with the tag, studied or not, so when that first
			// row has no keyCode1 the key counts as unstudied here.
			for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
				KeyItem item = mKeyList.get(i);
				if (mDirTouchTag.equals(item.getTag())) {
					if (item.getKeyCode1() != null) {
						// 是否学习
						isStudy = true;
					}
					break;// 是学习过的状态然后主动退出
				}
			}
			if (isStudy) {

				KeyLongClickedChoiceDialog dialog = new KeyLongClickedChoiceDialog(mContext, new ChoiceCallback() {

					@Override
					public void onChoice(final int choice) {
						// The choice handlers read mDirTouchTag when the user picks, not when the
						// dialog opened, so they act on the segment touched last.
						if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
							mStudyDialog = new StudyDialog(mContext, mDeviceID);
							mStudyDialog.show();
							if (Config.IS_LAN_CONNECTED) {// 局域网
								// Restudy replaces the record for the segment with the learned
								// code; the old code stays stored if the study is busy or times
								// out.
								LanConnection.getInstance().addStudyTask(new KeyItem(mDirTouchTag, mDeviceID, mRemoteID, false, null), 1,
										new StudyTaskCallback() {

											@Override
											public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (mStudyDialog != null && mStudyDialog.isShowing()) {
															mStudyDialog.dismiss();
														}

														if (isBusy) {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG)
																	.show();// 设备正在学习
														} else if (isTimeOut) {
															Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG)
																	.show();// 学习超时
														} else {
															// 更新数据库
															KeyRecordManager.update(mContext, key);
															initView();
														}
													}
												});
											}
										});
							} else {

								// WAN restudy, with a write callback that reports the request
								// state.
								WanConnection.getInstance().addIrStudyTask(new KeyItem(mDirTouchTag, mDeviceID, mRemoteID, false, null), 1,
										new StudyTaskCallback() {

											@Override
											public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (mStudyDialog != null && mStudyDialog.isShowing()) {
															mStudyDialog.dismiss();
														}

														if (isBusy) {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG)
																	.show();// 设备正在学习
														} else if (isTimeOut) {
															Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG)
																	.show();// 学习超时
														} else {
															// 更新数据库
															KeyRecordManager.update(mContext, key);
															initView();
														}
													}
												});
											}
										}, new WriteMessageCallback() {

											@Override
											public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
												if (!isOnline) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// In this path the phone-offline case also dismisses
															// the study dialog.
															if (mStudyDialog != null) {
																mStudyDialog.dismiss();
															}
															Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG)
																	.show();// 手机不在线
														}
													});
												} else if (!isSend) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG)
																	.show();// 设备不在线
														}

													});
												} else if (isBusy) {
													mContext.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG)
																	.show();// 设备正在学习
														}

													});
												}
											}
										});
							}
						} else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
							// Deletes only this segment's record, then reloads and repaints.
							KeyRecordManager.delete(mContext, mDeviceID, mRemoteID, mDirTouchTag);
							initKeyList();
							initView();
						}
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Root view for the host to place on screen; all listeners are attached by then.
	 */
	public View getView() {
		return mView;
	}

	/**
	 * Deletes every record of this device and remote, then repaints; initView reloads mKeyList, so
	 * no key is left studied.
	 */
	@Override
	public void onKeyRecordClear() {
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
		initView();
	}

	/**
	 * Gives pressed feedback and handles the direction ring. Down swaps in the _sel look; up and
	 * cancel schedule initSingleView 50 ms later on the UI thread to put back the study or unstudy
	 * look.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Only down, up and cancel are handled; move events fall through, so sliding across the
		// ring keeps the segment chosen at the press.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

				Log.i("touch", "down---" + v.getTag());
				// Stops a restore still pending from an earlier release, so it cannot run after
				// this press has begun.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}

				// Each key swaps to its _sel bitmap; the two add keys share one bitmap, and so do
				// the two reduce keys.
				if (v == mPowerIv) {
					mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_sel));
				} else if (v == mMuteIv) {
					mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.mute_sel));
				} else if (v == mVolAddIv) {
					mVolAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_sel));
				} else if (v == mVolReduceIv) {
					mVolReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_sel));
				} else if (v == mChannelAddIv) {
					mChannelAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_sel));
				} else if (v == mChannelReduceIv) {
					mChannelReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_sel));
				} else if (v == mAvTvIv) {
					mAvTvIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.av_tv_sel));
				} else if (v == mHomeIv) {
					mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.home_sel));
				} else if (v == mBackIv) {
					mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.back_sel));
				} else if (v == mCustom1Tv) {
					// Custom and digit labels show the press through text colour instead of an
					// image.
					mCustom1Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCustom2Tv) {
					mCustom2Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCustom3Tv) {
					mCustom3Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCustom4Tv) {
					mCustom4Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCustom5Tv) {
					mCustom5Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCustom6Tv) {
					mCustom6Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum0Tv) {
					mKeyNum0Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum1Tv) {
					mKeyNum1Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum2Tv) {
					mKeyNum2Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum3Tv) {
					mKeyNum3Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum4Tv) {
					mKeyNum4Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum5Tv) {
					mKeyNum5Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum6Tv) {
					mKeyNum6Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum7Tv) {
					mKeyNum7Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum8Tv) {
					mKeyNum8Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mKeyNum9Tv) {
					mKeyNum9Tv.setTextColor(Color.parseColor("#00fa9a"));
				} else if (v == mCentreIv) {
					// Ring press: picks the segment and shows its selected bitmap, records the
					// press time and resets both flags so this press starts fresh.
					annulusTouch(event.getX(), event.getY(), mCentreIv.getWidth(), mCentreIv.getHeight());
					mDirKeyTouchTime = SystemClock.elapsedRealtime();
					mIsDirKeyTouch = true;
					mIsDirKeyLongTouch = false;

					// A timer left from an earlier press is stopped before its replacement is
					// made.
					if (mDirKeyTouchTimer != null) {
						mDirKeyTouchTimer.cancel();
						mDirKeyTouchTimer.purge();
					}
					mDirKeyTouchTimer = new Timer();
					// Ticks start at once and repeat every 100 ms, so the long press fires between
					// 1000 and about 1100 ms after the press. Pressed at 5000 ms of elapsed time,
					// the tick near 6000 sees diff = 1000 and marks the long press.
					mDirKeyTouchTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Under the lock one of two outcomes holds: release finds
							// mIsDirKeyLongTouch already true and skips the short click, or
							// release has already cleared mIsDirKeyTouch and this check does
							// nothing.
							synchronized (TvAndStbRemotePanel.this) {
							if (mIsDirKeyTouch) {
								long diff = SystemClock.elapsedRealtime() - mDirKeyTouchTime;
								Log.i("touch", "diff:" + diff);
								if (diff >= mLongClickThreshold) {
									
									mIsDirKeyLongTouch = true;
									Log.i("touch", "long clicked");
									// The dialog has to be built on the UI thread, so the
									// long-click work is posted there while the flag is set here
									// under the lock.
									mContext.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dirKeyLongClick();
										}
									});

									// Cancelling from inside its own task stops further ticks; the
									// current run finishes normally.
									if (mDirKeyTouchTimer != null) {
										mDirKeyTouchTimer.cancel();
										mDirKeyTouchTimer.purge();
									}
								}
							}
							}
						}
					}, 0, 100);
				}
			

		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			Log.i("touch", "up---" + v.getTag());

			// The restore waits 50 ms, so even a quick tap shows the pressed look for that long,
			// and runs on the UI thread because it changes views.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initSingleView(v);
							// A Timer keeps its thread alive until cancelled, so the one-shot
							// restore cancels it once done.
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 50);

			// On the ring, release ends the hold: the flag is cleared under the lock, a short
			// press sends or studies the segment, and the polling timer is stopped.
			if (v == mCentreIv) {
				synchronized (this) {
				mIsDirKeyTouch = false;
				if (!mIsDirKeyLongTouch) {// 判断是否是长按
					// dirKeyShortClick runs inside the lock on the UI thread, so a timer tick
					// waits until it returns.
					dirKeyShortClick();
				}
				}
				// Stopping the poller after the short click means no long press can follow this
				// release.
				if (mDirKeyTouchTimer != null) {
					mDirKeyTouchTimer.cancel();
					mDirKeyTouchTimer.purge();
				}
			}
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			Log.i("touch", "cancel---" + v.getTag());

			// Cancel restores the look like a release but never sends or studies.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initSingleView(v);
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 50);

			// A cancelled gesture, for example one the gallery takes over to scroll, is no click;
			// on the ring it only ends the long-press timing.
			if (v == mCentreIv) {
				// The flag is cleared without the lock; a long press already posted to the UI
				// thread still runs.
				mIsDirKeyTouch = false;
				if (mDirKeyTouchTimer != null) {
					mDirKeyTouchTimer.cancel();
					mDirKeyTouchTimer.purge();
				}
			}
		}
		return false;
	}

	/**
	 * Puts back one released key's study or unstudy look from mKeyList. For the ring it repaints
	 * only the segment named by mDirTouchTag; for other keys it repaints by the view's own tag
	 * and, on custom keys, reapplies the stored name.
	 */
	private void initSingleView(final View view) {
		// A view tagged 09 is the ring, whose centre is the OK key, so it takes the segment
		// repaint.
		if ("09".equals(view.getTag())) {
			// When the last ring touch hit no segment, nothing is repainted here.
			if (mDirTouchTag != null) {
				boolean isStudy = false;

				for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
					KeyItem item = mKeyList.get(i);
					if (mDirTouchTag.equals(item.getTag()) && item.getKeyCode1() != null) {// 是否学习
						isStudy = true;
						break;// 是学习过的状态然后主动退出
					}
				}
				if ("05".equals(mDirTouchTag)) {
					if (isStudy) {
						mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.up_study));
					} else {
						mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.up_unstudy));
					}
				} else if ("06".equals(mDirTouchTag)) {
					if (isStudy) {
						mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.down_study));
					} else {
						mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.down_unstudy));
					}
				} else if ("07".equals(mDirTouchTag)) {
					if (isStudy) {
						mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.left_study));
					} else {
						mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.left_unstudy));
					}
				} else if ("08".equals(mDirTouchTag)) {
					if (isStudy) {
						mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.right_study));
					} else {
						mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.right_unstudy));
					}
				} else if ("09".equals(mDirTouchTag)) {
					if (isStudy) {
						mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.ok_study));
					} else {
						mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.ok_unstudy));
					}
				}
			}
		} else {
			boolean isHaveKeyRecord = false;
			boolean isHaveName = false;
			KeyItem keyItem = null ;

			// This loop checks every row with the tag: any row with keyCode1 marks it studied, and
			// the last row with a name supplies the label.
			for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
				if (view.getTag().equals(mKeyList.get(i).getTag())) {
					if (mKeyList.get(i).getKeyCode1() != null) {// 是否学习
						isHaveKeyRecord = true;
					}

					if (mKeyList.get(i).getName() != null) {// 是否有名字
						keyItem = mKeyList.get(i);
						isHaveName = true;
					}
				}
			}

			// Tags 05 to 09 do not appear below because those keys are reached only through the
			// ring branch above.
			if ("01".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_study));
				} else {
					mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_unstudy));
				}
			} else if ("02".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.mute_study));
				} else {
					mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.mute_unstudy));
				}
			} else if ("03".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mVolAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_study));
				} else {
					mVolAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_unstudy));
				}
			} else if ("04".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mVolReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_study));
				} else {
					mVolReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_unstudy));
				}
			} else if ("10".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mChannelAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_study));
				} else {
					mChannelAddIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.add_unstudy));
				}
			} else if ("11".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mChannelReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_study));
				} else {
					mChannelReduceIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.reduce_unstudy));
				}
			} else if ("12".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mAvTvIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.av_tv_study));
				} else {
					mAvTvIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.av_tv_unstudy));
				}
			} else if ("13".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.home_study));
				} else {
					mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.home_unstudy));
				}
			} else if ("14".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.back_study));
				} else {
					mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.back_unstudy));
				}
			} else if ("15".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom1Tv.setTextColor(Color.WHITE);
				} else {
					mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}

				// The name is only ever set here, never reset, so text removed from the record
				// stays on screen until initView or refreshPartView runs.
				if(isHaveName){
					mCustom1Tv.setText( keyItem.getName());
				}
			} else if ("16".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom2Tv.setTextColor(Color.WHITE);
				} else {
					mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
				
				if(isHaveName){
					mCustom2Tv.setText( keyItem.getName());
				}
			} else if ("17".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom3Tv.setTextColor(Color.WHITE);
				} else {
					mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
				
				if(isHaveName){
					mCustom3Tv.setText( keyItem.getName());
				}
			} else if ("18".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom4Tv.setTextColor(Color.WHITE);
				} else {
					mCustom4Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}

				if(isHaveName){
					mCustom4Tv.setText( keyItem.getName());
				}
			} else if ("19".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom5Tv.setTextColor(Color.WHITE);
				} else {
					mCustom5Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}

				if(isHaveName){
					mCustom5Tv.setText( keyItem.getName());
				}
			} else if ("20".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mCustom6Tv.setTextColor(Color.WHITE);
				} else {
					mCustom6Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}

				if(isHaveName){
					mCustom6Tv.setText( keyItem.getName());
				}
			} else if ("21".equals(view.getTag())) {
				// Digit labels have no stored names; only their colour is put back.
				if (isHaveKeyRecord) {
					mKeyNum1Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum1Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("22".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum2Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum2Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("23".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum3Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum3Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("24".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum4Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum4Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("25".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum5Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum5Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("26".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum6Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum6Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("27".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum7Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum7Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("28".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum8Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum8Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("29".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum9Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum9Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} else if ("30".equals(view.getTag())) {
				if (isHaveKeyRecord) {
					mKeyNum0Tv.setTextColor(Color.WHITE);
				} else {
					mKeyNum0Tv.setTextColor(Color.parseColor("#2f4f4f"));
				}
			} 
		}
	}

	/**
	 * Shows a fresh StudyDialog for this device and dismisses any earlier one first, so
	 * mStudyDialog, the one the study callbacks close, holds only the newest.
	 */
	private void showStudyDialog() {
		if (mStudyDialog != null) {
			mStudyDialog.dismiss();
		}

		mStudyDialog = new StudyDialog(mContext, mDeviceID);
		mStudyDialog.show();
	}

	/**
	 * Long press on a plain, custom or digit key. Only a studied key opens a dialog: custom keys
	 * can be relearned as a single key, relearned as a combination key or deleted; other keys can
	 * be relearned or deleted. Returning true in every case means Android does not also deliver a
	 * click for the same press, even on an unstudied key.
	 */
	@Override
	public boolean onLongClick(View v) {
		String tag = v.getTag().toString();
		if (tag != null) {
			boolean isStudy = false;

			for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
				KeyItem item = mKeyList.get(i);
				// The search stops at the first row carrying the tag, studied or not.
				if (tag.equals(item.getTag())) {
					if (item.getKeyCode1() != null) {// 是否学习
						isStudy = true;
					}
					break;
				}
			}

			if (isStudy) {
				Log.i("key", "view:" + v);
				Log.i("key", "mCustom1Tv:" + mCustom1Iv);

				if ((v == mCustom1Tv || v == mCustom2Tv || v == mCustom3Tv || v == mCustom4Tv || v == mCustom5Tv || v == mCustom6Tv)) {
					CustomKeyLongClickedChoiceDialog dialog = new CustomKeyLongClickedChoiceDialog(mContext, new CustomKeyLongClickedChoiceDialog.ChoiceCallback() {

						@Override
						public void onChoice(final int choice) {
							// Single relearn over LAN asks for a name before saving, as onClick
							// does; over WAN the learned key is saved at once without a name.
							if (choice == CustomKeyLongClickedChoiceDialog.SINGLE_KEY_STUDY) {
								mStudyDialog = new StudyDialog(mContext, mDeviceID);
								mStudyDialog.show();
								if (Config.IS_LAN_CONNECTED) {// 局域网
									// The placeholder is a single-code KeyItem, so a key that was
									// a combination becomes a single key once this succeeds.
									LanConnection.getInstance().addStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 输入按键名后更新数据库
														final EditText keyNameEt = new EditText(mContext);
														new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
																.setView(keyNameEt)
																.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		String keyName = keyNameEt.getText().toString();
																		key.setName(keyName);
																		KeyRecordManager.update(mContext, key);
																		initView();
																	}
																}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
													}
												}
											});
										}
									});
								} else {
									// WAN single relearn for a custom key, with the write callback
									// below.
									WanConnection.getInstance().addIrStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 更新数据库
														KeyRecordManager.update(mContext, key);
														initView();
													}
												}
											});
										}
									}, new WriteMessageCallback() {

										@Override
										public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
											if (!isOnline) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// In this write callback the phone-offline case also
														// dismisses the study dialog.
														if (mStudyDialog != null) {
															mStudyDialog.dismiss();
														}
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
													}
												});
											} else if (!isSend) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
													}

												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													}

												});
											}
										}
									});
								}
							} else if (choice == CustomKeyLongClickedChoiceDialog.COMBINATION_KEY_STUDY) {
								// Combination relearn hands off to CombinationKeyStudyActivity
								// with the same extras as the first combination study, passing the
								// current label as the name.
								Intent intent = new Intent(mContext, CombinationKeyStudyActivity.class);
								intent.putExtra("device_id", mDeviceID);
								intent.putExtra("remote_id", mRemoteID);
								intent.putExtra("tag", tag);
								intent.putExtra("name", ((TextView) v).getText());
								mContext.startActivityForResult(intent, Config.COMBINATION_KEY_STUDY_REQUET_CODE);
							} else if (choice == CustomKeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
								KeyRecordManager.delete(mContext, mDeviceID, mRemoteID, tag);
								initKeyList();
								initView();
							}
						}
					});// 选择框
					dialog.show();
				} else {
					// Non-custom keys: restudy saves the learned code without a name prompt, and
					// delete removes the record.
					KeyLongClickedChoiceDialog dialog = new KeyLongClickedChoiceDialog(mContext, new ChoiceCallback() {
						@Override
						public void onChoice(final int choice) {
							if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
								mStudyDialog = new StudyDialog(mContext, mDeviceID);
								mStudyDialog.show();
								if (Config.IS_LAN_CONNECTED) {// 局域网
									// The result handling matches the first study of a plain key:
									// dismiss, toast on busy or timeout, otherwise save and
									// repaint.
									LanConnection.getInstance().addStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 更新数据库
														KeyRecordManager.update(mContext, key);
														initView();
													}
												}
											});
										}
									});
								} else {
									// WAN restudy of a plain key, again paired with a write
									// callback.
									WanConnection.getInstance().addIrStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, new StudyTaskCallback() {

										@Override
										public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (mStudyDialog != null && mStudyDialog.isShowing()) {
														mStudyDialog.dismiss();
													}

													if (isBusy) {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													} else if (isTimeOut) {
														Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();// 学习超时
													} else {
														// 更新数据库
														KeyRecordManager.update(mContext, key);
														initView();
													}
												}
											});
										}
									}, new WriteMessageCallback() {
										@Override
										public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
											if (!isOnline) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (mStudyDialog != null) {
															mStudyDialog.dismiss();
														}
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();// 手机不在线
													}
												});
											} else if (!isSend) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();// 设备不在线
													}

												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();// 设备正在学习
													}

												});
											}
										}
									});
								}
							} else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
								KeyRecordManager.delete(mContext, mDeviceID, mRemoteID, tag);
								initKeyList();
								initView();
							}
						}
					});
					dialog.show();
				}
			}

			// The long press is consumed whether or not a dialog opened.
			return true;
		} else {
			return true;
		}
	}

	public interface loadListener {
		void onFinish();
	}

	/**
	 * Light refresh of the custom keys only: reloads mKeyList and repaints the six custom labels,
	 * leaving every other key's look unchanged. Here a custom key turns white when it has any
	 * record, whatever its keyCode1, and takes its stored name when that name is non-null.
	 */
	@Override
	public void refreshPartView() {
		initKeyList();

		// Reset first so a custom key whose record is gone returns to the default colour and text.
		mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom4Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom5Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom6Tv.setTextColor(Color.parseColor("#2f4f4f"));
		mCustom1Tv.setText(mContext.getString(R.string.custom));
		mCustom2Tv.setText(mContext.getString(R.string.custom));
		mCustom3Tv.setText(mContext.getString(R.string.custom));
		mCustom4Tv.setText(mContext.getString(R.string.custom));
		mCustom5Tv.setText(mContext.getString(R.string.custom));
		mCustom6Tv.setText(mContext.getString(R.string.custom));

		for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
			KeyItem item = mKeyList.get(i);// Custom
			if ("15".equals(item.getTag())) {
				mCustom1Tv.setTextColor(Color.WHITE);
			} else if ("16".equals(item.getTag())) {
				mCustom2Tv.setTextColor(Color.WHITE);
			} else if ("17".equals(item.getTag())) {
				mCustom3Tv.setTextColor(Color.WHITE);
			} else if ("18".equals(item.getTag())) {
				mCustom4Tv.setTextColor(Color.WHITE);
			} else if ("19".equals(item.getTag())) {
				mCustom5Tv.setTextColor(Color.WHITE);
			} else if ("20".equals(item.getTag())) {
				mCustom6Tv.setTextColor(Color.WHITE);
			}

			// A null name keeps the default text set above.
			if (item.getName() != null) {
				if ("15".equals(item.getTag())) {
					mCustom1Tv.setText(item.getName());
				} else if ("16".equals(item.getTag())) {
					mCustom2Tv.setText(item.getName());
				} else if ("17".equals(item.getTag())) {
					mCustom3Tv.setText(item.getName());
				} else if ("18".equals(item.getTag())) {
					mCustom4Tv.setText(item.getName());
				} else if ("19".equals(item.getTag())) {
					mCustom5Tv.setText(item.getName());
				} else if ("20".equals(item.getTag())) {
					mCustom6Tv.setText(item.getName());
				}
			}
		}

	}

}
