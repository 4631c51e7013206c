/*
 * Shows one spot's details from the launching intent, plays its voice through the shared
 * VoicePlayerManager player, keeps its bookmark flag in the local spot_prof table, and lets a
 * logged-in user hold a button to record a voice reply. onCreate binds the list-header views,
 * fills them from the SpotItem, reattaches the shared player if it is already playing this spot,
 * and hands the list to VoiceReplyManager. Recording runs across a long-press listener, the
 * activity-wide dispatchTouchEvent and two fade animations, which share mRecordingStarted,
 * mReadyToCancel and the cancel rectangle. Lifecycle callbacks are passed on to a Facebook
 * UiLifecycleHelper, and back() returns the spot's last play time and list position to the caller.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayer;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;
import com.cyroza.gentlemaps.paopao.util.VoiceReplyManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioListenActivity extends BaseActivity implements VoicePlayer.OnPlayerListener {

	private static final String TAG = "AudioListenActivity";

	/**
	 * Set once from the intent in readExtras. Every view-filling method and the recorder's temp
	 * file name read it, so it must be non-null before setSpotInfo runs.
	 */
	private SpotItem mSpotItem = null;

	private ListView mListView;

	private boolean pendingPublishReauthorization;
	private Animation mAnimUp = null;
	private Animation mAnimDown = null;

	
	
	/**
	 * Echoed back unchanged in the result intent so the caller can find the row this spot came
	 * from. It defaults to 0 when the extra is absent.
	 */
	private int mList_position;

	private TextView textView_mapinfo;			//MAP B1F13 - Ν LOBBY1
	private TextView textView_lastPlaytime;	//Read :2015-06-03 13:24
	private TextView textView_distance;		//339m
	private ImageButton btn_favorites;

	private TextView textView_spotNo;			//No.033
	private TextView textView_cate01;			//ARTS
	private ImageView imageView_icon;
	private TextView textView_spotName;		//Seagull
	private TextView textView_cate02;			//ANIMALS AND AREA
	private TextView textView_description;
	private PlayButton btn_play;

	private ImageButton btn_map;

	private Button btn_record = null;
	private ImageView imageView_record = null;
	private View layout_record = null;
	private AnimationDrawable recording_animation = null;
	private View record_dotline = null;
	private View mMessageView = null;

	/**
	 * True only from the end of the fade-in animation until the recording is stopped, cancelled or
	 * hidden. Both the list's touch filter and dispatchTouchEvent act only while it is set.
	 */
	private boolean mRecordingStarted = false;
	/**
	 * Records whether the finger is currently over the cancel icon, so the cancel/send UI is
	 * swapped only when that state changes, not on every move event.
	 */
	private boolean mReadyToCancel = false;
	/**
	 * Screen area of the recording icon, captured when recording starts. A release inside it
	 * discards the recording instead of sending it.
	 */
	private Rect imageView_record_rect = new Rect();
	private Vibrator mVibrator = null;
	private View mRootView;

	private VoiceReplyManager mReplyManager = null;

	private UiLifecycleHelper mFacebookUiHelper;
	/**
	 * Only logs the outcome of a share dialog. It is passed to the helper on every activity
	 * result.
	 */
	private FacebookDialog.Callback mFacebookDialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("HelloFacebook", "Success!");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audiolisten);

		setActionBar(false, R.layout.header_custom, R.string.title_audiolisten);

		mFacebookUiHelper = new UiLifecycleHelper(this, null);
		mFacebookUiHelper.onCreate(savedInstanceState);

		// Must run before setSpotInfo, initPlayer and setReplyArea, because each of them
		// dereferences mSpotItem.
		readExtras(getIntent());

		mRootView = findViewById(R.id.audiolisten_root);
		mListView = (ListView) findViewById(R.id.list);

		View header = getLayoutInflater().inflate(R.layout.header_audiolisten, null, false);
		View footer = getLayoutInflater().inflate(R.layout.footer_audiolisten, null, false);
		// 加入 header必须在setAdapter之前;
		mListView.addHeaderView(header);
		mListView.addFooterView(footer);
		textView_mapinfo = (TextView) header.findViewById(R.id.textView_mapinfo);
		textView_lastPlaytime = (TextView) header.findViewById(R.id.textView_lastPlaytime);
		textView_distance = (TextView) header.findViewById(R.id.textView_distance);
		btn_favorites = (ImageButton) header.findViewById(R.id.btn_favorites);

		textView_spotNo = (TextView) header.findViewById(R.id.textView_spotNo);
		textView_cate01 = (TextView) header.findViewById(R.id.textView_cate01);

		imageView_icon = (ImageView) header.findViewById(R.id.imageView_icon);
		textView_spotName = (TextView) header.findViewById(R.id.textView_spotName);
		textView_cate02 = (TextView) header.findViewById(R.id.textView_cate02);

		textView_description = (TextView) header.findViewById(R.id.textView_description);

		btn_play = (PlayButton) header.findViewById(R.id.btn_play);
		

		btn_record = (Button) findViewById(R.id.btn_record);

		imageView_record = (ImageView) findViewById(R.id.recording);
		layout_record = findViewById(R.id.recording_layout);
		recording_animation = (AnimationDrawable) imageView_record.getBackground();
		record_dotline = findViewById(R.id.record_dotline);
		mMessageView = findViewById(R.id.info);

		btn_map = (ImageButton) header.findViewById(R.id.btn_map);
		// An id of 0 means no map image is set. INVISIBLE hides the button but keeps its space in
		// the header.
		int mapResId = BaseApplication.MAP_BUTTON_IMAGE_ID;
		if (mapResId == 0) {
			btn_map.setVisibility(View.INVISIBLE);
		} else {
			btn_map.setVisibility(View.VISIBLE);
			btn_map.setImageResource(mapResId);
		}

		// Order matters: the header views and mRootView must already be found, because these calls
		// write into them and attach the player to the root.
		setSpotInfo();
		initPlayer();

		setReplyArea();
	}

	@Override
	protected void onDestroy() {
		// Releases the reply manager before the superclass tears the activity down, and nulls it
		// so a late callback cannot reach it.
		if (mReplyManager != null) {
			mReplyManager.release();
			mReplyManager = null;
		}

		if (mFacebookUiHelper != null)
			mFacebookUiHelper.onDestroy();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			// This code returns from the login screen opened by startRecording. The reply list is
			// reloaded so it reflects the new login state.
			case PaoPao.ACTIVITY_NO.LOGIN:
				// refresh page
				mReplyManager.getReplyList(true);
				break;
			default:
				break;
			}
			// Passed on for every request code, not just login, so the Facebook helper can finish
			// any pending dialog call.
			mFacebookUiHelper.onActivityResult(requestCode, resultCode, data, mFacebookDialogCallback);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void readExtras(Intent intent) {

		mSpotItem = (SpotItem) intent.getParcelableExtra("SPOT_ITEM");
		mList_position = intent.getIntExtra("LIST_POSITION", 0);
	}

	private void setSpotInfo() {
		setMapInfo(mSpotItem);
		setLastPlayTime(mSpotItem);
		setDistance(getApplicationContext(), mSpotItem);
		// The bookmark flag is read on a background thread, so btn_favorites shows its state only
		// after onPostExecute runs.
		new GetBookmarkTask().execute(mSpotItem.getSpot_no());
		textView_spotNo.setText(mSpotItem.getSpot_no());
		textView_cate01.setText(mSpotItem.getCate01_name());
		setIcon(getApplicationContext(), mSpotItem);
		textView_spotName.setText(mSpotItem.getSpot_name());
		textView_cate02.setText(mSpotItem.getCate02_name());

		textView_description.setText(mSpotItem.getStorytelling());

	}

	private void initPlayer() {
		// Only when the shared player is already playing this same spot is it rebound to this
		// page's root view and voice. Otherwise the page opens idle until startPlay is pressed.
		if (VoicePlayerManager.mVoicePlayer.isPlaying()) {
			String playing_spot_no = VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo();
			if (mSpotItem.getSpot_no().equals(playing_spot_no)) {
				VoicePlayerManager.mVoicePlayer.setVoicePlayer(mRootView, true);
				VoicePlayerManager.initVoice(getApplicationContext(), mSpotItem, true);
			}
		}
	}

	public void setMapInfo(SpotItem spotItem) {
		// For map_no "3" and map_locate "LOBBY" the text is "MAP 3 - LOBBY". An empty map_locate
		// gives just "MAP 3".
		String str = "MAP " + spotItem.map_no;
		if (spotItem.map_locate.length() > 0) {
			str += " - " + spotItem.map_locate;
		}

		textView_mapinfo.setText(str);
	}

	public void setLastPlayTime(SpotItem spotItem) {
		// Today's date in the same yyyy-MM-dd form as the start of last_playtime, so a prefix
		// match means the spot was played today.
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
		String todayDateTime = dateformat1.format(new Date());

		if (spotItem.last_playtime != null && spotItem.last_playtime.length() > 0) {
			textView_lastPlaytime.setVisibility(View.VISIBLE);

			// For a stored value in "yyyy-MM-dd HH:mm" form, index 11 starts the time part, so a
			// play today shows only the time. An older play shows only the first 10 characters,
			// the date.
			if (spotItem.last_playtime.startsWith(todayDateTime)) {
				textView_lastPlaytime.setText("Read :" + spotItem.last_playtime.substring(11));
			} else {
				textView_lastPlaytime.setText("Read :" + spotItem.last_playtime.substring(0, 10));
			}
			textView_lastPlaytime.invalidate();
		} else {
			textView_lastPlaytime.setVisibility(View.GONE);
		}

	}

	public void setDistance(Context context, SpotItem spotItem) {
		// 距離顯示: 1km以上顯示公里(Ex: 1.2km), 1km以下顯示公尺(Ex: 432m)
		if (spotItem.distance == 0) {
			textView_distance.setText("");
		} else {
			// The test is strictly greater, so exactly 1000 uses the metre string. 1500 is passed
			// to the km string as 1500 / 1000.
			if (spotItem.distance > 1000) {
				textView_distance.setText(context.getString(R.string.distance_km, spotItem.distance / 1000));
			} else {
				textView_distance.setText(context.getString(R.string.distance_m, spotItem.distance));
			}
		}

	}

	public void setIcon(Context context, SpotItem spotItem) {
		// Builds the drawable name from the lower-cased icon code, so code "ABC" looks up the
		// drawable "ico_abc".
		int resId = Utils.getResourceId(context, "ico_" + spotItem.icon_code.toLowerCase(), "drawable");

		imageView_icon.setImageResource(resId);
	}

	/**
	 * 點擊撥放鈕
	 * 
	 * @param view
	 */
	public void startPlay(View view) {
		Log.d(TAG, "startPlay:" + VoicePlayerManager.mVoicePlayer.isPlaying());

		// The first branch toggles pause and resume of the already-loaded voice. The else branch
		// pauses whatever else is playing and loads this spot's voice into the shared player.
		if (VoicePlayerManager.mVoicePlayer.equals(btn_play)) {
				//同播播放時,并且此頁,最後音檔為播放
			if (VoicePlayerManager.mVoicePlayer.isPlaying()) {
				VoicePlayerManager.mVoicePlayer.pausePlaying();
			} else {
				//勿改先開播放
				VoicePlayerManager.mVoicePlayer.startPlaying();
			}
		} else {
    		// 判斷是否本地端端檔案是否存至存在
			if (VoicePlayerManager.mVoicePlayer.isPlaying()) {
				VoicePlayerManager.mVoicePlayer.pausePlaying();
			}

			// A null result means no usable voice source was found. Nothing is loaded, and any
			// voice paused above stays paused.
			VoiceData mVoiceData = VoicePlayerManager.checkVoiceSourceExists(this, mSpotItem);
			if (mVoiceData != null) {
				VoicePlayerManager.mVoicePlayer.setVoicePlayer(mRootView, true);
				VoicePlayerManager.initVoice(getApplicationContext(), mVoiceData, true);
			}
		}
	}

	// Open the map app at the spot's location
	public void map(View view) {
		// The spot's coordinates are narrowed to float before the application builds the map URI,
		// and the URI is opened with ACTION_VIEW.
		String uriString = ((BaseApplication) getApplication()).getMapAppUrl((float) mSpotItem.gps_la, (float) mSpotItem.gps_lo);
		Intent mLauncherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		startActivity(mLauncherIntent);
	}

	public void favorites(final View view) {
		
		// Posted to the view's queue. The current selected state decides the direction: selected
		// turns the bookmark off ("N"), unselected turns it on ("Y"). The button is flipped before
		// the database write.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view.isSelected()) {
					// 同步更新BookmarkActivity Favorites 資料
					view.setSelected(false);
					ContentValues mNewValues = new ContentValues();
					mNewValues.put("bookmark_ind", "N");
					String where = "spot_no = ?;";
					updateFavorites("spot_prof", mNewValues, where, new String[] { mSpotItem.getSpot_no()});

					Toast.makeText(getApplicationContext(), getString(R.string.favorite_off), Toast.LENGTH_LONG).show();
				} else {
					view.setSelected(true);
					ContentValues mNewValues = new ContentValues();
					mNewValues.put("bookmark_ind", "Y");
					String where = "spot_no = ?";
					updateFavorites("spot_prof", mNewValues, where, new String[] { mSpotItem.getSpot_no() });

					Toast.makeText(getApplicationContext(), getString(R.string.favorite_on), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void updateFavorites(String table, ContentValues values, String whereClause, String[] whereArgs){
		// Opens a fresh adapter for each call and always closes it in finally. Exceptions are only
		// printed, so callers get no sign that the update failed.
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter(getApplicationContext());
			dbAdapter.open();
			dbAdapter.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbAdapter != null)
				dbAdapter.close();
		}
	}

	/* Button Event */
	@Override
	public void back(View view) {
		// With no spot, the activity finishes without setting a result.
		if (mSpotItem != null) {
			setResult(RESULT_OK, getPlayTimeIntent());
		}

		finish();
	}

	private Intent getPlayTimeIntent() {
		// Carries the possibly updated last play time (see onDataUpdated) and the original list
		// position back to the caller.
		Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
		intent.putExtra("LAST_PLAY_TIME", mSpotItem.getLast_playtime());
		intent.putExtra("LIST_POSITION", mList_position);
		return intent;
	}

	// Reply功能
	private void setReplyArea() {
		// Reuses an existing manager, so a repeat call only re-registers the listener and reloads
		// the list.
		if (mReplyManager == null) {
			mReplyManager = new VoiceReplyManager(this, mSpotItem);
		}
		mReplyManager.setListener(new VoiceReplyManager.OnReplyManagerListener() {
			@Override
			public void onTimeout() {
				stopRecording();
			}

			@Override
			public void onData() {
			}

			@Override
			public void onRecordingDeleted() {
			}

			@Override
			public void onSendSNS(String beSharedItem) {
			}
		});
		mReplyManager.getReplyList(mListView);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a recording is held, list touches are turned into ACTION_CANCEL so the
				// list neither scrolls nor clicks. Returning false lets the event continue on.
				if (mRecordingStarted && v.equals(mListView)) {
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				return false;
			}
		});

		// Recording begins on a long press only. Returning false leaves the event unconsumed.
		btn_record.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startRecording();
				return false;
			}
		});
	}

	/**
	 * Check if the superset contains all the members of subset, i.e. subset is a subset of superset
	 * 
	 * @param subset
	 *            set of permissions to be checked if the superset contains them
	 * @param superset
	 *            set in which the subset is going to be checked
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/*** Facebook Share */
	private void publishStory(String link, String message) {
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Log.d(TAG, "pendingPublishReauthorization=" + pendingPublishReauthorization);
			}

			Bundle postParams = new Bundle();
			postParams.putString("name", "Gentlemaps");
			postParams.putString("caption", getString(R.string.app_name));
			postParams.putString("description", message);
			postParams.putString("link", link);
			postParams.putString("picture", "https://lh6.ggpht.com/fv_HM2wfmOVtM7ufe6-SJBHs0puSFW6vt_Njmi7OjizL1rjaM1ZoZON7CZzfIX_B7hlm=w300-rw");

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// When the feed post request completes
					String postId = null;
					if (response.getGraphObject() != null) {
						JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
						try {
							postId = graphResponse.getString("id");
						} catch (JSONException e) {
							Log.i(TAG, "JSON error " + e.getMessage());
						}
					}
					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), postId, Toast.LENGTH_LONG).show();
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int mX = 0;
		int mY = 0;
		switch (event.getAction()) {
		// Handled at activity level so that finger moves are seen even after they leave the record
		// button. The UI is changed only when the finger crosses into or out of the cancel
		// rectangle.
		case MotionEvent.ACTION_MOVE:
			if (mRecordingStarted) {
				mX = (int) event.getX();
				mY = (int) event.getY();
				if (imageView_record_rect.contains(mX, mY)) {
					if (!mReadyToCancel) {
						imageView_record.setImageResource(R.drawable.delete);
						btn_record.setText(R.string.message_release_to_cancel);
						mMessageView.setVisibility(View.INVISIBLE);
						mReadyToCancel = true;
					}
				} else {
					if (mReadyToCancel) {
						imageView_record.setImageDrawable(null);
						btn_record.setText(R.string.message_release_to_send);
						mMessageView.setVisibility(View.VISIBLE);
						mReadyToCancel = false;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Brief pause before handling the release
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Without an active recording, a release does nothing here. Otherwise the release
			// point chooses the outcome: inside the icon rectangle discards the clip, anywhere
			// else saves it.
			if (mRecordingStarted) {
				mX = (int) event.getX();
				mY = (int) event.getY();

				if (imageView_record_rect.contains(mX, mY)) {
					// Cancel recording
					cancelRecording();
				} else {
					stopRecording();

				}

				mRecordingStarted = false;
			}
			break;
		}
		// Every event still goes on to normal dispatch, so the views receive it after this
		// bookkeeping.
		return super.dispatchTouchEvent(event);
	}

	private void startRecording() {

		// A missing LOGIN_SNS preference means the user is not logged in. Recording is refused and
		// a login prompt is shown instead, and its result is handled in onActivityResult.
		if (mPrefs.getString("LOGIN_SNS", null) == null) {
			new PopupConfirmDialog(AudioListenActivity.this, 0, R.string.alert_msg_you_must_login) {
				@Override
				public void onDismiss(DialogInterface dialog) {}

				@Override
				public void ok() {
					dismiss();

					Intent mIntent = new Intent(AudioListenActivity.this, LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivityForResult(mIntent,PaoPao.ACTIVITY_NO.LOGIN);

				}

				@Override
				public void cancel() {}
			}.show();

		} else {

			// Built once and reused. Its end callback is where recording really starts, so a
			// finger lifted before the fade-in finishes is not yet treated as a recording.
			if (mAnimUp == null) {
				mAnimUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				mAnimUp.setFillBefore(true);
				mAnimUp.setFillAfter(true);
				mAnimUp.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						btn_record.setText(R.string.message_release_to_send);
						btn_record.setSelected(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (mVibrator == null) {
							mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						}
						mVibrator.vibrate(10);

						// The temp file is named after the spot number before the recorder starts.
						mReplyManager.getRecorder().setTempFileName(mSpotItem.spot_no);
						mReplyManager.getRecorder().startRecording(btn_record);

						mRecordingStarted = true;
						// The cancel rectangle is measured only now, after the overlay is visible
						// and animated in, so it matches where the icon is drawn on screen.
						imageView_record.getGlobalVisibleRect(imageView_record_rect);
						Log.d(TAG, "imageView_record_rect:" + String.valueOf(imageView_record_rect));
					}

				});
			}

			layout_record.setVisibility(View.VISIBLE);
			// Posted so it runs after the overlay has been laid out as VISIBLE, because the global
			// rectangles below are empty before layout.
			layout_record.post(new Runnable() {
				@Override
				public void run() {
					imageView_record.setImageDrawable(null);
					recording_animation.start();
					Rect r = new Rect();
					record_dotline.getGlobalVisibleRect(r);
					Rect layout_record_rect = new Rect();
					ViewGroup.LayoutParams layout_record_params = layout_record.getLayoutParams();
					layout_record.getGlobalVisibleRect(layout_record_rect);
					// The overlay is sized to reach down to the dotted line. For example, an
					// overlay top of 200 and a line top of 900 give a height of 700.
					layout_record_params.height = r.top - layout_record_rect.top;
					layout_record.requestLayout();
					layout_record.requestFocus();
					layout_record.bringToFront();
					layout_record.startAnimation(mAnimUp);
				}
			});
		}
	}

	/**
	 * Restores the idle button text, stops the frame animation, hides the overlay, and gives the
	 * list back the front and focus.
	 */
	private void invisibleRecording() {
		btn_record.setSelected(false);
		btn_record.setText(R.string.message_hold_to_talk);
		recording_animation.stop();
		layout_record.setVisibility(View.GONE);
		btn_record.setSelected(false);
		mListView.bringToFront();
		mListView.requestFocus();
		mRecordingStarted = false;
	}

	private void stopRecording() {
		if (mAnimDown == null) {
			mAnimDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
			mAnimDown.setFillBefore(true);
			mAnimDown.setFillAfter(true);
		}
		 // The fade-out animation is shared with cancelRecording, so its listener is set again on
		 // each call. Whichever listener was set last decides whether the clip is saved or
		 // discarded.
		 mAnimDown.setAnimationListener(new Animation.AnimationListener() {
		 
			@Override
			public void onAnimationStart(Animation animation) {}
	
			@Override
			public void onAnimationRepeat(Animation animation) {}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				invisibleRecording();
				mVibrator.vibrate(10);

				// Save recording
				mReplyManager.getRecorder().stopRecording();
				
				mRecordingStarted = false;
			}

		});

		// The recorder is stopped only when the fade-out ends, not at release time.
		layout_record.startAnimation(mAnimDown);

	}

	private void cancelRecording() {
		if (mAnimDown == null) {
			mAnimDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
			mAnimDown.setFillBefore(true);
			mAnimDown.setFillAfter(true);
		}
		// Same shared animation as stopRecording, but this listener calls cancelRecording on the
		// recorder, so the clip is dropped rather than saved.
		mAnimDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				invisibleRecording();

				// Cancel recording and delete the sound file
				mReplyManager.getRecorder().cancelRecording();
				
				mRecordingStarted = false;
			}

		});

		layout_record.startAnimation(mAnimDown);

	}

	/**
	 * Reads the spot's bookmark flag off the UI thread, then sets the selected state of
	 * btn_favorites on the UI thread.
	 */
	private class GetBookmarkTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays "N" when no row matches or any exception occurs, so the button then shows as
			// not bookmarked.
			String bookmark_ind = "N";
			DBAdapter dbAdapter = null;
			try {

				dbAdapter = new DBAdapter(getApplicationContext());
				dbAdapter.open();
				// Query bookmark flag
				Cursor cursor = dbAdapter.query("select bookmark_ind from spot_prof where spot_no = ? ", params);

				if (cursor.getCount() == 0) {
					dbAdapter.closeCursor(cursor);

				} else if (cursor.moveToNext()) {
					bookmark_ind = cursor.getString(cursor.getColumnIndex("bookmark_ind"));
					dbAdapter.closeCursor(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dbAdapter != null)
					dbAdapter.close();
			}
			return bookmark_ind;
		}

		@Override
		protected void onPostExecute(String bookmark_ind) {
			// Only an exact "Y" marks the button as selected. Any other value clears it.
			if (bookmark_ind.equals("Y")) {
				btn_favorites.setSelected(true);
			} else {
				btn_favorites.setSelected(false);
			}

		}
	}
	
	@Override
	protected void refreshPlayButtons() {
		super.refreshPlayButtons();
		
		// The play button shows the playing state only while the shared player is playing and is
		// tied to this page's button. Any other state shows it stopped.
		if (VoicePlayerManager.mVoicePlayer.isPlaying() && VoicePlayerManager.mVoicePlayer.equals(btn_play)) {
			btn_play.play();
		} else {
			btn_play.stop();
		}
	}

	@Override
	public void onDataUpdated(String spotNo, String playTime) {
		super.onDataUpdated(spotNo, playTime);

		// The field is updated at once so back() returns the new time. The text refresh is posted
		// through runOnUiThread so it runs on the UI thread, whatever thread delivers this
		// callback.
		mSpotItem.last_playtime = playTime;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update the last play time
				setLastPlayTime(mSpotItem);
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
		// The helper gets each lifecycle step the activity gets (resume, pause, save state), and
		// the null checks cover calls made before onCreate set the helper up.
		if (mFacebookUiHelper != null) {
			mFacebookUiHelper.onResume();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFacebookUiHelper != null) {
			mFacebookUiHelper.onPause();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFacebookUiHelper != null) {
			mFacebookUiHelper.onSaveInstanceState(outState);
		}
	}

}
