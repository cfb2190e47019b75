package com.ixnolor.android.ui.base;

/**
 * A view that a presenter drives; the screens' own view contracts extend it.
 */
public interface MvpView {
}
