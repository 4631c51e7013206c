/*
 * Shows spots as map markers with a custom info window and a legend of categories, and lets the
 * info window start, stop or purchase a spot's audio. Each marker's title packs
 * "spot_no|type|spot_name", and its snippet holds the play state: "STOP", "PLAY" or "DISABLE". One
 * shared splitter unpacks titles in the click handler, the info window and refreshPlayButtons.
 * getInfoWindow sets the snippet from the shared voice player each time the window is drawn, and
 * the info-window click reads it to choose between play and stop. initIcon must run before
 * refresh, because addMarker indexes the icon array.
 */
package com.cyroza.gentlemaps.paopao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseFragment;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

import java.util.Iterator;
import java.util.List;

public class SpotMapFragment extends BaseFragment {
	private static final String TAG = "MapFragment";

	private GoogleMap mGoogleMap;
	private SpotInfoWindow mSpotInfoWindow;
	private Marker curMarker;
	/**
	 * Reused for every title split; each use calls setString first.
	 */
	private TextUtils.StringSplitter mSplitter = new TextUtils.SimpleStringSplitter('|');

	/**
	 * Marker icons, indexed by category number minus one.
	 */
	private BitmapDescriptor[] icons;

	private Drawable type_open, type_close, type_free, map_play, map_stop;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		init();

		mRootView = inflater.inflate(R.layout.fragment_map, container, false);

		// The map fragment of the layout belongs to this fragment's child fragment manager.
		mGoogleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		mGoogleMap.setMyLocationEnabled(true); 
		mSpotInfoWindow = new SpotInfoWindow(mContext);
		mGoogleMap.setInfoWindowAdapter(mSpotInfoWindow);
		mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// A title "S01|OPEN|Gate" splits into "S01", "OPEN" and "Gate"; only the first two
				// are read here.
				mSplitter.setString(marker.getTitle());
				Iterator<String> splitIterator = mSplitter.iterator();

				String spot_no = splitIterator.next();
				String type = splitIterator.next();

				// A "CLOSE" spot opens the purchase screen with the matching item, or with null
				// when no item in the list has that number.
				if(type.equals("CLOSE")) {
					SpotItem item = null;
					for(int i=0; i < mList.size(); i++) {
						if(spot_no.equals(mList.get(i).spot_no)) {
							item = mList.get(i);
							break;
						}
					}

					Intent intent = new Intent(mContext, BaseApplication.PURCHASE_CLASS);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("SPOT_ITEM", item);
					getActivity().startActivityForResult(intent, PaoPao.ACTIVITY_NO.PURCHASE);

				} else {
					// getInfoWindow set the snippet when it drew the window: "STOP" starts
					// playback, "PLAY" pauses, and any other value does nothing.
					String playFlag = marker.getSnippet();
					if(playFlag.equals("STOP")) {
						play(spot_no);
					} else if(playFlag.equals("PLAY")) {
						stop(spot_no);
					}
				}
			}

			// Looks up the item, pauses another spot if that one is playing, then starts this
			// spot's voice if a source exists and marks the item playing.
			private void play(String spot_no) {
				SpotItem item = null;
				for(int i=0; i < mList.size(); i++) {
					if(spot_no.equals(mList.get(i).spot_no)) {
						item = mList.get(i);
						break;
					}
				}

				// A different spot is stopped first; replaying the same spot goes straight to
				// initVoice.
				if(VoicePlayerManager.mVoicePlayer.isPlaying()) {
					if(!VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo().equals(spot_no)) {
						stop(VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo());
					}
				}

				VoiceData voiceData = VoicePlayerManager.checkVoiceSourceExists(getActivity(), item);
				if(voiceData != null) {
					Log.d(TAG, ">>>play:"+ spot_no);
					VoicePlayerManager.initVoice(getActivity().getApplicationContext(), voiceData, true);
					item.isPlaying = "PLAY";
				}
			}

			// Pauses only while the shared player is playing, and then marks the first item with
			// this number stopped.
			private void stop(String spot_no) {
				if(VoicePlayerManager.mVoicePlayer.isPlaying()) {
					Log.d(TAG, ">>>stop:"+ spot_no);
					for(int i=0; i < mList.size(); i++) {
						if(spot_no.equals(mList.get(i).spot_no)) {
							mList.get(i).isPlaying = "STOP";
							break;
						}
					}
					VoicePlayerManager.mVoicePlayer.pausePlaying();
				}
			}
		});

		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Log.d(TAG, "onMarkerClick: "+marker);
				// Returning false keeps the map's default tap handling, so the info window opens.
				// The marker is remembered for hideInfoWindow and refreshPlayButtons.
				curMarker = marker;
				return false;
			}
		});

		initIcon();

		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The legend is rebuilt each time the fragment starts; initPinInfo removes the old rows
		// first.
		initPinInfo();
	}
	
	private void initIcon() {
		icons = new BitmapDescriptor[6];
		icons[0] = BitmapDescriptorFactory.fromResource(R.drawable.btn_pin_1);
		icons[1] = BitmapDescriptorFactory.fromResource(R.drawable.btn_pin_2);
		icons[2] = BitmapDescriptorFactory.fromResource(R.drawable.btn_pin_3);
		icons[3] = BitmapDescriptorFactory.fromResource(R.drawable.btn_pin_4);
		icons[4] = BitmapDescriptorFactory.fromResource(R.drawable.btn_pin_5);

		type_open = mContext.getResources().getDrawable(R.drawable.map_open);
		type_close = mContext.getResources().getDrawable(R.drawable.map_close);
		type_free = mContext.getResources().getDrawable(R.drawable.map_free);
		map_play = mContext.getResources().getDrawable(R.drawable.btn_mapplay);
		map_stop = mContext.getResources().getDrawable(R.drawable.btn_mapstop);
	}
	
	private void initPinInfo() {
		ViewGroup layout_pininfo = (ViewGroup)mRootView.findViewById(R.id.layout_pininfo);
		layout_pininfo.removeAllViews();
		
		DBAdapter dbAdapter = null;

		try {
			dbAdapter = new DBAdapter(mContext);
			dbAdapter.open();
			// The third column is the last character of the code, read as an int to pick a
			// "pin_color_" drawable: a code ending in "3" uses "pin_color_3".
			Cursor cursor = dbAdapter.query("select cate01_code, desc, substr(cate01_code,length(cate01_code))  from cate01_list " +
					" where lang = ? ", new String[]{getLanguage()});
			
			while (cursor.moveToNext()) {
				View view = LayoutInflater.from(mContext).inflate(R.layout.pin_info, layout_pininfo, false);
				
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView_pin);
				TextView textView_desc = (TextView)view.findViewById(R.id.textView_desc);
				imageView.setImageResource(Utils.getResourceId(mContext, "pin_color_" + cursor.getInt(2), "drawable"));
				textView_desc.setText(cursor.getString(1));
				
				layout_pininfo.addView(view);
			}

			dbAdapter.closeCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dbAdapter != null) dbAdapter.close();
		}
	}

	@Override
	public void refresh(List<SpotItem> list) {
		mList = list;

		// Markers are rebuilt from scratch on each refresh, and each one starts with snippet
		// "STOP".
		mGoogleMap.clear();

		for(SpotItem item : mList) {
			// A zero latitude or longitude counts as having no location, so that item gets no
			// marker.
			if(item.gps_la != 0 && item.gps_lo != 0) {
				addMarker(item);
			}
		}
	}
	
	/**
	 * Removes markers only; the list field keeps its items.
	 */
	public void clear() {
		mGoogleMap.clear();
	}

	private void addMarker(SpotItem item) {
		// The category number is the code from index 2 on, minus one: a code "XX3" gives 3 - 1 =
		// 2, which selects icons[2] (btn_pin_3).
		int catg_number = Integer.parseInt(item.cate01_code.substring(2)) -1;

		// The title carries number, type and name for the info window and its click handler. The
		// snippet starts as "STOP" until the window is drawn.
		mGoogleMap.addMarker(new MarkerOptions()
		.position(new LatLng(item.gps_la, item.gps_lo))
		.title(item.spot_no+"|"+ item.type+"|"+item.spot_name)
		.alpha(0.8f)
		.snippet("STOP")
		.draggable(false)
		.icon(icons[catg_number]));
	}

	public void moveToCurrentPosition(Location location) {
		// Does nothing until onCreateView has set the map; zoom level 13 is used.
		if (mGoogleMap !=null) {
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
		}
	}

	public void hideInfoWindow() {
		if(curMarker != null) curMarker.hideInfoWindow();
	}
	
	public void refreshPlayButtons() {
		// Only a marker whose window is open is updated; showInfoWindow at the end makes the map
		// draw the window again with the new snippet.
		if(curMarker != null && curMarker.isInfoWindowShown()) {
			if(VoicePlayerManager.mVoicePlayer.isPlaying()) {
				String last_play_spot = VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo();
				Log.e(TAG, "refreshPlayBtn() >> " + last_play_spot);

				mSplitter.setString(curMarker.getTitle());
				Iterator<String> splitIterator = mSplitter.iterator();
				String spotNo = splitIterator.next();

				// The snippet becomes "PLAY" only when the player's spot matches this marker's
				// number.
				if(last_play_spot.equals(spotNo)) {
					curMarker.setSnippet("PLAY");
				} else {
					curMarker.setSnippet("STOP");
				}
			} else {
				curMarker.setSnippet("STOP");
			}
			curMarker.showInfoWindow();
		}
	}

	/**
	 * One view is inflated once and refilled for each marker drawn, so all windows share these
	 * widgets.
	 */
	private class SpotInfoWindow implements GoogleMap.InfoWindowAdapter {
		LayoutInflater inflater;
		View view;
		TextView textView_spotNo, textView_spotName;
		ImageView imageView_type;
		PlayButton btn_play;

		public SpotInfoWindow(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.pop_mapinfo, null);

			textView_spotNo = (TextView)view.findViewById(R.id.textView_spotNo);
			textView_spotName = (TextView)view.findViewById(R.id.textView_spotName);
			imageView_type = (ImageView)view.findViewById(R.id.imageView_type);
			btn_play = (PlayButton)view.findViewById(R.id.btn_play);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getInfoWindow(Marker marker) {
			Log.d(TAG, "getInfoWindow");

			// Markers without a title get the map's default window, because this method and
			// getInfoContents both return null.
			if(marker.getTitle() != null) {
				mSplitter.setString(marker.getTitle());
				Iterator<String> splitIterator = mSplitter.iterator();

				String[] spotInfo = new String[3];
				int idx = 0;
				while (splitIterator.hasNext()) {
					spotInfo[idx] = splitIterator.next();
					idx++;
				}

				textView_spotNo.setText(spotInfo[0]);

				// "CLOSE" hides the play button and sets the snippet to "DISABLE", so the click
				// handler takes the purchase branch and never reads a play state.
				if(spotInfo[1].equals("CLOSE")) {
					imageView_type.setImageDrawable(type_close);

					btn_play.setVisibility(View.GONE);
					marker.setSnippet("DISABLE");
				} else {
					if(spotInfo[1].equals("OPEN")) {
						imageView_type.setImageDrawable(type_open);
					} else if (spotInfo[1].equals("FREE")) {
						imageView_type.setImageDrawable(type_free);
					}

					btn_play.setVisibility(View.VISIBLE);
					// The snippet follows the shared player: "PLAY" only if the player is playing
					// this spot. The button then shows the stop image, and otherwise the play
					// image.
					if(VoicePlayerManager.mVoicePlayer.isPlaying()
							&& VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo().equals(spotInfo[0])) {
						marker.setSnippet("PLAY");
					} else {
						marker.setSnippet("STOP");
					}

					if(marker.getSnippet().equals("PLAY")) {
						btn_play.setImageDrawable(map_stop);
					} else {
						btn_play.setImageDrawable(map_play);
					}
				}

				textView_spotName.setText(spotInfo[2]);

				return view;
			} else {
				return null;
			}
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}
}
