/*
 * Lets the user choose between Korean and Chinese. Each change is saved to LANG_TYPE at once and
 * applied to the locale. The activity then checks whether the voice files the user is entitled to
 * exist for that language. If they are missing, a confirm dialog offers a PopupDownloadDialog,
 * with this activity as its download listener. Every outcome (completed, failed, cancelled or
 * nothing needed) becomes a Message to the handler, which shows a toast, opens the main screen
 * when launched from the intro, and finishes. The finish method reports RESULT_OK only when an
 * existing language was changed.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;
import com.cyroza.gentlemaps.paopao.ui.PopupDownloadDialog;
import com.cyroza.gentlemaps.paopao.util.Downloader;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoiceUtils;

public class LanguageActivity extends BaseActivity implements Downloader.DownloadListener {
	private static final String TAG = "LanguageActivity";
	
	/**
	 * The language stored when the screen opened; finish compares it with mNewLang to build the
	 * result.
	 */
	private String mPreLang;
	private String mNewLang;
	
	private RadioGroup radioGroup_lang;

	public static final String FROM_ACTIVITY = "FROM_ACTIVITY";
	public static final int FROM_INTRO = 0;
	public static final int FROM_MENU = 1;
	private HttpPaoPaoClient mClient = null;

	
	private int mFromActivity; //0 : Intro, 1: Menu

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(android.R.anim.fade_in, 0);
		
		setContentView(R.layout.activity_language);
		
		mClient = new HttpPaoPaoClient(this.getApplicationContext());
		
		// When the extra is absent, the default is FROM_MENU, so only IntroActivity's explicit
		// flag selects the intro flow.
		mFromActivity = getIntent().getIntExtra(FROM_ACTIVITY, FROM_MENU);
		
		if(mFromActivity == FROM_INTRO){
			setActionBar(false, R.layout.header_title, R.string.menu_lang);
		}
		else{
			setActionBar(false, R.layout.header_custom, R.string.menu_lang);
		}

		radioGroup_lang = (RadioGroup) findViewById(R.id.radioGroup_lang);
		// Both start with the stored value, which is null on the first run.
		mNewLang = mPreLang = mPrefs.getString("LANG_TYPE", null);
		
		if (mPreLang != null) {
			if (mPreLang.equals("kr"))
				radioGroup_lang.check(R.id.radio_ko);
			else if (mPreLang.equals("ch"))
				radioGroup_lang.check(R.id.radio_zh);
		} else {
			// With nothing checked on the first run, the first tap always fires the listener
			// below.
			radioGroup_lang.clearCheck();
		}

		radioGroup_lang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_ko)
					mNewLang = "kr";
				else if (checkedId == R.id.radio_zh)
					mNewLang = "ch";
				
				// The choice is committed before any download, so it persists even if the user
				// cancels.
				mEditor.putString("LANG_TYPE", mNewLang);
				mEditor.commit();
				Utils.setLocale(LanguageActivity.this.getApplicationContext(), mNewLang);
				
				// The posted runnable runs after the radio change has been processed, and the
				// dialog opens from there.
				group.post(new Runnable() {
					@Override
					public void run() {
						if(mFromActivity == FROM_INTRO){
							// From the intro, the free-pack dialog is always offered, without
							// checking which files already exist.
							showPopupDialog("paopao_item_free");
						}
						else{
							if (havePurchased()) {
								if(checkAllDownloaded("paopao_item_all") == false){
									showPopupDialog("paopao_item_all");
								}
								else{
									// Nothing is missing, so no dialog is shown; the handler has
									// no case for TASK_COMPLETE and only runs its common tail.
									Message msg = new Message();
									msg.what = PaoPao.MSG.TASK_COMPLETE;
									
									handler.sendMessage(msg);
								}
							} else {
								if(checkAllDownloaded("paopao_item_free") == false){
									showPopupDialog("paopao_item_free");
								}
								else{
									Message msg = new Message();
									msg.what = PaoPao.MSG.TASK_COMPLETE;
									
									handler.sendMessage(msg);
								}
							}
						}
					}
					
				});
				
			}
		});

	}

	/**
	 * Every message type reaches the tail below, so a failure or a cancel still closes this screen
	 * and, from the intro, still opens the main screen.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PaoPao.MSG.DOWNLOAD_EXCEPTION:
				Toast.makeText(LanguageActivity.this,
						(String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case PaoPao.MSG.DOWNLOAD_COMPLETED:
				Toast.makeText(LanguageActivity.this,
						getString(R.string.download_completed),
						Toast.LENGTH_LONG).show();
				break;
			}
			
			startProgress();
			
			if(mFromActivity == FROM_INTRO){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(LanguageActivity.this, BaseApplication.MAIN_CLASS);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
			finish();
		}
	};

	/**
	 * Only the presence of any one of these six keys counts, not its stored value.
	 */
	private boolean havePurchased(){
		boolean ret = false;
		if (mPrefs.contains("paopao_item_all")
				|| mPrefs.contains("paopao_item_co0001")
				|| mPrefs.contains("paopao_item_co0002")
				|| mPrefs.contains("paopao_item_co0003")
				|| mPrefs.contains("paopao_item_co0004")
				|| mPrefs.contains("paopao_item_co0005")) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns false as soon as a needed file is missing. For the free pack, every FREE spot must
	 * have a voice file in mNewLang. Otherwise, with paopao_item_all every category is compared.
	 * Without it, only categories that have a receipt are compared, and then the free pack is
	 * checked too. If anything throws, the trace is printed and the method returns true.
	 */
	private boolean checkAllDownloaded(String productId){
		DBAdapter adapter = null;
		Cursor cursor = null;

		try {
			adapter = new DBAdapter(this);
			adapter.open();
			
			
			if(productId.equals("paopao_item_free") ){
				//각 스팟에 대해 무료음성이 존재하는지 확인한다.
				String sql = "select spot_no, cate01_code from spot_prof where type = 'FREE' order by spot_no ";
				cursor = adapter.query(sql);
				while(cursor.moveToNext()){
					String spot_no = cursor.getString(0);
					String cate_code = cursor.getString(1);
					
					VoiceData data = new VoiceData(this, mNewLang, cate_code, spot_no);
					if(VoiceUtils.getInstance().isVoiceFileExist(data) == false) {
						return false;
					}
				}
				adapter.closeCursor(cursor);
			}
			else{
				//유료항목에 해당하는 구매항목이 존재하는지 확인한다. 
				String sql = "select a.cate01_code, b.desc, count(a.spot_no)   "
						+ "from spot_prof a, cate01_list b "
						+ " where a.cate01_code = b.cate01_code  "
						+ "  and b.lang = ? "
						+ " group by 1,2 "
						+ " order by 1 ";
						
				// The category descriptions are limited to the chosen language, and group by gives
				// one row per category with its spot count in column 2.
				String[] params = new String[]{this.mNewLang};
				
				cursor = adapter.query(sql, params);
				if(mPrefs.contains("paopao_item_all")){	
					boolean allDownloaded = true;
					while(cursor.moveToNext()){
						if( checkCategoryAllDownloaded(cursor) ){
							continue;
						}
						else{
							allDownloaded = false;
							break;
						}
					}
					if(allDownloaded == false){
						return false;
					}
				}
				else{
					//전문 지역 및 카테고리 체크.
					while(cursor.moveToNext()){
						String cate01 = cursor.getString(0);
						// An empty receipt string means the category was not bought, so its files
						// are not required.
						if(mClient.getReceipt(cate01).equals("")){
							//구매하지 않은 항목.
							continue;
						}
						else{
							// 구매항목 일때
							if(checkCategoryAllDownloaded(cursor) == false){
								return false;
							}
						}
						
					}
					// The recursive call opens its own adapter, so the free spots are checked in
					// addition to the bought categories.
					if(checkAllDownloaded("paopao_item_free") == false){
						return false;
					}
				}
				adapter.closeCursor(cursor);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			// Closes the cursor on every early return too.
			if (adapter != null) {
				adapter.closeCursor(cursor);
				adapter.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Cursor column 0 is the category code and column 2 its spot count.
	 */
	private boolean checkCategoryAllDownloaded(Cursor cursor){
		boolean ret = true;
		
		VoiceData data = new VoiceData(this, mNewLang, cursor.getString(0), "");
		Log.d("Download", ">> "+ cursor.getString(0) + " spot count : " + cursor.getInt(2));
		Log.d("Download", ">> "+ cursor.getString(0) +" exist file count : " +  VoiceUtils.getInstance().getCategoryFileCount(data));
		// The counts must match exactly, so a category with 12 spots and 11 files on disk gives
		// false.
		if(cursor.getInt(2) != VoiceUtils.getInstance().getCategoryFileCount(data)){
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * The download callbacks only post messages, so the toast and finish run in handleMessage.
	 */
	@Override
	public void onDownloadCompleted(String productId) {
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_COMPLETED;
		msg.obj = productId;
		
		handler.sendMessage(msg);
	}

	@Override
	public void onException(String exceptionMsg) {
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_EXCEPTION;
		msg.obj = exceptionMsg;
		
		handler.sendMessage(msg);
	}
	
	@Override
	public void onCanclled(){
		// A cancel from the confirm dialog also arrives here, so declining the download still ends
		// the screen.
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_CANCELLED;
		
		handler.sendMessage(msg);
	}

	@Override
	public void finish() {
		// A first-time choice (mPreLang null) or picking the same language gives RESULT_CANCELED;
		// for example, kr changed to ch gives RESULT_OK.
		if (mPreLang != null && !mPreLang.equals(mNewLang)) {
			setResult(RESULT_OK);
		}
		else{
			setResult(RESULT_CANCELED);
		}
		
		// The fade matches the splash transition only on the intro path.
		if(mFromActivity == FROM_INTRO){
			overridePendingTransition(android.R.anim.fade_in, 0);
		}

		super.finish();
	}

	/**
	 * On ok, the confirm dialog dismisses itself and starts the download, using this activity as
	 * the listener; on cancel, it routes to onCanclled.
	 */
	private void showPopupDialog(final String productId) {
		PopupConfirmDialog dialog = new PopupConfirmDialog(this,
				R.string.download_confirm_title, R.string.download_confirm_message) {
			@Override
			public void ok() {

				this.dismiss();
				
				PopupDownloadDialog popupDownloadingDialog = new PopupDownloadDialog(
						LanguageActivity.this,
						productId,
						LanguageActivity.this,
						(mFromActivity == FROM_INTRO) ? R.string.msg_free_downloading : R.string.downloading_message 
						
						);
				
				popupDownloadingDialog.show();
				
			}

			@Override
			public void cancel() {
				LanguageActivity.this.onCanclled();
			}

			@Override
			public void onDismiss(DialogInterface dialog) {};
		};

		dialog.show();
	}
}
