/*
 * Holds the views of one file-list row. It inflates filemanage_item once and stores itself as the
 * root view's tag, so a recycled row reuses the views it already looked up.
 */
package com.cyroza.gentlemaps.paopao;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class ReplyFileItemHolder {
	public static final int ITEM_LAYOUT = R.layout.filemanage_item;
	
	public final View root;
	public final TextView textView_spotName;
	public final TextView textView_date;
	public final ImageButton btn_delete;

	public static ReplyFileItemHolder get(View convertView, ViewGroup parent) {
		// A non-null convertView must be a root made by this holder, since its tag is cast back.
		return convertView == null ? new ReplyFileItemHolder(parent) : (ReplyFileItemHolder) convertView.getTag();
	}

	private ReplyFileItemHolder(ViewGroup parent) {
		// Passing attachToRoot false leaves adding the row to the list.
		this.root = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT, parent, false);
		this.root.setTag(this);
		this.textView_spotName = (TextView) root.findViewById(R.id.textView_spotName);
		this.textView_date = (TextView) this.root.findViewById(R.id.textView_date);
		this.btn_delete = (ImageButton) this.root.findViewById(R.id.btn_delete);
	}
	
}
