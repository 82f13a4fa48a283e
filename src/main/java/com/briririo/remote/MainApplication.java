/*
 * Fills shared Config values once at app start: screen size, the vibrate setting, the SDK level
 * and the cache directory.
 */
package com.briririo.remote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.briririo.remote.constant.Config;

import java.io.File;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		initSystemConfig();
	}
	
	private void initSystemConfig(){
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Sizes are in pixels, taken from the default display.
		Config.SCREEN_WIDTH = display.getWidth();
		Config.SCREEN_HEIGHT = display.getHeight();
		
		SharedPreferences sp=getSharedPreferences("settings", Context.MODE_PRIVATE);
		Config.IS_VIBRATE=sp.getBoolean("isVibrate", false);
		
		// The SDK level is read as a string and parsed to an int.
		Config.SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);
		File cacheFile=new File(Config.CACHE_DIR);
		// mkdirs is called when the path is missing or is not a directory.
		if(!cacheFile.exists()||!cacheFile.isDirectory()){
			cacheFile.mkdirs();
		}
	}

}
