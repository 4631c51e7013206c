/*
 * Plain mutable holder for one reply record, with public fields, an optional Bitmap and a toString
 * for logging.
 */
package com.cyroza.gentlemaps.paopao.data;

import android.graphics.Bitmap;

public class ReplyItem {
	public String reply_no;
	public String spot_no;
	public String user_id;
	public String lang;
	public String os_info;
	public String datetime;
	public String userimg_link;
	public String sns_type;
	/**
	 * A String rather than a boolean, the same as SpotItem.isPlaying.
	 */
	public String isPlaying;
	
	public String spot_name;
	
	public String file_name;
	public Bitmap bitmap;

	@Override
	public String toString() {
		// The bitmap prints through its own toString, not its pixel data, and null fields print as
		// "null".
		return "ReplyItem [reply_no=" + reply_no + ", spot_no=" + spot_no
				+ ", user_id=" + user_id + ", lang=" + lang + ", os_info="
				+ os_info + ", datetime=" + datetime
				+ ", userimg_link=" + userimg_link + ", sns_type=" + sns_type
				+ ", isPlaying=" + isPlaying + ", spot_name=" + spot_name
				+ ", file_name=" + file_name + ", bitmap=" + bitmap + "]";
	}
	
	
}
