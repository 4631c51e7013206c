/*
 * Describes one spot's audio in one language and builds its file paths from a root directory, the
 * language, the category and the spot number. The constructor stores those parts and then fixes
 * voice to the .mp3 path once. getVoiceTempFilePath builds the .tmp path again on every call from
 * the current fields. Calling a setter after construction therefore changes the temp path, but not
 * the stored voice path.
 */
package com.cyroza.gentlemaps.paopao.data;

import android.content.Context;

import com.cyroza.gentlemaps.paopao.util.Utils;

import java.io.File;

public class VoiceData {

	/**
	 * The constructor never sets this, so it stays null until setId is called.
	 */
	private String id;
	private String lang;
	private String cate01_code;
	private String spotNo;
	private String root;
	private String voice;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getCate01_code() {
		return cate01_code;
	}

	public void setCate01_code(String cate01_code) {
		this.cate01_code = cate01_code;
	}

	public String getSpotNo() {
		return spotNo;
	}

	public void setSpotNo(String spotNo) {
		this.spotNo = spotNo;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	/**
	 * The same path as voice but ending in .tmp instead of .mp3, for example root/kr/c1/s9.tmp.
	 */
	public String getVoiceTempFilePath() {
		return getFilePath(PaoPao.EXTENTION.TMP);
	}

	public VoiceData(Context context, String lang, String category, String spot){
		setLang(lang);
		setCate01_code(category);
		setSpotNo(spot);
		// Must come before setVoice, because getFilePath reads root and would otherwise put "null"
		// at the start of the path.
		setRoot(Utils.getFilePath(context));
		setVoice(getFilePath(PaoPao.EXTENTION.MP3));
	}
	
	// root + lang/category/spot + extension
	private String getFilePath(String extention) {
		// No separator is inserted after root, so the path is only well formed if root already
		// ends with one; for example, root "/r/", lang "kr", category "c1" and spot "s9" give
		// "/r/kr/c1/s9.mp3".
		StringBuilder sb = new StringBuilder();
		sb.append(getRoot())
				.append(getLang()).append(File.separator)
				.append(getCate01_code()).append(File.separator)
				.append(getSpotNo()).append(extention);
		return sb.toString();
	}

	@Override
	public String toString() {
		// A null field is appended as the text "null" instead of raising an error.
		StringBuffer sb = new StringBuffer();
		sb.append("------------- VoiceData----------------").append("\n");
		sb.append("id").append(" = ").append(getId()).append("\n");
		sb.append("lang").append(" = ").append(getLang()).append("\n");
		sb.append("category").append(" = ").append(getCate01_code()).append("\n");
		sb.append("spot").append(" = ").append(getSpotNo()).append("\n");
		sb.append("root").append(" = ").append(getRoot()).append("\n");
		sb.append("voice").append(" = ").append(getVoice()).append("\n");		
		return sb.toString();

	}
}
