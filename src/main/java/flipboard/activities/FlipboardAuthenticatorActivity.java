package flipboard.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import flipboard.app.R;

/**
 * Host of FlipboardAuthenticatorFragment: opened by a flipboard://authorize link (its data is the
 * link to authorise) and by the settings' web-login row (no data: the scan button only).
 */
public class FlipboardAuthenticatorActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.flipboard_authenticator_container);
        setContentView(container);
        setTitle(R.string.authorize_web_login);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flipboard_authenticator_container, FlipboardAuthenticatorFragment.newInstance(getIntent().getData()))
                    .commit();
        }
    }
}
