package com.ixnolor.android.ui.base;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnolor.android.ActivityComponent;
import com.ixnolor.android.MainApplication;

import rx.subscriptions.CompositeSubscription;

/**
 * Screens subscribe in onResume into subscriptions; onPause ends them and resets the views.
 */
public class BaseActivity extends AppCompatActivity {

    protected CompositeSubscription subscriptions = new CompositeSubscription();

    private ActivityComponent component;

    public ActivityComponent getComponent() {
        if (component == null) {
            component = new ActivityComponent(this, MainApplication.getInstance().getAppComponent());
        }
        return component;
    }

    @Override
    protected void onPause() {
        super.onPause();
        subscriptions.clear();
        resetViews();
    }

    // What the screen showed for the ended subscriptions is put back to its first state.
    protected void resetViews() {
    }
}
