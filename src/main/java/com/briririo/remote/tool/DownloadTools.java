/*
 * Starts a download through the system DownloadManager into the public Downloads folder and
 * listens for its completion broadcast. When the broadcast for this instance's download id
 * arrives, it queries that download only if it succeeded, and opens the downloaded file with the
 * package-installer MIME type. Each instance tracks only its latest download id and receiver, so a
 * second call to download replaces both.
 */
package com.briririo.remote.tool;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.briririo.remote.R;

@SuppressLint("NewApi")
public class DownloadTools {
	private static final String TAG = "DownloadTools";
	private static  boolean IS_DEBUG = true;
	private DownloadCompleteReceiver mReceiver;
	private long mDownloadId;
	
	public void download(Context context, String url, String dest){
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
		// The download may run over Wi-Fi or mobile data.
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		down.setTitle(context.getString(R.string.download_title));
		down.setVisibleInDownloadsUi(true);
		// dest is a file name relative to the public Downloads directory.
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dest);
		
		// This id is kept so the completion broadcast can be matched to this request.
		mDownloadId = manager.enqueue(down);
		//注册广播:
		mReceiver = new DownloadCompleteReceiver();
		IntentFilter filter = new IntentFilter(
		DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(mReceiver, filter);
		debug("register broadcast");
	}
	
	private void debug(String msg){
		if(IS_DEBUG){
			Log.d(TAG,msg);
		}
	}
	
	private class DownloadCompleteReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			debug("download finish broadcast");
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// The receiver is removed on the first completion broadcast it receives, whether
				// or not the id matches.
				context.unregisterReceiver(mReceiver);
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
 				if (mDownloadId == downId){
				    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				    DownloadManager.Query query = new DownloadManager.Query();
				    query.setFilterById(downId);
				    // Filtering by success leaves the cursor empty for a failed download, so
				    // moveToFirst returns false and nothing is launched.
				    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				    Cursor c = downloadManager.query(query);
				    if(c.moveToFirst()){
				    String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				    Intent install = new Intent();
				    // The new-task flag lets startActivity work from a receiver context, which is
				    // not an activity.
				    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    install.setAction(Intent.ACTION_VIEW);
				    install.setDataAndType(Uri.parse("file://" + fileName),"application/vnd.android.package-archive");
				    context.startActivity(install);
				    }
				    c.close();
				}
			}
		}
		
	}
}
