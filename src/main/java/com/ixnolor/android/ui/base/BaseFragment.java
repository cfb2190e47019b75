package com.ixnolor.android.ui.base;

import androidx.fragment.app.Fragment;

import com.ixnolor.android.util.view.ViewUtils;

import butterknife.Unbinder;

import rx.subscriptions.CompositeSubscription;

/**
 * Subclasses bind their views into unbinder and keep their subscriptions in subscriptions, which
 * end in onStop (not in onPause).
 */
public class BaseFragment extends Fragment {

    protected Unbinder unbinder;

    protected CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onStop() {
        subscriptions.clear();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    public void setLoading(boolean loading) {
    }

    protected void hideKeyboard() {
        if (getActivity() != null) {
            ViewUtils.hideKeyboard(getActivity());
        }
    }
}
