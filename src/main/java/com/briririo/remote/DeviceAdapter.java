/*
 * Supplies list rows for DeviceItem objects in a list shared with the caller. Each row gets a type
 * or custom icon, the name, the device ID and a status image chosen from the network state and the
 * lock state. The adapter keeps the caller's list by reference. Its size and element reads lock on
 * the list object, so code that edits the same list on another thread must hold that lock for
 * these reads to stay consistent. A null list gives a count of 0.
 */
package com.briririo.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceLockStatus;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.Tools;

import java.util.List;

public class DeviceAdapter extends BaseAdapter{

	/**
	 * May be null. Every access first checks for null and then locks on the list itself.
	 */
	private List<DeviceItem> mDeviceList;
	private Context mContext;
	
	public DeviceAdapter(Context context,List<DeviceItem> deviceList){
		mContext = context;
		if(deviceList != null){
			synchronized (deviceList) {
				this.mDeviceList = deviceList;
			}
		}else{
			this.mDeviceList = deviceList;
		}
	}
	
	public List<DeviceItem> getmDeviceList() {
		return mDeviceList;
	}

	/**
	 * Only replaces the reference and does not notify observers. The list view shows the new list
	 * after notifyDataSetChanged is called.
	 */
	public void setmDeviceList(List<DeviceItem> deviceList) {
		if(deviceList != null){
			synchronized (deviceList) {
				this.mDeviceList = deviceList;
			}
		}else{
			this.mDeviceList = deviceList;
		}
	}

	@Override
	public int getCount() {
		if(mDeviceList != null){
			synchronized (mDeviceList) {
				return mDeviceList.size();
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the DeviceItem. Callers that need the item read it from
		// getmDeviceList().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View view = View.inflate(mContext, R.layout.device_item, null);
		RelativeLayout deviceLl = (RelativeLayout)view.findViewById(R.id.remote_item_device_ll);
		ImageView deviceIconIv = (ImageView)deviceLl.findViewById(R.id.device_item_icon_iv);
		TextView deviceNameTv = (TextView)deviceLl.findViewById(R.id.device_item_name_tv);
		TextView deviceIDTv = (TextView)deviceLl.findViewById(R.id.device_item_id_tv);
		ImageView deviceStatusIv = (ImageView)deviceLl.findViewById(R.id.device_item_status_iv);
		DeviceItem deviceItem = null;
		if(mDeviceList != null){
			synchronized (mDeviceList) {
				 deviceItem = mDeviceList.get(position);
			}
		}
		if(deviceItem != null){
			// The type icon is set first. A custom bitmap from Tools.getBitmap then replaces it
			// when it is non-null, so the type icon serves only as the fallback.
			switch (deviceItem.getType()) {
			case REMOTE:
				deviceIconIv.setImageResource(R.drawable.icon_remote);
				break;
			case SOCKET:
				deviceIconIv.setImageResource(R.drawable.icon_socket);
				break;
			default:
				break;
			}
			Bitmap bitmap = Tools.getBitmap(mContext, deviceItem.getIcon());
			if(bitmap != null){
				deviceIconIv.setImageBitmap(bitmap);
			}
			deviceNameTv.setText(deviceItem.getName());
			deviceIDTv.setText(deviceItem.getDeviceID());
			// NEW and OFFLINE ignore the lock state. The two connected states pick an online or a
			// lock image. A lock status that is neither UNLOCK nor LOCK leaves the status image as
			// the layout set it.
			switch (deviceItem.getNetStatus()) {
			case NEW:
				deviceStatusIv.setImageResource(R.drawable.lan_new);
				break;
			case OFFLINE:
				deviceStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.offline));
				break;
			case LAN_CONNECTED:
				// The constant is on the left of equals, so a null lock status compares false
				// instead of throwing.
				if(DeviceLockStatus.UNLOCK.equals(deviceItem.getLockStatus())){
					deviceStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.lan_online));
				}else if(DeviceLockStatus.LOCK.equals(deviceItem.getLockStatus())){
					deviceStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.lan_lock));
				}
				break;
			case WAN_CONNECTED:
				if(DeviceLockStatus.UNLOCK.equals(deviceItem.getLockStatus())){
					deviceStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.wan_online));
				}else if(DeviceLockStatus.LOCK.equals(deviceItem.getLockStatus())){
					deviceStatusIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.wan_lock));
				}
				break;
			default:
				break;
			}
		}
		return deviceLl;
	}

}
