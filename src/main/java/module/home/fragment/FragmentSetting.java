/*
 * Builds the settings tab. The authorization and revoke rows use this fragment as their click
 * listener, while the user agreement and privacy policy rows are handed to the privacy manager
 * together with the host activity. Clicking authorization opens AuthorizationActivity, and
 * clicking revoke asks the privacy manager to revoke all consent.
 */
package module.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.madv360.madv.R;

import module.home.activity.AuthorizationActivity;

import uikit.component.BaseFragment;
import uikit.component.PrivacyManager;
import uikit.component.Util;

/**
 * The settings tab: authorization management, the user agreement and privacy policy pages, and
 * revoking consent.
 */
public class FragmentSetting extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.findViewById(R.id.setting_authorization).setOnClickListener(this);
        view.findViewById(R.id.setting_revoke).setOnClickListener(this);
        // These rows get no listener from this fragment; the privacy manager wires them up with
        // the host activity.
        PrivacyManager.getInstance().setUserAgreementView(getActivity(),
                view.findViewById(R.id.setting_user_agreement));
        PrivacyManager.getInstance().setPrivacyPolicyView(getActivity(),
                view.findViewById(R.id.setting_privacy_policy));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the two ids wired in onCreateView reach this method; any other id falls through and
        // is ignored.
        if (v.getId() == R.id.setting_authorization) {
            Util.startActivity(getActivity(), AuthorizationActivity.class);
        } else if (v.getId() == R.id.setting_revoke) {
            PrivacyManager.getInstance().revokeAll(getActivity());
        }
    }
}
