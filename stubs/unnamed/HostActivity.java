// Stand-in for the Flutter engine's activity: not rebuilt, it only lets the app configure its channels.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    public void configureChannels() {
    }
}
