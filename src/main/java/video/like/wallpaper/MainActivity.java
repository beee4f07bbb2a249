/*
 * Sets the layout and, on first creation only, adds MainFragment to main_container.
 */
package video.like.wallpaper;

import android.os.Bundle;

import app.ui.BaseActivity;
import app.ui.MainFragment;

/**
 * Launcher activity; its whole screen is MainFragment.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack two.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_container, new MainFragment()).commit();
        }
    }
}
