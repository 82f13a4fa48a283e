/*
 * Shows a non-cancelable, centered dialog that asks the WAN connection for a device's firmware
 * versions as soon as it is constructed. The reply shows the current and server versions in the
 * message text view. The reply callback hands its text update to a Handler created in the
 * constructor, so the update runs on the looper of the thread that built the dialog. The cancel
 * button dismisses the dialog, and both buttons share the dialog's own onClick.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.remote.R;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Handler mHandler;

    private String mDeviceId;

    private Button mConfirmBt, mCancelBt;

    private TextView mVersionMsgTv;

    public UpdateDialog(Context context, String deviceId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        // This Handler is bound to the constructing thread's Looper. Whatever thread the firmware
        // reply arrives on, posting to it keeps the setText call on that looper.
        mHandler = new Handler() {
        };
        setContentView(R.layout.update_dialog);

        mDeviceId = deviceId;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = Config.SCREEN_WIDTH - 100;
        params.height = Config.SCREEN_HEIGHT / 5;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        setCancelable(false);

        mVersionMsgTv = (TextView)findViewById(R.id.update_version_message_tv);
        mConfirmBt = (Button) findViewById(R.id.update_confirm_bt);

        mCancelBt = (Button) findViewById(R.id.update_cancel_bt);
        mCancelBt.setOnClickListener(this);
        mConfirmBt.setOnClickListener(this);

        // The query starts inside the constructor, before show() is called, so the text can change
        // before the dialog is visible.
        WanConnection.getInstance().queryDeviceFirmware(new WanConnection.DeviceFirmwareVersionCallback() {
            @Override
            public void onDeviceFirmwareRespond(final String serverVersion, final String currentVersion) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The current version, then an arrow to the server version.
                            mVersionMsgTv.setText(currentVersion + " → " + serverVersion);
                        }
                    });

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the two buttons registered above.
        if (v == mConfirmBt) {

        } else if (v == mCancelBt) {
            dismiss();
        }
    }
}
