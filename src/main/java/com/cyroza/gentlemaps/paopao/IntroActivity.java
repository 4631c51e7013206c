/*
 * Runs the splash screen: the intro image fades in, and only when the fade ends is the database
 * version check started. The progress dialog is registered as that check's listener, and its
 * completion callback is where the app moves on. On completion it applies the saved locale, clears
 * the saved spot filters, and opens the main screen if a language is already stored. If no
 * language is stored, it opens the language picker, flagged as coming from the intro.
 */
package com.cyroza.gentlemaps.paopao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cyroza.gentlemaps.paopao.db.DBVersionManager;
import com.cyroza.gentlemaps.paopao.ui.PaoPaoProgressDialog;
import com.cyroza.gentlemaps.paopao.util.Utils;

public class IntroActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = "IntroActivity";
	
	protected SharedPreferences mPrefs;

	private DBVersionManager dbManager;
	
	private PaoPaoProgressDialog mProgress;

	private ImageView introView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The preferences must be loaded here because the dialog's completion callback reads them
		// later.
		mPrefs = Utils.getSharedPreference(getApplicationContext());

		setContentView(R.layout.intro);

		introView = (ImageView) findViewById(R.id.introView);
		
		dbManager = new DBVersionManager(getApplicationContext());
		
		// The anonymous subclass turns the dialog's completion into navigation; action and result
		// are handed to super and not inspected here.
		mProgress = new PaoPaoProgressDialog(this, R.string.updating_message) {
			public void onProgressComplete(int action, int result) {
				super.onProgressComplete(action, result);
				Utils.setLocale(getApplicationContext(), mPrefs);
				
				// filter remove
		     	SharedPreferences.Editor editor = mPrefs.edit();
		     	editor.remove("FILTER_SPOT_NO");
		     	editor.remove("FILTER_SPOT_NAME");
		     	editor.commit();
				
				// LanguageActivity writes LANG_TYPE when the user picks a language, so its absence
				// means this is the first run.
				if (mPrefs.contains("LANG_TYPE")) {
					Intent intent = new Intent(IntroActivity.this, BaseApplication.MAIN_CLASS);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					Intent intent = new Intent(IntroActivity.this, LanguageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// With FROM_INTRO, LanguageActivity offers the free download and then opens
					// the main screen itself.
					intent.putExtra(LanguageActivity.FROM_ACTIVITY, LanguageActivity.FROM_INTRO);
					startActivity(intent);
				}
		     	// Finishing removes the splash from the back stack; the overridden finish applies
		     	// the fade transition.
		     	finish();
			}
		};

		// The listener is set before checkDB can run, because checkDB is only reached from the
		// animation callback queued below.
		dbManager.setListener(mProgress);
		
		// View.post queues the animation start as a later task on the UI thread instead of
		// starting it inside onCreate.
		introView.post(new Runnable() {
			@Override
			public void run() {
				introView.setVisibility(View.VISIBLE);
				Animation fadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.intro_fade_in);
				fadein.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The database check starts only after the image is fully shown, so the
						// splash stays visible during the update.
						dbManager.checkDB();
					}
				});
				introView.startAnimation(fadein);
			}
		});
	}

 	@Override
 	public void finish() {
 		 // The next screen fades in, and 0 means no exit animation for this one.
 		 overridePendingTransition(android.R.anim.fade_in, 0);
 		 super.finish();
 	}

}
