/*
 * Keeps one VoicePlayer for the whole process in a static field, created without a seek bar by
 * whichever of the constructor or initVoice needs it first. checkVoiceSourceExists builds
 * VoiceData for a spot in the current language. If that file is missing, it shows a dialog whose
 * OK opens the purchase screen, and it returns null. initVoice either starts playback or only
 * stages the item for a later startPlaying().
 */
package com.cyroza.gentlemaps.paopao.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyroza.gentlemaps.paopao.BaseApplication;
import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;

public class VoicePlayerManager {
	
	private final static String TAG = "VoicePlayerManager";
	// プレイヤー
	public static VoicePlayer mVoicePlayer = null;	

	/**
	 * Only the first instance creates the player, so the context passed by that call is the one
	 * the shared player keeps.
	 */
	public VoicePlayerManager(Context context) {
		if(mVoicePlayer == null){
			mVoicePlayer = new VoicePlayer(context, false);
		}
	}
	
	/**
	 * 音声ファイルの存在チェック
	 * @return
	 */
	public static VoiceData checkVoiceSourceExists(final Activity activity, final SpotItem spotItem) {
		Context context = activity.getApplicationContext();
		VoiceData voiceData = new VoiceData(context, Utils.getLanguage(activity), spotItem.getCate01_code(), spotItem.getSpot_no());
		if(!VoiceUtils.getInstance().isVoiceFileExist(voiceData)){
			new PopupConfirmDialog(activity, "", context.getString(R.string.wor_msg_not_audiofile)) {
				@Override public void ok() {
					dismiss();
					Intent intent = new Intent(activity, BaseApplication.PURCHASE_CLASS);
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra("SPOT_ITEM", spotItem);
					activity.startActivity(intent);
				}
				@Override public void onDismiss(DialogInterface dialog) {}
				@Override public void cancel() {}
			}.show();
			voiceData = null;
		}
		return voiceData;
	}
	
	/**
	 * A null spotItem does nothing.
	 */
	public static void initVoice(Context context, SpotItem spotItem, boolean isPlayStart) {
		if(spotItem != null){
			VoiceData voiceData = new VoiceData(context, Utils.getLanguage(context), spotItem.getCate01_code(), spotItem.getSpot_no());
			initVoice(context, voiceData, isPlayStart);
		}
	}
	
	/**
	 * With isPlayStart false, the item is stored but not prepared.
	 */
	public static void initVoice(Context context, VoiceData voiceData, boolean isPlayStart) {
		if(mVoicePlayer == null)
			mVoicePlayer = new VoicePlayer(context, false);
		
		if(isPlayStart){
			mVoicePlayer.startPlaying(voiceData);
		}else{
			mVoicePlayer.setVoiceData(voiceData);
		}
	}
	
}
