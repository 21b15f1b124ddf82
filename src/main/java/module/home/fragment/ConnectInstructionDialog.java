/*
 * Builds a dialog with the steps to join the camera's Wi-Fi, filling the camera's SSID prefix into
 * the step text. Ticking the box stores that the prompt should not be shown again, and unticking
 * it stores the opposite. The go button does nothing until a caller passes a listener to
 * setOnGoListener, which returns the dialog so the call can be chained before it is shown.
 */
package module.home.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.madv360.madv.R;

import foundation.helper.SystemInfo;

/**
 * The steps to join the camera's Wi-Fi, with a go button to the Wi-Fi settings and a box that
 * turns this prompt off.
 */
public class ConnectInstructionDialog extends Dialog {

    private View mBtnGo;

    public ConnectInstructionDialog(Activity activity) {
        super(activity);
        setTitle(R.string.connect_instruction_title);
        setContentView(R.layout.dialog_connect_instruction);
        TextView tvSteps = findViewById(R.id.tv_connect_instruction_steps);
        tvSteps.setText(activity.getString(R.string.connect_instruction_steps, activity.getString(R.string.camera_ssid_prefix)));
        CompoundButton cbDontShow = findViewById(R.id.cb_connect_instruction_dont_show);
        cbDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is the inverse of the box: checked means the prompt stays
                // hidden.
                SystemInfo.setWillShowPromptForConnectInstruction(!isChecked);
            }
        });
        mBtnGo = findViewById(R.id.btn_connect_instruction_go);
    }

    public ConnectInstructionDialog setOnGoListener(View.OnClickListener listener) {
        mBtnGo.setOnClickListener(listener);
        return this;
    }
}
