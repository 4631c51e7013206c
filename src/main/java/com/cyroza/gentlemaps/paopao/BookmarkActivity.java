/*
 * Shows the bookmarked spots in a SpotListFragment and keeps the list in step with a DataRenderer
 * that loads them. onCreate installs the fragment, starts the first load and wires pull-to-refresh
 * to the same refresh path. Load results come back as messages to getDataHandler, which starts or
 * stops the progress indicator and fills or clears the fragment. Play-state updates from the base
 * class and results from a started activity patch single rows in place. The renderer is created on
 * the first refresh and closed in onDestroy.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cyroza.gentlemaps.paopao.data.DataRenderer;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;

public class BookmarkActivity extends BaseActivity {
	private static final String TAG = "BookmarkActivity";

    private View mRootView                      = null;
	private DataRenderer mDataRenderer			= null;
	private SpotListFragment mListFragment      = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);
		mRootView = findViewById(R.id.root);

		setActionBar(false, R.layout.header_custom, R.string.menu_favorite);

		openSpotList();

		// commit() only schedules the fragment transaction, so the pull-to-refresh listener is
		// attached from a runnable posted to the root view rather than immediately.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				mListFragment.setPullToRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						refresh();
					}
				});
			}
		});

		refresh();
	}

	@Override
	protected void onDestroy() {
		if(mDataRenderer != null) {
			mDataRenderer.close();
			mDataRenderer = null;
		}
		super.onDestroy();
	}

	private void openSpotList() {
		mListFragment = new SpotListFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.list_frame, mListFragment)
				.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case PaoPao.ACTIVITY_NO.BOOKMARK :
				if(resultCode == RESULT_OK) {
					// Voice Reply 에서 재생 한 내용을 반영한다.
					int position = intent.getIntExtra("LIST_POSITION", 0);
					String last_playtime = intent.getStringExtra("LAST_PLAY_TIME");

					// The position from the result intent, 0 when absent, indexes the renderer's
					// current list; the row is changed in memory and redrawn without reloading.
					mDataRenderer.getList().get(position).setLast_playtime(last_playtime);
					mListFragment.refresh();
				}
				break;
		}
	}

	// 스폿 리스트를 다시 요청한다.
	private void refresh() {
		if(mDataRenderer == null) {
			// Created once and reused, so each pull-to-refresh only re-requests data through the
			// same renderer and handler.
			mDataRenderer = new DataRenderer(this, getDataHandler);
		}

		mDataRenderer.getData(true, null);
	}

	@Override
	protected void refreshPlayButtons() {
		super.refreshPlayButtons();

		if(mListFragment != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
                    // The fragment work runs off the UI thread and the redraw is posted back with
                    // runOnUiThread; isDestroyed is checked again there because the activity can
                    // be destroyed in between.
                    if(!isDestroyed) {
						Log.d(TAG, "BookmarkActivity.refreshPlayButtons");
						mListFragment.refreshPlayButtons();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                if(!isDestroyed) {
									mListFragment.refresh();
								}
							}
						});
					}
				}
			});
			t.start();
		}
	}

	@Override
	public void onDataUpdated(final String spotNo, final String playTime) {
		super.onDataUpdated(spotNo, playTime);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
                if(!isDestroyed) {
					if(mListFragment != null) {
						mListFragment.updateLastPlayTime(spotNo, playTime);
					}
				}
			}
		});
		t.start();
	}

	private final Handler getDataHandler = new Handler() {
		public void handleMessage(Message msg) {
            // Messages arriving after destruction are dropped, since onDestroy has closed the
            // renderer and set mDataRenderer to null by then.
            if(isDestroyed) {
                return;
            }

			switch (msg.what) {
				case PaoPao.MSG.TASK_COMPLETE :
					// 데이터 요청에 성공 함
					mListFragment.refresh(mDataRenderer.getList());
					stopProgress();
					break;

				case PaoPao.MSG.TASK_START :
					// 데이터 요청을 시작 함
					startProgress();
					break;

				case PaoPao.MSG.TASK_DATANOTFOUND :
					// 데이터 없음
					mListFragment.clear();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_not_found), Toast.LENGTH_LONG).show();

					stopProgress();
					break;
			}
		}
	};
}
