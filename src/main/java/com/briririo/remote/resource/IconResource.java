/*
 * Caches bitmaps for the whole process under one singleton, looking them up by resource id or by
 * file path. Entries are held through soft references, so the garbage collector may clear them
 * when memory is short. A missing entry, or one that has been cleared, is reloaded through
 * Tools.getBitmap and stored again.
 */
package com.briririo.remote.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.briririo.remote.tool.Tools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class IconResource {
	private static IconResource INSTANCE = new IconResource();
	private Map<String,SoftReference<Bitmap>> mIconMap = new HashMap<String, SoftReference<Bitmap>>();
	private IconResource(){}
	
	public Bitmap getResource(Context context,int resID)
	{
		Bitmap ret;
		// Resource ids are keyed by their decimal string, for example 1234 becomes "1234". Ids and
		// paths share this one map.
		if(mIconMap.containsKey(""+resID)&&mIconMap.get(""+resID).get()!=null)
		{
			ret = mIconMap.get(""+resID).get();
		}
		else{
			Bitmap bitmap = Tools.getBitmap(context, resID);
			mIconMap.put(""+resID, new SoftReference<Bitmap>(bitmap));
			ret = mIconMap.get(""+resID).get();
		}
		return ret;
	}
	
	public Bitmap getResource(Context context,String path)
	{
		// A null path returns null and leaves the cache untouched.
		if(path == null)
		{
			return null;
		}
		Bitmap ret;
		if(mIconMap.containsKey(path)&&mIconMap.get(path).get()!=null)
		{
			ret = mIconMap.get(path).get();
		}
		else{
			Bitmap bitmap = Tools.getBitmap(context, path);
			mIconMap.put(path, new SoftReference<Bitmap>(bitmap));
			ret = mIconMap.get(path).get();
		}
		return ret;
	}
	
	public static IconResource getInstance()
	{
		return INSTANCE;
	}
}
