/*
 * Inflates and recycles one reply row for a list adapter. get either builds a holder with a
 * freshly inflated view that carries the holder as its tag, or gets that holder back from a
 * recycled view's tag. setIcon fills the profile picture. When the reply has no bitmap yet, it
 * loads one on a background thread, caches it in the reply and shows it on the UI thread, but only
 * if the row still belongs to that reply.
 */
package com.cyroza.gentlemaps.paopao;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.data.ReplyItem;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.util.Utils;

public class ReplyItemHolder {
	public static final int ITEM_LAYOUT = R.layout.reply_item;

	private static final String TAG = "ReplyItemHolder"; 
	private Context mContext;

	/**
	 * When the adapter passes a recycled row, this returns the holder already bound to it.
	 * Otherwise the new holder's root must be handed back to the list as the row view.
	 */
	public static ReplyItemHolder get(Context context, View convertView, ViewGroup parent) {
		ReplyItemHolder holder = null;

		if (convertView == null) {
			// mContext is set only when a new row is inflated. setIcon casts it to Activity to get
			// back to the UI thread, so the caller must pass an Activity.
			holder = new ReplyItemHolder(parent);
			holder.mContext = context;
		} else {
			holder = (ReplyItemHolder) convertView.getTag();
		}

		return holder;
	}

	public final View root;
    public final ImageView mProfilePicture;
    public final TextView textView_user_id;
    public final TextView textView_datetime;
    public final ImageButton btn_delete;
    public final PlayButton btn_play;
    /** The reply the row shows now; a picture that arrives for another one is not shown. */
    private ReplyItem mItem;

	private ReplyItemHolder(ViewGroup parent) {
		root = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT, parent, false);
		// Storing the holder as the tag is what lets get recover it later without repeating the
		// findViewById lookups.
		root.setTag(this);

		mProfilePicture = (ImageView) root.findViewById(R.id.profilePic);
		textView_user_id = (TextView) root.findViewById(R.id.textView_user_id);
		textView_datetime = (TextView) root.findViewById(R.id.textView_datetime); 
		btn_delete = (ImageButton) root.findViewById(R.id.btn_delete);
		btn_play = (PlayButton) root.findViewById(R.id.btn_play);
	}

	/**
	 * Records item as the row's current reply before any loading starts, so a load still pending
	 * for an older reply drops its picture.
	 */
	public void setIcon(final ReplyItem item) {
		mItem = item;
		if (item.bitmap == null) {
			// lazy loading
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// The loaded bitmap is stored on the reply itself, so a later bind of the same
					// reply takes the direct branch with no new load.
					item.bitmap = Utils.loadBitmapFromStream(mContext, item.userimg_link); 
					((Activity) mContext).runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	            			if (item.bitmap != null && mItem == item) {
	            				mProfilePicture.setImageBitmap(item.bitmap);
	            			}						
	                    }
	                }); 
				}
			})).start();
		} else {
			mProfilePicture.setImageBitmap(item.bitmap);
		}
	}
}
