/*
 * Shows a non-cancelable dialog, centered on screen, while a device is in study mode. Its only
 * exit is the cancel button, which dismisses the dialog and tells whichever connection is active
 * to cancel study: the LAN connection gets the stored device id, and the WAN connection gets no
 * argument.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.briririo.remote.R;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;

public class StudyDialog extends Dialog {
    private Button cancelBt;

    private String mDeviceID;

    public StudyDialog(Context context, String dId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        setContentView(R.layout.study_dialog_view);
        mDeviceID = dId;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 100 px narrower than the screen and one fifth of its height.
        params.width = Config.SCREEN_WIDTH - 100;
        params.height = Config.SCREEN_HEIGHT / 5;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        setCancelable(false);
        cancelBt = (Button) findViewById(R.id.study_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The connection type is read when the button is clicked, not when the dialog is
                // built.
                if (Config.IS_LAN_CONNECTED) {
                    LanConnection.getInstance().cancelStudy(mDeviceID);
                } else {
                    WanConnection.getInstance().cancelStudy();
                }
            }
        });
    }
}
