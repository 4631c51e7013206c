/*
 * Shows a pull-to-refresh list of spots, where each row opens a purchase screen or an audio
 * screen, or toggles playback in place. refresh(list) swaps in the shared item list, creates the
 * adapter on the first call and only notifies it after that, then scrolls to the top and ends the
 * pull animation. Each row's playing state lives in the item's isPlaying string, "PLAY" or "STOP".
 * The play button, updateLastPlayTime and refreshPlayButtons change those strings, and the adapter
 * redraws rows from them. onCreateView must have run initListView before refresh or
 * setPullToRefreshListener is called, since both use the views it finds.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.ui.BaseFragment;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpotListFragment extends BaseFragment {
	private static final String TAG = "SpotListFragment";

	private SpotAdapter mAdapter = null;
	private ListView mListView;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Today as "yyyy-MM-dd", passed to each row's last-play-time display. updateLastPlayTime
	 * renews it.
	 */
	private String currDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		init();

		mRootView = inflater.inflate(R.layout.fragment_spotlist, container, false);

		initListView();

		return mRootView;
	}

	/**
	 * Keeps the inner ListView hosted by the pull-to-refresh wrapper; the adapter is set on this
	 * inner view, not on the wrapper.
	 */
	private void initListView() {
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.pull_refresh_list);
        mListView = mPullRefreshListView.getRefreshableView();
	}

	public void setPullToRefreshListener(PullToRefreshBase.OnRefreshListener<ListView> l) {
		mPullRefreshListView.setOnRefreshListener(l);
	}

	@Override
	public void refresh(List<SpotItem> list) {
		mList = list;

		// The adapter reads the list field directly, so after the first call a change notice is
		// enough to show the new list.
		if(mAdapter == null) {
			mAdapter = new SpotAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		// An empty list is not scrolled.
		if(mList.size()>0) {
			mListView.smoothScrollToPosition(0);
		}
		
		// Called on every refresh, so the pull indicator is reset whether or not a pull started
		// it.
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Redraws rows from the current list without replacing it; does nothing until refresh(list)
	 * has created the adapter.
	 */
	public void refresh() {
		if(mAdapter!=null) mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Goes through refresh(list) so the adapter is created if needed and the pull indicator is
	 * reset.
	 */
	public void clear() {
		mList = new ArrayList<>();
		refresh(mList);
	}

	class SpotAdapter extends BaseAdapter {
		/**
		 * Last item bound by getView; the click listeners read their item from the row tags
		 * instead, because this field changes as other rows are bound.
		 */
		SpotItem item;

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mList == null ? null : mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// A null entry gets id 0.
			return (mList==null || mList.get(pos)==null) ? 0 : mList.get(pos)._id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			if(mList==null) return ret;
			item = mList.get(position);
			SpotItemHolder holder = SpotItemHolder.get(mContext, convertView, parent);

			holder.textView_spotNo.setText(item.spot_no);
			holder.textView_spotName.setText(item.spot_name);
			holder.textView_cate01.setText(item.cate01_name);
			holder.textView_cate02.setText(item.cate02_name);
			
			holder.setIcon(mContext, item);
			holder.setMapInfo(mContext, item);
			
			holder.setLastPlayTime(mContext, currDate, item);

			holder.setDistance(mContext, item);

			holder.setType(mContext, item);

			// Only the exact string "PLAY" shows the button as playing; null or any other value
			// shows it stopped.
			if(item.getIsPlaying() !=null && item.getIsPlaying().equals("PLAY")) {
				holder.btn_play.play();
			} else {
				holder.btn_play.stop();
			}

			// The row click listener reads the position and the item back from these two tags.
			holder.root.setTag(R.id.item_01, position);
			holder.root.setTag(R.id.item_02, mList.get(position));
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int selPos =(Integer) view.getTag(R.id.item_01);
					SpotItem selItem = (SpotItem) view.getTag(R.id.item_02);

					// "CLOSE" items open the purchase screen. Any other type opens the audio
					// screen with the list position, using a request code chosen by the hosting
					// activity; a host that is neither of the two activities starts nothing.
					if(selItem.type.equals("CLOSE")) {
						Intent intent = new Intent(mContext, BaseApplication.PURCHASE_CLASS);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("SPOT_ITEM", selItem);
						getActivity().startActivityForResult(intent, PaoPao.ACTIVITY_NO.PURCHASE);
					} else {
						Intent intent = new Intent(mContext, AudioListenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("SPOT_ITEM", selItem);
						intent.putExtra("LIST_POSITION", selPos);
						if(getActivity() instanceof MainActivity) {
							getActivity().startActivityForResult(intent, PaoPao.ACTIVITY_NO.AUDIO_LISTEN);
						} else if(getActivity() instanceof BookmarkActivity) {
							getActivity().startActivityForResult(intent, PaoPao.ACTIVITY_NO.BOOKMARK);
						}
					}
				}
			});

			// The play button carries its row view, whose tag gives the item and which is handed
			// to the player.
			holder.btn_play.setTag(R.id.item_01, holder.root);
			holder.btn_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View v = (View)view.getTag(R.id.item_01);
					SpotItem selItem = (SpotItem) v.getTag(R.id.item_02);
					PlayButton btn = (PlayButton)view;

					// Pressing a playing button pauses the shared player and marks only this item
					// stopped.
					if(btn.isPlaying()) {
						VoicePlayerManager.mVoicePlayer.pausePlaying();

						btn.stop();
						selItem.isPlaying = "STOP";
					} else {
						VoiceData voiceData = VoicePlayerManager.checkVoiceSourceExists(getActivity(), selItem);
						// When no voice source is found, nothing changes and the button stays
						// stopped.
						if(voiceData != null) {
							VoicePlayerManager.mVoicePlayer.setVoicePlayer(v, false);
							VoicePlayerManager.initVoice(getActivity().getApplicationContext(), voiceData, true);
							btn.play();
							selItem.isPlaying = "PLAY";
							
							// Marks items with the selected spot number as playing and all others
							// stopped, so only rows of this spot show a playing button.
							for(SpotItem item : mList) {
								if(item.getSpot_no().equals(selItem.spot_no)) {
									item.isPlaying = "PLAY";
								} else {
									item.isPlaying = "STOP";
								}
							}
						}
					}
					// Runs after either branch so every row's button is redrawn from the updated
					// strings.
					mAdapter.notifyDataSetChanged();
				}
			});

			// The row's enabled state follows the item type: it is false only for "CLOSE".
			Utils.setViewEnabled((ViewGroup)holder.root, !item.type.equals("CLOSE"));
			ret = holder.root;
			
			return ret;
		}
	}
	
	// Stores the last play time of the given spot and refreshes the list
	public void updateLastPlayTime(String spotNo, String playTime) {
		// The date is renewed on each call, so rows redrawn after the day changes get the new
		// date.
		currDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		if(mList == null) return;
		// Only the first item with a matching spot number is updated. The redraw goes through
		// runOnUiThread, so callers need not be on the main thread.
		for (SpotItem item : mList) {
			if (item.spot_no.equals(spotNo)) {
				item.last_playtime = playTime;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
				
				return;
			}
		}
	}
	
	public void refreshPlayButtons() {
		// The update runs on the UI thread via the root view. It only sets the isPlaying strings;
		// rows change on screen at the next refresh() or adapter notice.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				if(mList == null) return;
				if(VoicePlayerManager.mVoicePlayer.isPlaying()) {
					String last_play_spot = VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo();
					Log.i(TAG, "refreshPlayBtn() >> " + last_play_spot);
					
					if(last_play_spot != null) {
						try {
							for(SpotItem item : mList) {
								if(item.getSpot_no().equals(last_play_spot)) {
									item.isPlaying = "PLAY";
								} else {
									item.isPlaying = "STOP";
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					for(SpotItem item : mList) {
						item.isPlaying = "STOP";
					}
				}
			}
		});
	}
}
