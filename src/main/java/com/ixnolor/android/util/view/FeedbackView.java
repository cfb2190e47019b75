package com.ixnolor.android.util.view;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.ixnolor.android.util.network.NetworkErrors;
import com.squareup.picasso.Picasso;

/**
 * A card over a dimmed screen with a title, an image and a text: the course's full description,
 * or a hint while a test is answered. The close button always dismisses it; a tap on the dimmed
 * area does so only while it is cancelable.
 */
public class FeedbackView extends FrameLayout {

    public enum ContentType {
        HTML_TEXT_WITH_IMAGE
    }

    public enum FeedbackType {
        TEXT
    }

    private final TextView titleView;
    private final ImageView imageView;
    private final TextView textView;
    private boolean cancelable = true;
    private Runnable onDismiss;

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setBackgroundColor(0x99000000);
        setOnClickListener(v -> {
            if (cancelable) {
                dismiss();
            }
        });

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);
        card.setPadding(padding, padding, padding, padding);
        // Taps on the card itself do not reach the dimmed area.
        card.setClickable(true);

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;
        card.addView(closeButton, closeParams);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTextColor(0xFF212121);
        card.addView(titleView);

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(GONE);
        card.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextColor(0xFF424242);
        textView.setPadding(0, padding, 0, 0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        card.addView(scrollView);

        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.setMargins(padding, padding, padding, padding);
        addView(card, cardParams);
    }

    public void setTitle(String title, boolean visible) {
        titleView.setText(title);
        titleView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(int titleRes, boolean visible) {
        setTitle(getContext().getString(titleRes), visible);
    }

    public void setImage(int drawableRes) {
        imageView.setImageResource(drawableRes);
        imageView.setVisibility(VISIBLE);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * A null image URL hides the image. onDismiss, when given, runs each time the view is
     * dismissed.
     */
    public void setContent(ContentType type, String imageUrl, String html, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        textView.setText(html == null ? null : HtmlCompat.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        if (imageUrl == null) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            Picasso.with(getContext()).load(NetworkErrors.buildUrl(imageUrl)).into(imageView);
        }
    }

    /**
     * Shows a plain text. A null image resource leaves the image as it is.
     */
    public void show(FeedbackType type, Integer imageRes, String text, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        textView.setText(text);
        if (imageRes != null) {
            setImage(imageRes);
        }
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    /**
     * Back to the first state: hidden and empty.
     */
    public void reset() {
        setVisibility(GONE);
        titleView.setText(null);
        textView.setText(null);
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        onDismiss = null;
    }
}
