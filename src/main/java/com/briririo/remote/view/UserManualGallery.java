/*
 * A Gallery that calls LastPictureCallback when the user flings left past the last picture.
 * mIsLast is set at the end of each fling, so the callback needs a fling that ends with the last
 * item selected and then a second leftward fling faster than 50.
 */
package com.briririo.remote.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.Gallery;

@SuppressLint("ViewConstructor")
public class UserManualGallery extends Gallery {

    private boolean mIsLast = false;

    private LastPictureCallback mCallback;

    public UserManualGallery(Context context, LastPictureCallback callback) {
        super(context);
        mCallback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int selectedItem = getSelectedItemPosition();
        // A leftward fling that starts on the last picture triggers the callback
        if (velocityX < -50 && mIsLast && mCallback != null){
            mCallback.callback();
        }
        // With 5 items, count minus one is 4, so selection index 4 marks the last picture and the
        // next qualifying fling fires the callback.
        if (selectedItem >= getAdapter().getCount() - 1) {
            mIsLast = true;
        } else {
            mIsLast = false;
        }
        // Returns false without passing the fling on to the Gallery's own onFling.
        return false;
    }

    public interface LastPictureCallback {
        public void callback();
    }
}
