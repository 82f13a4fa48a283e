package com.briririo.remote.coverflow;

import android.content.Context;
import android.widget.ImageView;

/**
 * One picture of the remote type cover flow.
 */
public class ReflectionImage extends ImageView {

	public ReflectionImage(Context context) {
		super(context);
	}
}
