// Stand-in for the camera screen (live preview and shooting): it shows which camera is connected.
package module.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.madv360.madv.R;
import com.madv360.madv.connection.MVCameraClient;

public class NewCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.camera_connected_to, MVCameraClient.getInstance().connectingCamera().getSSID()));
        setContentView(tv);
    }
}
