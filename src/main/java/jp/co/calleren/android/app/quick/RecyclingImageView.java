/*
 * An ImageView that tells RecyclingDrawable instances, alone or as layers of a LayerDrawable,
 * whether they are on screen. Each setImageDrawable flags the new drawable true and the one it
 * replaced false, and detaching from the window sets null so the last drawable shown is flagged
 * false as well.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

/**
 * 表示中のドローワブルにリサイクル可否を通知するイメージビュー。
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param d
	 *            対象のドローワブル。LayerDrawableの場合はすべてのレイヤーに設定する
	 */
	private static void setRecycleFlag(Drawable d, boolean recycle) {
		if (d instanceof RecyclingDrawable) {
			((RecyclingDrawable) d).setRecycleFlag(recycle);
		} else if (d instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) d;
			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				setRecycleFlag(layerDrawable.getDrawable(i), recycle);
			}
		}
	}

	/**
	 * @see android.widget.ImageView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// ウィンドウから外れるときに現在のドローワブルを外し、使用中でないことを通知する

		setImageDrawable(null);
		// setImageDrawable(null) just above has already flagged the removed drawable false before
		// the view detaches.
		super.onDetachedFromWindow();
	}

	/**
	 *
	 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// The old drawable is read before super replaces it, since getDrawable returns the new one
		// afterwards.
		final Drawable previousDrawable = getDrawable();

		// set新しい画像
		super.setImageDrawable(drawable);

		// 新しいドローワブルを使用中としてマークする
		setRecycleFlag(drawable, true);

		// 以前のドローワブルを使用中でないとしてマークする
		setRecycleFlag(previousDrawable, false);
	}

}
