/*
 * Makes sure a local SQLite database exists and replaces it when the server offers a newer one.
 * checkDB copies the bundled asset database when the folder is empty, then asks the server on a
 * background thread using the current file name. A response posts a handler message that starts
 * dbTask, which downloads the new file, carries per-spot user fields over, deletes the old
 * database and records the new name under DATABASE_NAME. The current name lives in mDatabaseName
 * and in that preference, and the response reaches the task through a shared field. The listener
 * gets -1 when no response came or the whole upgrade succeeded, and 0 on failure or with no
 * network.
 */
package com.cyroza.gentlemaps.paopao.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyroza.gentlemaps.paopao.ui.ProgressListener;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.PaoPaoException;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public class DBVersionManager {
	private static final String TAG = "DBVersionManager";
	private String mDatabaseName = "";
	private String mNewDatabaseName = null;
	private ProgressListener mListener = null;
	private HttpPaoPaoClient mClient;
	private HttpResponse response = null;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private final Context mContext;

	
	/**
	 * This Handler is built without a looper, so it runs on the thread that created this object,
	 * and it locks the same monitor as checkDB before starting the task.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (DBVersionManager.this) {
				new dbTask().execute();
			}
		};
	};

	/**
	 * Keeps one preferences editor, which copyDB and deleteOldDB reuse to store DATABASE_NAME.
	 */
	public DBVersionManager(Context context) {
		this.mContext = context;
		mClient = new HttpPaoPaoClient(mContext);
		mPrefs = Utils.getSharedPreference(mContext);
		mEditor = mPrefs.edit();
	}

	/**
	 * With a name it returns that database's file path, not its folder; with no name it returns
	 * the databases folder, taken as the parent of a placeholder name's path.
	 */
	private File getDatabaseDirectory(String... names) {
		File result = null;
		if (names != null && names.length != 0) {
			result = new File(mContext.getDatabasePath(names[0]).getPath());
		} else {
			result = new File(mContext.getDatabasePath("dummy").getParentFile().getPath());
		}
		return result;
	}

	/**
	 * The database counts as present when its folder holds any file at all. The current name is
	 * then restored from preferences without checking that the named file exists.
	 */
	public boolean existDB() {
		boolean result = false;
		File databaseDirectory = getDatabaseDirectory();
		if (databaseDirectory.exists()) {
			File[] listFiles = databaseDirectory.listFiles();
			if (listFiles != null && listFiles.length != 0) {
				mDatabaseName = mPrefs.getString("DATABASE_NAME", "");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Installs the first file listed under the asset folder db as the current database,
	 * overwriting any file of the same name in 1024-byte chunks.
	 */
	public void copyDB() {
		Log.d(TAG, "DB copy to Databases folder");
		AssetManager am = mContext.getAssets();
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			mDatabaseName = am.list("db")[0];
			is = am.open("db/" + mDatabaseName);
			bis = new BufferedInputStream(is);
			File databaseDirectory = mContext.getDatabasePath(mDatabaseName).getParentFile();
			if (!databaseDirectory.exists()) {
				databaseDirectory.mkdir();
			}
			File databaseFile = mContext.getDatabasePath(mDatabaseName);
			if (databaseFile.exists()) {
				databaseFile.delete();
				databaseFile.createNewFile();
			}
			fos = new FileOutputStream(databaseFile);
			bos = new BufferedOutputStream(fos);
			byte[] b = new byte[1024];
			int c = 0;
			try {
				while ((c = bis.read(b, 0, 1024)) != -1) {
					bos.write(b, 0, c);
				}
				// The name is stored only after the copy is flushed, so a failed copy leaves the
				// previous preference value in place.
				bos.flush();
				//設定資料庫名稱
				mEditor.putString("DATABASE_NAME", mDatabaseName);
				mEditor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Buffered wrappers close before the streams under them, and close errors are ignored
			// so that every stream still gets closed.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ex1) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex2) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ex3) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex4) {
				}
			}
		}
	}

	/**
	 * Returns true on every path, and the result of the remote check arrives later through the
	 * listener.
	 */
	public synchronized boolean checkDB() {
		if (!this.existDB()) {
			this.copyDB();
		}
		Log.d(TAG, "dbname:" + mDatabaseName);
		
			if (Utils.isNetworkAvailable(mContext)) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// The network call runs off the calling thread, and its result stays
							// in the response field for dbTask to read.
							response = mClient.versionCheck(mDatabaseName);
							if (response == null) {
								if (mListener != null) {
									mListener.onProgressComplete(-1, 0);
								}
							} else {
								// Hands off to mHandler after 100 ms instead of starting dbTask on
								// this worker thread.
								mHandler.sendEmptyMessageDelayed(0, 100);
							}
						} catch (ConnectException e) {
							e.printStackTrace();
							if (mListener != null) {
								mListener.onProgressComplete(0, 0);
							}
						} catch (PaoPaoException e) {
							e.printStackTrace();
							if (mListener != null) {
								mListener.onProgressComplete(0, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (mListener != null) {
								mListener.onProgressComplete(0, 0);
							}
						}
					}
				}).start();
			} else {
				if (mListener != null) {
					mListener.onProgressComplete(0, 0);
				}
			}
		return true;
	}

	public void setListener(ProgressListener listener) {
		mListener = listener;
	}

	/**
	 * Runs the upgrade steps on a background thread, calls the listener before and after, and
	 * passes download progress to it as a percentage.
	 */
	private class dbTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			if (mListener != null) {
				mListener.onPreExecute(100);
			}
		}

		@Override
		protected Integer doInBackground(Void... aVoid) {
			// && short-circuits, so the old database is deleted only after the download and the
			// field copy both succeed. -1 reports success, and 0 reports that any step failed.
			if (downloadDBFile(response) && upgradeDB() && deleteOldDB()) {
				return -1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mListener != null && values != null) {
				mListener.onProgressUpdate(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mListener != null) {
				mListener.onProgressComplete(result, 0);
			}
		}

		private boolean downloadDBFile(HttpResponse response) {
			boolean result = false;
			InputStream is = null;
			BufferedInputStream bis = null;
			OutputStream os = null;
			try {
				//db檔名
				Header contentDisposition = response.getFirstHeader("Content-Disposition");
				// break leaves only the inner loop, so a filename parameter in a later header
				// element replaces an earlier one.
				for (HeaderElement he : contentDisposition.getElements()) {
					for (NameValuePair nvp : he.getParameters()) {
						if (nvp.getName().equals("filename")) {
							mNewDatabaseName = nvp.getValue();
							break;
						}
					}
				}
				// The name is checked before any file is created, so an unusable name ends the
				// download with false.
				if (!isPlainFileName(mNewDatabaseName)) {
					throw new IOException("Invalid database file name: " + mNewDatabaseName);
				}
				// 取得檔案大小
				Header contentLength = response.getFirstHeader("Content-Length");
				long fileSize = Long.parseLong(contentLength.getValue());
				Log.d(TAG,"fileName:" + mNewDatabaseName + ",fileSize : " + fileSize);
				//建立檔案
				File file = mContext.getDatabasePath(mNewDatabaseName);
				Log.d(TAG,"db::path=[" + file.getPath() + "],exists=" + file.exists());
				if (file.exists()) {
					file.delete();
					file.createNewFile();
				}
				os = new BufferedOutputStream(new FileOutputStream(file));
				int total = 0;
				int buffersize = 2 * 1024;
				byte[] buffer = new byte[buffersize];
				int len = 0;
				int percent = 0;
				is = response.getEntity().getContent();
				bis = new BufferedInputStream(is, buffersize);
				while (!Thread.currentThread().isInterrupted() && (len = bis.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					total += len;
					// Long arithmetic keeps total * 100 from overflowing int; for example, 524288
					// of 2097152 bytes gives 25.
					percent = (int) (total * 100L / fileSize);
					publishProgress(percent);
				}
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
			return result;
		}

		/**
		 * Accepts only a single path component that is not null or empty, not . or .., and
		 * contains no slash, backslash, platform separator or NUL.
		 */
		private boolean isPlainFileName(String name) {
			return name != null && name.length() != 0 && !name.equals(".") && !name.equals("..")
					&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
					&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
		}

		/**
		 * Copies type, bookmark_ind and last_playtime of each spot from the old database into the
		 * row with the same spot_no in the new one, all in one transaction, so the new file keeps
		 * what the user set. Spots missing from the new file update no row.
		 */
		private boolean upgradeDB() {
			boolean result = false;
			DBAdapter db = null;
			DBAdapter oldDb = null;
			Cursor cursor = null;
			try {
				Log.d(TAG,
						"new DATABASE NAME:" + mNewDatabaseName + ",old DATABASE NAME:" + mDatabaseName);
				db = new DBAdapter(mContext);
				db.open(mNewDatabaseName, true);
				oldDb = new DBAdapter(mContext);
				oldDb.open(mDatabaseName, false);
				cursor = oldDb.query(DBSql.SQL_UPGRADE_SPOT_PROF_SELECT);
				if (cursor.getCount() > 0) {
					try {
						db.beginTransaction();
						SQLiteStatement statement = db.compileStatement(DBSql.SQL_UPGRADE_SPOT_PROF_UPDATE);
						String type;
						String bookmarkInd;
						String lastPlaytime;
						while (cursor.moveToNext()) {
							type = cursor.getString(1);
							bookmarkInd = cursor.getString(2);
							lastPlaytime = cursor.getString(3);

							statement.bindString(1, type);
							statement.bindString(2, bookmarkInd);
							statement.bindString(3, lastPlaytime);
							statement.bindLong(4, cursor.getLong(0));
							statement.execute();
						}
						db.setTransactionSuccessful();
					} catch (Exception e) {
						// Rethrowing skips setTransactionSuccessful, so the partial updates are
						// not marked successful. The outer catch then turns the error into a false
						// result.
						throw e;
					} finally {
						db.endTransaction();
						oldDb.closeCursor(cursor);
					}
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
				if (oldDb != null) {
					oldDb.closeCursor(cursor);
					oldDb.close();
				}
			}
			return result;
		}

		/**
		 * The old database is deleted before mDatabaseName and the stored preference switch to the
		 * new file, so the name changes only when the deletion did not throw.
		 */
		private boolean deleteOldDB() {
			boolean result = false;
			try {
				mContext.deleteDatabase(getDatabaseDirectory(mDatabaseName).getPath());
				mDatabaseName = mNewDatabaseName;
				mEditor.putString("DATABASE_NAME", mDatabaseName);
				mEditor.commit();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
