/*
 * Dialog built from a layout resource, with a transparent background and no title. Flags decide
 * whether the back key or a touch outside closes it and whether the screen behind is dimmed; the
 * shorter constructors set both flags to false.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * ダイアログ作成.<br><br>
 * 
 *
 */
public class PaoPaoDialog extends Dialog {
	
	public PaoPaoDialog(Context context, int layout_id,
	                              boolean randomPlace, boolean tapable) {
        super(context);
        
        init(layout_id, randomPlace, tapable);
	}
	
	public PaoPaoDialog(Context context, int layout_id,
            boolean randomPlace) {
		super(context);
		
		init(layout_id, randomPlace, false);
	}
	
	// 基本的ダイアログを作成します。<br>
	// タップで閉じることはできません。
	public PaoPaoDialog(Context context, int layout_id) {
		super(context);
		
		init(layout_id, false, false);
	}
	
	private void init(int layout_id, boolean randomPlace, boolean tapable) {
  	    //ダイアログ背景のタイトル非表示
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT < 14) {
        	getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        setContentView(layout_id);
        // When tapable, the back key and touches outside close the dialog. Otherwise only code can
        // close it.
        if(tapable) {
        	//画面外タッチでダイアログを閉じる
        	setCancelable(true);
            setCanceledOnTouchOutside(true);
        } else {
        	setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        // randomPlace only turns off dimming of the screen behind; the window position is not
        // changed here.
        if(randomPlace) {
	        //背景が暗くならないようにする
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
	}
}
