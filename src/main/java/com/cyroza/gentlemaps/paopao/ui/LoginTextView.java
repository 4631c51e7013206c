/*
 * Text view that switches between a logged-in text and a logged-out text, both taken from XML
 * attributes along with the initial login flag. login and logout set the flag and the text,
 * setStatus chooses between them, and isLoggedIn reports the flag.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;

/**
 * ログイン情報表示用テキストビュー
 */

public class LoginTextView extends TextView {
	boolean mLogged_in = false;
    String mLogin_text = "";
    String mLogout_text = "";
    
	/**
	 * When created from code, both texts stay empty strings and the flag stays false.
	 */
	public LoginTextView(Context context) {
		super(context);
	}
	
    public LoginTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // リソースからスタイルを取得する
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LoginTextView);

        // スタイルから情報を取得する
        mLogged_in = a.getBoolean(R.styleable.LoginTextView_logged_in, false);
        // TypedArray.getString returns null when the attribute is not set in XML, so either text
        // may be null here.
        mLogin_text = a.getString(R.styleable.LoginTextView_logged_in_text) ;
        mLogout_text = a.getString(R.styleable.LoginTextView_logged_out_text);
        // Only the fields are set here. The displayed text keeps its XML value until login, logout
        // or setStatus is called.
        a.recycle();
    }
 
    /** ログイン処理.
     *
     */
    public void login() {
    	mLogged_in = true;
    	Log.d("LoginTextView","login:" + mLogin_text);
    	setText(mLogin_text);
    }
    
    
    /** ログアウト処理.
     *
     */
    public void logout() {
    	mLogged_in = false;
    	Log.d("LoginTextView","logout:" + mLogout_text);
    	setText(mLogout_text);
    }
    
    /** ログイン状態セット.
    *  @param logged_in ログイン状態
    */
    public void setStatus(boolean logged_in) {
    	if(logged_in) {
   			login();
    	} else {
    		logout();
    	}
    }
    
    
    /** ログイン状態取得.
    * @return boolean ログイン状態
    */
    public boolean isLoggedIn() {
    	return mLogged_in;
    }

}
