/*
 * Gallery that takes a gesture away from its children only once the finger has moved mostly
 * sideways. On ACTION_DOWN it records the start point and also feeds the event to its own
 * onTouchEvent, so its scrolling begins at the down position. It still returns false, so children
 * receive the event.
 */
package com.briririo.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class RemotePanelGallery extends Gallery {

	public RemotePanelGallery(Context context) {
		super(context);
	}

	public RemotePanelGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemotePanelGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private float gTouchStartX;
	private float gTouchStartY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		int act = ev.getAction();
		switch (act) 
		{
		case MotionEvent.ACTION_DOWN:   
			gTouchStartX = ev.getX();
			gTouchStartY = ev.getY();
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			
			float touchDistancesX = Math.abs(ev.getX() - gTouchStartX);
			float touchDistancesY = Math.abs(ev.getY() - gTouchStartY);
			// intercept mainly horizontal moves
			if (2*touchDistancesY >= touchDistancesX)
			{
				break;
			}
			else
			{
				// Reached only when horizontal travel is more than twice the vertical. For
				// example, 30 px across and 10 down intercepts (20 < 30), while 30 across and 15
				// down does not (30 >= 30). UP and CANCEL are never intercepted.
				flag = true;
			}
		}
		return flag;
	}

}
