/*
 * Shows the app's home screen with two tabs: a product list and a "more" list of settings and
 * links. onCreate finds the views, builds both adapters and wires the listeners, then asks
 * WanConnection for the latest APK version and offers a download when compareVersion finds it
 * newer. The product list and the back key share the delete-mode flag mCanDelete: the delete icon
 * sets it, the next product tap clears it and asks for confirmation, and back also clears it. When
 * delete mode is off, two back presses stop the LAN connection and exit.
 */
package com.briririo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DownloadTools;
import com.briririo.remote.tool.ProductManage;
import com.briririo.remote.view.ExportDialog;
import com.briririo.remote.view.ImportDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductActivity extends Activity implements View.OnClickListener
{
	private TextView mTitleTv;
	private ListView mProductLv;
	private ListView mMoreLv;
	private LinearLayout mProductLl;
	private LinearLayout mMoreLl;
	private ImageView mProductIv;
	private ImageView mMoreIv;
	private ImageView mDeleteIv;
	
	/**
	 * Kept as a field because the click handlers and the back key show and hide its delete icons
	 * and remove its rows.
	 */
	private ProductAdapter mProductAdapter;
	
	/**
	 * True between a tap on the delete icon and the next product tap or back press; while true, a
	 * product tap asks to delete instead of opening.
	 */
	private boolean mCanDelete = false;
	/**
	 * Set by the first back press so the second one exits; onResume clears it.
	 */
	private boolean mIsBackClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_page);
		// The window background is a bitmap from IconResource rather than a drawable resource set
		// in the layout.
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), IconResource.getInstance().getResource(this, R.drawable.background)));
		
		findView();
		initMorePage();
		initProductPage();
		setListener();
		
		try
		{
			// If the package lookup throws, the version check below is never started and the error
			// is only printed.
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final String currentVersion = packInfo.versionName;
			WanConnection.getInstance().checkAPKVersion(currentVersion, new WanConnection.APKVersionCallback()
			{
				@Override
				public void onAPKVersionRespond(final String version, final String url)
				{
					// A newer server version opens a dialog; an equal or older one does nothing.
					// The dialog goes through runOnUiThread so it is built on the main thread,
					// whatever thread delivers the callback.
					if(compareVersion(version, currentVersion) > 0)
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this);
								builder.setTitle(getString(R.string.hint));
								builder.setMessage(getString(R.string.apk_update_msg));
								builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										// Spaces in the URL become %20 before the download starts.
										// The saved file is named from app_name, the server
										// version and ".apk".
										new DownloadTools().download(getApplicationContext(), url.replace(" ", "%20"), getString(R.string.app_name) + version + ".apk");
									}
								});
								builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								// The dialog can't be dismissed by back or an outside tap, so the
								// user must pick one of the two buttons.
								builder.setCancelable(false);
								builder.show();
							}
						});
					}
				}
			});
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	/** Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9. */
	private static int compareVersion(String a, String b)
	{
		// The split takes a regex, so the dot is escaped. Each part then has its non-digits
		// stripped and "0" prefixed, so "2b" reads as 2 and an empty part as 0.
		String[] aParts = a.split("\\."), bParts = b.split("\\.");
		// A missing part counts as 0, so "1.0" and "1" compare equal. For "1.10" against "1.9",
		// part 0 gives 1 vs 1 and part 1 gives 10 vs 9, so the result is positive.
		for(int i = 0; i < aParts.length || i < bParts.length; i++)
		{
			int diff = Long.compare(i < aParts.length ? Long.parseLong("0" + aParts[i].replaceAll("\\D", "")) : 0, i < bParts.length ? Long.parseLong("0" + bParts[i].replaceAll("\\D", "")) : 0);
			if(diff != 0)
			{
				return diff;
			}
		}
		return 0;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing the flag means a back press made before another screen opened doesn't count
		// toward the two-press exit.
		mIsBackClicked = false;
	}

	private void findView()
	{
		mDeleteIv = (ImageView) findViewById(R.id.product_delete_iv);
		mTitleTv = (TextView) findViewById(R.id.product_more_title_tv);
		mProductLv = (ListView) findViewById(R.id.product_lv);
		mMoreLv = (ListView) findViewById(R.id.more_lv);
		mProductLl = (LinearLayout) findViewById(R.id.product_ll);
		mMoreLl = (LinearLayout) findViewById(R.id.more_ll);
		mProductIv = (ImageView) findViewById(R.id.product_iv);
		mMoreIv = (ImageView) findViewById(R.id.more_iv);
	}
	
	private void initMorePage()
	{
		MoreAdapter adapter = new MoreAdapter(this);
		mMoreLv.setAdapter(adapter);
	}
	
	private void initProductPage()
	{
		mProductAdapter = new ProductAdapter(this);
		mProductLv.setAdapter(mProductAdapter);
	}
	
	private void setListener()
	{
		mDeleteIv.setOnClickListener(this);
		mProductLl.setOnClickListener(this);
		mMoreLl.setOnClickListener(this);
		
		mProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if(mCanDelete)
				{
					// The flag is cleared before the dialog opens, so one delete-icon tap allows
					// one delete prompt. Both buttons then hide the delete icons.
					mCanDelete = false;
					new AlertDialog.Builder(ProductActivity.this)
							.setTitle(getString(R.string.hint))
							.setMessage(getString(R.string.delete_message))
							.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mProductAdapter.hideDeleteIcon();
									// deleteView shifts later rows down by one, so the position is
									// used only while the dialog is open and before the list
									// changes.
									mProductAdapter.deleteView(position);
									Log.i("test", "delete position is:"+position);
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mProductAdapter.hideDeleteIcon();
								}
							})
							.show();
				}
				else
				{
					// Rows are the products still shown; each opens by its place in product_name.
					switch(Arrays.asList(getResources().getStringArray(R.array.product_name)).indexOf(mProductAdapter.mProductNameList.get(position)))
					{
					// Only indexes 0 and 1 open a screen. Any other index, including -1 for a name
					// missing from the array, does nothing.
					case 0:
						startActivity(new Intent(ProductActivity.this, RemoteDeviceActivity.class));
						break;
						
					case 1:
						startActivity(new Intent(ProductActivity.this, SocketDeviceActivity.class));
						break;
					}
				}
			}
		});
		
		mMoreLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions follow the more_name array. Position 3 has no case because that row's
				// switch button in MoreAdapter toggles vibration.
				switch(position)
				{
				case 0:{//wifi配置
					Intent intent = new Intent(ProductActivity.this, SmartConfigActivity.class);
					startActivity(intent);
					break;
					}
				case 1:{//导出设备
					ExportDialog dialog = new ExportDialog(ProductActivity.this);
					dialog.show();
					break;
					}
				case 2:{//导入设备
					ImportDialog dialog = new ImportDialog(ProductActivity.this);
					dialog.show();
					break;
					}
				case 4:{//APP下载共享
					Intent intent = new Intent(ProductActivity.this,APPDownloadActivity.class);
					startActivity(intent);
					break;
					}
				case 5:{//常见问题
					Intent intent = new Intent(ProductActivity.this,FAQActivity.class);
					startActivity(intent);
					break;
					}
				case 6:{
					Intent intent = new Intent(ProductActivity.this,UserManualActivity.class);
					startActivity(intent);
					break;
					}
				case 7:{
					Intent intent = new Intent(ProductActivity.this,AboutActivity.class);
					startActivity(intent);
					break;
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if(v == mDeleteIv)
		{
			// Delete mode takes effect on the next product tap; until then every row only shows
			// its delete icon.
			mCanDelete = true;
			mProductAdapter.showDeleteIcon();
		}
		else if(v == mProductLl)
		{
			// The product tab shows the delete icon and swaps which list and which tab look
			// selected. The more tab below does the reverse and hides the delete icon.
			mDeleteIv.setVisibility(View.VISIBLE);
			mTitleTv.setText(getString(R.string.product_name));
			mMoreLv.setVisibility(View.GONE);
			mProductLv.setVisibility(View.VISIBLE);
			mProductIv.setImageResource(R.drawable.product_bt_clicked);
			mMoreIv.setImageResource(R.drawable.more_bt_unclick);
			mProductLl.setBackgroundColor(Color.parseColor("#76C5F0"));
			mMoreLl.setBackgroundColor(Color.parseColor("#007CC2"));
		}
		else if(v == mMoreLl)
		{
			mDeleteIv.setVisibility(View.GONE);
			mTitleTv.setText(getString(R.string.more));
			mProductLv.setVisibility(View.GONE);
			mMoreLv.setVisibility(View.VISIBLE);
			mProductIv.setImageResource(R.drawable.product_bt_unclick);
			mMoreIv.setImageResource(R.drawable.more_bt_clicked);
			mMoreLl.setBackgroundColor(Color.parseColor("#76C5F0"));
			mProductLl.setBackgroundColor(Color.parseColor("#007CC2"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs in order: it first leaves delete mode, then exits if it was already pressed
		// once, and otherwise arms the exit and shows a hint.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			if(mCanDelete)
			{
				mCanDelete = false;
				mProductAdapter.hideDeleteIcon();
			}
			else if(mIsBackClicked)
			{
				// The LAN connection is stopped before System.exit ends the whole process, not
				// just this activity.
				LanConnection.getInstance().stop();
				System.exit(0);
			}
			else
			{
				mIsBackClicked = true;
				Toast.makeText(this, getString(R.string.exit_hint), Toast.LENGTH_LONG).show();
			}
		}
		
		// Back is always consumed here, so the activity is never finished by the default back
		// handling.
		return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
	}

	/**
	 * Lists the "more" rows from the more_name and more_icon arrays. Clicks are handled by
	 * position, so getItem and getItemId carry no data.
	 */
	private class MoreAdapter extends BaseAdapter
	{
		private Context mContext;
		private String[] mMoreNameArray;
		private TypedArray mMoreIconArray;

		public MoreAdapter(Context context)
		{
			mContext = context;
			mMoreNameArray = mContext.getResources().getStringArray(R.array.more_name);
			mMoreIconArray = context.getResources().obtainTypedArray(R.array.more_icon);
		}

		@Override
		public int getCount()
		{
			return mMoreNameArray != null ? mMoreNameArray.length : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on each call and convertView is ignored, so every row gets
			// fresh views and a fresh listener.
			View view = View.inflate(mContext, R.layout.more_item, null);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.more_item_ll);
			ImageView icon = (ImageView) ll.findViewById(R.id.more_item_icon);
			TextView title = (TextView) ll.findViewById(R.id.more_item_title);
			final Button  switchBt = (Button) ll.findViewById(R.id.more_item_switch_bt);
			// The icon comes from more_icon at the same index as the name, so that array must be
			// at least as long as more_name.
			icon.setImageResource(mMoreIconArray.getResourceId(position, -1));
			
			switch(position)
			{
			case 3://振动开关
				// Drawing the switch also saves the setting, so rendering the row writes the
				// current value to preferences even without a tap.
				displaySwitchIcon(switchBt);
				switchBt.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Config.IS_VIBRATE is toggled in place and then redrawn, which also
						// persists the new value.
						Config.IS_VIBRATE = !Config.IS_VIBRATE;
						displaySwitchIcon(switchBt);
					}
				});
				break;
			}
			
			title.setText(mMoreNameArray[position]);

			return ll;
		}

		private void displaySwitchIcon(Button button)
		{
			button.setVisibility(View.VISIBLE);
			if(Config.IS_VIBRATE)
			{
				button.setBackgroundResource(R.drawable.button_on);
			}
			else
			{
				button.setBackgroundResource(R.drawable.button_off);
			}
			saveVibrateConfig();
		}
		
		private void saveVibrateConfig()
		{
			SharedPreferences preferences = mContext.getSharedPreferences("settings", MODE_PRIVATE);
			// commit writes synchronously under the "settings" file and the "isVibrate" key.
			preferences.edit().putBoolean("isVibrate", Config.IS_VIBRATE).commit();
		}
	}

	/**
	 * Holds four parallel lists (names, icons, row views and delete icons) that must stay aligned
	 * by index. They are filled once in the constructor and shrink only through deleteView.
	 */
	private class ProductAdapter extends BaseAdapter
	{
		private Context mContext;
		private List<String> mProductNameList;
		private List<Integer> mProductIconList;
		private List<RelativeLayout> mViewList;
		private List<ImageView> mDeleteIconList;

		public ProductAdapter(Context context)
		{
			mContext = context;
			mProductNameList = new ArrayList<String>();
			mProductIconList = new ArrayList<Integer>();
			
			boolean isWifiConnected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi state is read once, here, so each row's status icon reflects the connection
			// when the adapter was built and isn't updated afterward.
			isWifiConnected = wifiNetworkInfo.isConnected();
			
			String[] totalProductNameArray = mContext.getResources().getStringArray(R.array.product_name);
			TypedArray iconArray = context.getResources().obtainTypedArray(R.array.product_icon);
			// Icon ids are copied out so the TypedArray can be recycled before filtering.
			// product_icon must be at least as long as product_name.
			int[] totalProductIconArray = new int[iconArray.length()];
			for(int i = 0; i < totalProductIconArray.length; i++)
			{
				totalProductIconArray[i] = iconArray.getResourceId(i, -1);
			}
			iconArray.recycle();
			
			for(int i = 0; totalProductNameArray != null && i < totalProductNameArray.length; i++)
			{
				// Names hidden by ProductManage are skipped along with their icon at the same
				// index, so the two lists stay aligned.
				if(ProductManage.isVisible(mContext, totalProductNameArray[i]))
				{
					mProductNameList.add(totalProductNameArray[i]);
					mProductIconList.add(totalProductIconArray[i]);
				}
			}
			
			mViewList = new ArrayList<RelativeLayout>();
			mDeleteIconList = new ArrayList<ImageView>();
			// All row views are built up front, and getView returns them directly, ignoring
			// convertView, so each position keeps its own view and delete icon.
			for(int i = 0; mProductNameList != null && i < mProductNameList.size(); i++)
			{
				View view = View.inflate(mContext, R.layout.product_item, null);
				RelativeLayout ll = (RelativeLayout) view.findViewById(R.id.product_item_rl);
				ImageView deleteIcon = (ImageView) ll.findViewById(R.id.product_item_delete_iv);
				ImageView productIcon = (ImageView) ll.findViewById(R.id.product_item_icon_iv);
				TextView  nameTv = (TextView) ll.findViewById(R.id.product_item_name_tv);
				ImageView netStatusIv = (ImageView) ll.findViewById(R.id.product_item_net_status_iv);
				
				if(isWifiConnected)
				{
					netStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.lan_online));
				}
				else
				{
					netStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.offline));
				}
					
				productIcon.setImageResource(mProductIconList.get(i));
				nameTv.setText(mProductNameList.get(i));

				mViewList.add(ll);
				mDeleteIconList.add(deleteIcon);
			}
		}

		@Override
		public int getCount()
		{
			return mProductNameList != null ? mProductNameList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A position past the prebuilt views returns null.
			return (mViewList != null && position < mViewList.size()) ? mViewList.get(position) : null;
		}
		
		public void showDeleteIcon()
		{
			for(int i = 0; mDeleteIconList != null && i < mDeleteIconList.size(); i++)
			{
				mDeleteIconList.get(i).setVisibility(View.VISIBLE);
			}
		}
		
		public void hideDeleteIcon()
		{
			for(int i = 0; mDeleteIconList != null && i < mDeleteIconList.size(); i++)
			{
				mDeleteIconList.get(i).setVisibility(View.GONE);
			}
		}
		
		public void deleteView(int position)
		{
			// The product is removed from ProductManage's storage first, then from all four lists
			// at the same index. For example, deleting position 1 of [A, B, C] leaves [A, C], and
			// the item click still finds C's screen by name.
			ProductManage.deleteProduct(mContext, mProductNameList.get(position));
			Log.i("test", "delete name:"+mProductNameList.get(position));
			mProductNameList.remove(position);
			mProductIconList.remove(position);
			mDeleteIconList.remove(position);
			mViewList.remove(position);
			// notifyDataSetChanged makes the ListView ask again for its count and views, so the
			// removed row disappears.
			notifyDataSetChanged();
		}
	}
}
