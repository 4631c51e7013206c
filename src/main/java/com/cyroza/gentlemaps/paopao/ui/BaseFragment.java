/*
 * Base for fragments that show a list of spots. init takes the hosting activity as context and
 * loads the shared preferences that getLanguage needs, and subclasses supply refresh to display a
 * new list.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.util.List;

/** 画面基本組み込む.
 * 
 *
 */
public abstract class BaseFragment extends Fragment {

	protected View mRootView;
	protected Context mContext;
	
	protected List<SpotItem> mList;
	
	protected SharedPreferences mPrefs;
	protected SharedPreferences.Editor mEditor;

	/** リスト画面初期化処理.
	 */
	public void init() {
		// getActivity returns null before the fragment is attached, so init must be called after
		// attachment and before getLanguage.
		mContext = getActivity();
	
        mPrefs = Utils.getSharedPreference(mContext);
        mEditor = mPrefs.edit();
	}
	
	protected String getLanguage() {
		return Utils.getLanguage(mContext, mPrefs);
	}
	
	/** リストリフレッシュ
	 * @param list
	 */
	public abstract void refresh(List<SpotItem> list);
}
