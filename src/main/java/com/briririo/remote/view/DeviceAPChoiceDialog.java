/*
 * Shows a non-cancelable, centered dialog that lists nearby Wi-Fi access points whose SSID starts
 * with "Remote_", lets the user pick one, and on confirm registers and enables a WPA network for
 * that SSID before reporting the choice. The constructor does all the setup. It sizes the window,
 * repeatedly scans and merges the results by SSID, filters them, and hands the list to
 * SSIDAdapter. The item-click listener and the confirm button share the selection through
 * mSelectSSID. Cancel reports false with a null SSID.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPChoiceDialog extends Dialog {

	private Context mContext;
	private Button mConfirmBt ;
	private Button mCancelBt ;
	private ListView mDeviceAPLv;
	/**
	 * Set only by the item-click listener. It stays null until a row is tapped, and while it is
	 * null the confirm button does nothing.
	 */
	private String mSelectSSID;
	/**
	 * The adapter is given this same list, so the position in an item click indexes it directly.
	 */
	private List<ScanResult> mDeviceAPList;
	private ChoiceCallback mCallback;
	
	public interface ChoiceCallback{
		void onChoice(boolean isOk , String SSID);
	}
	
	public DeviceAPChoiceDialog(Context context , ChoiceCallback callback) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		setContentView(R.layout.device_ap_choice);
		mContext = context;
		mCallback = callback;
		// Back and outside touches don't close the dialog, so it closes only through the two
		// buttons, and each of them calls dismiss itself.
		setCancelable(false);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// For example, a Config.SCREEN_WIDTH of 1080 gives a dialog 980 pixels wide.
		params.width = Config.SCREEN_WIDTH-100;
		params.height= Config.SCREEN_HEIGHT/2;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
		window.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), IconResource.getInstance().getResource(mContext, R.drawable.background)));
		
		mDeviceAPLv = (ListView) findViewById(R.id.config_device_ap_lv);
		mConfirmBt = (Button) findViewById(R.id.config_confirm_bt);
		mCancelBt = (Button) findViewById(R.id.config_concel_bt);
		mConfirmBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectSSID!=null){
					// The network switch is requested before the callback runs, and its boolean
					// result is discarded, so the callback gets true whatever enableNetwork
					// returned.
					changeToDeviceAP(mSelectSSID);
					if(mCallback!=null)
						mCallback.onChoice(true, mSelectSSID);
					dismiss();
				}
			}
		});
		mCancelBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mCallback!=null)
					mCallback.onChoice(false,null);
				dismiss();
			}
		});
		mDeviceAPList = new ArrayList<ScanResult>();
		List<ScanResult> apList = new ArrayList<ScanResult>() ;
		// Scan several times to collect as many access points as possible
		for(int i=0;i<10;i++){
			scanAP(apList);
		}
		// Keep only the device access points
		for(int i=0;apList!=null && i<apList.size() ; i++){
			// An index of 0 means the SSID begins with the prefix. For example, "Remote_A1" is
			// kept and "MyRemote_A1" is dropped.
			if(apList.get(i).SSID.indexOf("Remote_") == 0){
				mDeviceAPList.add(apList.get(i)) ;
			}
		}
		
		final SSIDAdapter adapter = new SSIDAdapter(mContext, mDeviceAPList);
		mDeviceAPLv.setAdapter(adapter);
		mDeviceAPLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clearing every row first leaves only the tapped row red. This works because the
				// adapter hands out the same TextView objects each time.
				adapter.clearSelectedView();
				mSelectSSID = mDeviceAPList.get(position).SSID;
				view.setBackgroundColor(Color.RED);
			}
		});
	}
	
	/**
	 * Appends each scan result whose SSID is not yet in the list. The first result seen for an
	 * SSID wins, and later ones with the same name are skipped.
	 */
	private void scanAP(List<ScanResult> list){
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
		List<ScanResult> scanResults = wifiManager.getScanResults() ;
		for(int i=0;scanResults!=null && i<scanResults.size();i++){
			boolean isHave = false ;
			for(int j=0;list!=null && j<list.size();j++){
				ScanResult res = list.get(j) ;
				if(res!=null && res.SSID.equals(scanResults.get(i).SSID)){
					isHave = true ;
					break ;
				}
			}
			if(!isHave){
				list.add(scanResults.get(i));
			}
		}
	}
	
	/**
	 * Returns enableNetwork's result. A null SSID shows a toast and returns false without touching
	 * Wi-Fi.
	 */
	private boolean changeToDeviceAP(String SSID){
		if(SSID == null ){
			Toast.makeText(mContext, mContext.getString(R.string.device_not_find), Toast.LENGTH_LONG).show();
			return false ;
		}
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	
		WifiConfiguration wc = new WifiConfiguration();
		wc.priority = 10 ;
		// WifiConfiguration takes plain-text SSIDs and keys wrapped in double quotes, so Remote_A1
		// becomes "Remote_A1" with the quotes included.
		wc.SSID = "\"" + SSID + "\"";
		wc.preSharedKey = "\"12345678\"" ;
		wc.hiddenSSID = true;
		wc.status = WifiConfiguration.Status.ENABLED;
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		// addNetwork returns -1 when it fails, and passing true to enableNetwork asks the system
		// to connect to this network and disable the others.
		int netId = wifiManager.addNetwork(wc);
		return wifiManager.enableNetwork(netId, true);
	}
	
	/**
	 * Builds one TextView per access point up front and returns the same view for each position,
	 * ignoring convertView. A background colour set on a row therefore stays with that row.
	 */
	private class SSIDAdapter extends BaseAdapter{

		private Context mContext ;
		private List<TextView> mViewList ;
		private List<ScanResult> mList ;
		
		public SSIDAdapter(Context context ,List<ScanResult> list){
			mContext = context ;
			mList = list ;
			mViewList = new ArrayList<TextView>();
			for(int i=0;mList!=null && i<mList.size();i++){
				TextView text = new TextView(mContext);
				text.setTextSize(15);
				text.setTextColor(Color.BLACK);
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 60));
				text.setText(mList.get(i).SSID);
				mViewList.add(text);
			}
		}
		@Override
		public int getCount() {
			return mList!=null?mList.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the ScanResult, so callers read mDeviceAPList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null ;
			if(mViewList!=null && position < mViewList.size()){
				textView = mViewList.get(position) ;
			}else{
				textView = new TextView(mContext);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(20);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 60));
				textView.setText(mList.get(position).SSID);
				mViewList.add(textView);
			}
			return textView ;
		}
		
		public void clearSelectedView(){
			for(int i=0;mViewList!=null && i<mViewList.size() ; i++){
				mViewList.get(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
	}
}
