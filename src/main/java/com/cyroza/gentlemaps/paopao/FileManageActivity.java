/*
 * Lists the voice recordings left in the reply temporary directory and lets the user delete one or
 * open it in a VoiceReplyManager upload dialog. FileTask reads the directory on a background
 * thread and looks up each file's spot name in the local database. On the UI thread it swaps the
 * result into mList, which ReplyFileAdapter reads from. A successful delete, or a
 * recording-deleted callback from the manager, starts a new FileTask to rebuild the list. One
 * VoiceReplyManager is held at a time: it is released before a new one is made, and again in
 * onDestroy.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyroza.gentlemaps.paopao.data.ReplyItem;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;
import com.cyroza.gentlemaps.paopao.util.VoiceRecorder;
import com.cyroza.gentlemaps.paopao.util.VoiceReplyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManageActivity extends BaseActivity {
	private ListView mListView					= null;
	private List<ReplyItem> mList 				= null;
	private VoiceReplyManager mReplyManager 	= null;
	private BaseAdapter mAdapter				= null;

	/**
	 * Formats the epoch-millisecond timestamp taken from each file name for the date column.
	 */
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filemanage);
		mListView = (ListView) findViewById(R.id.list);

		setActionBar(false, R.layout.header_custom, R.string.menu_filemanage);
		new FileTask().execute();
	}

	@Override
	protected void onDestroy() {
		if(mReplyManager != null) {
            mReplyManager.release();
            mReplyManager = null;
        }

        super.onDestroy();
	}

	// 임시디렉토리에 파일을 읽어온다.
	private class FileTask extends AsyncTask<Void, Void, Void> {
		// Built in the background and handed to the adapter on the UI thread.
		private List<ReplyItem> mFiles = mList;

		@Override
		protected void onPreExecute() {
            startProgress();
		}

		@Override
		protected Void doInBackground(Void... params){
			getFileList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 	{
			// Data bind
            if(isDestroyed) {
                return;
            }
            // The task can finish after the activity is gone, hence the check above. mFiles starts
            // as mList, so if getFileList fails before building a new list, the previous list is
            // kept. Publishing only here, on the UI thread, means the adapter only sees a
            // completed list.
            mList = mFiles;

            // The adapter reads mList directly, so later loads only need to notify it.
            if(mAdapter == null) {
                mAdapter = new ReplyFileAdapter();
                mListView.setAdapter(mAdapter);
            }
            else {
                mAdapter.notifyDataSetChanged();
            }

			// An empty directory, or one where every file was skipped, gives an empty list and a
			// toast.
			if(mList.size() == 0) {
				Context context = getApplicationContext();
				Resources res = getResources();
				Toast.makeText(context, res.getString(R.string.data_not_found), Toast.LENGTH_LONG).show();
			}

            stopProgress();
		}

        private void getFileList() {

            DBAdapter dbAdapter = null;

            try {
                dbAdapter = new DBAdapter(getApplicationContext());
                dbAdapter.open();

                String query = "";
                Cursor cursor = null;

                String spot_name = "";
                String spot_no = "";

                String lang = getLanguage();

                // 임시 디렉토리 파일 리스트를 읽는다.
                String path = VoiceRecorder.getReplyTempPath(getApplicationContext());
                File dir = new File(path);
                // If listFiles returns null because the directory is missing or unreadable, the
                // loop below throws, and the outer catch leaves mFiles as it was.
                File f[] = dir.listFiles();

                mFiles = new ArrayList<ReplyItem>();

                for(File file : f) {
                    String file_name = file.getName();
                    ReplyItem item = new ReplyItem();

                    try {
                        // Names are expected as "<spot_no>_<millis>.mp3". For
                        // "123_1400000000000.mp3", spot_no is "123" and the text between "_" and
                        // ".mp3" is parsed as a long. A name without "_" or ".mp3", or with a
                        // non-numeric middle, throws, and the inner catch skips only that file.
                        spot_no = file_name.substring(0, file_name.indexOf("_"));
                        item.spot_no = spot_no;

                        query = "select d.spot_name "
                                + " from spot_prof p, spot_detail d"
                                + " where p.spot_no = d.spot_no "
                                + " and d.lang = ? "
                                + " and p.spot_no = ? ";

                        // Looks up the spot name in the current language; when no row matches,
                        // item.spot_name is not set here and the file is still listed.
                        cursor = dbAdapter.query(query, new String[]{lang, spot_no});

                        if(cursor.moveToNext()) {
                            spot_name = cursor.getString(0);
                            item.spot_name = spot_name;
                        }

                        dbAdapter.closeCursor(cursor);

                        // The full path is stored so delete and playback can open the file
                        // directly.
                        item.file_name = file.getPath();

                        String str = file_name.substring(file_name.indexOf("_") + 1, file_name.indexOf(".mp3"));
                        item.datetime = sf.format(new Date(Long.parseLong(str)));

                        mFiles.add(item);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                if(dbAdapter != null) {
                    dbAdapter.close();
                }
            }
        }
	}

	// list view binder
	private class ReplyFileAdapter extends BaseAdapter {
		private ReplyItem item;
	
		public ReplyFileAdapter() {}
	
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mList == null) {
				return null;
			}
			
			item = mList.get(position);
			ReplyFileItemHolder holder = ReplyFileItemHolder.get(convertView, parent);	

			holder.textView_spotName.setText(item.spot_name);
			holder.textView_date.setText(item.datetime);

			// Row data goes into view tags so the click listeners read whatever the view currently
			// shows, because a recycled row view is rebound to other positions.
			holder.btn_delete.setTag(R.id.item_01, item.spot_no);
			holder.btn_delete.setTag(R.id.item_02, item.file_name);
			holder.root.setTag(R.id.item_01, item.spot_no);
			holder.root.setTag(R.id.item_02, item.file_name);
			holder.root.setTag(R.id.item_03, item.spot_name);

			holder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String file_name = v.getTag(R.id.item_02).toString();

					PopupConfirmDialog dialog = new PopupConfirmDialog(FileManageActivity.this, 0, R.string.alert_msg_you_want_delete) {
						@Override
						public void onDismiss(DialogInterface arg0) { }	
	
						@Override
						public void ok() {
							dismiss();
							// The list is reloaded only when the file was actually deleted; a
							// failed delete leaves the list unchanged.
							if(deleteRecording(file_name)) {
								new FileTask().execute();
							}
						}
	
						@Override
						public void cancel() { }
					};
	
					dialog.show();		
				}
			});

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String spot_no = v.getTag(R.id.item_01).toString();
					String file_name = v.getTag(R.id.item_02).toString();
					String spot_name = v.getTag(R.id.item_03).toString();

					SpotItem item = new SpotItem();
					item.spot_no = spot_no;
					item.spot_name = spot_name;

					// Only spot_no and spot_name are set on the item. The manager is kept in
					// mReplyManager so onDestroy, or the next row's dialog, can release it.
					if(mReplyManager != null) {
						mReplyManager.release();
					}
					mReplyManager = new VoiceReplyManager(FileManageActivity.this, item);
					mReplyManager.setListener(new VoiceReplyManager.OnReplyManagerListener() {
						@Override
						public void onSendSNS(String replyNo) {}
	
						@Override
						public void onData() {}
	
						@Override
						public void onRecordingDeleted() {
							// A recording deleted from inside the upload dialog triggers a fresh
							// directory scan.
							new FileTask().execute();
						}

						@Override
						public void onTimeout() {}
					});

					// The recorder is pointed at the chosen file before the upload dialog opens.
					mReplyManager.getRecorder().setFile(file_name);
					mReplyManager.openUploadDialog();
				}
			});

			return holder.root;
		}
	}

	// 녹음 파일을 삭제 한다.
	public boolean deleteRecording(String fileName) {
		// Returns File.delete's result, which is false when the file is missing or could not be
		// removed.
		File file = new File(fileName);
		return file.delete();
	}
}
