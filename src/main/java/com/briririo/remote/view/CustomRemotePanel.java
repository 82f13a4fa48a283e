/*
 * Shows a user-arranged remote control as a FrameLayout of square key images, one per stored key
 * record for a device and remote, and turns taps into sending or learning infrared codes. initView
 * rebuilds the whole panel: it detaches the old key views, reloads the records through
 * initKeyList, then adds each view with its icon bitmap. Throughout, the view, key and bitmap
 * lists stay aligned by index. A touch finds the key by view tag and stores its index for the
 * click that follows, and the click either sends the learned code in real time or opens a learning
 * dialog and queues a study task over LAN or WAN. A long press offers re-learning or deleting one
 * key, and a successful learn or delete rebuilds the panel through initView.
 */
package com.briririo.remote.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.RemoteCustomActivity;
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

/**
 * Acts as the click, touch and long-click listener of every key view, so the handlers tell keys
 * apart only through the view tag and mTouchViewIndex.
 */
public class CustomRemotePanel implements RemotePanel, View.OnClickListener, View.OnTouchListener,
        View.OnLongClickListener {

    private Activity mActivity;
    private FrameLayout mView;
    private ImageView mEditIv;

    private String mDeviceID;
    private String mRemoteID;

    /**
     * Key views in record order; after initView, index i here matches index i in mKeyItemList and
     * mBitmapList.
     */
    private List<ImageView> mViewList;
    private List<KeyItem> mKeyItemList;
    /**
     * Index into mKeyItemList of the key last touched, written by onTouch and read by onClick; it
     * starts at 0 and is not reset when the lists are rebuilt.
     */
    private int mTouchViewIndex;
    /**
     * The single learning-progress dialog, replaced by showStudyDialog and dismissed by the study
     * callbacks.
     */
    private StudyDialog mStudyDialog;
    /**
     * Bitmaps currently shown on the key views, cleared and refilled on each initView.
     */
    private List<Bitmap> mBitmapList;

    public CustomRemotePanel(Activity activity, String deviceID, String remoteID) {
        this.mActivity = activity;

        mDeviceID = deviceID;
        mRemoteID = remoteID;

        mViewList = new ArrayList<ImageView>();
        mBitmapList = new ArrayList<Bitmap>();
        mKeyItemList = new ArrayList<KeyItem>();

        // findView must run before initView, because initView adds the key views into mView, which
        // findView creates.
        findView();
        initView();
    }

    private void findView() {
        // Only the FrameLayout inside the inflated layout is kept; it holds the edit button and
        // becomes the parent of every key view.
        mView = (FrameLayout) View.inflate(mActivity, R.layout.remote_custom_display, null).findViewById(
                R.id.remote_custom_display_fl);
        mEditIv = (ImageView) mView.findViewById(R.id.remote_custom_display_edit_iv);

        // The edit button opens RemoteCustomActivity for the same device and remote, passing the
        // ids as the device_id and remote_id extras.
        mEditIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, RemoteCustomActivity.class);
                intent.putExtra("device_id", mDeviceID);
                intent.putExtra("remote_id", mRemoteID);
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Refills mViewList and mKeyItemList from the key records of mDeviceID and mRemoteID, adding
     * one ImageView and one KeyItem per cursor row in the same order. A null cursor leaves both
     * lists empty, so the panel shows no keys. KeyRecordManager.close() runs in both cases, after
     * the cursor is closed.
     */
    private void initKeyList(Object... args) {
        mKeyItemList.clear();
        mViewList.clear();
        //查询按键记录的数据库
        Cursor cursor = KeyRecordManager.queryKeyRecord(mActivity, mDeviceID, mRemoteID);
        if (cursor != null) {
            //逐行遍历数据， cursor.moveToNext()返回为false时遍历全部结束
            while (cursor.moveToNext()) {
                //获取每一行中每个字段的下标
                int keyTagIndex = cursor.getColumnIndex("key_tag");
                int keyNameIndex = cursor.getColumnIndex("key_name");
                int iconIndex = cursor.getColumnIndex("icon");
                int screenWidthIndex = cursor.getColumnIndex("screen_width");
                int screenHeightIndex = cursor.getColumnIndex("screen_height");
                int startXIndex = cursor.getColumnIndex("start_x");
                int startYIndex = cursor.getColumnIndex("start_y");
                int isCombinationIndex = cursor.getColumnIndex("is_combination_key");
                int keyCodeIndex1 = cursor.getColumnIndex("key_code1");
                int delayIndex1 = cursor.getColumnIndex("delay1");
                int keyCodeIndex2 = cursor.getColumnIndex("key_code2");
                int delayIndex2 = cursor.getColumnIndex("delay2");
                int keyCodeIndex3 = cursor.getColumnIndex("key_code3");
                int delayIndex3 = cursor.getColumnIndex("delay3");
                int keyCodeIndex4 = cursor.getColumnIndex("key_code4");
                int delayIndex4 = cursor.getColumnIndex("delay4");
                int keyCodeIndex5 = cursor.getColumnIndex("key_code5");
                int delayIndex5 = cursor.getColumnIndex("delay5");
                int keyCodeIndex6 = cursor.getColumnIndex("key_code6");

                //读取每个字段的值
                String icon = cursor.getString(iconIndex);
                int startX = cursor.getInt(startXIndex);
                int startY = cursor.getInt(startYIndex);
                String tag = cursor.getString(keyTagIndex);
                int screenWidth = cursor.getInt(screenWidthIndex);
                int screenHeight = cursor.getInt(screenHeightIndex);
                String keyName = cursor.getString(keyNameIndex);
                boolean isCombinationKey = false;
                // Any positive stored value marks a combination key; zero or a negative value
                // leaves it false.
                if (cursor.getInt(isCombinationIndex) > 0) {
                    isCombinationKey = true;
                }
                String keyCode1 = cursor.getString(keyCodeIndex1);
                int delay1 = cursor.getInt(delayIndex1);
                String keyCode2 = cursor.getString(keyCodeIndex2);
                int delay2 = cursor.getInt(delayIndex2);
                String keyCode3 = cursor.getString(keyCodeIndex3);
                int delay3 = cursor.getInt(delayIndex3);
                String keyCode4 = cursor.getString(keyCodeIndex4);
                int delay4 = cursor.getInt(delayIndex4);
                String keyCode5 = cursor.getString(keyCodeIndex5);
                int delay5 = cursor.getInt(delayIndex5);
                String keyCode6 = cursor.getString(keyCodeIndex6);

                //生成整个方块的View
                ImageView imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Every key is a square one fifth of the current screen width on each side,
                // whatever size it had when saved.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Config.SCREEN_WIDTH / 5,
                        Config.SCREEN_WIDTH / 5);
                layoutParams.gravity = Gravity.TOP;
                // Positions were saved with the screen size of that moment, so they are rescaled
                // to this screen. Example: startX 200 saved on width 720 and shown on width 1080
                // gives 1080 * 200 / 720 = 300. Multiplying before dividing keeps integer
                // precision. With a zero stored width or height the division is skipped, and the
                // margins stay at 0.
                if (screenHeight != 0 && screenWidth != 0) {
                    // scale the stored position to the current screen size
                    layoutParams.leftMargin = Config.SCREEN_WIDTH * startX / screenWidth;
                    layoutParams.topMargin = Config.SCREEN_HEIGHT * startY / screenHeight;
                }
                Log.i("CustomPanel", "left:" + layoutParams.leftMargin);
                Log.i("CustomPanel", "top:" + layoutParams.topMargin);
                imageView.setLayoutParams(layoutParams);
                imageView.setOnClickListener(this);
                imageView.setOnTouchListener(this);
                imageView.setOnLongClickListener(this);
                // The tag links the view back to its KeyItem in onTouch and onLongClick.
                imageView.setTag(tag);
                mViewList.add(imageView);

                // The icon name's suffix shows learning state. Without a non-blank first code, any
                // _sel suffix becomes _unstudy; with one, _sel or _unstudy becomes _study. So an
                // icon stored as x_sel shows as x_study once a code exists.
                if (keyCode1 == null || "".equals(keyCode1.trim())) {
                    icon = icon.replace("_sel", "_unstudy");
                } else {
                    icon = icon.replace("_sel", "_study").replace("_unstudy", "_study");
                }

                // The item records the current screen size and the already scaled margins rather
                // than the stored ones, so the item holds positions relative to this screen.
                KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, keyName, icon, Config.SCREEN_WIDTH,
                        Config.SCREEN_HEIGHT, layoutParams.leftMargin, layoutParams.topMargin, isCombinationKey,
                        keyCode1, delay1, keyCode2, delay2, keyCode3, delay3, keyCode4, delay4, keyCode5, delay5,
                        keyCode6);

                mKeyItemList.add(item);
            }
            cursor.close();
        }
        KeyRecordManager.close();
    }

    @Override
    public void initView(Object... args) {
        //显示整体面板
        //绘制每个按钮

        for (int i = 0; mViewList != null && i < mViewList.size(); i++) {
            mView.removeView(mViewList.get(i));
        }

        initKeyList(args);
        mBitmapList.clear();

        // Adding in list order keeps position i shared across mViewList, mKeyItemList and
        // mBitmapList. Each bitmap comes from IconResource by the icon name fixed in initKeyList.
        for (int i = 0; mViewList != null && i < mViewList.size(); i++) {
            ImageView imageView = mViewList.get(i);
            mView.addView(imageView);
            Log.i("CustomPanel", "---------------------add view");
            Bitmap bitmap = IconResource.getInstance().getResource(mActivity, mKeyItemList.get(i).getIcon());
            imageView.setImageBitmap(bitmap);
            mBitmapList.add(bitmap);
        }
    }

    public FrameLayout getView() {
        return mView;
    }

    /**
     * A key with a non-blank keyCode1 sends that code in real time. Otherwise, a study task is
     * queued to learn a code for it over LAN or WAN, depending on Config.IS_LAN_CONNECTED.
     */
    @Override
    public void onClick(View v) {
        // The key is mKeyItemList at mTouchViewIndex, set by onTouch on the ACTION_DOWN of the
        // same gesture. Here isStudy means the key already has a learned first code. If the index
        // is not below the list size, item stays null and isStudy stays false.
        Tools.smartVibrate(mActivity);
        boolean isStudy = false;
        KeyItem item = null;
        if (mKeyItemList != null && mTouchViewIndex < mKeyItemList.size()) {
            item = mKeyItemList.get(mTouchViewIndex);
            if (item != null && item.getKeyCode1() != null && !"".equals(item.getKeyCode1().trim())) {
                isStudy = true;
            }
        }
        if (isStudy) {
            // On LAN the code is sent in real time, and only a false isRecv is reported, shown as
            // the device_in_study toast.
            if (Config.IS_LAN_CONNECTED) {
                LanConnection.getInstance().sendRemoteCode(item.getKeyCode1(), TimeType.REALTIME, null,
                        new LanConnection.SendMessageCallback() {

                            @Override
                            public void onMessageSend(boolean isRecv) {
                                if (!isRecv) {
                                    // Each callback posts its Toast through runOnUiThread, so it
                                    // is shown on the UI thread whatever thread the connection
                                    // calls back on.
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.device_in_study),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
            } else {
                WanConnection.getInstance().sendIRCode(item.getKeyCode1(), TimeType.REALTIME, null,
                        new WanConnection.WriteMessageCallback() {

                            @Override
                            public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
                                // The three flags are checked in order: not online gives
                                // phone_offline, else not sent gives device_offline, else busy
                                // gives device_in_study. A sent, non-busy write shows nothing.
                                if (!isOnline) {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.phone_offline),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    if (!isSend) {
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.device_offline),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        if (isBusy) {
                                            mActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity,
                                                            mActivity.getString(R.string.device_in_study),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            }
        } else {
            // The dialog is shown before the task is queued, so it is already up when a callback
            // dismisses it.
            showStudyDialog();

            if (Config.IS_LAN_CONNECTED) {
                LanConnection.getInstance().addStudyTask(item, 1,
                        new LanConnection.StudyTaskCallback() {

                            @Override
                            public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                            mStudyDialog.dismiss();
                                        }
                                        if (isBusy) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.device_in_study),
                                                    Toast.LENGTH_LONG).show();
                                        } else if (isTimeOut) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.study_timeout),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            KeyRecordManager.update(mActivity, key);
                                            initView();
                                        }
                                    }
                                });

                            }
                        });
            } else {
                // Over WAN the study outcome is handled the same way, and a second callback
                // reports whether the study request got through, using the same flag order as the
                // WAN send path above.
                WanConnection.getInstance().addIrStudyTask(item, 1,
                        new LanConnection.StudyTaskCallback() {

                            @Override
                            public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                            mStudyDialog.dismiss();
                                        }
                                        if (isBusy) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.device_in_study),
                                                    Toast.LENGTH_LONG).show();
                                        } else if (isTimeOut) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.study_timeout),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            KeyRecordManager.update(mActivity, key);
                                            initView();
                                        }
                                    }
                                });

                            }
                        }, new WanConnection.WriteMessageCallback() {

                            @Override
                            public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
                                if (!isOnline) {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.phone_offline),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    if (!isSend) {
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.device_offline),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        if (isBusy) {
                                            mActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity,
                                                            mActivity.getString(R.string.device_in_study),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            }

        }

    }

    /**
     * Dismisses any earlier dialog before creating a new one, so only the newest is referenced by
     * mStudyDialog and closed by the callbacks.
     */
    private void showStudyDialog() {
        if (mStudyDialog != null) {
            mStudyDialog.dismiss();
        }
        mStudyDialog = new StudyDialog(mActivity, mDeviceID);
        mStudyDialog.show();
    }

    @Override
    public void onKeyRecordClear() {
        KeyRecordManager.delete(mActivity, mDeviceID, mRemoteID);

        initView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String findTag = v.getTag().toString();
        for (int i = 0; mKeyItemList != null && i < mKeyItemList.size(); i++) {
            if (findTag.equals(mKeyItemList.get(i).getTag())) {
                // Stops at the first match, so duplicate tags resolve to the earliest key; with no
                // match, mTouchViewIndex keeps its previous value.
                mTouchViewIndex = i;
                break;
            }
        }

        String oldIcon = mKeyItemList.get(mTouchViewIndex).getIcon();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String icon = oldIcon.replace("_unstudy", "_sel").replace("_study", "_sel");
            ((ImageView) v).setImageBitmap(IconResource.getInstance().getResource(mActivity, icon));

        } else if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
            ((ImageView) v).setImageBitmap(IconResource.getInstance().getResource(mActivity, oldIcon));
        }
        return false;
    }

    @Override
    public void refreshPartView() {
    }

    @Override
    public boolean onLongClick(View v) {
        String findTag = v.getTag().toString();
        KeyItem key = null;
        boolean isStudy = false;
        if (findTag != null) {
            for (int i = 0; mKeyItemList != null && i < mKeyItemList.size(); i++) {
                // key ends up holding the last item checked even without a match, so isStudy,
                // which is set only on a tag match, is what decides whether the dialog opens.
                key = mKeyItemList.get(i);
                if (key != null) {
                    if (findTag.equals(key.getTag())) {
                        if (key.getKeyCode1() != null) {
                            isStudy = true;
                        }
                        break;
                    }
                }
            }
            if (isStudy && key != null) {
                final KeyItem studyItem = key;
                KeyLongClickedChoiceDialog keyLongClickedChoiceDialog =
                        new KeyLongClickedChoiceDialog(mActivity, new KeyLongClickedChoiceDialog.ChoiceCallback() {

                            @Override
                            public void onChoice(int choice) {
                                // Choice 1 re-learns the key over LAN or WAN, depending on
                                // Config.IS_LAN_CONNECTED.
                                if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
                                    showStudyDialog();

                                    // One study callback serves both transports: it closes the
                                    // dialog, then shows a busy or timeout toast, or saves the
                                    // learned key and rebuilds the panel.
                                    LanConnection.StudyTaskCallback callback =
                                            new LanConnection.StudyTaskCallback() {

                                                @Override
                                                public void onTaskStudy(boolean isBusy, boolean isTimeOut,
                                                        final KeyItem key, int index) {
                                                    mActivity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (mStudyDialog != null && mStudyDialog.isShowing()) {
                                                                mStudyDialog.dismiss();
                                                            }
                                                            if (isBusy) {
                                                                Toast.makeText(mActivity,
                                                                        mActivity.getString(R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            } else if (isTimeOut) {
                                                                Toast.makeText(mActivity,
                                                                        mActivity.getString(R.string.study_timeout),
                                                                        Toast.LENGTH_LONG).show();
                                                            } else {
                                                                KeyRecordManager.update(mActivity, key);
                                                                initView();
                                                            }
                                                        }
                                                    });

                                                }
                                            };
                                    if (Config.IS_LAN_CONNECTED) {
                                        LanConnection.getInstance().addStudyTask(studyItem, 1, callback);
                                    } else {
                                        // The WAN write callback closes the dialog and picks the
                                        // toast in the same order: phone_offline, then
                                        // device_offline, else device_in_study.
                                        WanConnection.getInstance().addIrStudyTask(studyItem, 1, callback,
                                                new WanConnection.WriteMessageCallback() {

                                                    @Override
                                                    public void onMessageWrite(final boolean isOnline, final boolean isSend,
                                                            boolean isBusy) {
                                                        // Each call means no learning started: phone offline,
                                                        // device offline or device busy.
                                                        mActivity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                mStudyDialog.dismiss();
                                                                Toast.makeText(mActivity, mActivity.getString(!isOnline ? R.string.phone_offline
                                                                        : !isSend ? R.string.device_offline : R.string.device_in_study),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                } else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
                                    // Choice 2 removes this key's record and rebuilds the panel.
                                    KeyRecordManager.delete(mActivity, mDeviceID, mRemoteID, findTag);
                                    initView();
                                }
                            }
                        });
                keyLongClickedChoiceDialog.show();
            }
        }
        return true;
    }

}
