/*
 * Runs an on-screen sound-box remote: it inflates icon keys, a round direction pad and three
 * custom text keys, loads the stored key records of one device and remote into mKeyList, and
 * paints each key as learned or unlearned. A tap sends a learned code over LanConnection when
 * Config.IS_LAN_CONNECTED is set, else over WanConnection, or queues a learning task and shows a
 * StudyDialog. Long presses offer relearning or deletion. The pad is driven from onTouch, where
 * annulusTouch picks a region and a timer spots a one-second hold. Learning results are posted to
 * the UI thread, stored with KeyRecordManager, then initView reloads mKeyList and repaints.
 */
package com.briririo.remote.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is the click, long-click and touch listener for every key. Handlers tell keys apart
 * by comparing the view with the fields below, or by the view's tag as a String, which is matched
 * against each KeyItem's tag as read from the key_tag column.
 */
public class SoundBoxRemotePanel implements View.OnClickListener, RemotePanel, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Must be an Activity, not a plain Context: the code calls runOnUiThread from timer and
     * network threads, and calls startActivityForResult for combination-key learning, whose result
     * goes to that Activity rather than to this panel.
     */
    private Activity mContext;
    /**
     * Returned by getView. All key views are looked up inside this container; only mNameTv is
     * looked up in the whole inflated layout.
     */
    private LinearLayout mView;
    /**
     * In-memory copy of this remote's key records, one KeyItem per row, rebuilt by initKeyList.
     * Every handler scans it in order and matches by tag; a KeyItem whose keyCode1 is null counts
     * as not learned. Because several rows could share a tag, the loops differ in whether the
     * first match or the first learned match decides.
     */
    private List<KeyItem> mKeyList;
    /**
     * The custom icon views only ever get the normal image; the learned, pressed and name state of
     * a custom key is carried by the text view with the same number.
     */
    private ImageView mCustom3Iv;
    private ImageView mCustom2Iv;
    private ImageView mCustom1Iv;
    private TextView mCustom3Tv;
    private TextView mCustom2Tv;
    private TextView mCustom1Tv;
    private ImageView mSourceIv;
    private ImageView mLoopIv;
    private ImageView mSingleIv;
    /**
     * Receives every touch on the round pad. findView gives the four direction image views no
     * listeners, so they only display the pressed, learned and unlearned icons that annulusTouch
     * and initSingleView set.
     */
    private ImageView mCentreIv;
    private ImageView mRightIv;
    private ImageView mLeftIv;
    private ImageView mDownIv;
    private ImageView mUpIv;
    private ImageView mMuteIv;
    private ImageView mPowerIv;
    /**
     * Both IDs scope every record query and delete, and are copied into each new KeyItem handed to
     * a learning task.
     */
    private String mDeviceID;
    private String mRemoteID;
    /**
     * Tag of the direction-pad region hit by the last ACTION_DOWN. A touch that lands outside the
     * pad's circle sets it to null.
     */
    private String mDirTouchTag;
    /**
     * Polls a pad press for the long-press threshold. A new one is made on each pad ACTION_DOWN
     * after the previous one is cancelled, and it is cancelled on release, on cancel, or once the
     * long click fires.
     */
    private Timer mDirKeyTouchTimer;
    /**
     * Shows mName; it keeps the layout's own text when mName is null.
     */
    private TextView mNameTv;
    private String mName;
    /**
     * The three fields below are written on the UI thread and read or written on
     * mDirKeyTouchTimer's thread; the release and the timer's check hold the panel's lock, so
     * only one of them acts on a press.
     */
    private long mDirKeyTouchTime = 0;
    private boolean mIsDirKeyTouch = false;
    private boolean mIsDirKeyLongTouch = false;
    /**
     * The learning dialog currently on screen, if any. showStudyDialog replaces it, and each
     * learning result callback dismisses it on the UI thread before showing a toast or storing the
     * record.
     */
    private StudyDialog mStudyDialog;
    /**
     * Runs the delayed repaint of a key 50 ms after its release or cancel; the next ACTION_DOWN
     * cancels it so a late repaint cannot overwrite the pressed look just drawn.
     */
    private Timer mTimer;

    /**
     * The fields are set before findView and initView because initView reads mName and, through
     * initKeyList, the two IDs.
     */
    public SoundBoxRemotePanel(Activity context,
                               String deviceID, String remoteID, String name) {
        mContext = context;
        mDeviceID = deviceID;
        mRemoteID = remoteID;
        mName = name;
        // Created before initView runs, so initKeyList has a list to clear and fill.
        mKeyList = new ArrayList<>();
        // findView must run before initView, which writes to the views it looks up.
        findView();
        initView();
    }

    /**
     * Rebuilds mKeyList from KeyRecordManager for this device and remote. The list is cleared
     * first, so a null cursor leaves it empty and every key then shows as unlearned. Each row
     * becomes one KeyItem carrying its tag, six codes, five delays, name and combination flag.
     */
    private void initKeyList() {
        mKeyList.clear();
        Cursor c = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
        if (c != null) {
            while (c.moveToNext()) {
                // Every column named here has to be in the query's result: getColumnIndex returns
                // -1 for a missing column, and reading with that index fails.
                int tagIndex = c.getColumnIndex("key_tag");
                int keyCode1Index = c.getColumnIndex("key_code1");
                int keyCode2Index = c.getColumnIndex("key_code2");
                int keyCode3Index = c.getColumnIndex("key_code3");
                int keyCode4Index = c.getColumnIndex("key_code4");
                int keyCode5Index = c.getColumnIndex("key_code5");
                int keyCode6Index = c.getColumnIndex("key_code6");
                int delay1Index = c.getColumnIndex("delay1");
                int delay2Index = c.getColumnIndex("delay2");
                int delay3Index = c.getColumnIndex("delay3");
                int delay4Index = c.getColumnIndex("delay4");
                int delay5Index = c.getColumnIndex("delay5");
                int nameIndex = c.getColumnIndex("key_name");
                int isCombinationKeyIndex = c.getColumnIndex("is_combination_key");
                String tag = c.getString(tagIndex);
                String keyCode1 = c.getString(keyCode1Index);
                String keyCode2 = c.getString(keyCode2Index);
                String keyCode3 = c.getString(keyCode3Index);
                String keyCode4 = c.getString(keyCode4Index);
                String keyCode5 = c.getString(keyCode5Index);
                String keyCode6 = c.getString(keyCode6Index);
                // Delays are read as whole numbers; onClick sleeps delay * 1000 ms between the
                // codes of a combination, so they act as seconds, e.g. a delay1 of 2 waits 2000 ms
                // between code 1 and code 2.
                int delay1 = c.getInt(delay1Index);
                int delay2 = c.getInt(delay2Index);
                int delay3 = c.getInt(delay3Index);
                int delay4 = c.getInt(delay4Index);
                int delay5 = c.getInt(delay5Index);
                String name = c.getString(nameIndex);
                // Any positive stored value marks a combination key; 0 or a negative value does
                // not.
                boolean isCombinationKey = c.getInt(isCombinationKeyIndex) > 0 ? true : false;
                // keyCode1 may be null. Throughout this class a null keyCode1 means the key has a
                // record, perhaps holding only a name, but no learned code.
                KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, isCombinationKey, keyCode1);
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
            c.close();
        }
        // KeyRecordManager.close is called whether or not a cursor came back, after the cursor
        // itself is closed.
        KeyRecordManager.close();
    }

    /**
     * Inflates the layout and wires listeners. Power, mute, single, loop, source and the three
     * custom text keys get all three listeners; the pad view gets only the touch listener, so its
     * clicks come from onTouch and its long press from the timer there.
     */
    private void findView() {
        View view = View.inflate(mContext, R.layout.sound_box_view, null);
        mNameTv = (TextView) view.findViewById(R.id.sound_box_name_tv);
        mView = (LinearLayout) view.findViewById(R.id.sound_box_remote_panel);
        mPowerIv = (ImageView) mView.findViewById(R.id.sound_box_power_iv);
        mMuteIv = (ImageView) mView.findViewById(R.id.sound_box_mute_iv);
        mUpIv = (ImageView) mView.findViewById(R.id.sound_box_dir_up_iv);
        mDownIv = (ImageView) mView.findViewById(R.id.sound_box_dir_down_iv);
        mLeftIv = (ImageView) mView.findViewById(R.id.sound_box_dir_left_iv);
        mRightIv = (ImageView) mView.findViewById(R.id.sound_box_dir_right_iv);
        mCentreIv = (ImageView) mView.findViewById(R.id.sound_box_dir_centre_iv);
        mSingleIv = (ImageView) mView.findViewById(R.id.sound_box_single_iv);
        mLoopIv = (ImageView) mView.findViewById(R.id.sound_box_loop_iv);
        mSourceIv = (ImageView) mView.findViewById(R.id.sound_box_source_iv);

        mCustom1Tv = (TextView) mView.findViewById(R.id.sound_box_custom1_tv);
        mCustom2Tv = (TextView) mView.findViewById(R.id.sound_box_custom2_tv);
        mCustom3Tv = (TextView) mView.findViewById(R.id.sound_box_custom3_tv);
        mCustom1Iv = (ImageView) mView.findViewById(R.id.sound_box_custom1_iv);
        mCustom2Iv = (ImageView) mView.findViewById(R.id.sound_box_custom2_iv);
        mCustom3Iv = (ImageView) mView.findViewById(R.id.sound_box_custom3_iv);

        // Click listeners: a tap sends a learned code or starts learning.
        mPowerIv.setOnClickListener(this);
        mMuteIv.setOnClickListener(this);
        mSingleIv.setOnClickListener(this);
        mLoopIv.setOnClickListener(this);
        mSourceIv.setOnClickListener(this);
        mCustom1Tv.setOnClickListener(this);
        mCustom2Tv.setOnClickListener(this);
        mCustom3Tv.setOnClickListener(this);

        // Long-click listeners open the relearn and delete dialogs for learned keys.
        mPowerIv.setOnLongClickListener(this);
        mMuteIv.setOnLongClickListener(this);
        mSingleIv.setOnLongClickListener(this);
        mLoopIv.setOnLongClickListener(this);
        mSourceIv.setOnLongClickListener(this);
        mCustom1Tv.setOnLongClickListener(this);
        mCustom2Tv.setOnLongClickListener(this);
        mCustom3Tv.setOnLongClickListener(this);

        // The touch listener only paints pressed and restored looks and returns false, so the
        // click and long-click listeners set above still receive the gesture.
        mPowerIv.setOnTouchListener(this);
        mMuteIv.setOnTouchListener(this);
        // The pad gets only this listener; its short and long clicks are produced inside onTouch.
        mCentreIv.setOnTouchListener(this);
        mSingleIv.setOnTouchListener(this);
        mLoopIv.setOnTouchListener(this);
        mSourceIv.setOnTouchListener(this);
        mCustom1Tv.setOnTouchListener(this);
        mCustom2Tv.setOnTouchListener(this);
        mCustom3Tv.setOnTouchListener(this);
    }

    /**
     * Repaints every key from a fresh copy of the records; parameter is not read. Each key is
     * first set to its unlearned look and the custom labels to the default text, then each record
     * with a learned code switches its key to the learned look, and each record with a name
     * relabels a custom key.
     */
    @Override
    public void initView(Object... parameter) {
        // Reloaded here so that every caller, including the learning callbacks that have just
        // stored a record, paints from the store's current state.
        initKeyList();
        // A null name keeps whatever text the label already has.
        if (mName != null) {
            mNameTv.setText(mName);
        }
        // Reset first so that a key whose record was deleted, for example by onKeyRecordClear,
        // goes back to its unlearned icon; the loop below only ever sets learned looks.
        mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.power_unstudy));
        mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.mute_unstudy));
        mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.up_unstudy));
        mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.down_unstudy));
        mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.left_unstudy));
        mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.right_unstudy));
        mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.ok_unstudy));
        mSingleIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.single_unstudy));
        mLoopIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.loop_unstudy));
        // Custom icons share one normal image and are not changed again anywhere in this class.
        mCustom1Iv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.custom_nor));
        mCustom2Iv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.custom_nor));
        mCustom3Iv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.custom_nor));
        mSourceIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.sound_source_unstudy));
        // Unlearned custom labels use this colour and learned ones white; onTouch sets a third
        // colour for the pressed state, and initSingleView puts back one of the first two.
        mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom1Tv.setText(mContext.getString(R.string.custom));
        mCustom2Tv.setText(mContext.getString(R.string.custom));
        mCustom3Tv.setText(mContext.getString(R.string.custom));

        // Example: a record with tag "04" and a keyCode1 turns mDownIv to down_study; a record
        // with tag "12", a null keyCode1 and a name keeps the second label's unlearned colour but
        // shows the name. Tags outside "01" to "13" change nothing.
        for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
            if (mKeyList.get(i).getKeyCode1() != null) {
                if ("01".equals(mKeyList.get(i).getTag())) {
                    mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.power_study));
                } else if ("02".equals(mKeyList.get(i).getTag())) {
                    mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.mute_study));
                } else if ("03".equals(mKeyList.get(i).getTag())) {
                    mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.up_study));
                } else if ("04".equals(mKeyList.get(i).getTag())) {
                    mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.down_study));
                } else if ("05".equals(mKeyList.get(i).getTag())) {
                    mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.left_study));
                } else if ("06".equals(mKeyList.get(i).getTag())) {
                    mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.right_study));
                } else if ("07".equals(mKeyList.get(i).getTag())) {
                    mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.ok_study));
                } else if ("08".equals(mKeyList.get(i).getTag())) {
                    mSingleIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.single_study));
                } else if ("09".equals(mKeyList.get(i).getTag())) {
                    mLoopIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.loop_study));
                } else if ("10".equals(mKeyList.get(i).getTag())) {
                    mSourceIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.sound_source_study));
                } else if ("11".equals(mKeyList.get(i).getTag())) {
                    mCustom1Tv.setTextColor(Color.WHITE);
                } else if ("12".equals(mKeyList.get(i).getTag())) {
                    mCustom2Tv.setTextColor(Color.WHITE);
                } else if ("13".equals(mKeyList.get(i).getTag())) {
                    mCustom3Tv.setTextColor(Color.WHITE);
                }
            }

            // Names are applied whether or not a code is learned, and only the custom tags "11" to
            // "13" use them; the log call writes each name out.
            if (mKeyList.get(i).getName() != null) {
                Log.i("time","name--------------"+mKeyList.get(i).getName());
                if ("11".equals(mKeyList.get(i).getTag())) {
                    mCustom1Tv.setText(mKeyList.get(i).getName());
                } else if ("12".equals(mKeyList.get(i).getTag())) {
                    mCustom2Tv.setText(mKeyList.get(i).getName());
                } else if ("13".equals(mKeyList.get(i).getTag())) {
                    mCustom3Tv.setText(mKeyList.get(i).getName());
                }
            }

        }
    }

    /**
     * Restores one key's resting look after a press; it runs on the UI thread from mTimer 50 ms
     * after ACTION_UP or ACTION_CANCEL. It checks mKeyList again instead of remembering the old
     * look, so a key learned or deleted meanwhile is drawn in its new state.
     */
    private void initSingleView(View view) {
        // A view tagged "07" is treated as the whole pad, because the pressed region is known only
        // from mDirTouchTag and not from the view.
        String tag = view.getTag().toString();
        if ("07".equals(tag)) {
            // Null when the press fell outside the pad's circle; annulusTouch then highlighted
            // nothing, so there is nothing to restore.
            if (mDirTouchTag != null) {
                boolean isStudy = false;
                // Unlike the loop for other keys below, this stops at the first record that has
                // both the region's tag and a learned code.
                for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                    KeyItem item = mKeyList.get(i);
                    if (mDirTouchTag.equals(item.getTag()) && item.getKeyCode1() != null) {
                        isStudy = true;
                        break;
                    }
                }
                // Example: a press on the top quarter set mDirTouchTag to mUpIv's tag; if that is
                // "03", mUpIv goes back to up_study or up_unstudy depending on isStudy.
                if ("03".equals(mDirTouchTag)) {
                    if (isStudy) {
                        mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.up_study));
                    } else {
                        mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.up_unstudy));
                    }
                } else if ("04".equals(mDirTouchTag)) {
                    if (isStudy) {
                        mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.down_study));
                    } else {
                        mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.down_unstudy));
                    }
                } else if ("05".equals(mDirTouchTag)) {
                    if (isStudy) {
                        mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.left_study));
                    } else {
                        mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.left_unstudy));
                    }
                } else if ("06".equals(mDirTouchTag)) {
                    if (isStudy) {
                        mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.right_study));
                    } else {
                        mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.right_unstudy));
                    }
                } else if ("07".equals(mDirTouchTag)) {
                    if (isStudy) {
                        mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.ok_study));
                    } else {
                        mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.ok_unstudy));
                    }
                }
            }
        } else {
            // For the other keys every record with the view's tag is scanned: any one with a
            // learned code makes the key learned, and the last one with a name supplies the label.
            boolean isHaveKeyRecord = false;
            boolean isHaveName = false;
            KeyItem item = null;
            for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                if (view.getTag().equals(mKeyList.get(i).getTag())) {
                    if (mKeyList.get(i).getKeyCode1() != null) {
                        isHaveKeyRecord = true;
                    }
                    if (mKeyList.get(i).getName() != null) {
                        item = mKeyList.get(i);
                        isHaveName = true;
                    }
                }
            }

            // Each branch picks the study or unstudy icon from isHaveKeyRecord; a tag not listed
            // in this chain leaves the view as it is.
            if ("01".equals(tag)) {
                if (isHaveKeyRecord) {
                    mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.power_study));
                } else {
                    mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.power_unstudy));
                }
            } else if ("02".equals(tag)) {
                if (isHaveKeyRecord) {
                    mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.mute_study));
                } else {
                    mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.mute_unstudy));
                }
            } else if ("08".equals(tag)) {
                if (isHaveKeyRecord) {
                    mSingleIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.single_study));
                } else {
                    mSingleIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.single_unstudy));
                }
            } else if ("09".equals(tag)) {
                if (isHaveKeyRecord) {
                    mLoopIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.loop_study));
                } else {
                    mLoopIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.loop_unstudy));
                }
            } else if ("10".equals(tag)) {
                if (isHaveKeyRecord) {
                    mSourceIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.sound_source_study));
                } else {
                    mSourceIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.sound_source_unstudy));
                }
            } else if ("11".equals(tag)) {
                // Learned labels return to white and unlearned ones to the default colour,
                // replacing the pressed colour set in onTouch.
                if (isHaveKeyRecord) {
                    mCustom1Tv.setTextColor(Color.WHITE);
                } else {
                    mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
                }
                // Without a named record the label keeps its current text, which after initView is
                // the default custom string.
                if (isHaveName) {
                    mCustom1Tv.setText(item.getName());
                }
            } else if ("12".equals(tag)) {
                if (isHaveKeyRecord) {
                    mCustom2Tv.setTextColor(Color.WHITE);
                } else {
                    mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
                }
                if (isHaveName) {
                    mCustom2Tv.setText(item.getName());
                }
            } else if ("13".equals(tag)) {
                if (isHaveKeyRecord) {
                    mCustom3Tv.setTextColor(Color.WHITE);
                } else {
                    mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
                }
                if (isHaveName) {
                    mCustom3Tv.setText(item.getName());
                }
            }
        }
    }






    /**
     * Gives touch feedback and drives the pad. On ACTION_DOWN the touched key shows its pressed
     * look, and for the pad a timer starts timing the hold. On ACTION_UP and ACTION_CANCEL a
     * repaint is scheduled 50 ms later through mTimer, and a pad release decides between a short
     * click and none.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Logs each touch with the view's tag and the raw action value.
        Log.i("touch", "v:" + v.getTag() + ",action:" + event.getAction());
        // Any other action, such as ACTION_MOVE, matches none of the branches and only returns
        // false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a restore still pending from the previous release so it cannot run after, and
            // overwrite, the pressed look drawn below.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
            }
            // Each key shows its pressed image; views are matched by identity with the fields set
            // in findView.
            if (v == mPowerIv) {
                mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.power_sel));
            } else if (v == mMuteIv) {
                mMuteIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.mute_sel));
            }  else if (v == mSingleIv) {
                mSingleIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.single_sel));
            } else if (v == mLoopIv) {
                mLoopIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.loop_sel));
            }  else if (v == mSourceIv) {
                mSourceIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.sound_source_sel));
            } else if (v == mCustom1Tv) {
                mCustom1Tv.setTextColor(Color.parseColor("#00fa9a"));
            } else if (v == mCustom2Tv) {
                mCustom2Tv.setTextColor(Color.parseColor("#00fa9a"));
            } else if (v == mCustom3Tv) {
                mCustom3Tv.setTextColor(Color.parseColor("#00fa9a"));
            } else if (v == mCentreIv) {
                // Works out which pad region was hit, shows its pressed icon and vibrates.
                // mDirTouchTag is null when the touch falls outside the pad's circle.
                annulusTouch(event.getX(), event.getY(), mCentreIv.getWidth(), mCentreIv.getHeight());
                // Timing uses elapsedRealtime, which is read on both the UI thread and the timer
                // thread and does not jump when the wall clock is changed.
                mDirKeyTouchTime = SystemClock.elapsedRealtime();
                mIsDirKeyTouch = true;
                mIsDirKeyLongTouch = false;
                // Only one polling timer may run: one left from an earlier press is cancelled
                // before the new one starts.
                if (mDirKeyTouchTimer != null) {
                    mDirKeyTouchTimer.cancel();
                    mDirKeyTouchTimer.purge();
                }
                // Scheduled with delay 0 and period 100, so the first check runs at once and later
                // ones every 100 ms on the Timer's own thread.
                mDirKeyTouchTimer = new Timer();
                // poll every 100 ms; held for 1 s or more counts as a long click
                mDirKeyTouchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The lock is the panel itself, the same one the ACTION_UP branch takes.
                        synchronized (SoundBoxRemotePanel.this) {
                        if (mIsDirKeyTouch) {
                            // Example: pressed at 5000 ms, the check at 5900 sees diff 900 and
                            // waits; the one at 6000 sees 1000 and fires. With 100 ms polling the
                            // long click lands between 1000 and about 1100 ms after the press.
                            long diff = SystemClock.elapsedRealtime() - mDirKeyTouchTime;
                            Log.i("touch", "diff:" + diff);
                            if (diff >= 1000) {
                                // Setting this before the release arrives stops ACTION_UP from
                                // also sending a short click.
                                mIsDirKeyLongTouch = true;
                                Log.i("touch", "long clicked");
                                // dirKeyLongClick builds and shows a dialog, so it is posted to
                                // the UI thread rather than run on the timer thread.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dirKeyLongClick();
                                    }
                                });
                                // Cancelling from inside its own task ends the timer after this
                                // run, so the long click is raised once per press.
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
           // The repaint is delayed 50 ms; each release creates a fresh Timer and keeps it in
           // mTimer so the next ACTION_DOWN can cancel it.
           mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's thread, so the repaint is posted to the UI
                    // thread, where views may be changed.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("touch", "initSignelView");
                            initSingleView(v);
                            // Cancelling lets the one-shot Timer's background thread end instead
                            // of waiting for more tasks.
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer.purge();
                            }
                        }
                    });
                }
            }, 50);

            // Example: released 600 ms after the press, mIsDirKeyLongTouch is still false and
            // dirKeyShortClick runs; released at 1200 ms, the timer has already set it and no
            // short click is sent.
            if (v == mCentreIv || v == mUpIv || v == mDownIv || v == mLeftIv || v == mRightIv) {
                synchronized (this) {
                mIsDirKeyTouch = false;
                if (!mIsDirKeyLongTouch) {
                    dirKeyShortClick();
                }
                }
                // Stops polling once the press is over, whichever branch ran.
                if (mDirKeyTouchTimer != null) {
                    mDirKeyTouchTimer.cancel();
                    mDirKeyTouchTimer.purge();
                }
            }
        } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
            // The cancel path schedules the same 50 ms repaint as ACTION_UP.
            Log.i("touch", "touch cancel");
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initSingleView(v);
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer.purge();
                            }
                        }
                    });
                }
            }, 50);

            // A cancelled touch, for example one the gallery takes over to scroll, is no click;
            // on the pad it only ends the long-press timing.
            if (v == mCentreIv) {
                // Cleared without sending anything: the timer's next check sees false and does
                // nothing, so a cancelled hold shorter than one second raises neither a short nor
                // a long click.
                mIsDirKeyTouch = false;
                if (mDirKeyTouchTimer != null) {
                    mDirKeyTouchTimer.cancel();
                    mDirKeyTouchTimer.purge();
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own handling goes on to
        // deliver onClick and onLongClick for the keys that have those listeners.
        return false;
    }

    // Maps a touch on the round direction pad to the centre key or one of the four direction keys
    private void annulusTouch(float touchX, float touchY, int width, int height) {
        // Converts the touch to coordinates centred on the pad view with y growing upward, then
        // tests the distance from the centre and which side of the two diagonals the point lies
        // on. It sets mDirTouchTag to the hit region's tag, shows that region's pressed icon and
        // vibrates.
        float x, y;
        boolean isAboveLine1;
        boolean isAboveLine2;
        // width / 2 and height / 2 are integer divisions, so for an odd width of 301 the centre is
        // taken at 150.
        x = touchX - width / 2;
        // Positive y is above the centre; the branch below gives the same value for touches below
        // the centre.
        y = height / 2 - touchY;
        if (touchY > height / 2) {
            y = 0 - (touchY - height / 2);
        }

        // isAboveLine1 is true above the diagonal y = x and isAboveLine2 above y = -x. Both true
        // means the top quarter, both false the bottom, only the first the left and only the
        // second the right; a point exactly on a diagonal counts as below it.
        isAboveLine1 = (y > x) ? true : false;
        isAboveLine2 = (y > (-x)) ? true : false;

        // Only the view's width sets both radii, so a non-square view is still treated as a
        // circle. Example: a width of 300 gives a centre disc of radius 300 / 6 = 50, hit when x*x
        // + y*y <= 2500. The ring reaches radius 150, that is, x*x + y*y <= 22500. Touches beyond
        // it select nothing.
        mDirTouchTag = null;
        // width / 6 is also integer division: a width of 200 gives 33, so the centre disc holds
        // points with x*x + y*y <= 1089.
        if (x * x + y * y <= ((width / 6) * (width / 6))) {
            // The centre's tag is read from the pad view itself, so the centre region and the pad
            // share one tag.
            mDirTouchTag=mCentreIv.getTag().toString();
            mCentreIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.ok_sel));
            Tools.smartVibrate(mContext);
        } else if (x * x + y * y <= ((width / 2) * (width / 2))) {
            // The four branches cover every combination of the two flags, so any point in the ring
            // selects one direction. Example with width 300: a touch at (40, 150) gives x = -110
            // and y = 0, distance squared 12100; y > x holds but y > -x does not, so the left key
            // is chosen.
            if (isAboveLine1 && isAboveLine2) {
                mUpIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.up_sel));
                mDirTouchTag=mUpIv.getTag().toString();
                Tools.smartVibrate(mContext);
            } else if (!isAboveLine1 && !isAboveLine2) {
                mDownIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.down_sel));
                mDirTouchTag=mDownIv.getTag().toString();
                Tools.smartVibrate(mContext);
            } else if (isAboveLine1 && !isAboveLine2) {
                mLeftIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.left_sel));
                mDirTouchTag=mLeftIv.getTag().toString();
                Tools.smartVibrate(mContext);
            } else if (!isAboveLine1 && isAboveLine2) {
                mRightIv.setImageBitmap(IconResource.getInstance().getResource(mContext,R.drawable.right_sel));
                mDirTouchTag=mRightIv.getTag().toString();
                Tools.smartVibrate(mContext);
            }
        }

    }

    /**
     * Handles a held pad press on the UI thread. Only a region whose first matching record has a
     * learned code gets the relearn-or-delete dialog; a hold on an unlearned region or outside the
     * circle does nothing, and because the timer already set mIsDirKeyLongTouch the release sends
     * no short click either.
     */
    private void dirKeyLongClick() {
        // Null after a touch outside the circle, which annulusTouch left unselected.
        if (mDirTouchTag != null) {
            boolean isStudy = false;
            int i;
            // Stops at the first record with the region's tag, learned or not, unlike
            // dirKeyShortClick, which keeps looking for a learned one.
            for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                KeyItem item = mKeyList.get(i);
                if (mDirTouchTag.equals(item.getTag())) {
                    if (item.getKeyCode1() != null) {
                        isStudy = true;
                    }
                    break;
                }
            }
            if (isStudy) {
                // The dialog reports STUDY_AGAIN or DELETE_KEY_CODE; any other choice value does
                // nothing here.
                KeyLongClickedChoiceDialog dialog = new KeyLongClickedChoiceDialog(mContext,
                        new KeyLongClickedChoiceDialog.ChoiceCallback() {
                            @Override
                            public void onChoice(int choice) {
                                // mDirTouchTag is read when the user picks this choice, not when
                                // the hold began.
                                if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
                                    mStudyDialog = new StudyDialog(mContext,mDeviceID);
                                    mStudyDialog.show();
                                    // The transport is chosen when the choice is made. Each
                                    // learning request carries a new KeyItem with the region's
                                    // tag, the two IDs, the combination flag off and a null code;
                                    // the KeyItem handed back to the callback is what gets stored.
                                    if (Config.IS_LAN_CONNECTED) {
                                        LanConnection.getInstance().addStudyTask(
                                                new KeyItem(mDirTouchTag, mDeviceID, mRemoteID,false, null),
                                                1, new LanConnection.StudyTaskCallback() {
                                                    @Override
                                                    public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                            int index) {
                                                        // Network callbacks may arrive on other threads, so
                                                        // all UI work is posted with runOnUiThread.
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                    mStudyDialog.dismiss();
                                                                }
                                                                // On this LAN path a null key is shown as the device
                                                                // being busy; isBusy and isTimeOut are not read
                                                                // here.
                                                                if (key == null) {
                                                                    Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    // The returned KeyItem is stored and initView
                                                                    // reloads mKeyList, so the region's icon turns
                                                                    // learned.
                                                                    KeyRecordManager.update(mContext, key);
                                                                    initView();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                    } else {
                                        // The WAN call takes two callbacks: the first reports the
                                        // learning result, the second the outcome of writing the
                                        // request.
                                        WanConnection.getInstance().addIrStudyTask(
                                                new KeyItem(mDirTouchTag, mDeviceID, mRemoteID,false, null),
                                                1, new LanConnection.StudyTaskCallback() {
                                                    @Override
                                                    public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                            int index) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                    mStudyDialog.dismiss();
                                                                }
                                                                // On WAN, busy is checked first and then timeout;
                                                                // only a result with neither is stored.
                                                                if (isBusy) {
                                                                    Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                } else if (isTimeOut) {
                                                                    Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    KeyRecordManager.update(mContext, key);
                                                                    initView();
                                                                }
                                                            }
                                                        });
                                                    }
                                                },new WanConnection.WriteMessageCallback() {
                                                    @Override
                                                    public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                        // Write results are checked in order: phone offline
                                                        // first, then device offline, then busy. A write
                                                        // that is not busy while both are online shows nothing.
                                                        if(!isOnline){
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Only the phone-offline branch closes the study
                                                                    // dialog; for an offline or busy device just a toast
                                                                    // is shown.
                                                                    if (mStudyDialog != null) {
                                                                        mStudyDialog.dismiss();
                                                                    }
                                                                    Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }else if(!hasDevice){
                                                            // Device offline shows only a toast; mStudyDialog is
                                                            // left as it is.
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }else if(isBusy){
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                    }
                                } else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
                                    // Removes the record for this region; initView then reloads
                                    // and draws the region unlearned.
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
     * Handles a released pad press that raised no long click. A learned region sends its keyCode1
     * at once; an unlearned one queues a learning task for its tag and shows the study dialog. A
     * null mDirTouchTag, from a touch outside the circle, does nothing.
     */
    private void dirKeyShortClick() {
        if (mDirTouchTag != null) {
            boolean isStudy = false;
            int i;
            // After the break, i is the index of the learned record and is used below to read its
            // code; when nothing matches, i equals the list size but is then not used.
            for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                KeyItem item = mKeyList.get(i);
                if (mDirTouchTag.equals(item.getTag()) && item.getKeyCode1() != null) {
                    isStudy = true;
                    break;
                }
            }
            if (isStudy) {
                // Config.IS_LAN_CONNECTED picks the transport at the moment of the release.
                if (Config.IS_LAN_CONNECTED) {
                    LanConnection.getInstance().sendRemoteCode(
                            mKeyList.get(i).getKeyCode1(),TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                @Override
                                public void onMessageSend(boolean isRecv) {
                                    // A false isRecv is shown as the device being busy learning;
                                    // true shows nothing.
                                    if(!isRecv){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                } else {
                    WanConnection.getInstance().sendIRCode(
                            mKeyList.get(i).getKeyCode1(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                @Override
                                public void onMessageWrite(boolean isOnLine, boolean hasDevice, boolean isBusy) {
                                    // WAN write results are checked phone offline first, then
                                    // device offline, then busy; a successful write shows nothing.
                                    if(!isOnLine){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }else if(!hasDevice){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }else if(isBusy){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                }
            } else {
                // Not learned: learning is requested for this region's tag, and the result
                // callback stores the code and repaints without asking for a name.
                if (Config.IS_LAN_CONNECTED) {
                    LanConnection.getInstance().addStudyTask(
                            new KeyItem(mDirTouchTag, mDeviceID, mRemoteID,false, null),
                            1, new LanConnection.StudyTaskCallback() {
                                @Override
                                public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                        final int index) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                mStudyDialog.dismiss();
                                            }
                                            // Busy is checked before timeout; on success the key
                                            // returned by the task is stored and the panel
                                            // repainted.
                                            if (isBusy) {
                                                Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                            } else if (isTimeOut) {
                                                Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                            } else {
                                                KeyRecordManager.update(mContext, key);
                                                initView();
                                            }
                                        }
                                    });
                                }
                            });
                } else {
                    WanConnection.getInstance().addIrStudyTask(
                            new KeyItem(mDirTouchTag, mDeviceID, mRemoteID,false, null),
                            1, new LanConnection.StudyTaskCallback() {
                                @Override
                                public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                        final int index) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                mStudyDialog.dismiss();
                                            }
                                            if (isBusy) {
                                                Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                            } else if (isTimeOut) {
                                                Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
                                            } else {
                                                KeyRecordManager.update(mContext, key);
                                                initView();
                                            }
                                        }
                                    });
                                }
                            },new WanConnection.WriteMessageCallback() {
                                @Override
                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                    if(!isOnline){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }else if(!hasDevice){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }else if(isBusy){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                }
                // The dialog is shown after the task is queued; the learning callbacks above
                // dismiss it when a result comes.
                showStudyDialog();
            }
        }
    }

    /**
     * Handles taps on every key except the pad. It vibrates, finds the first learned record for
     * the view's tag, then sends its code or plays a combination; with nothing learned it starts
     * learning, where custom keys first ask which key type to learn and other keys learn a single
     * code at once.
     */
    @Override
    public void onClick(final View v) {
        // The vibration comes before any lookup, so every tap is felt, learned or not.
        Tools.smartVibrate(mContext);
        // toString is called on the tag, so each key wired to this listener needs a non-null tag.
        final String tag = v.getTag().toString();
        // After the loop item is the learned record, or the last one scanned when none is learned;
        // it is read only in the learned branch.
        KeyItem item = null;
        if (tag != null) {
            boolean isStudy = false;
            int i;
            // Stops at the first record whose tag matches and whose keyCode1 is set; a record
            // holding only a name is passed over.
            for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                item = mKeyList.get(i);
                if (tag.equals(item.getTag()) && item.getKeyCode1() != null) {
                    isStudy = true;
                    break;
                }
            }
            if (isStudy) {
                // Only the three custom keys can play a combination; a combination record on any
                // other key sends just its keyCode1.
                if (((v == mCustom1Tv) || (v == mCustom2Tv) || (v == mCustom3Tv)) && item.isCombinationKey()) {
                    // Held in a final local so the thread below can read it after onClick returns.
                    final KeyItem combinationKey = item;
                    // send the combination's codes one after another, waiting the stored delays in between
                    Thread thread = new Thread() {
                        // Runs on its own thread because of the sleeps between codes; each send
                        // call only hands the code over and reports through its callback later.
                        // Example: codes 1 to 3 set with delay1 = 2 and delay2 = 1 send code 1 at
                        // once, code 2 after 2 s and code 3 after 3 s in all.
                        @Override
                        public void run() {
                            // Config.IS_LAN_CONNECTED is read again before each code, so a
                            // transport change midway sends the later codes over the other
                            // connection.
                            if (Config.IS_LAN_CONNECTED) {
                                LanConnection.getInstance().sendRemoteCode(
                                        combinationKey.getKeyCode1(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                            @Override
                                            public void onMessageSend(boolean isRecv) {
                                                if(!isRecv){
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(
                                                                    mContext, mContext.getString(R.string.device_in_study),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                WanConnection.getInstance().sendIRCode(
                                        combinationKey.getKeyCode1(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                            @Override
                                            public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                if(!isOnline){
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }else if(!hasDevice){
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }else if(isBusy){
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            }
                            // Only a log line; it runs once the first send call returns, not when
                            // the device confirms the code.
                            Log.i("time", "-------send key 1");
                            // A code is sent only if it is non-null, and its delay is slept only
                            // then; a null code skips both, and the checks for later codes still
                            // run. Code n waits delay n-1 before it is sent.
                            if (combinationKey.getKeyCode2() != null) {
                                try {
                                    // Delay times 1000 is int arithmetic in milliseconds: a stored
                                    // 3 waits 3000 ms and 0 sends at once.
                                    Thread.sleep(combinationKey.getDelay1() * 1000);
                                } catch (InterruptedException e) {
                                    // An interrupt only prints the trace; the next code is then
                                    // sent without waiting out the rest of the delay.
                                    e.printStackTrace();
                                }
                                // The same LAN or WAN send as for the first code, repeated for
                                // codes 2 to 6 with their own delays and callbacks.
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().sendRemoteCode(
                                            combinationKey.getKeyCode2(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                                @Override
                                                public void onMessageSend(boolean isRecv) {
                                                    if(!isRecv){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                        mContext,mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().sendIRCode(
                                            combinationKey.getKeyCode2(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                Log.i("time", "-------send key 2,delay " + combinationKey.getDelay1());
                            }
                            // Code 3 waits delay2 after code 2's send call returns.
                            if (combinationKey.getKeyCode3() != null) {
                                try {
                                    Thread.sleep(combinationKey.getDelay2() * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().sendRemoteCode(
                                            combinationKey.getKeyCode3(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                                @Override
                                                public void onMessageSend(boolean isRecv) {
                                                    if(!isRecv){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                        mContext,mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().sendIRCode(
                                            combinationKey.getKeyCode3(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                Log.i("time", "-------send key 3,delay " + combinationKey.getDelay2());
                            }
                            // Code 4 waits delay3; the log line after it omits the delay.
                            if (combinationKey.getKeyCode4() != null) {
                                try {
                                    Thread.sleep(combinationKey.getDelay3() * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().sendRemoteCode(
                                            combinationKey.getKeyCode4(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                                @Override
                                                public void onMessageSend(boolean isRecv) {
                                                    if(!isRecv){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                        mContext,mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().sendIRCode(
                                            combinationKey.getKeyCode4(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                Log.i("time", "-------send key 4------");
                            }

                            // Code 5 waits delay4.
                            if (combinationKey.getKeyCode5() != null) {
                                try {
                                    Thread.sleep(combinationKey.getDelay4() * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().sendRemoteCode(
                                            combinationKey.getKeyCode5(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                                @Override
                                                public void onMessageSend(boolean isRecv) {
                                                    if(!isRecv){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                        mContext,mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().sendIRCode(
                                            combinationKey.getKeyCode5(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                Log.i("time", "-------send key 5------");
                            }
                            // Code 6 waits delay5, the last of the five delays; the thread ends
                            // after it.
                            if (combinationKey.getKeyCode6() != null) {
                                try {
                                    Thread.sleep(combinationKey.getDelay5() * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().sendRemoteCode(
                                            combinationKey.getKeyCode6(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                                @Override
                                                public void onMessageSend(boolean isRecv) {
                                                    if(!isRecv){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                        mContext,mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().sendIRCode(
                                            combinationKey.getKeyCode6(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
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
                    // start returns at once, so onClick finishes while the sequence plays on.
                    thread.start();
                } else {
                    // Any other learned key sends its single keyCode1, and the result callbacks
                    // report failures with toasts.
                    if (Config.IS_LAN_CONNECTED) {
                        LanConnection.getInstance().sendRemoteCode(
                                item.getKeyCode1(),TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
                                    @Override
                                    public void onMessageSend(boolean isRecv) {
                                        if(!isRecv){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(
                                                            mContext, mContext.getString(R.string.device_in_study),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                    } else {
                        WanConnection.getInstance().sendIRCode(
                                item.getKeyCode1(),TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
                                    @Override
                                    public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                        if(!isOnline){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }else if(!hasDevice){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }else if(isBusy){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }
            } else {
                // An unlearned custom key first asks whether to learn one code or a combination.
                if ((v == mCustom1Tv) || (v == mCustom2Tv) || (v == mCustom3Tv)) {
                    // The dialog's callback gets true for a combination and false for a single
                    // code.
                    KeyTypeChoiceDialog dialog = new KeyTypeChoiceDialog(mContext, new KeyTypeChoiceDialog.KeyTypeCallback() {
                        @Override
                        public void onKeyTypeCallback(boolean iscombinationKey) {
                            if (iscombinationKey) {
                                // Combination learning moves to CombinationKeyStudyActivity with
                                // the two IDs and the key's tag; its result comes back to mContext
                                // under Config.COMBINATION_KEY_STUDY_REQUET_CODE.
                                Intent intent = new Intent(mContext, CombinationKeyStudyActivity.class);
                                intent.putExtra("device_id", mDeviceID);
                                intent.putExtra("remote_id",mRemoteID);
                                intent.putExtra("tag", tag);
                                // The panel is not repainted here; a stored combination shows once
                                // initView or refreshPartView runs.
                                mContext.startActivityForResult(intent, Config.COMBINATION_KEY_STUDY_REQUET_CODE);
                            } else {
                                // Single-code learning follows the usual LAN or WAN path, with a
                                // naming step on success.
                                if (Config.IS_LAN_CONNECTED) {
                                    LanConnection.getInstance().addStudyTask(
                                            new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                            1, new LanConnection.StudyTaskCallback() {
                                                @Override
                                                public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                        int index) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                mStudyDialog.dismiss();
                                                            }
                                                            if (isBusy) {
                                                                Toast.makeText(
                                                                        mContext, mContext.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            } else if (isTimeOut) {
                                                                Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // After a successful single-code learn the user
                                                                // names the key; the record is stored only when
                                                                // Confirm is pressed, and Cancel stores nothing on
                                                                // this path.
                                                                final EditText keyNameEt =  new EditText(mContext);
                                                                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
                                                                        .setView(keyNameEt)
                                                                        .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                // The typed text becomes the name, possibly empty; a
                                                                                // non-null name makes initView show it on the label.
                                                                                String keyName = keyNameEt.getText().toString();
                                                                                key.setName(keyName);
                                                                                KeyRecordManager.update(mContext, key);
                                                                                initView();
                                                                            }
                                                                        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

                                                                // The dialog was already dismissed at the top of
                                                                // this runnable; the isShowing check turns this
                                                                // second call into nothing.
                                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                    mStudyDialog.dismiss();
                                                                }
                                                                // This repaint runs while the name dialog is still
                                                                // open, before anything is stored; the repaint that
                                                                // shows the new key is the one in the Confirm
                                                                // handler.
                                                                initView();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                } else {
                                    WanConnection.getInstance().addIrStudyTask(
                                            new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                            1, new LanConnection.StudyTaskCallback() {
                                                @Override
                                                public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                        int index) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                mStudyDialog.dismiss();
                                                            }
                                                            if (isBusy) {
                                                                Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                            } else if (isTimeOut) {
                                                                Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                            } else {
                                                                final EditText keyNameEt =  new EditText(mContext);
                                                                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
                                                                        .setView(keyNameEt)
                                                                        .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                String keyName = keyNameEt.getText().toString();
                                                                                key.setName(keyName);
                                                                                KeyRecordManager.update(mContext, key);
                                                                                initView();
                                                                            }
                                                                        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

                                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                    mStudyDialog.dismiss();
                                                                }
                                                                initView();
                                                            }
                                                        }
                                                    });
                                                }
                                            },new WanConnection.WriteMessageCallback() {
                                                // Same write-result order as the other WAN calls:
                                                // phone offline, then device offline, then busy.
                                                @Override
                                                public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                    if(!isOnline){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(!hasDevice){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }else if(isBusy){
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                // The study dialog is opened only for the single-code choice; the
                                // combination choice opens none.
                                showStudyDialog();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    // Unlearned non-custom keys learn a single code straight away and store it
                    // without asking for a name.
                    if (Config.IS_LAN_CONNECTED) {
                        LanConnection.getInstance().addStudyTask(
                                new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                1, new LanConnection.StudyTaskCallback() {
                                    @Override
                                    public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                            final int index) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                    mStudyDialog.dismiss();
                                                }
                                                if (isBusy) {
                                                    Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                } else if (isTimeOut) {
                                                    Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
                                                } else {
                                                    KeyRecordManager.update(mContext, key);
                                                    initView();
                                                }
                                            }
                                        });
                                    }
                                });
                    } else {
                        WanConnection.getInstance().addIrStudyTask(
                                new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                1, new LanConnection.StudyTaskCallback() {
                                    @Override
                                    public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                            final int index) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                    mStudyDialog.dismiss();
                                                }
                                                if (isBusy) {
                                                    Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                } else if (isTimeOut) {
                                                    Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
                                                } else {
                                                    KeyRecordManager.update(mContext, key);
                                                    initView();
                                                }
                                            }
                                        });
                                    }
                                },new WanConnection.WriteMessageCallback() {
                                    @Override
                                    public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                        if(!isOnline){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }else if(!hasDevice){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }else if(isBusy){
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                    showStudyDialog();
                }
            }
        }
    }

    /**
     * Closes any current study dialog before opening a new one for this device, so calls through
     * this method leave one on screen.
     */
    private void showStudyDialog() {
        if (mStudyDialog != null) {
            mStudyDialog.dismiss();
        }
        mStudyDialog = new StudyDialog(mContext,mDeviceID);
        mStudyDialog.show();
    }

    /**
     * Returns the container filled in findView; the same object on every call.
     */
    public LinearLayout getView() {
        return mView;
    }

    /**
     * Deletes every record of this device and remote, then initView reloads the now empty list and
     * repaints each key unlearned with default labels.
     */
    @Override
    public void onKeyRecordClear() {
        KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
        initView();
    }

    /**
     * Repaints only the three custom labels from a fresh load, leaving the icon keys as drawn.
     * Unlike initView, any record with a custom tag turns its label white, whether or not keyCode1
     * is set.
     */
    @Override
    public void refreshPartView() {
        // Reloaded first so the labels match the store.
        initKeyList();
        // Labels are reset before the loop so a deleted custom key loses its white colour and its
        // name.
        mCustom1Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom2Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom3Tv.setTextColor(Color.parseColor("#2f4f4f"));
        mCustom1Tv.setText(mContext.getString(R.string.custom));
        mCustom2Tv.setText(mContext.getString(R.string.custom));
        mCustom3Tv.setText(mContext.getString(R.string.custom));
        for (int i = 0; mKeyList != null && i < mKeyList.size(); i++) {
            KeyItem item = mKeyList.get(i);
            // Example: a record tagged "13" with a name and a null keyCode1 makes the third label
            // white and shows that name.
            if ("11".equals(item.getTag())) {
                mCustom1Tv.setTextColor(Color.WHITE);
            } else if ("12".equals(item.getTag())) {
                mCustom2Tv.setTextColor(Color.WHITE);
            } else if ("13".equals(item.getTag())) {
                mCustom3Tv.setTextColor(Color.WHITE);
            }
            if (item.getName() != null) {
                if ("11".equals(item.getTag())) {
                    mCustom1Tv.setText(item.getName());
                } else if ("12".equals(item.getTag())) {
                    mCustom2Tv.setText(item.getName());
                } else if ("13".equals(item.getTag())) {
                    mCustom3Tv.setText(item.getName());
                }
            }
        }
    }

    /**
     * Handles long presses on the non-pad keys. Only a key whose first matching record is learned
     * gets a dialog: custom keys can relearn a single code, learn a combination or delete, other
     * keys can relearn or delete. Returning true consumes the press, so no click follows it even
     * when no dialog is shown.
     */
    @Override
    public boolean onLongClick(final View v) {
        final String tag = v.getTag().toString();
        if (tag != null) {
            boolean isStudy = false;
            int i;
            // The first record with the tag decides, even if it has no code.
            for (i = 0; mKeyList != null && i < mKeyList.size(); i++) {
                KeyItem item = mKeyList.get(i);
                if (tag.equals(item.getTag())) {
                    if (item.getKeyCode1() != null) {
                        isStudy = true;
                    }
                    break;
                }
            }

            if (isStudy) {
                // Logs the pressed view and the first custom icon view.
                Log.i("key", "view:" + v);
                Log.i("key", "mCustom1Tv:" + mCustom1Iv);
                if ((v == mCustom1Tv) || (v == mCustom2Tv) || (v == mCustom3Tv)) {
                    // Choices are SINGLE_KEY_STUDY, COMBINATION_KEY_STUDY and DELETE_KEY_CODE; any
                    // other value does nothing.
                    CustomKeyLongClickedChoiceDialog dialog = new CustomKeyLongClickedChoiceDialog(
                            mContext, new CustomKeyLongClickedChoiceDialog.ChoiceCallback() {
                                @Override
                                public void onChoice(int choice) {
                                    // Single-code relearning on a custom key asks for a name again
                                    // on success, as first-time learning does in onClick.
                                    if (choice == CustomKeyLongClickedChoiceDialog.SINGLE_KEY_STUDY) {
                                        // Set before the request is queued, so the callbacks below
                                        // find this dialog in mStudyDialog.
                                        mStudyDialog = new StudyDialog(mContext,mDeviceID);
                                        mStudyDialog.show();
                                        // The same study callback serves the LAN and the WAN path.
                                        LanConnection.StudyTaskCallback callback = new LanConnection.StudyTaskCallback() {
                                                        // Success opens the naming dialog, and the record is
                                                        // stored only when Confirm is pressed; busy and
                                                        // timeout show a toast.
                                                        @Override
                                                        public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                                int index) {
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                        mStudyDialog.dismiss();
                                                                    }
                                                                    if (isBusy) {
                                                                        Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                    } else if (isTimeOut) {
                                                                        Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        final EditText keyNameEt =  new EditText(mContext);
                                                                        new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.please_input_key_name))
                                                                                .setView(keyNameEt)
                                                                                .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
                                                    };
                                        // LAN takes only the learning callback; WAN adds a write
                                        // callback.
                                        if (Config.IS_LAN_CONNECTED) {
                                            LanConnection.getInstance().addStudyTask(
                                                    new KeyItem(tag, mDeviceID, mRemoteID,false, null), 1, callback);
                                        } else {
                                            WanConnection.getInstance().addIrStudyTask(
                                                    new KeyItem(tag, mDeviceID, mRemoteID,false, null), 1, callback,
                                                    new WanConnection.WriteMessageCallback() {
                                                        @Override
                                                        public void onMessageWrite(final boolean isOnline, final boolean hasDevice, boolean isBusy) {
                                                            // Each call means no learning started: phone offline, device
                                                            // offline or device busy.
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mStudyDialog.dismiss();
                                                                    // Example: isOnline true and hasDevice false picks
                                                                    // device_offline; both true picks device_in_study.
                                                                    Toast.makeText(mContext, mContext.getString(!isOnline ? R.string.phone_offline
                                                                            : !hasDevice ? R.string.device_offline : R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    } else if (choice == CustomKeyLongClickedChoiceDialog.COMBINATION_KEY_STUDY) {
                                        // Launches combination learning for this custom key; this
                                        // choice shows no study dialog.
                                        Intent intent = new Intent(mContext, CombinationKeyStudyActivity.class);
                                        intent.putExtra("device_id", mDeviceID);
                                        intent.putExtra("remote_id", mRemoteID);
                                        intent.putExtra("tag", tag);
                                        mContext.startActivityForResult(intent, Config.COMBINATION_KEY_STUDY_REQUET_CODE);
                                    } else if (choice == CustomKeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
                                        // Deletes this key's record; initView then repaints it
                                        // unlearned and resets its label to the default text.
                                        KeyRecordManager.delete(mContext, mDeviceID,mRemoteID, tag);
                                        initKeyList();
                                        initView();
                                    }
                                }
                            });
                    dialog.show();
                } else {
                    // Icon keys get the relearn-or-delete dialog; relearning stores the new code
                    // without asking for a name.
                    KeyLongClickedChoiceDialog dialog = new KeyLongClickedChoiceDialog(mContext,
                            new KeyLongClickedChoiceDialog.ChoiceCallback() {
                                @Override
                                public void onChoice(int choice) {
                                    if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
                                        mStudyDialog = new StudyDialog(mContext,mDeviceID);
                                        mStudyDialog.show();
                                        if (Config.IS_LAN_CONNECTED) {
                                            LanConnection.getInstance().addStudyTask(
                                                    new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                                    1, new LanConnection.StudyTaskCallback() {
                                                        @Override
                                                        public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                                int index) {
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                        mStudyDialog.dismiss();
                                                                    }
                                                                    if (isBusy) {
                                                                        Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                    } else if (isTimeOut) {
                                                                        Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        KeyRecordManager.update(mContext, key);
                                                                        initView();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                        } else {
                                            WanConnection.getInstance().addIrStudyTask(
                                                    new KeyItem(tag, mDeviceID, mRemoteID,false, null),
                                                    1, new LanConnection.StudyTaskCallback() {
                                                        @Override
                                                        public void onTaskStudy(boolean isBusy,boolean isTimeOut, final KeyItem key,
                                                                                int index) {
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                        mStudyDialog.dismiss();
                                                                    }
                                                                    if (isBusy) {
                                                                        Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
                                                                    } else if (isTimeOut) {
                                                                        Toast.makeText(mContext,mContext.getString(R.string.study_timeout),Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        KeyRecordManager.update(mContext, key);
                                                                        initView();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    },new WanConnection.WriteMessageCallback() {
                                                        // Only the phone-offline branch closes the study
                                                        // dialog here.
                                                        @Override
                                                        public void onMessageWrite(boolean isOnline, boolean hasDevice, boolean isBusy) {
                                                            if(!isOnline){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (mStudyDialog != null) {
                                                                            mStudyDialog.dismiss();
                                                                        }
                                                                        Toast.makeText(mContext,mContext.getString(R.string.phone_offline),Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }else if(!hasDevice){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(mContext,mContext.getString(R.string.device_offline),Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }else if(isBusy){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(mContext,mContext.getString(R.string.device_in_study),Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        }
                                    } else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
                                        // Deletes this key's record; initView then repaints its
                                        // icon unlearned.
                                        KeyRecordManager.delete(mContext, mDeviceID,mRemoteID, tag);
                                        initKeyList();
                                        initView();
                                    }
                                }
                            });
                    dialog.show();
                }
            }
            // Learned and unlearned keys both return true, so the long press is consumed either
            // way.
            return true;
        }
        return true;
    }
}
