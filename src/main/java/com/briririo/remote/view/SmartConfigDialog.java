/*
 * Shows a non-cancelable dialog pinned to the bottom of the screen with a progress bar whose
 * maximum is 120. The caller pushes progress through changeProgress, which also swaps the message
 * to the failure text once the value reaches that maximum. The cancel button dismisses the dialog
 * and then notifies the optional CancelCallback.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;

public class SmartConfigDialog extends Dialog {
    private CancelCallback mCallback;

    private ProgressBar mProgressBar;

    private TextView mMessageTv;

    private Button mCancelBt;

    /**
     * A value at or above 120, the bar's maximum set in the constructor, also shows the failure
     * message; for example 119 only moves the bar, while 120 moves it and shows failure.
     */
    public void changeProgress(int value) {
        mProgressBar.setProgress(value);
        if (value >= 120) {
            mMessageTv.setText(R.string.smart_config_failed);
        }
    }

    public SmartConfigDialog(Context context, CancelCallback callback) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mCallback = callback;
        setContentView(R.layout.smart_config_dialog_view);
        mMessageTv = (TextView) findViewById(R.id.smart_config_mssage_tv);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen width and one fifth of the screen height; with a height of 1920 px the
        // dialog is 384 px tall.
        params.width = Config.SCREEN_WIDTH;
        params.height = Config.SCREEN_HEIGHT / 5;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        mCancelBt = (Button) findViewById(R.id.smart_config_cancel_bt);
        mProgressBar = (ProgressBar) findViewById(R.id.smart_config_progressBar);
        mProgressBar.setMax(120);
        // The back key cannot dismiss it, so the dialog closes only through the cancel button or
        // close().
        setCancelable(false);

        mCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, and a null callback is
                // skipped.
                close();
                if (mCallback != null)
                    mCallback.onCancel();

            }
        });

    }

    public void close() {
        dismiss();
    }


    public interface CancelCallback {
        public void onCancel();
    }
}
