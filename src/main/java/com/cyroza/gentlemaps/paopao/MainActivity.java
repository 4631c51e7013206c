/*
 * Abstract main screen that combines a side drawer menu, a two-page pager (spot list and spot map)
 * and a keyword search box. Location fixes from subclasses enter executeOnLocationChanged, which
 * reverse-geocodes and saves the position and calls refresh while isNeedRefresh is set. refresh
 * asks a lazily created DataRenderer to load spots, and the renderer reports through
 * getDataHandler, which pushes the loaded list into both fragments and clears or re-arms
 * isNeedRefresh. If no fix arrives, noLocationTask falls back to the last saved coordinates or a
 * fixed default. Subclasses supply the location, periodic-update and billing hooks, which the
 * lifecycle methods pair as start/stop and resume/pause.
 */
package com.cyroza.gentlemaps.paopao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cyroza.gentlemaps.paopao.data.DataRenderer;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.BaseFragment;
import com.cyroza.gentlemaps.paopao.ui.PagingControlViewPager;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	
    /**
     * Null until the first fix or the noLocationTask fallback; executeOnLocationChanged compares
     * it by exact latitude/longitude to decide whether to geocode and persist a new fix.
     */
    protected Location mCurrentLocation = null;
 
	protected PagingControlViewPager mViewPager;
	
	protected SpotListFragment mListFragment = null;
	protected SpotMapFragment mMapFragment = null;
	
	protected RadioGroup mRadioGroup;
	protected TextView mTextView_currPos;
	
	/**
	 * Starts true so the first location fix triggers a load; getDataHandler clears it after a
	 * message is handled without error, and sets it again when the activity is destroyed or
	 * handling throws, so the next fix retries.
	 */
	protected boolean isNeedRefresh = true;
	/**
	 * Created on the first refresh and closed in onDestroy; its list feeds both fragments and is
	 * indexed by position in onActivityResult.
	 */
	protected DataRenderer mDataRenderer = null;

	protected ActionBarDrawerToggle mDrawerToggle;
	protected DrawerLayout mDrawerLayout;
	protected ImageView mProfilePicture;
	protected TextView mProfileName;
	protected Button mLoginButton;
	protected View mSearchText_x;
	protected EditText mText_searchText;
	/**
	 * Set at the end of onCreate so the first onStart skips checkFragment, which initUI has
	 * already posted to run after layout.
	 */
	protected boolean isCreated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Set locale language
		Utils.setLocale(getApplicationContext(), mPrefs);
				
		// The layout must be set before setLeftMenu and initUI look up views by id, and
		// setActionBar must run first because setLeftMenu uses mActionBar.
		setContentView(R.layout.activity_main);
		setActionBar(true, R.layout.header_main, 0);
		setLeftMenu();
		
		startLocationUpdates();
		initUI();
		isCreated = true;
		isNeedRefresh = true;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// On later starts, re-run checkFragment so the fragment fields are looked up if still null
		// and the pull-to-refresh listener is attached again; onStart then clears isCreated, so
		// every restart after the first takes this branch.
		if(!isCreated){
			checkFragment();
		}else{
			isCreated = false;
		}
		// Paired with disconnectLocationService in onStop.
		this.connectLocationService();
	}
	
	@Override
	protected void onStop(){
		Log.d(TAG, "onStop");
		this.disconnectLocationService();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Paired with stopBillingService in onPause.
		this.startBillingService();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		this.stopBillingService();
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		Log.d(TAG, "onDestroy");
		// Cleared after closing so a later refresh would build a new renderer rather than reuse
		// the closed one.
		if(mDataRenderer != null){
			mDataRenderer.close();
			mDataRenderer = null;
		}
		super.onDestroy();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// LEFT MENU
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onPostCreate");
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Every case catches NullPointerException and reacts by starting
		// BaseApplication.MAIN_CLASS. FILTER and PURCHASE reload only on RESULT_OK, while LOGIN
		// redraws the drawer profile whatever the result code.
		switch(requestCode) {
			case PaoPao.ACTIVITY_NO.FILTER:
				try{
					if (resultCode == Activity.RESULT_OK) {
						this.refresh();
					}
				}catch(NullPointerException e){
					Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
		    		startActivity(myIntent);
				}
				break;
			case PaoPao.ACTIVITY_NO.LOGIN:
				try{
					drawProfileInfo();
				}catch(NullPointerException e){
					Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
		    		startActivity(myIntent);
				}
				break;
			case PaoPao.ACTIVITY_NO.AUDIO_LISTEN:
				try{
					if (resultCode == Activity.RESULT_OK) {
						// Position defaults to 0 when the extra is missing; it must index the list
						// the renderer still holds, whose entry gets the new last-play time in
						// place.
						int position = intent.getIntExtra("LIST_POSITION", 0);
		    			String last_playtime = intent.getStringExtra("LAST_PLAY_TIME");
		    			mDataRenderer.getList().get(position).setLast_playtime(last_playtime);
					}
				}catch(NullPointerException e){
					Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
		    		startActivity(myIntent);
				}
				break;
			case PaoPao.ACTIVITY_NO.LANGUAGE:
				try{
					if (resultCode == Activity.RESULT_OK) {
						try{
							// Any exception from resetting the shared voice player is logged and
							// ignored so the finish-and-restart below still runs.
							if(VoicePlayerManager.mVoicePlayer !=null)
								VoicePlayerManager.mVoicePlayer.initPlaying();
						}catch(Exception e){
							e.printStackTrace();
						}
						// When language is changed, this activity should be regenerated.
			    		finish();
			    		Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
			    		startActivity(myIntent);
			    		this.refresh();
					}
				}catch(NullPointerException e){
					Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
		    		startActivity(myIntent);
				}
				break;
			case PaoPao.ACTIVITY_NO.PURCHASE:
				try{
					if (resultCode == Activity.RESULT_OK) {
						this.refresh();
					}
				}catch(NullPointerException e){
					Intent myIntent = new Intent(this, BaseApplication.MAIN_CLASS);
		    		startActivity(myIntent);
				}
				break;
			default:
				break;
		} 
	}
	
	/**
	 * Subclass hooks; onCreate calls startLocationUpdates before initUI builds the pager.
	 */
	protected abstract void startLocationUpdates();
	protected abstract void startPeriodicUpdates();
	protected abstract void stopPeriodicUpdates();
	
	/**
	 * 왼쪽 메뉴 조정
	 */
	private void setLeftMenu() {
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle hides the custom action bar view while the drawer is open and restores it on
		// close; each opening also re-reads the login state so the header matches logins made on
		// other screens.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.btn_menu, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				mActionBar.setDisplayShowCustomEnabled(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mActionBar.setDisplayShowCustomEnabled(false);
				drawProfileInfo();
			}

		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		
		mProfilePicture = (ImageView) findViewById(R.id.profilePic);
		mProfileName = (TextView) findViewById(R.id.profileName);
		mLoginButton = (Button)findViewById(R.id.menu_login);
		
		// Initial draw so the header is correct before the drawer is first opened.
		drawProfileInfo();
	}
	
	/**
	 * 로그인한 MEMBER 의 프로필 정보 표시
	 */
	private void drawProfileInfo() {
		// A null LOGIN_SNS shows the login button and placeholder image; otherwise the name and
		// picture are read from per-network preference keys on a worker thread, since loading the
		// bitmap from a stream is kept off the UI thread, and then applied on the UI thread. Only
		// facebook, twitter and weibo are recognised; any other value leaves both null, so only
		// the menu_sns row changes.
		final String login_sns = mPrefs.getString("LOGIN_SNS", null);
		if (login_sns == null) {
			mLoginButton.setVisibility(View.VISIBLE);
			mProfileName.setVisibility(View.GONE);
			mProfilePicture.setImageResource(R.drawable.no_image);
			findViewById(R.id.menu_sns).setVisibility(View.GONE);
		}else{
			findViewById(R.id.menu_sns).setVisibility(View.VISIBLE);
			//MEMBER 기존 데이터 있으면 표시
			new Thread(new Runnable() {
				// Written by the worker thread and read by the UI-thread runnable posted at the
				// end of run.
				String profileName = null;
				Bitmap bitmap = null;
				@Override
				public void run() {
					if (login_sns.equals("facebook")) {
						profileName = mPrefs.getString("FACEBOOK_PROFILE_NAME", null);
						Log.d(TAG, "FACEBOOK_PROFILE_NAME:"+profileName);
						bitmap = Utils.loadBitmapFromStream(getApplicationContext(), mPrefs.getString("FACEBOOK_PROFILE_PIC", null));
					} else if (login_sns.equals("twitter")) {
						profileName = mPrefs.getString("TWITTER_PROFILE_NAME", null);
						Log.d(TAG, "TWITTER_PROFILE_NAME:"+profileName);
						bitmap = Utils.loadBitmapFromStream(getApplicationContext(), mPrefs.getString("TWITTER_PROFILE_PIC", null));
					} else if (login_sns.equals("weibo")) {
						profileName = mPrefs.getString("WEIBO_PROFILE_NAME", null);
						Log.d(TAG, "WEIBO_PROFILE_NAME:"+profileName);
						bitmap = Utils.loadBitmapFromStream(getApplicationContext(), mPrefs.getString("weibo_profile_pic", null));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The login button is hidden only when a name was found; a missing
							// picture leaves the current image in place.
							if(profileName != null){
								mProfileName.setText(profileName);
								mProfileName.setVisibility(View.VISIBLE);
								mLoginButton.setVisibility(View.GONE);
							}
							if(bitmap != null){
								mProfilePicture.setImageBitmap(bitmap);
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Each recognised id opens one screen with FLAG_ACTIVITY_CLEAR_TOP. Login, language, filter
	 * and purchase use startActivityForResult with request codes that onActivityResult handles. An
	 * unknown id returns early and leaves the drawer open; every other id closes it.
	 */
	public void onMenuClick(View v) {
		int btn_id = v.getId();
		//로그인
		if (btn_id == R.id.menu_login || btn_id == R.id.profileName) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PaoPao.ACTIVITY_NO.LOGIN);
		//SNS 설정
		} else if (btn_id == R.id.menu_sns) {
			Intent intent = new Intent(this, SnsSettingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			//언어 설정
		} else if (btn_id == R.id.menu_lang) {
			Intent intent = new Intent(this, LanguageActivity.class);
			intent.putExtra(LanguageActivity.FROM_ACTIVITY, LanguageActivity.FROM_MENU);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PaoPao.ACTIVITY_NO.LANGUAGE);
			//관리파일 설정
		} else if (btn_id == R.id.menu_filemanage) {
			Intent intent = new Intent(this, FileManageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			//즐겨 찾기
		} else if (btn_id == R.id.menu_favorite) {
			Intent intent = new Intent(this, BookmarkActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			//필터 설정
		} else if (btn_id == R.id.btn_filter) {
			Intent intent = new Intent(this, FilterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PaoPao.ACTIVITY_NO.FILTER);
			//구매
		} else if (btn_id == R.id.menu_purchase) {			
			Intent intent = new Intent(this, BaseApplication.PURCHASE_CLASS);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PaoPao.ACTIVITY_NO.PURCHASE);
			//어바웃
		} else if (btn_id == R.id.menu_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			// AboutActivity serves both the about and QR screens, receiving the layout and title
			// resource ids as extras.
			intent.putExtra("SCREEN_LAYOUT", R.layout.activity_about);
			intent.putExtra("SCREEN_TITLE", R.string.menu_about);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			//뮤지엄 QR코드
		} else if (btn_id == R.id.menu_qrcode) {
			Intent intent = new Intent(this, AboutActivity.class);
			intent.putExtra("SCREEN_LAYOUT", R.layout.activity_qrcode);
			intent.putExtra("SCREEN_TITLE", R.string.menu_qrcode);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			return;
		}
		mDrawerLayout.closeDrawers();
	}
	///////////////////////////////////////////////////////////////////////////////
	
	protected abstract boolean servicesConnected(); 

	protected abstract void connectLocationService();

	protected abstract void disconnectLocationService();
	
	/**
	 * 업소 번호 및 업소명 키워드 검색송 매개 변수 저장
	 */
	private void searchKeyword(){
		// A purely numeric keyword is first checked as a spot number; if the count query finds one
		// it is saved as FILTER_SPOT_NO, otherwise (non-numeric text, no match, or a database
		// error) as FILTER_SPOT_NAME. Each branch removes the other key so only one keyword filter
		// is active. Example: "123" with spot 123 present gives FILTER_SPOT_NO=123; "123" with no
		// such spot gives FILTER_SPOT_NAME=123.
		String keyword = mText_searchText.getText().toString().trim();
		if(keyword.length() > 0){
			boolean is4spot_no = false;
			if(Utils.isNumeric(keyword)){
				DBAdapter db = null;
				try{
					db = new DBAdapter (this);
					db.open();

					//업소 번호로 검색인지 업소명으로 검색인지 판단
					StringBuilder sb = new StringBuilder();
					sb.append("select count(spot_no) from spot_prof where spot_no = ? ");
					// The keyword is bound as a query argument rather than concatenated into the
					// SQL.
					Cursor cursor = db.query(sb.toString(), new String[]{keyword});
					if(cursor.moveToNext()){
						if(cursor.getInt(0) > 0){
							is4spot_no = true;
						}
					}
					db.closeCursor(cursor);
				}catch(Exception e){
					e.printStackTrace();
				}finally{					
					if(db != null){
						// The database is closed in finally whether the lookup succeeded or threw.
						db.close();
					}
				}
			}
			//저장
			if(is4spot_no){
				mEditor.putString("FILTER_SPOT_NO", keyword);
				mEditor.remove("FILTER_SPOT_NAME");
			}else{
				mEditor.putString("FILTER_SPOT_NAME", keyword);
				mEditor.remove("FILTER_SPOT_NO");
			}
		}else{
			//검색 문자열 없으면 업소 번호/업소명 검색은 없앰
			mEditor.remove("FILTER_SPOT_NAME");
			mEditor.remove("FILTER_SPOT_NO");
		}
		// One commit writes whichever puts and removes were queued above.
		mEditor.commit();
	}
	/**
	 * 업소 option 정보를 화면에 reload
	 */
	protected void refresh(){
		// For reload data from DB using DataRenderer, stop playing first
		if(VoicePlayerManager.mVoicePlayer.isPlaying()){
			// A playing item is paused and the play buttons redrawn before the data reload begins.
			VoicePlayerManager.mVoicePlayer.pausePlaying();
			this.refreshPlayButtons();
		}
		// Sleeps on the calling thread, which is the UI thread when called from listeners, for 100
		// ms on every refresh whether or not anything was playing.
		try{
			//pausePlaying 처리 시간 부여
			Thread.sleep(100L);
		} catch(InterruptedException e){
			e.printStackTrace();
		}
		//받아오는 데이터 처리
		if(mDataRenderer == null){
			// Built once with getDataHandler as its callback and then reused.
			mDataRenderer = new DataRenderer(this, this.getDataHandler);
		}
		// The outcome of the load arrives as messages in getDataHandler.
		mDataRenderer.getData(false, null);
	}
	
	/**
	 * 현재 좌표 위치를 Geocoding 하여 리턴
	 *
	 */
	private class GetAddressTask  extends AsyncTask<Location, Void, String>{
		/**
		 * The Geocoder is built with this context; getAddress passes the activity itself.
		 */
		Context localContext;
		
		public GetAddressTask(Context context) {
			super();
			localContext = context;
		}
		/**
		 * Get a Geocoder instance, get the latitude and longitude
		 * look up the address, and return it
		 *
		 * @param params One or more Location objects
		 * @return A string containing the address of the current
		 * location, or the latitude and longitude if no address can be found
		 */
		@Override
		protected String doInBackground(Location... params) {
			// Runs off the UI thread because getFromLocation is a blocking lookup; only params[0]
			// is used. An IOException, an IllegalArgumentException or an empty result falls
			// through to the raw coordinate text from Utils.getLatLng.
			Geocoder geocoder =
					new Geocoder(localContext, Locale.getDefault());
			// Get the current location from the input parameter list
			Location loc = params[0];
			// Create a list to contain the result address
			List<Address> addresses = null;
			// Try to get an address for the current location. Catch IO or network problems.
			try {
				/*
				 * Call the synchronous getFromLocation() method with the latitude and
				 * longitude of the current location. Return at most 1 address
				 */
				addresses = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
				// If the reverse geocode returned an address
				if(addresses != null && addresses.size() > 0) {
					// Get the first address
					Address address = addresses.get(0);
					// Format the first line of address
					return composeAddressLine(address);
				}
			} catch (IOException e) {
				// Log an error
				Log.e(TAG, e.getMessage());
			} catch (IllegalArgumentException arg) {
				// Geocoder throws this for a latitude or longitude outside the valid range.
				Log.e(TAG, arg.getMessage());
			}
			// If the code didn't return an address by this point, return the latitude and longitude
			return Utils.getLatLng(MainActivity.this, loc);
		}

		/*
		 * Construct a formatted address
		 */
		private String composeAddressLine(Address addr) {
			// Create a StringBuilder to assemble the address
			StringBuilder sb = new StringBuilder();
			// If locality(city) exists
			if (addr.getLocality() != null)
				sb.append(addr.getLocality() + " ");
			// Parts are appended in the order locality, sub-locality, thoroughfare, skipping
			// nulls, with a space after the first two. Example: locality "A", no sub-locality and
			// thoroughfare "B" gives "A B"; all three null gives an empty string.
			if (addr.getSubLocality() != null)
				sb.append(addr.getSubLocality() + " ");
			// If thoroughfare(dong) exists
			if (addr.getThoroughfare() != null)
				sb.append(addr.getThoroughfare());
			// Return the formatted string
			return sb.toString();
		}

		/*
		 * When the task finishes, onPostExecute() displays the address.
		 */
		@Override
		protected void onPostExecute(String address) {
			// Runs on the UI thread; a null result or a missing text view leaves the current text
			// unchanged.
			if(mTextView_currPos != null && address != null)
				mTextView_currPos.setText(address);
		}

	}
	/**
	 * 현재 좌표 위치를 Geocoding 하여 화면에 표시
	 * @param location
	 */
	protected void getAddress(Location location) {
		// In Gingerbread and later, use Geocoder.isPresent() to see if a geocoder is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Geocoder.isPresent()) {
			// The presence check applies only on Gingerbread and later; when no geocoder backend
			// exists, a toast is shown and nothing is looked up.
			Toast.makeText(this, R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
			return;
		}
		// Geocoding starts only when the subclass reports its location services connected;
		// otherwise the position text keeps its previous value.
		if (servicesConnected()) {
			(new GetAddressTask(this)).execute(location);
		}
	}
	/**
	 * 업소 옵션 정보를 화면에 뿌리는 작업을 thread 처리 하기위한 handler
	*/
	private final Handler getDataHandler = new Handler(){
		// Built with no looper argument during activity construction, so it is bound to the UI
		// thread and can safely touch the fragments and views.
		@Override
		public void handleMessage(Message msg){
			// Messages that arrive after destruction are dropped, leaving the flag set.
			if(isDestroyed) {
				isNeedRefresh = true;
				return;
			}
			try{
				switch(msg.what) {
					case PaoPao.MSG.TASK_START: // 데이터 조회 시작
						startProgress();
						break;
					// The order matters: the list fragment is updated first, and the map is then
					// centred on mCurrentLocation before it gets the same list.
					case PaoPao.MSG.TASK_COMPLETE: // Spot 리스트 정상적으로 불려진 상태
						if(isDestroyed) {
							isNeedRefresh = true;
							return;
						}
						// Resolves the fragment fields if the pager has created them; if the list
						// fragment is still null, the exception is caught below and re-arms the
						// refresh.
						checkFragment();
						mListFragment.refresh(mDataRenderer.getList());
						
						if(isDestroyed) {
							isNeedRefresh = true;
							return;
						}
						// The map fragment exists only when the pager has a second page, so its
						// steps are optional while the list steps are not.
						if(mMapFragment != null){
							mMapFragment.moveToCurrentPosition(mCurrentLocation);
							mMapFragment.refresh(mDataRenderer.getList());
						}
						stopProgress();
						break;
					case PaoPao.MSG.TASK_DATANOTFOUND: // 조건에 맞는 업소가 없는 경우
						//현재 위치를 map 에 찍어 이동
						checkFragment();
						// The no-data case clears both views so no stale spots remain, then shows
						// a toast.
						mListFragment.clear();
						if(mMapFragment != null){
							mMapFragment.moveToCurrentPosition(mCurrentLocation);
							mMapFragment.clear();
						}
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_not_found), Toast.LENGTH_LONG).show();
						stopProgress();
						break;
					default:
						break;
				}
				// Reached after any handled message, including TASK_START, so a started load
				// already clears the flag.
				isNeedRefresh = false;
			}catch(Exception e){
				// Any failure, such as fragments not yet attached, keeps the flag set so the next
				// location fix retries the load; the progress indicator is also dismissed.
				isNeedRefresh = true;
				e.printStackTrace();
				stopProgress();
			}
		}
	};

	/**
	 * Cancels any pending noLocationTask so the fallback cannot overwrite a real fix. A fix is
	 * geocoded and saved only when it is the first or its coordinates differ exactly from the
	 * current one. The reload depends only on isNeedRefresh, not on movement. Example: the first
	 * fix is geocoded, saved and loaded (the flag is true from onCreate); the same fix again after
	 * a successful load does nothing. The location must not be null.
	 */
	protected void executeOnLocationChanged(Location location){
		this.noLocationHandler.removeCallbacks(noLocationTask);
		//현재 좌표 정보 위치 정보 교환
		if(mCurrentLocation == null ||
				location.getLatitude() != mCurrentLocation.getLatitude() ||
				location.getLongitude() != mCurrentLocation.getLongitude()) {
			//GPS 좌표를 주소로 변환
			getAddress(location);
			//다시 교환
			mCurrentLocation = location;
			// Saved as floats so noLocationTask can reuse the last fix; the equality check above
			// still compares the full double values held in mCurrentLocation.
			mEditor.putFloat("LAST_LATITUDE", (float)location.getLatitude());
			mEditor.putFloat("LAST_LONGITUDE", (float)location.getLongitude());
			mEditor.commit();
		}
		//정보 새로 고침 필요하면 새로 고침
		if(isNeedRefresh){
			refresh();
		}
	}

	/**
	 * location 얻지 못하면 마지막 좌표 또는 기본 좌표 지정
	 */
	protected final Handler noLocationHandler = new Handler();
	/**
	 * Fallback that runs when posted to noLocationHandler. A zero in either saved coordinate
	 * counts as "no saved fix", and the default coordinates are then used and saved. Example:
	 * saved (35.1, 0) falls back to the default because the longitude is 0.
	 */
	protected final Runnable noLocationTask = new Runnable() {
		@Override
		public void run() {
			// Built with an empty provider name because it is not a real fix.
			mCurrentLocation = new Location("");
			float lastLatitude = mPrefs.getFloat("LAST_LATITUDE", 0);
			float lastLongitude = mPrefs.getFloat("LAST_LONGITUDE", 0);
			if (lastLatitude == 0 || lastLongitude == 0) {
				mCurrentLocation.setLatitude(37.575982);
				mCurrentLocation.setLongitude(126.976917);
				mEditor.putFloat("LAST_LATITUDE", (float)mCurrentLocation.getLatitude());
				mEditor.putFloat("LAST_LONGITUDE", (float)mCurrentLocation.getLongitude());
				mEditor.commit();
			} else {
				mCurrentLocation.setLatitude(lastLatitude);
				mCurrentLocation.setLongitude(lastLongitude);
			}
			// Raw coordinates are shown at once; getAddress may later replace them with the
			// geocoded address.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The refresh below runs whether or not isNeedRefresh is set.
					try{
						mTextView_currPos.setText(getApplicationContext().getString(R.string.latitude_longitude,
								mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
					}catch(Exception e){ e.printStackTrace(); }
				}
			});
			//현재 좌표를 Geocoding
			getAddress(mCurrentLocation);
			//새로 고침
			refresh();
			//자체 Handler 정지
			noLocationHandler.removeCallbacks(noLocationTask);
		}
	};
	
	protected abstract void startBillingService();
	protected abstract void stopBillingService();
	
	/**
	 * Updates the list fragment's buttons on a worker thread and then redraws the list on the UI
	 * thread; the map fragment is updated directly on the calling thread. Each step is skipped
	 * once the activity is destroyed.
	 */
	@Override
	protected void refreshPlayButtons(){
		super.refreshPlayButtons();
		if(mListFragment != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!isDestroyed){
						mListFragment.refreshPlayButtons();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!isDestroyed)
									mListFragment.refresh();
							}
						});
					}
				}
			}).start();
		}
		if(!isDestroyed && mMapFragment != null){
			mMapFragment.refreshPlayButtons();
		}
	}
	
	/**
	 * Runs the base handling first, then updates the list fragment's last-play time for the spot
	 * number on a worker thread.
	 */
	@Override
	public void onDataUpdated(final String spotNo, final String playTime){
		super.onDataUpdated(spotNo, playTime);
		new Thread(new Runnable() {
			@Override
			public void run() {
				//현재 화면에 리스트가 보이면
				if(!isDestroyed && mListFragment != null){
					//List 의 정보 갱신
					mListFragment.updateLastPlayTime(spotNo, playTime);
				}
			}
		}).start();
	}
	
	/**
	 * 조회시 scrlview 이기 위하여 viewpager 사이에 listfragment, mapfragment 지정해놓음
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page 0 is the list and page 1 the map; any other index returns null. Each new fragment
         * is also stored in its activity field so the handlers can reach it, and setRetainInstance
         * keeps the instance across configuration changes. FragmentPagerAdapter calls getItem only
         * for pages the manager does not already hold, so after recreation the fields stay null
         * until checkFragment fetches them.
         */
        @Override
        public Fragment getItem(int i) {
        	BaseFragment fragment = null;
        	if(i == 0){
        		fragment = mListFragment = new SpotListFragment();
        		mListFragment.setRetainInstance(true);
        	}else if(i == 1){
        		fragment = mMapFragment = new SpotMapFragment();
        		mMapFragment.setRetainInstance(true);
        	}
        	return fragment;
        }
        
        @Override
        public int getCount() {
            // A count of 1 means the pager shows only the list page.
            return BaseApplication.FRAGMENT_COUNT;
        }
    }
	//Fragment 가 생성되었는지 확인
	private void checkFragment(){
		// Fetches the fragments by their index in the manager's list, relying on the list at 0 and
		// the map at 1. Any failure (a null list, too few entries, a cast mismatch) is logged and
		// leaves the fields unchanged. The pull-to-refresh listener is attached again on every
		// call.
		try {
			//check Fragment is created or not
			if(mListFragment == null){
				FragmentManager fm = getSupportFragmentManager();
				mListFragment = (SpotListFragment)fm.getFragments().get(0);
				if(BaseApplication.FRAGMENT_COUNT > 1){
					mMapFragment = (SpotMapFragment)fm.getFragments().get(1);
				}
			}
			//Pull Down 하여 refresh 가능하게 지정
			mListFragment.setPullToRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Pulling down clears the search box and both keyword filters before
					// reloading, so a pull always shows results with no keyword filter applied.
					mText_searchText.setText("");
					mEditor.remove("FILTER_SPOT_NO");
					mEditor.remove("FILTER_SPOT_NAME");
					mEditor.commit();
					refresh();
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 현자 좌표 표시 및 viewpager 조정
	 */
	private void initUI(){
		mRadioGroup = (RadioGroup)findViewById(R.id.radioGroupFragment);
		mTextView_currPos = (TextView)findViewById(R.id.textView_currPos);
		mTextView_currPos.setText("");

		// Paging by swipe is disabled, so only the radio buttons switch pages.
		mViewPager = (PagingControlViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		mViewPager.setPagingEnabled(false);
		// Posting defers checkFragment until the pager has laid out and its adapter has added the
		// fragments.
		mViewPager.post(new Runnable(){
			@Override
			public void run() {
				checkFragment();
			}			
		});

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioList) {
					mViewPager.setCurrentItem(0);
				} else if (checkedId == R.id.radioMap) {
					mViewPager.setCurrentItem(1);
				}
			}
		});
		// With a single page the map radio is hidden; INVISIBLE keeps its space in the layout.
		if (BaseApplication.FRAGMENT_COUNT == 1) {
			findViewById(R.id.radioMap).setVisibility(View.INVISIBLE);
		}
		
		mText_searchText = (EditText)findViewById(R.id.text_searchText);
		mText_searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "onEditorAction:"+actionId);
				// Only the IME search action saves the keyword filter, reloads and hides the
				// keyboard, and the event is then consumed; other actions return false for default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword();
					refresh();
					
					InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    		mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
		    		return true; // consume.
				} 
				return false;
			}
		});
		
		// This button empties the text box only; the saved filter stays until the next search or
		// pull-to-refresh.
		mSearchText_x = findViewById(R.id.text_x);
		mSearchText_x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mText_searchText.setText("");
			}
		});
	}
	
}
