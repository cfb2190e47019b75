package com.ixnolor.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.ixnolor.android.R;
import com.ixnolor.android.util.network.NetworkErrors;

import java.util.Objects;

/**
 * A minimal, yet reusable graphic representation of a recipient, comprised of their name and avatar.
 */
public class RecipientTag extends ConstraintLayout {


	/**
	 * Callback called when the delete button of the recipient is clicked.
	 */
	public interface OnDeleteListener { void onDelete(); }

	/**
	 * These are set by ButterKnife when the view is bound. The methods below dereference them
	 * without checks.
	 */
	@BindView(R.id.recipient_name) TextView nameView;
	@BindView(R.id.recipient_avatar_mask) ImageView avatarMaskView;
	@BindView(R.id.recipient_avatar) ImageView avatarView;
	@BindView(R.id.recipient_outline) View outlineView;
	@BindView(R.id.recipient_delete_button) ImageButton buttonDelete;

	private OnDeleteListener deleteListener;

	/**
	 * Measure the proper view size after everything has been initialized.
	 * @param widthMeasureSpec the width measure specs to apply
	 * @param heightMeasureSpec the height measure specs to apply
	 */
	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// super runs first so the children have measured widths. The width is then replaced and
		// the height kept.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The casts require MarginLayoutParams, which ConstraintLayout children have.
		MarginLayoutParams avatar_params = (MarginLayoutParams) avatarMaskView.getLayoutParams();
		// The avatar mask is measured, not the avatar or outline. For example, 32+8+8 (avatar) +
		// 100+4+4 (name) + 24+0+8 (delete) gives a width of 188.
		int avatar_width = avatarMaskView.getMeasuredWidth() + avatar_params.leftMargin + avatar_params.rightMargin;

		MarginLayoutParams name_params = (MarginLayoutParams) nameView.getLayoutParams();
		int name_width = nameView.getMeasuredWidth() + name_params.leftMargin + name_params.rightMargin;

		MarginLayoutParams button_params = (MarginLayoutParams) buttonDelete.getLayoutParams();
		int delete_width = buttonDelete.getMeasuredWidth() + button_params.rightMargin + button_params.leftMargin;
		int height = getMeasuredHeight();

		setMeasuredDimension(avatar_width + name_width + delete_width, height);
	}

	@OnClick(R.id.recipient_delete_button) public void deleteTag(View v) {
		// With no listener set, the click is ignored.
		if (deleteListener != null) deleteListener.onDelete();
	}

	/**
	 * Loads the user avatar from an avatar URL to the image view.
	 * If no url is given the avatar view gets hidden.
	 * @param avatar_url url to pull the user avatar from
	 */
	public void setAvatarUrl(String avatar_url) {
		// avatar_url must not be null. An empty string hides the avatar and skips loading.
		if (avatar_url.isEmpty()) {
			avatarView.setVisibility(View.GONE);
			return;
		}

		//load the avatar from the given url
		Picasso.with(avatarView.getContext())
				.load(NetworkErrors.buildUrl(avatar_url))
				.fit()
				.into(avatarView);
	}

	/**
	 * Loads a drawable as the tag avatar.
	 * @param drawable_id an id corresponding to a drawable resource
	 */
	public void setAvatarResource(int drawable_id) {
		avatarView.setImageResource(drawable_id);
	}


	/**
	 * Sets the user name as the recipient tag text.
	 * @param name the recipient name
	 */
	public void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * Define a listener for triggered by the delete button (cross button).
	 * @param listener listener to call when the delete (cross) button is pressed
	 * @see OnDeleteListener#onDelete()
	 */
	public void setOnDeleteListener(OnDeleteListener listener) {
		deleteListener = listener;
	}

	/**
	 * Calculate equality based on the recipient name and avatar.
	 * @param o object to compare this to
	 * @return true if the current instance is the same as (or equivalent to) the input object
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RecipientTag that = (RecipientTag) o;
		// This compares the child view objects themselves, not the displayed text or image.
		return Objects.equals(avatarView, that.avatarView) &&
				   Objects.equals(nameView, that.nameView);
	}

	/**
	 * Calculate the hash based on the recipient name and avatar.
	 * @return the hash code of the current instance
	 */
	@Override public int hashCode() {
		// It uses the same fields as equals, so equal tags hash equally.
		return Objects.hash(avatarView, nameView);
	}

	protected RecipientTag(Context context) { this(context, null); }

	// The constructor layouts use: the children come from layout_recipient_tag and are bound here.
	public RecipientTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.layout_recipient_tag, this);
		ButterKnife.bind(this);
	}
}
