/*
 * Shows the remotes stored for one device, whose ID arrives as the "device_id" intent extra, as a
 * side list of names and icons and a gallery of control panels. queryRemoteList fills mRemoteList
 * from a RemoteManager cursor, and both adapters index that shared list, so it must be reloaded
 * before either adapter is notified; a list row, a gallery item and mCurrentRemoteIndex all refer
 * to the same position in it. Panels are built the first time the gallery asks for a remote and
 * are cached by remote ID in two maps: the placeholder layout in mPanelViewMap and the panel
 * object in mPanelCallbackMap. Dialogs and returning screens use that panel object to clear,
 * refresh or re-init the current panel. LanConnection and WanConnection post temperature messages
 * to mHandler, which shows them in the title beside a label chosen from the selected remote's
 * type.
 */
package com.briririo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.remote.been.RemoteItem;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;
import com.briririo.remote.view.AirConditionRemotePanel;
import com.briririo.remote.view.CustomRemotePanel;
import com.briririo.remote.view.ITVRemotePanel;
import com.briririo.remote.view.RemoteItemView;
import com.briririo.remote.view.RemotePanelGallery;
import com.briririo.remote.view.RfSingleKeyPanel;
import com.briririo.remote.view.RfThreeKeyPanel;
import com.briririo.remote.view.RfTwoKeyPanel;
import com.briririo.remote.view.SoundBoxRemotePanel;
import com.briririo.remote.view.TvAndStbRemotePanel;
import com.briririo.remote.view.XiaoMiBoxRemotePanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteActivity extends Activity implements View.OnClickListener {
	private FrameLayout mMainLayout;
	private ImageView mBackBt;
	private ImageView mUnStudyBt;
	private ImageView mEditIv;
	private LinearLayout mLeftMenuLl;
	private LinearLayout mAddLl;
	private ListView mRemoteListView;
	private RemoteAdapter mRemoteAdapter;
	private RemotePanelAdapter mRemotePanelAdapter;
	private RemotePanelGallery mRemotePanelGallery;
	private List<RemoteItem> mRemoteList;
	/**
	 * Placeholder layout per remote ID that the gallery shows; created in RemotePanelAdapter's
	 * constructor and filled by MyAsyncTask.onPostExecute.
	 */
	private Map<String, LinearLayout> mPanelViewMap;
	/**
	 * Panel object per remote ID, registered while its view is built; used to clear records,
	 * refresh or re-init the panel of the current remote.
	 */
	private Map<String, RemotePanel> mPanelCallbackMap;
	private TextView mTemperatureTv;
	private String mDeviceID;
	/**
	 * Position in mRemoteList of the remote shown; set by gallery selection and list clicks.
	 */
	private int mCurrentRemoteIndex = 0;
	/**
	 * Side menu width in pixels, computed in initView; also the left margin that pushes the main
	 * layout aside while the menu shows.
	 */
	private int mLeftMenuWidth;
	private boolean mLeftMenuShow = false;
	/**
	 * Set when the add screen returns, so the next onResume also notifies the panel adapter about
	 * the reloaded list.
	 */
	private boolean mIsAddLlClicked = false;
	/**
	 * Label placed before the temperature in the title; stays empty until the gallery first
	 * selects a remote.
	 */
	private String mTitleMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_page);
		getWindow().setBackgroundDrawable(
				new BitmapDrawable(
						getResources(),
						IconResource.getInstance().getResource(this,
								R.drawable.background)));

		// Every query, delete and panel built below belongs to this device ID.
		mDeviceID = getIntent().getStringExtra("device_id");
		mRemoteList = new ArrayList<RemoteItem>();
		mPanelCallbackMap = new HashMap<String, RemotePanel>();
		findView();
		setListener();
		// From here on, temperature messages from either connection reach mHandler and update the
		// title.
		LanConnection.getInstance().setHadler(mHandler);
		WanConnection.getInstance().setHadler(mHandler);
		initView();
		// The list must be loaded before the adapters are notified, because both read their counts
		// and items from mRemoteList; initAdapter rebuilds the row views from it.
		queryRemoteList();
		mRemoteAdapter.initAdapter();
		mRemoteAdapter.notifyDataSetChanged();
		mRemotePanelAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, so the list is loaded twice on start; later it
		// picks up remotes added or changed on other screens.
		queryRemoteList();
		mRemoteAdapter.initAdapter();
		mRemoteAdapter.notifyDataSetChanged();
		// The panel gallery is notified only after returning from the add screen; onActivityResult
		// runs before onResume and sets this flag.
		if (mIsAddLlClicked == true) {
			mIsAddLlClicked = false;
			mRemotePanelAdapter.notifyDataSetChanged();
		}
		// A custom ("COTSTOM") panel of the current remote is re-initialised on return, using its
		// cached panel object if one was built.
		if (mRemoteList != null && mCurrentRemoteIndex < mRemoteList.size()) {
			String key = mRemoteList.get(mCurrentRemoteIndex).getRemoteID();
			if (key != null && mPanelCallbackMap.containsKey(key)
					&& mPanelCallbackMap.get(key) != null) {
				if (mCurrentRemoteIndex < mRemoteList.size()) {
					if (mRemoteList.get(mCurrentRemoteIndex).getRemoteType()
							.equals("COTSTOM")) {
						mPanelCallbackMap.get(key).initView();
					}
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The connections outlive this screen: they keep its handler no longer.
		LanConnection.getInstance().setHadler(null);
		WanConnection.getInstance().setHadler(null);
	}

	private void findView() {
		mMainLayout = (FrameLayout) findViewById(R.id.remote_page_main_fl);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainLayout
				.getLayoutParams();
		// The main layout keeps the full screen width, so the left margin set in onClick slides it
		// right rather than narrowing it.
		lp.width = Config.SCREEN_WIDTH;
		mMainLayout.setLayoutParams(lp);
		mBackBt = (ImageView) findViewById(R.id.remote_title_back);
		mUnStudyBt = (ImageView) findViewById(R.id.remote_title_unstudy);
		mTemperatureTv = (TextView) findViewById(R.id.remote_title_temperature);
		mAddLl = (LinearLayout) findViewById(R.id.remote_page_add_remote);
		mRemoteListView = (ListView) findViewById(R.id.remote_lv);
		mEditIv = (ImageView) findViewById(R.id.remote_page_edit_iv);
		mLeftMenuLl = (LinearLayout) findViewById(R.id.remote_page_left_menu_ll);
		mRemotePanelGallery = (RemotePanelGallery) findViewById(R.id.remote_page_panel_gl);
	}

	private void setListener() {
		mBackBt.setOnClickListener(this);
		mUnStudyBt.setOnClickListener(this);
		mEditIv.setOnClickListener(this);
		mAddLl.setOnClickListener(this);
		mRemotePanelGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Gallery selection is the main source of the current index that the
						// dialogs and onActivityResult act on.
						mCurrentRemoteIndex = position;

						String type = mRemoteList.get(mCurrentRemoteIndex)
								.getRemoteType();
						// The three RF key types are labelled as a smart touch switch in the
						// title; any other type, or none, as an infrared remote.
						if (type != null
								&& ("RF_ONE_KEY".equals(type)
										|| "RF_TWO_KEY".equals(type) || "RF_THREE_KEY"
											.equals(type))) {
							mTitleMsg = getString(R.string.wifi_smart_touch_switch);
						} else {
							mTitleMsg = getString(R.string.ir_remote);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		mRemoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Row and gallery positions match because both adapters index mRemoteList in the
				// same order.
				mRemotePanelGallery.setSelection(pos);
				mCurrentRemoteIndex = pos;
			}
		});
		mRemoteListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						new AlertDialog.Builder(RemoteActivity.this)
								.setTitle(getString(R.string.hint))
								.setMessage(
										getString(R.string.delete_dialog_message))
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The remote ID is read before the list entry is
												// removed, first to delete the remote, then its key
												// records, for this device.
												RemoteManager
														.deleteRemote(
																RemoteActivity.this,
																mDeviceID,
																mRemoteList
																		.get(position)
																		.getRemoteID());

												KeyRecordManager
														.delete(RemoteActivity.this,
																mDeviceID,
																mRemoteList
																		.get(position)
																		.getRemoteID());
												// mRemoteList and the adapter's view list are kept
												// parallel by removing the same index from both
												// before notifying the adapters.
												mRemoteList.remove(position);
												mRemoteAdapter.delete(position);
												mRemoteAdapter
														.notifyDataSetChanged();
												mRemotePanelAdapter
														.notifyDataSetChanged();
											}
										})
								.setNegativeButton(getString(R.string.cancel),
										null).show();
						return false;
					}
				});
	}

	private void initView() {
		mRemoteAdapter = new RemoteAdapter();
		mRemoteListView.setAdapter(mRemoteAdapter);

		mRemotePanelAdapter = new RemotePanelAdapter();
		mRemotePanelGallery.setAdapter(mRemotePanelAdapter);
		// Converts 150 density-independent pixels to pixels, rounded: at density 2.0 this is 150 *
		// 2.0 + 0.5 = 300.5, cast to 300; at 1.5 it is 225.5, giving 225.
		float scale = getResources().getDisplayMetrics().density;
		mLeftMenuWidth = (int) (150 * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		if (v == mEditIv) {
			// Hides the menu by clearing the margin, or shows it by shifting the main layout right
			// by the menu width; the flag is flipped afterwards.
			if (mLeftMenuShow) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainLayout
						.getLayoutParams();
				lp.leftMargin = 0;
				mMainLayout.setLayoutParams(lp);
				mLeftMenuLl.setVisibility(View.GONE);
			} else {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainLayout
						.getLayoutParams();
				lp.leftMargin = mLeftMenuWidth;
				mMainLayout.setLayoutParams(lp);
				mLeftMenuLl.setVisibility(View.VISIBLE);
			}
			mLeftMenuShow = !mLeftMenuShow ? true : false;
		} else if (v == mAddLl) {
			Intent it = new Intent(this, RemoteAddActivity.class);
			it.putExtra("device_id", mDeviceID);
			// The result code for this request only marks that the panel gallery must be refreshed
			// in the next onResume.
			startActivityForResult(it, Config.REMOTE_PANEL_ADD_REQUET_CODE);
		} else if (v == mBackBt) {
			finish();
		} else if (v == mUnStudyBt) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RemoteActivity.this);
			builder.setTitle(getString(R.string.hint));
			builder.setMessage(getString(R.string.delete_all_record_hint));
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears key records only on the panel of the remote currently
							// selected, looked up by its ID.
							// A remote of a type with no panel has none here.
							if (mRemoteList != null
									&& mCurrentRemoteIndex < mRemoteList.size()
									&& mPanelCallbackMap.get(mRemoteList.get(mCurrentRemoteIndex).getRemoteID()) != null) {
								mPanelCallbackMap.get(
										mRemoteList.get(mCurrentRemoteIndex)
												.getRemoteID())
										.onKeyRecordClear();
							}

						}
					});
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.create().show();
		}
	}

	private void queryRemoteList() {
		// Reloads from scratch, so the list holds exactly the rows the cursor returns, in its
		// order; a null cursor leaves the list empty.
		mRemoteList.clear();

		RemoteItem remote;
		String remoteName;
		String remoteID;
		String remoteType;
		String remoteIcon;
		int remotePosition;
		Cursor cur = RemoteManager.queryRemote(this, mDeviceID);
		if (cur != null) {
			while (cur.moveToNext()) {
				// Columns are looked up by name for each row and each value is read from its
				// column.
				int remoteNameIndex = cur.getColumnIndex("remote_name");
				int remoteIDIndex = cur.getColumnIndex("remote_id");
				int remoteTypeIndex = cur.getColumnIndex("remote_type");
				int remoteIconIndex = cur.getColumnIndex("icon");
				int remotePositionIndex = cur.getColumnIndex("position");

				remoteName = cur.getString(remoteNameIndex);
				remoteID = cur.getString(remoteIDIndex);
				remoteType = cur.getString(remoteTypeIndex);
				remoteIcon = cur.getString(remoteIconIndex);
				remotePosition = cur.getInt(remotePositionIndex);
				remote = new RemoteItem(remoteID, remoteName, remoteType,
						remoteIcon, remotePosition, mDeviceID);
				Log.i("icon", "remote icon:" + remoteIcon);
				mRemoteList.add(remote);
			}
			// The cursor is closed once all rows are read, then RemoteManager.close is called
			// whether or not a cursor came back.
			cur.close();
		}
		RemoteManager.close();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the float under "temp" from the message bundle; for 25.5 the title becomes
			// mTitleMsg, three spaces, "25.5" and the centigrade string.
			float temperature = msg.getData().getFloat("temp");
			mTemperatureTv.setText(mTitleMsg + "   " + temperature
					+ getString(R.string.centigrade));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("wyq", "onActivityResult");
		// After a combination key study, TV, STB and MUSIC panels of the current remote redraw
		// part of their view through refreshPartView.
		if (Config.COMBINATION_KEY_STUDY_REQUET_CODE == requestCode) {
			String key = mRemoteList.get(mCurrentRemoteIndex).getRemoteID();
			Log.i("wyq", "key:" + key);
			Log.i("wyq", "type:" + mRemoteList.get(mCurrentRemoteIndex).getRemoteType());
			Log.i("wyq", "size:" + mPanelCallbackMap.size());
			if (key != null && mPanelCallbackMap.containsKey(key)
					&& mPanelCallbackMap.get(key) != null) {
				Log.i("wyq", "pos 1");
				if (mCurrentRemoteIndex < mRemoteList.size()) {
					if (mRemoteList.get(mCurrentRemoteIndex).getRemoteType()
							.equals("TV")
							|| mRemoteList.get(mCurrentRemoteIndex)
									.getRemoteType().equals("STB")
							|| mRemoteList.get(mCurrentRemoteIndex)
									.getRemoteType().equals("MUSIC")) {
						Log.i("wyq", "pos 2");
						mPanelCallbackMap.get(key).refreshPartView();
						Log.i("wyq", "init view");
					}
				}
			}
		} else if (Config.REMOTE_PANEL_ADD_REQUET_CODE == requestCode) {
			mIsAddLlClicked = true;
		}

	}

	/**
	 * Side list adapter; it builds one RemoteItemView per remote in initAdapter and hands those
	 * views out instead of reusing convertView.
	 */
	private class RemoteAdapter extends BaseAdapter {
		private List<RemoteItemView> mViewList;

		private RemoteAdapter() {
			mViewList = new ArrayList<RemoteItemView>();
			initAdapter();
		}

		/**
		 * Must run after mRemoteList changes so that index i of the view list matches remote i; it
		 * rebuilds every row with the remote's name and icon.
		 */
		public void initAdapter() {
			mViewList.clear();
			for (int i = 0; mRemoteList != null && i < mRemoteList.size(); i++) {
				String iconPath = mRemoteList.get(i).getRemoteIcon();
				RemoteItemView view = new RemoteItemView(mRemoteList.get(i)
						.getRemoteName(), IconResource.getInstance()
						.getResource(RemoteActivity.this, iconPath),
						RemoteActivity.this);
				mViewList.add(view);
			}
		};

		/**
		 * Keeps the view list parallel to mRemoteList after a remote at the same index is removed;
		 * an index past the end is ignored.
		 */
		public void delete(int index) {
			if (mViewList != null && index < mViewList.size()) {
				mViewList.remove(index);
			}
		}

		@Override
		public int getCount() {
			// The count comes from mRemoteList, so getView returns null for any position whose row
			// view has not been rebuilt yet.
			return mRemoteList != null ? mRemoteList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mViewList != null && position < mViewList.size() ? mViewList
					.get(position).getView() : null;
		}
	}

	/**
	 * Gallery adapter; each position maps to the cached panel of the remote at that index, built
	 * on first request.
	 */
	private class RemotePanelAdapter extends BaseAdapter {

		public RemotePanelAdapter() {
			// Creating the adapter starts an empty panel cache; initView creates it only once, so
			// the cache lasts as long as the activity.
			mPanelViewMap = new HashMap<String, LinearLayout>();
		}

		@Override
		public int getCount() {
			int ret = 0;
			if (mRemoteList != null) {
				Log.i("test", "mRemotePanelList :" + mRemoteList.size());
				ret = mRemoteList.size();
			}
			return ret;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			// The remote ID, not the position, is the cache key, so panels stay attached to their
			// remotes when positions shift after a delete.
			String key = mRemoteList.get(position).getRemoteID();
			// 如果不存在，先创建一个容器，然后异步创建面板
			if (key != null && (!mPanelViewMap.containsKey(key)
					|| mPanelViewMap.get(key) == null)) {
				LinearLayout ll = new LinearLayout(RemoteActivity.this);
				ll.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.FILL_PARENT,
						Gallery.LayoutParams.FILL_PARENT));
				mPanelViewMap.put(key, ll);
				// MyAsyncTask's steps run here on the UI thread, which alone touches the views, the
				// maps and mRemoteList, and builds the panel into this placeholder. The placeholder is
				// cached under the remote ID first, so a second getView for the same remote reuses it.
				MyAsyncTask task = new MyAsyncTask();
				task.onPostExecute(task.doInBackground(position));
				ret = mPanelViewMap.get(key);
			}
			// 如果面板缓存中存在，则直接显示，自定义面板需要重新初始化
			else if (key != null && mPanelViewMap.containsKey(key)
					&& mPanelViewMap.get(key) != null) {
				// A cached custom ("COTSTOM") panel is re-initialised each time it is shown,
				// narrowed by the menu width while the menu is open: screen width 1080 with a 300
				// pixel menu gives 780.
				if (mPanelCallbackMap.containsKey(key)
						&& mPanelCallbackMap.get(key) != null) {
					if (mRemoteList.get(position).getRemoteType()
							.equals("COTSTOM")) {
						if (mLeftMenuShow) {
							mPanelCallbackMap.get(key).initView(
									Config.SCREEN_WIDTH - mLeftMenuWidth);
						} else {
							mPanelCallbackMap.get(key).initView();
						}
					}
				}
				ret = mPanelViewMap.get(key);
			}
			return ret;
		}
	}

	/**
	 * Builds the panel for one list position and puts it into that remote's placeholder; its steps
	 * are called directly, so doInBackground must come before onPostExecute.
	 */
	private class MyAsyncTask extends AsyncTask<Integer, Integer, View> {

		/**
		 * Carries the position from doInBackground to onPostExecute, which looks the remote up
		 * again by it.
		 */
		private int currentPosition;

		@Override
		protected View doInBackground(Integer... params) {
			View view = null;
			int position = params[0];
			currentPosition = position;
			// An out-of-range position, a null item, or a missing owner or remote ID builds
			// nothing and returns null.
			if (mRemoteList != null && position < mRemoteList.size()
					&& mRemoteList.get(position) != null) {
				RemoteItem item = mRemoteList.get(position);
				if (item != null && item.getOwnerDeviceID() != null
						&& item.getRemoteID() != null) {
					// Each known type builds its panel, registers it under the remote ID and fills
					// the placeholder with FILL_PARENT params; any other type gets no panel and no
					// callback entry.
					if ("AIR_CONDITION".equals(item.getRemoteType())) {
						AirConditionRemotePanel airConditionPannel = new AirConditionRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());
						RelativeLayout airconditionRl = airConditionPannel
								.getView();
						mPanelCallbackMap.put(item.getRemoteID(),
								airConditionPannel);
						airconditionRl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						// The local variable still holds the view, so get returns it and the
						// result is the same view as airconditionRl.
						view = new WeakReference<RelativeLayout>(airconditionRl)
								.get();
					} else if ("TV".equals(item.getRemoteType())
							|| "STB".equals(item.getRemoteType())) {
						TvAndStbRemotePanel tvOrStbPannel = new TvAndStbRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());
						View tvLl = tvOrStbPannel.getView();
						mPanelCallbackMap.put(item.getRemoteID(),
								tvOrStbPannel);
						tvLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = new WeakReference<View>(tvLl).get();
					} else if ("MUSIC".equals(item.getRemoteType())) {
						SoundBoxRemotePanel soundboxPannel = new SoundBoxRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());
						mPanelCallbackMap.put(item.getRemoteID(),
								soundboxPannel);
						LinearLayout soundBoxLl = soundboxPannel.getView();
						soundBoxLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = soundBoxLl;
					} else if ("COTSTOM".equals(item.getRemoteType())) {
						CustomRemotePanel customPannel = new CustomRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID());
						mPanelCallbackMap.put(item.getRemoteID(), customPannel);
						Log.i("wyl", "###################"
								+ item.getRemoteID());
						FrameLayout customFl = customPannel.getView();
						customFl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = customFl;
					} else if ("ITV".equals(item.getRemoteType())) {
						ITVRemotePanel itvPannel = new ITVRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID());
						mPanelCallbackMap.put(item.getRemoteID(), itvPannel);
						RelativeLayout itvRl = itvPannel.getView();
						itvRl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = itvRl;
					} else if ("XIAO_MI_BOX"
							.equals(item.getRemoteType())) {
						XiaoMiBoxRemotePanel stbPannel = new XiaoMiBoxRemotePanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());
						mPanelCallbackMap.put(item.getRemoteID(), stbPannel);
						LinearLayout xiaomiBoxLl = stbPannel.getView();
						xiaomiBoxLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = xiaomiBoxLl;
					} else if ("RF_ONE_KEY".equals(item
							.getRemoteType())) {
						RfSingleKeyPanel rfSingleKeyPanel = new RfSingleKeyPanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());

						mPanelCallbackMap.put(item.getRemoteID(),
								rfSingleKeyPanel);
						LinearLayout rfSingleKeyLl = rfSingleKeyPanel.getView();
						rfSingleKeyLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = rfSingleKeyLl;
					} else if ("RF_TWO_KEY".equals(item
							.getRemoteType())) {
						RfTwoKeyPanel rfTwoKeyPanel = new RfTwoKeyPanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());

						mPanelCallbackMap.put(item.getRemoteID(),
								rfTwoKeyPanel);
						LinearLayout rfTwoKeyLl = rfTwoKeyPanel.getView();
						rfTwoKeyLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = rfTwoKeyLl;
					} else if ("RF_THREE_KEY".equals(item
							.getRemoteType())) {
						RfThreeKeyPanel rfThreeKeyPanel = new RfThreeKeyPanel(
								RemoteActivity.this, item.getOwnerDeviceID(),
								item.getRemoteID(), item.getRemoteName());

						mPanelCallbackMap.put(item.getRemoteID(),
								rfThreeKeyPanel);
						LinearLayout rfThreeKeyLl = rfThreeKeyPanel.getView();
						rfThreeKeyLl.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						view = rfThreeKeyLl;
					}
				}
			}
			return view;
		}

		@Override
		protected void onPostExecute(View result) {
			super.onPostExecute(result);
			// Key and type are read again from mRemoteList at the position saved by
			// doInBackground.
			String key = mRemoteList.get(currentPosition).getRemoteID();
			String type = mRemoteList.get(currentPosition).getRemoteType();
			// A type with no panel gives no view; its placeholder stays empty.
			if (key != null && result != null) {
				// The placeholder is emptied before the new panel is added, so it holds at most
				// one panel.
				mPanelViewMap.get(key).removeAllViews();

				// RF key panels get the RF page background; every other panel gets the same
				// background as the window.
				if (type != null
						&& ("RF_ONE_KEY".equals(type)
								|| "RF_TWO_KEY".equals(type) || "RF_THREE_KEY"
									.equals(type))) {
					result.setBackgroundDrawable(new BitmapDrawable(
							getResources(), IconResource.getInstance()
									.getResource(RemoteActivity.this,
											R.drawable.rf_page_bg)));
				} else {
					result.setBackgroundDrawable(new BitmapDrawable(
							getResources(), IconResource.getInstance()
									.getResource(RemoteActivity.this,
											R.drawable.background)));
				}

				mPanelViewMap.get(key).addView(result);
			}
		}
	}
}
