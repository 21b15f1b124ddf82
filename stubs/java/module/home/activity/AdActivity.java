// Stand-in for the ad screen, part of the ad service stand-in: it moves straight on to the main
// screen.
package module.home.activity;

import android.app.Activity;
import android.os.Bundle;

import uikit.component.Util;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.startActivity(this, MainActivity.class);
        finish();
    }
}
