/*
 * Mutable record for one spot, with public fields that are also wrapped by getters and setters,
 * and Parcelable so that it can cross Android process or component boundaries. writeToParcel
 * writes all 28 fields through the getters in a fixed order: one long, nine Strings, two doubles,
 * fifteen Strings, then one float. CREATOR rebuilds an instance through the Parcel constructor,
 * which calls readFromParcel to read them back through the setters in that same order. Any field
 * added, removed or retyped has to change both methods at the same position.
 */
package com.cyroza.gentlemaps.paopao.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotItem implements Parcelable{
	/**
	 * 0 is the value before any id is set.
	 */
	public long _id = 0L;
	
	public String spot_no;
	public String map_no;
	public String map_locate;
	public String map_type;
	public String map_code;
	public String cate01_code;
	public String cate02_code;	
	public String icon_code;
	public String chuchun_lvl;
	/**
	 * Both coordinates default to 0, so a spot whose position was never set reads as latitude 0,
	 * longitude 0.
	 */
	public double gps_la = 0;
	public double gps_lo = 0;
	public String tel;
	public String homepage;
	public String type;
	
	/**
	 * Holds text such as the Y or N values in PaoPao.BOOKMARK_IND.
	 */
	public String bookmark_ind;
	public String last_playtime;
	
	public String spot_name;
	public String addr ;
	public String bldg;
	public String finding;
	public String review;
	public String short_review;
	public String storytelling;	
	public String isPlaying; 

	public String cate01_name;
	public String cate02_name;
	
	/**
	 * Starts at 0 and is only filled by setDistance; it is the last value in the parcel.
	 */
	public float distance = 0; // Distance

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}


	public String getSpot_no() {
		return spot_no;
	}

	public void setSpot_no(String spot_no) {
		this.spot_no = spot_no;
	}

	public String getMap_no() {
		return map_no;
	}

	public void setMap_no(String map_no) {
		this.map_no = map_no;
	}

	public String getMap_locate() {
		return map_locate;
	}

	public void setMap_locate(String map_locate) {
		this.map_locate = map_locate;
	}

	public String getMap_type() {
		return map_type;
	}

	public void setMap_type(String map_type) {
		this.map_type = map_type;
	}

	public String getMap_code() {
		return map_code;
	}

	public void setMap_code(String map_code) {
		this.map_code = map_code;
	}

	public String getCate01_code() {
		return cate01_code;
	}

	public void setCate01_code(String cate01_code) {
		this.cate01_code = cate01_code;
	}

	public String getCate02_code() {
		return cate02_code;
	}

	public void setCate02_code(String cate02_code) {
		this.cate02_code = cate02_code;
	}

	public String getIcon_code() {
		return icon_code;
	}

	public void setIcon_code(String icon_code) {
		this.icon_code = icon_code;
	}

	public String getChuchun_lvl() {
		return chuchun_lvl;
	}

	public void setChuchun_lvl(String chuchun_lvl) {
		this.chuchun_lvl = chuchun_lvl;
	}

	public double getGps_la() {
		return gps_la;
	}

	public void setGps_la(double gps_la) {
		this.gps_la = gps_la;
	}

	public double getGps_lo() {
		return gps_lo;
	}

	public void setGps_lo(double gps_lo) {
		this.gps_lo = gps_lo;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBookmark_ind() {
		return bookmark_ind;
	}

	public void setBookmark_ind(String bookmark_ind) {
		this.bookmark_ind = bookmark_ind;
	}

	public String getLast_playtime() {
		return last_playtime;
	}

	public void setLast_playtime(String last_playtime) {
		this.last_playtime = last_playtime;
	}

	public String getSpot_name() {
		return spot_name;
	}

	public void setSpot_name(String spot_name) {
		this.spot_name = spot_name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getBldg() {
		return bldg;
	}

	public void setBldg(String bldg) {
		this.bldg = bldg;
	}

	public String getFinding() {
		return finding;
	}

	public void setFinding(String finding) {
		this.finding = finding;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public String getShort_review() {
		return short_review;
	}

	public void setShort_review(String short_review) {
		this.short_review = short_review;
	}

	public String getStorytelling() {
		return storytelling;
	}

	public void setStorytelling(String storytelling) {
		this.storytelling = storytelling;
	}

	public String getIsPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(String isPlaying) {
		this.isPlaying = isPlaying;
	}

	public String getCate01_name() {
		return cate01_name;
	}

	public void setCate01_name(String cate01_name) {
		this.cate01_name = cate01_name;
	}

	public String getCate02_name() {
		return cate02_name;
	}

	public void setCate02_name(String cate02_name) {
		this.cate02_name = cate02_name;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * Declared explicitly because declaring the Parcel constructor stops Java from supplying a
	 * no-argument one.
	 */
	public SpotItem() {}
	
	public SpotItem(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Android's Parcelable contract requires a public static final field with exactly this name;
	 * it is looked up by reflection when unmarshalling.
	 */
	public static final Creator<SpotItem> CREATOR = new Parcelable.Creator<SpotItem>() {
		@Override
		public SpotItem createFromParcel(Parcel in) {
			return new SpotItem(in);
		}
 
		@Override
		public SpotItem[] newArray(int size) {
			// Returns an array of nulls of the requested length; the entries are filled later.
			return new SpotItem[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means the parcelled form holds no file descriptors.
		return 0;
	}
	
	// Field order must match writeToParcel
	private void readFromParcel(Parcel in) {
		// Parcel values carry no names or type tags, so each read takes the next bytes in
		// sequence; one extra, missing or wrongly typed read leaves every later field misaligned,
		// for example distance would be read from string data.
		set_id(in.readLong());
		setSpot_no(in.readString());
		setMap_no(in.readString());
		setMap_locate(in.readString());
		setMap_type(in.readString());
		setMap_code(in.readString());
		setCate01_code(in.readString());
		setCate02_code(in.readString());
		setIcon_code(in.readString());
		setChuchun_lvl(in.readString());
		// Two doubles sit between the ninth and tenth strings; writeToParcel must write them at
		// the same position.
		setGps_la(in.readDouble());
		setGps_lo(in.readDouble());
		setTel(in.readString());
		setHomepage(in.readString());
		setType(in.readString());
		setBookmark_ind(in.readString());
		setLast_playtime(in.readString());
		setSpot_name(in.readString());
		setAddr(in.readString());
		setBldg(in.readString());
		setFinding(in.readString());
		setReview(in.readString());
		setShort_review(in.readString());
		setStorytelling(in.readString());
		// A null written with writeString comes back as null here, so unset String fields survive
		// the round trip as null.
		setIsPlaying(in.readString());
		setCate01_name(in.readString());
		setCate02_name(in.readString());
		setDistance(in.readFloat());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(get_id());
		dest.writeString(getSpot_no());
		dest.writeString(getMap_no());
		dest.writeString(getMap_locate());
		dest.writeString(getMap_type());
		dest.writeString(getMap_code());
		dest.writeString(getCate01_code());
		dest.writeString(getCate02_code());
		dest.writeString(getIcon_code());
		dest.writeString(getChuchun_lvl());
		dest.writeDouble(getGps_la());
		dest.writeDouble(getGps_lo());
		dest.writeString(getTel());
		dest.writeString(getHomepage());
		dest.writeString(getType());
		dest.writeString(getBookmark_ind());
		dest.writeString(getLast_playtime());
		dest.writeString(getSpot_name());
		dest.writeString(getAddr());
		dest.writeString(getBldg());
		dest.writeString(getFinding());
		dest.writeString(getReview());
		dest.writeString(getShort_review());
		dest.writeString(getStorytelling());
		dest.writeString(getIsPlaying());
		dest.writeString(getCate01_name());
		dest.writeString(getCate02_name());
		// Written last to match the final readFloat in readFromParcel.
		dest.writeFloat(getDistance());
	}

	@Override
	public String toString() {
		return "SpotItem [_id=" + _id + ", spot_no=" + spot_no + ", map_no="
				+ map_no + ", map_locate=" + map_locate + ", map_type="
				+ map_type + ", map_code=" + map_code + ", cate01_code="
				+ cate01_code + ", cate02_code=" + cate02_code + ", icon_code="
				+ icon_code + ", chuchun_lvl=" + chuchun_lvl + ", gps_la="
				+ gps_la + ", gps_lo=" + gps_lo + ", tel=" + tel
				+ ", homepage=" + homepage + ", type=" + type
				+ ", bookmark_ind=" + bookmark_ind + ", last_playtime="
				+ last_playtime + ", spot_name=" + spot_name + ", addr=" + addr
				+ ", bldg=" + bldg + ", finding=" + finding + ", review="
				+ review + ", short_review=" + short_review + ", storytelling="
				+ storytelling + ", isPlaying=" + isPlaying + ", cate01_name="
				+ cate01_name + ", cate02_name=" + cate02_name + ", distance="
				+ distance + "]";
	}
	
}
