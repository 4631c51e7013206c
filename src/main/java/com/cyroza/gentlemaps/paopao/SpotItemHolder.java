/*
 * Inflates and recycles one spot row the same way as the reply row holder. It adds setters that
 * turn a spot's fields into row content: drawable lookups by name for the icon and type, a map
 * label, a last-read label and a distance label. Each setter reads only the given item, so the
 * adapter can call them on each bind in any order.
 */
package com.cyroza.gentlemaps.paopao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.util.Utils;

public class SpotItemHolder {
	public static final int ITEM_LAYOUT = R.layout.spot_item;

	@SuppressWarnings("unused")
	private static final String TAG = "SpotItemHolder";

	/**
	 * A new holder is built only when there is no view to recycle. The context argument is not
	 * used here.
	 */
	public static SpotItemHolder get(Context context, View convertView, ViewGroup parent) {
		SpotItemHolder holder = null;

		if (convertView == null) {
			holder = new SpotItemHolder(parent);
		} else {
			holder = (SpotItemHolder) convertView.getTag();
		}

		return holder;
	}

	public final View root;
	public final TextView textView_spotNo;
	public final TextView textView_spotName;
	public final TextView textView_cate01;
	public final TextView textView_cate02;
	public final ImageView imageView_type;
	public final ImageView imageView_icon;
	public final TextView textView_mapinfo;
	public final TextView textView_lastPlaytime;
	public final TextView textView_distance; 
	public final PlayButton btn_play;

	private SpotItemHolder(ViewGroup parent) {
		root = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT, parent, false);
		root.setTag(this);

		textView_spotNo = (TextView) root.findViewById(R.id.textView_spotNo); 
		textView_spotName = (TextView) root.findViewById(R.id.textView_spotName); 
		textView_cate01 = (TextView) root.findViewById(R.id.textView_cate01); 
		textView_cate02 = (TextView) root.findViewById(R.id.textView_cate02);
		imageView_type = (ImageView) root.findViewById(R.id.imageView_type);
		imageView_icon = (ImageView) root.findViewById(R.id.imageView_icon);
		textView_mapinfo = (TextView) root.findViewById(R.id.textView_mapinfo);
		textView_lastPlaytime = (TextView) root.findViewById(R.id.textView_lastPlaytime);
		textView_distance = (TextView) root.findViewById(R.id.textView_distance);
		btn_play = (PlayButton) root.findViewById(R.id.btn_play);
	}

	public void setIcon(Context context, SpotItem item) {
		// The drawable name is "ico_" plus the lower-cased icon code; for example, code "AB" looks
		// up ico_ab. icon_code must be non-null.
		int resId = Utils.getResourceId(context, "ico_" + item.icon_code.toLowerCase(), "drawable");
		imageView_icon.setImageResource(resId); 
	}
	
	@SuppressLint("DefaultLocale")
	public void setType(Context context, SpotItem item) {
		// Same lookup with the "list_" prefix, and item.type must be non-null.
		int resId = Utils.getResourceId(context, "list_" + item.type.toLowerCase(), "drawable");
		imageView_type.setImageResource(resId); 
	}
	
	public void setMapInfo(Context context, SpotItem item) {
		String str = "MAP " + item.map_no; 
		
		// map_locate must be non-null. For example, map_no 3 with map_locate "B2" gives "MAP 3 -
		// B2", and with an empty map_locate just "MAP 3".
		if (item.map_locate.length() > 0) {
			str += (" - " + item.map_locate); 
		}
		
		textView_mapinfo.setText(str);
	}
	
	public void setLastPlayTime(Context context, String currDate, SpotItem item) {
		if (item.last_playtime != null && item.last_playtime.length() > 0) {
			textView_lastPlaytime.setVisibility(View.VISIBLE);
			
			// When the value begins with currDate, the text from index 11 on is shown; otherwise
			// its first 10 characters are shown. A non-empty value must therefore be at least 10
			// characters long.
			if (item.last_playtime.startsWith(currDate)) {
				textView_lastPlaytime.setText("Read :" + item.last_playtime.substring(11));				
			} else {
				textView_lastPlaytime.setText("Read :" + item.last_playtime.substring(0, 10)); 				
			}
		} else {
			// INVISIBLE rather than GONE keeps the row's layout the same whether or not a time is
			// shown.
			textView_lastPlaytime.setVisibility(View.INVISIBLE);
		}
	}

	public void setDistance(Context context, SpotItem item) {
		// Zero shows no text, and exactly 1000 still uses the meter string. Above that, the
		// distance divided by 1000 goes to the km string; for example, 2500 passes 2500 / 1000.
		if (item.distance == 0) {
			textView_distance.setText("");
		} else {
			if (item.distance > 1000) {
				textView_distance.setText(context.getString(R.string.distance_km, item.distance / 1000));
			} else {
				textView_distance.setText(context.getString(R.string.distance_m, item.distance));
			}
		}
	}

}
