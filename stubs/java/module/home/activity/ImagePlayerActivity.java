// Stand-in for the 360 image player (a GL renderer): it shows the title and the file it was given.
package module.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ImagePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText(getIntent().getStringExtra("IMAGE_TITLE") + "\n" + getIntent().getStringExtra("IMAGE_URI"));
        setContentView(tv);
    }
}
