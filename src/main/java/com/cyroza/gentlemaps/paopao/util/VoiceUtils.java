/*
 * Checks on disk the path that VoiceData.getVoice returns, through one lazily created shared
 * instance: whether that file exists, and how many entries sit in its folder.
 */
package com.cyroza.gentlemaps.paopao.util;

import com.cyroza.gentlemaps.paopao.data.VoiceData;

import java.io.File;

public class VoiceUtils {
	private static final String TAG = "VoiceUtils";
	private static VoiceUtils voiceUtils = null;
	
	public static VoiceUtils getInstance() {
		if (voiceUtils == null) {
			voiceUtils = new VoiceUtils();
		}
		return voiceUtils;
	}
	
	
	public boolean isVoiceFileExist(VoiceData voiceData) {
		File file = new File(voiceData.getVoice());
		if( file.exists() ) return true;
		else {
			return false;
		}
	}
	
	/**
	 * 읽어들일 음성파일들이 있는 카테고리의 파일개수를 전달한다. 
	 * 에러값 발생시 0을 반환한다.
	 * @param voiceData
	 * @return
	 */
	public int getCategoryFileCount(VoiceData voiceData) {
		File categoryPath = new File(voiceData.getVoice());
		String categoryPathStr = categoryPath.getParent();
		// listFiles returns null for a missing or unreadable folder, which gives 0; subfolders
		// count as entries too.
		File[] fileList = new File(categoryPathStr).listFiles();
		return fileList == null ? 0 : fileList.length;
		
	}
	
}
