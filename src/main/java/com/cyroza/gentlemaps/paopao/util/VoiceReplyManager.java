/*
 * Manages the voice replies attached to one spot: it fetches the reply list from the server into a
 * list adapter, plays a reply after downloading it when it is not on disk, deletes the user's own
 * replies, and drives recording upload through a popup dialog. Network work runs on short-lived
 * background threads that post a message code, and any result, to mHandler, which applies it on
 * the handler's thread. mList, mAdapter, mClient and mSnsInfo are shared between these paths, and
 * mClient and mAdapter are created on first use. Recorder callbacks from _VoiceRecorder also go
 * through mHandler, and outcomes reach the caller through OnReplyManagerListener.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyroza.gentlemaps.paopao.LoginActivity;
import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.ReplyItemHolder;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.ReplyItem;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;
import com.cyroza.gentlemaps.paopao.ui.PopupUploadDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public class VoiceReplyManager {
	private static final String TAG = "VoiceReplyManager";
	private Context mContext = null;
	
	/**
	 * Message codes for mHandler; worker threads and recorder callbacks send these, and
	 * handleMessage switches on them.
	 */
	private static final int START = 0;
	private static final int START_PLAYING = 1;
	private static final int TIMEOUT = 2;
	private static final int ERROR = 3;
	private static final int UPLOADED = 4;
	private static final int REFRESH = 5;
	private static final int OPEN_DIALOG= 6;
	private static final int DELETED = 7;
	private static final int EXCEPTION = 8;
	private static final int SNS_ERROR = 9;
	private static final int RECORD_DELETED = 10;
	
	private PopupUploadDialog mUploadDialog;
	private BaseAdapter mAdapter = null;
	private HttpPaoPaoClient mClient = null;
	private List<ReplyItem> mList = null;
	private SpotItem mSpotItem = null;
	private _VoiceRecorder mRecorder = null;
	/**
	 * Login info read from SNSTask on each list fetch; getView compares element 0 with a reply's
	 * sns_type and element 1 with its user_id to decide whether the delete button shows, and null
	 * hides every delete button.
	 */
	private String[] mSnsInfo = null;
	
	/**
	 * 이벤트를 수신하기 위한 Listener.
	 *
	 */
	public interface OnReplyManagerListener {
		public void onTimeout();
		public void onRecordingDeleted();
		public void onSendSNS(String reply_no);
		public void onData();
	}
	
	/**
	 * Optional; every use in mHandler checks it for null first.
	 */
	private OnReplyManagerListener mListener;
	public void setListener(OnReplyManagerListener listener) {
		mListener = listener;
	}
	
	public VoiceReplyManager(Context context, SpotItem spotItem) {
		mContext = context;
		mSpotItem = spotItem;
		// The recorder lives as long as the manager, and its callbacks post into mHandler;
		// release() frees it.
		mRecorder = new _VoiceRecorder(mContext);
	}
	
	/**
	 * 예외에 대한 처리
	 * @param e
	 */
	private void handleException(Exception e) {
		Message msg = new Message();
		msg.what = EXCEPTION;
		if (e instanceof ConnectException) {
			msg.obj = mContext.getString(R.string.wor_msg_no_internet_connection);
		} else {
			msg.obj = e.getMessage() != null ? e.getMessage() : mContext.getString(R.string.err_msg_unexpected_problem);
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * this.getReplyList()를 호출한다. clear가 true이면 mList와 목록 화면을 비운다.
	 */
	public void getReplyList(boolean clear) {
		// Clearing notifies the adapter first, so the screen empties before the new fetch
		// completes; the null list view passed below means no adapter is attached on this path.
		if (clear) {
			if (mList != null) {
				mList.clear();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		getReplyList((ListView)null);
	}
	
	/**
	 * 오디오가이드의 음성메시지 목록을 조회하여 listView에 보여준다.
	 * mAdapter가 null이면 초기화하며, listView가 null이 아니면 adapter를 listView에 추가한다.
	 * 본 메서드가 호출될때마다 목록을 새로 조회한다.
	 * @param listView
	 */
	public void getReplyList(ListView listView) {
		mHandler.sendEmptyMessage(START);
		// Re-read on every fetch so delete-button visibility in getView follows the current login.
		mSnsInfo = SNSTask.getSNSInfo(mContext);
		
		if (mClient == null) {
			mClient = new HttpPaoPaoClient(mContext.getApplicationContext());
        }
        // The adapter is made only once, so only the list view given on the call that creates it
        // gets bound; list views passed later are ignored.
        if (mAdapter == null) {
		    mAdapter = new ReplyAdapter();
		    if (listView != null) {
		        listView.setAdapter(mAdapter);
		    }
		}
		// The fetched list goes to mHandler as a REFRESH message instead of being assigned here,
		// so mList is replaced only on the handler's thread, where the adapter reads it.
		Thread thread = new Thread(new Runnable() {
			
			List<ReplyItem> list = null;
			
			@Override
			public void run() {
				try {
					list = mClient.replyList(mSpotItem.spot_no);
					Message msg = new Message();
					msg.what = REFRESH;
					msg.obj = list;
					mHandler.sendMessage(msg);
				} catch (ConnectException e) {
					e.printStackTrace();
					handleException(e);
				} catch (PaoPaoException e) {
					e.printStackTrace();
					handleException(e);
				} catch (Exception e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		});
		
		// The calling thread waits 100 ms before the fetch thread starts; an interrupt only cuts
		// the wait short.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread.start();
		
	}
	
	/**
	 * 음성 메시지를 재생한다.
	 * 파일이 이미 존재하면 바로 재생하고, 없으면 서버에서 다운로드한 후 재생한다.
	 * @param v
	 */
	private void playVoiceReply(final View v) {
		// Both paths end with START_PLAYING carrying the button, so playback starts on the handler
		// thread with that button as the view the recorder selects and unselects.
		mHandler.sendEmptyMessage(START);
		
		if (mClient == null) {
			mClient = new HttpPaoPaoClient(mContext.getApplicationContext());
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// getView stored the reply number in the button's tag under R.id.item_01.
				String reply_no = v.getTag(R.id.item_01).toString();
				try {
					if (VoiceRecorder.exists(mContext.getApplicationContext(), reply_no)) {
						// 이미 존재하는 파일이므로 파일명만 설정한다.
						mRecorder.setFileName(reply_no);
						Message msg = new Message();
						msg.what = START_PLAYING;
						msg.obj = v;
						mHandler.sendMessage(msg);
					} else {
						HttpResponse response = mClient.downloadReply(reply_no);
						// A null response ends the thread with no message, so nothing plays and no
						// toast appears.
						if (response != null &&	downloadReplyFile(response)) {
							mRecorder.setFileName(reply_no);
							
							Message msg = new Message();
							msg.what = START_PLAYING;
							msg.obj = v;
							mHandler.sendMessage(msg);
						}
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					handleException(e);
				} catch (PaoPaoException e) {
					e.printStackTrace();
					handleException(e);
				} catch (Exception e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		}).start();
	}
	
	/**
	 * 서버에서 음성메시지 파일을 다운로드한다.
	 * @param response
	 * @return
	 * @throws Exception
	 */
    private boolean downloadReplyFile(HttpResponse response) throws Exception
    {
    	// Saves the response body under the name taken from the Content-Disposition filename
    	// parameter; it only ever returns true, and every failure is thrown instead.
    	InputStream input = null;
    	OutputStream output = null;
	    String fileName = "";
	    File file = null;
	    try
	    {
	    	// get filename from response
    		HeaderElement[] he = response.getFirstHeader("Content-Disposition").getElements();
    		for (HeaderElement element : he) {
    			
    			NameValuePair[] np = element.getParameters();
				for (NameValuePair nameValuePair : np) {
					if (nameValuePair.getName().equals("filename")) {
						fileName = baseName(nameValuePair.getValue());
						break;
					}
				}
    		}
    		// baseName has already removed separators, so these two are the only names left that
    		// could point at a directory.
    		if (fileName.equals(".") || fileName.equals("..")) {
    			throw new IOException("Invalid file name: " + fileName);
    		}
	    	
            file = VoiceRecorder.getFileStreamPath(mContext.getApplicationContext(), fileName);
            File dir = file.getParentFile();
			// mkdir creates one level only and its result is not checked; a failure surfaces as an
			// exception from FileOutputStream, which the catch below turns into a delete and
			// rethrow.
			if (!dir.exists())
			{
				dir.mkdir();
			}
			if (file.exists())
			{
				file.delete();
			    file.createNewFile();
			}
			output = new BufferedOutputStream(new FileOutputStream(file));
        	byte data[] = new byte[PaoPao.DOWN_BUFFER_SIZE];
            int count;
            input = new BufferedInputStream(response.getEntity().getContent(), PaoPao.DOWN_BUFFER_SIZE);
            // Checking the interrupt flag lets an interrupted worker stop copying between buffer
            // reads.
            while (!Thread.currentThread().isInterrupted() 
            		&& ((count = input.read(data)) != -1)) {
                output.write(data, 0, count);
            }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	// A partial file would later count as the whole reply and be played.
	    	if (file != null) {
	    		file.delete();
	    	}
	    	throw e;
	    } finally {
	    	// Streams are closed on every path, and close failures are swallowed so they can't
	    	// replace the exception being thrown.
	    	if (input != null) {
	    		try { input.close(); } catch (IOException e) {}
	    	}
	    	if (output != null) {
	    		try { output.close(); } catch (IOException e) {}
	    	}
		}
	    return true;
   	    
    }

    /**
     * 경로 정보를 제외한 파일명만 반환한다.
     * @param name
     * @return
     */
    private static String baseName(String name) {
    	// Keeps the part after the last slash of either kind: for "a/b\c", lastIndexOf gives 1 and
    	// 3, the max is 3, and "c" is returned; a name with no slash comes back unchanged.
    	if (name == null) {
    		return "";
    	}
    	int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    	return idx >= 0 ? name.substring(idx + 1) : name;
    }
    
    /**
     * 음성메시지 파일을 삭제한다.
     * @param reply_no
     */
    private void deleteReplyFile(final String reply_no) {
    	// Deletes the reply on the server, not a local file; with no login info, SNS_ERROR makes
    	// the handler offer the login screen instead of calling the server, and success posts
    	// DELETED, which refetches the list.
    	mHandler.sendEmptyMessage(START);
    	
		if (mClient == null) {
			mClient = new HttpPaoPaoClient(mContext.getApplicationContext());
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String[] snsInfo = SNSTask.getSNSInfo(mContext);

					if (snsInfo == null) {
						mHandler.sendEmptyMessage(SNS_ERROR);

					} else {
						mClient.deleteReply(mSpotItem.spot_no, reply_no, snsInfo);
						mHandler.sendEmptyMessage(DELETED);
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					handleException(e);
				} catch (PaoPaoException e) {
					e.printStackTrace();
					handleException(e);
				} catch (Exception e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		}).start();    	
    	
    }

    /**
     * 녹음기 객체를 반환.
     * @return
     */
	public VoiceRecorder getRecorder() {
		return mRecorder;
	}
	
	/**
	 * 녹음기 자원을 해제한다.
	 */
	public void release() {
		if (mRecorder != null) {
			mRecorder.release();
		}
	}
	
	/**
	 * 업로드 다이얼로그를 호출한다.
	 */
	public void openUploadDialog() {
		// Posting instead of showing directly lets callers on any thread open the dialog, since
		// the handler shows it.
		mHandler.sendEmptyMessage(OPEN_DIALOG);
	}
    
	/**
	 * 수신된 음성메시지를 출력한다.
	 *
	 */
    private class ReplyAdapter extends BaseAdapter
    {
    	/**
    	 * Holds only the row bound most recently; the click listeners read reply numbers from view
    	 * tags instead.
    	 */
    	private ReplyItem item;
    	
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
			// The reply number string is parsed as the row id, so it must be numeric or parseLong
			// throws.
			return mList == null ? 0L : Long.parseLong(mList.get(position).reply_no);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (mList == null) {
				return null;
			}
			
			this.item = mList.get(position);
			// The recycled view is passed in, so tags and listeners are set again on every bind to
			// overwrite those of the row it showed before.
			ReplyItemHolder holder = ReplyItemHolder.get(mContext, convertView, parent);
			
			holder.textView_user_id.setText(item.user_id);
			holder.textView_datetime.setText(item.datetime);
			holder.setIcon(item);
			
			// set replyId to View's tag
			holder.btn_play.setTag(R.id.item_01, item.reply_no);
			holder.btn_delete.setTag(R.id.item_01, item.reply_no);

			// set click listener
			holder.btn_play.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on a playing button stops playback instead of starting another
					// download.
					PlayButton playButton = (PlayButton) v;
					if (playButton.isPlaying()) {
						mRecorder.stopPlaying();
					} else {
						playVoiceReply(v);
					}
				}
			});
			
			// set delete button
			if (mSnsInfo != null && item.sns_type.equals(mSnsInfo[0]) && item.user_id.equals(mSnsInfo[1])) {
				// Only replies whose SNS type and user id both match the current login get a
				// visible delete button.
				holder.btn_delete.setVisibility(View.VISIBLE);
				// The row's play button is stored on the delete button so a delete can stop that
				// row's playback first.
				holder.btn_delete.setTag(R.id.item_02, holder.btn_play);
				holder.btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PlayButton playButton = (PlayButton)v.getTag(R.id.item_02);
						if (playButton.isPlaying()) {
							mRecorder.stopPlaying();
						}
						// delete file if you really want.
						final String reply_no = v.getTag(R.id.item_01).toString();
						new PopupConfirmDialog(mContext, 0, R.string.alert_msg_you_want_delete) {

							@Override
							public void onDismiss(DialogInterface dialog) {}

							@Override
							public void cancel() {}

							@Override
							public void ok() {
								// Confirming dismisses the dialog before the delete thread starts;
								// cancel and dismiss do nothing.
								dismiss();
								deleteReplyFile(reply_no);
							}
						}.show();
					}
				});
			} else {
				// INVISIBLE keeps the button's space in the row layout.
				holder.btn_delete.setVisibility(View.INVISIBLE);
			}
				
			return holder.root;
		}
    }
    
    /**
     * 음성메시지 녹음을 위한 VoiceRecorder를 확장한다.
     *
     */
    private class _VoiceRecorder extends VoiceRecorder implements VoiceRecorder.OnRecordListener {
		
		public _VoiceRecorder(Context context) {
			super(context);
			setListener(this);
		}

		@Override
		public void onRecord(View v) {}

		@Override
		public void onPlay(View v) {
			v.setSelected(true);
		}

		@Override
		public void onRecordStop(View v) {
			// A finished recording opens the upload dialog, which holds this recorder.
			mHandler.sendEmptyMessage(OPEN_DIALOG);
		}

		@Override
		public void onPlayStop(View v) {
			v.setSelected(false);
		}

		@Override
		public void onRecordCancelled(View v) {
			v.setSelected(false);
		}

		/**
		 * 녹음시간이 초과되었을때
		 */
		@Override
		public void onTimeout(View v) {
			mHandler.sendEmptyMessage(TIMEOUT);
		}

		@Override
		public void onError(View v, String errorMessage) {
			Message msg = new Message();
			msg.what = ERROR;
			msg.obj = errorMessage != null ? errorMessage : mContext.getString(R.string.err_msg_unexpected_problem);
			mHandler.sendMessage(msg);
		}

		/**
		 * 녹음된 음성메시지가 업로드 되었을때
		 * @param v
		 * @param reply_no 업로드된 메시지 번호
		 */
		@Override
		public void onUploaded(View v, String reply_no) {
			Message msg = new Message();
			msg.what = UPLOADED;
			msg.obj = reply_no;
			mHandler.sendMessage(msg);
		}

		/**
		 * 녹음된 음성메시지가 삭제되었을때
		 */
		@Override
		public void onDeleted(View v) {
			mHandler.sendEmptyMessage(RECORD_DELETED);
		}
    }

    /**
     * 외부에서 전달된 메시지에 따라 화면을 보여주기 위한 핸들러
     */
    Handler mHandler = new Handler() {
    	public void handleMessage(Message msg)
    	{
			switch(msg.what)
			{
			// 음성메시지 재생 시작
			case START_PLAYING:
				View v = (View)msg.obj;
				mRecorder.startPlaying(v);
				break;
			// 녹음 제한시간 초과
			case TIMEOUT:
				if (mListener != null) {
					mListener.onTimeout();
				}
				
				if (mListener != null) {
					mListener.onTimeout();
				}
				break;
			// 에러가 발생했을때 메시지를 화면에 출력한다.
			case ERROR:
				// msg.obj is never null here, because onError replaces a null message with the
				// generic error text.
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
				if(mUploadDialog!=null) {
					mUploadDialog.dismiss();
				}
				break;
			// 녹음된 음성메시지가 서버로 업로드 된 이후 호출되는 callback메서드
			case UPLOADED:
				if(mUploadDialog!=null) {
					mUploadDialog.dismiss();
				}
				
				if(mListener!=null) {
					mListener.onRecordingDeleted();
				}
				
				// The upload's reply number is posted to SNS when that is enabled, and the list is
				// then refetched without clearing, so the old rows stay until REFRESH arrives.
				sendSNS((String)msg.obj);
				// 업로드 후 목록을 다시 조회한다.
				getReplyList(false);
				break;
			// 리스트 정보를 refresh한다.
			case REFRESH:
				// mAdapter is not null here, since getReplyList creates it before starting the
				// fetch thread.
				mList = (List<ReplyItem>)msg.obj;
				mAdapter.notifyDataSetChanged();
				
				if (mListener != null) {
					mListener.onData();
				}
				break;
			// 음성메시지 업로드를 위한 다이얼로그를 보여준다.
			case OPEN_DIALOG:
				// The spot is set each time; the dialog is made once and reused, bound to the same
				// recorder.
				mRecorder.setSpotItem(mSpotItem);
				if (mUploadDialog == null) {
					mUploadDialog = new PopupUploadDialog(mContext, R.string.message_recordfile_upload);
					mUploadDialog.setPlayer(mRecorder);
				}

				mUploadDialog.show();
				break;
			// 음성메시지가 삭제되면 목록을 다시 조회한다.
			case DELETED:
				// Refetching without clearing keeps the deleted row visible until the new list
				// arrives.
				getReplyList(false);
				break;
			// 예외에 대한 메시지를 화면에 보여준다.
			case EXCEPTION:
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			// SNS 정보오류. 로그인 화면으로 이동한다.
			case SNS_ERROR:
				new PopupConfirmDialog(mContext, 0, R.string.alert_msg_you_must_login) {

					@Override
					public void onDismiss(DialogInterface dialog) {}

					@Override
					public void cancel() {}

					@Override
					public void ok() {
						dismiss();
						Intent intent = new Intent(mContext, LoginActivity.class);
						// CLEAR_TOP removes activities above an existing login activity instead of
						// stacking another copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intent);
					}
				}.show();
				break;
			// 녹음된 음성메시지가 삭제되었을때 호출 되는 메서드
			case RECORD_DELETED:
				if(mUploadDialog!=null) {
					mUploadDialog.dismiss();
				}
				
				if(mListener!=null) {
					mListener.onRecordingDeleted();
				}
				break;
			}
		}
	};
	
    /**
     * 녹음된 메시지 정보를 SNS로 전송한다.
     * @param replyNo
     */
    private void sendSNS(String replyNo) {
		// The preference defaults to true, so posting happens unless it was turned off; the
		// message joins the post title, the spot name and a play link ending in the reply number,
		// and onSendSNS fires only when a post was made.
		boolean sendSNS = Utils.getSharedPreference(mContext).getBoolean("SEND_SNS_MESSAGE", true);
		if (sendSNS) {
			String message = "[" +mContext.getString(R.string.sns_post_title) + "] " + mSpotItem.spot_name
				+"\nhttp://apps.audioguide.example:8080/audioguide/reply/play/"+replyNo;
			SNSTask.getInstance(mContext).sendMessage(message);
			if (mListener != null) {
				mListener.onSendSNS(replyNo);
			}
		}
    }
}
