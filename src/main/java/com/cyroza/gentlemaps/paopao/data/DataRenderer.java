/*
 * Runs each spot query on a fresh thread and hands the result back only through mList and handler
 * messages. getData numbers every request under the object lock. A worker publishes only when its
 * number is still the latest and close hasn't run, so only the newest load reaches the screen.
 * load builds one SQL string from fixed fragments plus arguments, turns each row into a SpotItem,
 * measures its distance and drops rows beyond the distance filter.
 */
package com.cyroza.gentlemaps.paopao.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.db.DBColumns;
import com.cyroza.gentlemaps.paopao.db.DBSql;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the spot list of the current language on a worker thread: the saved filters and keyword
 * (or only the bookmarks), each spot's distance from the position, nearest first. The handler
 * gets TASK_START, then TASK_COMPLETE with the list in getList() or TASK_DATANOTFOUND.
 */
public class DataRenderer {
	private static final String TAG = "DataRenderer";

	/**
	 * Meters of the distance filter, by the index FilterActivity saves in FILTER_02; the labels of
	 * R.array.filter_array_distance are in this order. 0 is no limit.
	 */
	private static final int[] FILTER_DISTANCE_METERS = {0, 500, 1000, 3000, 5000};

	private final Context mContext;
	private final Handler mHandler;
	/**
	 * Replaced whole, never changed in place, and volatile, so the UI thread reading getList sees
	 * a finished list; callers get this very instance.
	 */
	private volatile List<SpotItem> mList = new ArrayList<SpotItem>();
	private volatile boolean mClosed = false;
	/**
	 * Guarded by the object lock. For example, calls 1 and 2 start and call 1 ends after call 2
	 * began; 1 != 2, so call 1's result is dropped.
	 */
	private int mRequestCount = 0;

	public DataRenderer(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
	}

	public List<SpotItem> getList() {
		return mList;
	}

	/**
	 * Starts a load. A later call supersedes a load still running, whose result is dropped; after
	 * close nothing starts.
	 * @param bookmarksOnly only bookmarked spots, without the filters and keyword
	 * @param location position to measure from; null takes the last saved one
	 */
	public void getData(final boolean bookmarksOnly, final Location location) {
		final int request;
		synchronized (this) {
			if (mClosed) {
				return;
			}
			request = ++mRequestCount;
		}
		// Sent for every accepted call, so a superseded call gets a start message but no ending
		// message.
		mHandler.sendEmptyMessage(PaoPao.MSG.TASK_START);

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<SpotItem> list = null;
				// Any failure in load, for example a database file that can't be opened, ends as a
				// null list and so as TASK_DATANOTFOUND.
				try {
					list = load(bookmarksOnly, location);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The check and the send share the lock with close, so once close returns no
				// worker sends anything.
				synchronized (DataRenderer.this) {
					if (mClosed || request != mRequestCount) {
						return;
					}
					if (list == null || list.isEmpty()) {
						// An empty result also replaces mList, so getList never keeps showing the
						// previous load.
						mList = new ArrayList<SpotItem>();
						mHandler.sendEmptyMessage(PaoPao.MSG.TASK_DATANOTFOUND);
					} else {
						mList = list;
						mHandler.sendEmptyMessage(PaoPao.MSG.TASK_COMPLETE);
					}
				}
			}
		}).start();
	}

	/**
	 * No more messages are sent after this.
	 */
	public void close() {
		synchronized (this) {
			mClosed = true;
		}
	}

	private List<SpotItem> load(boolean bookmarksOnly, Location location) {
		SharedPreferences prefs = Utils.getSharedPreference(mContext);
		String lang = Utils.getLanguage(mContext, prefs);

		double latitude;
		double longitude;
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		} else {
			// Without a position, the last saved coordinates are used, read as floats with 0 as
			// the default.
			latitude = prefs.getFloat(PaoPao.PREF.LAST_LATITUDE, 0);
			longitude = prefs.getFloat(PaoPao.PREF.LAST_LONGITUDE, 0);
		}
		// 0 in either coordinate means no position yet: no distances, no distance filter.
		boolean hasPosition = latitude != 0 && longitude != 0;

		// The row of the spot now playing shows its button playing.
		String playingSpotNo = null;
		// Only a player that is playing and has voice data gives a spot number; otherwise every
		// row gets STOP.
		if (VoicePlayerManager.mVoicePlayer != null && VoicePlayerManager.mVoicePlayer.isPlaying()
				&& VoicePlayerManager.mVoicePlayer.getVoiceData() != null) {
			playingSpotNo = VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo();
		}

		List<SpotItem> list = new ArrayList<SpotItem>();
		DBAdapter db = null;
		Cursor cursor = null;
		try {
			db = new DBAdapter(mContext);
			db.open();

			// Fragments are appended in a fixed order, and each adds its argument in that same
			// order, so placeholders and args line up; the language is always the first argument.
			StringBuilder sql = new StringBuilder(DBSql.SQL_SPOT_LIST);
			List<String> args = new ArrayList<String>();
			args.add(lang);
			int maxDistance = 0;

			if (bookmarksOnly) {
				// Bookmark mode uses none of the saved filters, the keyword or the distance limit.
				sql.append(DBSql.SQL_SPOT_LIST_BOOKMARK_IND);
				args.add(PaoPao.BOOKMARK_IND.Y);
			} else {
				// Index 0, or an index past the category rows, gives null and no category filter.
				String cate01Code = getCategoryCode(db, lang, prefs.getInt(PaoPao.PREF.FILTER_01, 0));
				if (cate01Code != null) {
					sql.append(DBSql.SQL_SPOT_LIST_FILTER_01);
					args.add(cate01Code);
				}
				// This fragment takes no argument.
				if (prefs.getInt(PaoPao.PREF.FILTER_03, 0) > 0) {
					sql.append(DBSql.SQL_SPOT_LIST_FILTER_03);
				}
				String spotNo = prefs.getString(PaoPao.PREF.FILTER_SPOT_NO, null);
				if (spotNo != null) {
					sql.append(DBSql.SQL_SPOT_LIST_SOPT_NO);
					args.add(spotNo);
				}
				String spotName = prefs.getString(PaoPao.PREF.FILTER_SPOT_NAME, null);
				if (spotName != null) {
					sql.append(DBSql.SQL_SPOT_LIST_SOPT_NAME);
					// The keyword gets % on both sides; for example, gate becomes %gate%.
					args.add("%" + spotName + "%");
				}
				int filter02 = prefs.getInt(PaoPao.PREF.FILTER_02, 0);
				// For example, index 2 means 1000 meters; 0 or an index outside the table leaves
				// no limit.
				if (filter02 > 0 && filter02 < FILTER_DISTANCE_METERS.length) {
					maxDistance = FILTER_DISTANCE_METERS[filter02];
				}
			}

			cursor = db.query(sql.toString(), args.toArray(new String[args.size()]));
			// Reused for every row; distanceBetween writes the distance in meters into results[0].
			float[] results = new float[1];
			while (cursor.moveToNext()) {
				SpotItem item = toSpotItem(cursor);
				item.isPlaying = item.spot_no.equals(playingSpotNo) ? PaoPao.PLAY_TYPE.PLAY : PaoPao.PLAY_TYPE.STOP;
				if (hasPosition) {
					Location.distanceBetween(latitude, longitude, item.gps_la, item.gps_lo, results);
					item.distance = results[0];
					// The limit applies only with a position, since without one no distance is
					// measured.
					if (maxDistance > 0 && item.distance > maxDistance) {
						continue;
					}
				}
				list.add(item);
			}
		} finally {
			// The cursor and the database are closed even when the query throws; the exception
			// then reaches getData's catch.
			if (db != null) {
				db.closeCursor(cursor);
				db.close();
			}
		}

		// Sorts nearest first; Collections.sort is stable, so equal distances keep the query's
		// order.
		Collections.sort(list, new Comparator<SpotItem>() {
			@Override
			public int compare(SpotItem a, SpotItem b) {
				return Float.compare(a.distance, b.distance);
			}
		});
		Log.d(TAG, "spots:" + list.size());
		return list;
	}

	/**
	 * The category of the filter index: 0 is all (null), i is row i-1 of the category list as the
	 * filter screen shows it.
	 */
	private String getCategoryCode(DBAdapter db, String lang, int index) {
		// For example, index 3 takes the third row (position 2); an index past the last row leaves
		// moveToPosition false, and null is returned.
		if (index <= 0) {
			return null;
		}
		String code = null;
		Cursor cursor = db.query(DBSql.SQL_CATE01, new String[] {lang});
		if (cursor.moveToPosition(index - 1)) {
			code = cursor.getString(0);
		}
		db.closeCursor(cursor);
		return code;
	}

	private SpotItem toSpotItem(Cursor cursor) {
		SpotItem item = new SpotItem();
		// getColumnIndexOrThrow throws when the query lacks a column, which ends the whole load as
		// not found.
		item._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		item.spot_no = getString(cursor, DBColumns.SPOT_NO);
		item.map_no = getString(cursor, DBColumns.MAP_NO);
		item.map_locate = getString(cursor, "map_locate");
		item.map_type = getString(cursor, DBColumns.MAP_TYPE);
		item.map_code = getString(cursor, DBColumns.MAP_CODE);
		item.icon_code = getString(cursor, DBColumns.ICON_CODE);
		item.gps_la = cursor.getDouble(cursor.getColumnIndexOrThrow(DBColumns.GPS_LA));
		item.gps_lo = cursor.getDouble(cursor.getColumnIndexOrThrow(DBColumns.GPS_LO));
		item.type = getString(cursor, DBColumns.TYPE);
		item.last_playtime = getString(cursor, DBColumns.LAST_PLAYTIME);
		item.cate01_code = getString(cursor, DBColumns.CATE01_CODE);
		item.cate02_code = getString(cursor, DBColumns.CATE02_CODE);
		item.spot_name = getString(cursor, DBColumns.SPOT_NAME);
		item.storytelling = getString(cursor, "storytelling");
		item.cate01_name = getString(cursor, DBColumns.CATE01_NAME);
		item.cate02_name = getString(cursor, DBColumns.CATE02_NAME);
		item.bookmark_ind = getString(cursor, DBColumns.BOOKMARK_IND);
		return item;
	}

	private String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
