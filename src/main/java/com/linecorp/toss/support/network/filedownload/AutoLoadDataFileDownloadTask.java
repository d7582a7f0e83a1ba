/*
 * Downloads the checked share-album media items into a folder on external storage on a background
 * thread. It shows progress in a static CircleProgressDialog and resumes partial files with an
 * HTTP Range request. doInBackground first builds the item list, paging in the rest of the album
 * from the server when everything is selected. It then sets up the static downloadCompleteFlagList
 * and walks the items, skipping any that are already flagged. onPostExecute turns the returned
 * code into completion and a media scan, a cancel, or an error state whose retry listener starts a
 * new task in retry mode that reuses the same static dialog and, after a file error, the same
 * flags.
 */
package com.linecorp.toss.support.network.filedownload;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.OBSApiClient;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.support.util.TossUserAgentUtils;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.widget.CircleProgressDialog;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AutoLoadDataFileDownloadTask extends AsyncTask<Void, Integer, Integer> {
	// --------------------------------------------------------------------------------
	// FIELD GROUP
	// --------------------------------------------------------------------------------
	private static final String TAG = AutoLoadDataFileDownloadTask.class.getSimpleName();
	/**
	 * Root folder for every saved file; isInDownloadFolder rejects any target that resolves
	 * outside it.
	 */
	private static final String DOWNLOAD_FOLDER_PATH = Environment
	        .getExternalStorageDirectory() + "/LINE Toss/";

	/**
	 * Result codes returned by doInBackground and dispatched in onPostExecute.
	 */
	private static final int SUCCESS = 1;
	private static final int FILE_DOWNLOAD_ERROR = 2;
	private static final int CANCEL = 3;
	private static final int DATA_LOAD_ERROR = 4;

	/**
	 * Values from the encode-status request; only 200 lets a video be fetched, and any other value
	 * marks the item done without a file.
	 */
	private static final int ENCODING_SUCCESS = 200;
	private static final int ENCODING_ACCEPTED = 202;
	private static final int ENCODING_NO_CONTENT = 204;
	
	/**
	 * Static so that a retry task, which skips creating a dialog, reconfigures the one made by the
	 * first task.
	 */
	private static CircleProgressDialog progressDialog;
	
	/**
	 * One flag per fileItemList entry, at the same index; true means handled. It is static so a
	 * retry after a file error keeps it and does not fetch finished items again.
	 */
	private static List<Boolean> downloadCompleteFlagList;

	// --------------------------------------------------------------------------------
	// MEMBER VARIABLE GROUP
	// --------------------------------------------------------------------------------
	private int status = SUCCESS;
	private Context context;
	private String shareId;
	private long totalFileCount;
	private ArrayList<CollageViewTossMediaItem> fileItemList;
	
	/**
	 * Page size for each album file-list request during the select-all load.
	 */
	private final int PAGING_ROW = 99;

	private String[] filePaths;

	/**
	 * Maps a fileItemList index to the absolute path of a file saved under a "(n)" name, so the
	 * media scan and later retries find it.
	 */
	private Map<Integer, String> renamedFileList;

	private CompleteDownloadListener completeDownloadListener;
	private String completeMessage;
	private String progressMessage;
	private boolean isCustomCancelled = false;
	private boolean isSelectedAll;
	
	private boolean retryMode;
	private boolean isDataReLoad;

	private OBSApiClient obsApiClient;

	private TossHttpsApiClient httpsApiClient;

	// --------------------------------------------------------------------------------
	// CONSTRUCTOR GROUP
	// --------------------------------------------------------------------------------
	public AutoLoadDataFileDownloadTask(Context context, String shareId, long totalFileCount, boolean isSelectedAll) {
		this.context = context;
		this.shareId = shareId;
		this.fileItemList = new ArrayList<CollageViewTossMediaItem>();
		this.renamedFileList = new HashMap<Integer, String>();

		completeMessage = context.getString(R.string.photo_saved);
		progressMessage = context.getString(R.string.photo_saving);
		this.isSelectedAll = isSelectedAll;
		this.totalFileCount = totalFileCount;
		this.httpsApiClient = TossApplication.getInstance().getApiClient();
		this.obsApiClient = new OBSApiClient();
	}

	/**
	 * retryMode skips creating and showing the dialog; with isDataReLoad the item list is loaded
	 * again and the flags are rebuilt.
	 */
	public AutoLoadDataFileDownloadTask(Context context, String shareId, long totalFileCount, boolean retryMode, boolean isDataReLoad, boolean isSelectedAll) {
		this(context, shareId, totalFileCount, isSelectedAll);
		this.isDataReLoad = isDataReLoad;
		this.retryMode = retryMode;
	}

    /**
     * Marks the task as cancelled; the download loop checks this flag and stops.
     */
    public void customCancel() {
		isCustomCancelled = true;
	}
    
    /**
     * 
     * @return true if the task was cancelled before it completed
     */
    public boolean isCustomCancelled() {
    	return isCustomCancelled;
    }

    // --------------------------------------------------------------------------------
	// OVERRIDE GROUP
	// --------------------------------------------------------------------------------
    @Override
	protected void onPreExecute() {
		TossLog.d(TAG, "--onPreExecute--");
		TossLog.d(TAG, "retryMode:" + String.valueOf(retryMode) + "\n" + "isDataReLoad:"
		        + String.valueOf(isDataReLoad));

		try {
			if (!retryMode) {
				progressDialog = new CircleProgressDialog(context);
			}

			progressDialog.setMaxProgress(totalFileCount);
			progressDialog.setCompleteMessage(completeMessage);
			progressDialog.setProgressMessage(progressMessage);

			// Any dismissal sets the cancel flag, which the loops in doInBackground poll,
			// including the dismissal after a successful finish.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					customCancel();
				}
			});

			progressDialog.setCancelListener(new CircleProgressDialog.CancelListener() {
				@Override
				public void cancel() {
					if(progressDialog != null && progressDialog.isShowing())
					    progressDialog.dismiss();
					customCancel();
				}
			});

			// A retry keeps the earlier task's dialog as it stands rather than calling show again.
			if (!retryMode && !isCustomCancelled()) {
				progressDialog.show();
			}
		} catch(Exception e) {
			TossLog.e(TAG, "onPreExecute() Error", e);
		}
		
	}

    @Override
	protected Integer doInBackground(Void... params) {
		try {
			TossLog.d(TAG, "--doInBackground--");

			this.fileItemList.clear();
			// Starts from the items checked when the task runs; the select-all branch appends the
			// pages it loads.
			this.fileItemList.addAll(CollageViewCheckedItemManager.getInstance().getCheckedItemList());
			if (!retryMode || isDataReLoad) {
				// INIT_DATA_LOAD or DATA RELOAD..!!
				TossLog.d(TAG, "--INIT_DATA_LOAD or DATA_RELOAD--");
				if (isSelectedAll) {
					// 사용자가 전체 선택을 해서 다운로드 요청 시 모든 gallery data 을 채운 다음에 downloadCompleteFlagList 세팅 한다.
					int lastRequestFlag = 0;
					// Items still to fetch, in pages of 99, plus one more page for any remainder.
					// Example: total 250 with 52 loaded gives 198, so two full pages; with 53
					// loaded it gives 197, so one full page plus one partial, which is also two
					// requests.
					long addItemCount = totalFileCount - CollageViewDataManager.getInstance().getItems().size();
					if (addItemCount % PAGING_ROW != 0)  lastRequestFlag = 1;
						
					for (int i = 0; i < addItemCount / PAGING_ROW + lastRequestFlag; i++) {
						if (isCustomCancelled()) {
							TossLog.d(TAG, "--CANCEL-- DATALOAD");
							return DATA_LOAD_ERROR;
						}

						// The offset is the number of items already held, and addItems below
						// advances it for the next page.
						int startIndex = CollageViewDataManager.getInstance().getItems().size();
						TossShareAlbumGetFileListResponse tossShareAlbumGetFileListResponse = 
								httpsApiClient.requestSyncShareAlbumGetFileList(shareId, startIndex, PAGING_ROW);
						if (tossShareAlbumGetFileListResponse == null) {
							TossLog.d(TAG, "--CANCEL-- DATALOAD");
							return DATA_LOAD_ERROR;
						}

						List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> tossShareAlbumGetFileListItemList = tossShareAlbumGetFileListResponse
								.getResult();
						// An empty page means the album returned fewer items than expected; this
						// counts as a load failure.
						if (CollectionUtils.isEmpty(tossShareAlbumGetFileListItemList)) {
							TossLog.d(TAG, "--CANCEL-- DATALOAD");
							return DATA_LOAD_ERROR;
						}

						ArrayList<CollageViewTossMediaItem> addItemList = CollageViewTossMediaItem.valueOf(startIndex,
								tossShareAlbumGetFileListItemList);
						this.fileItemList.addAll(addItemList);
						CollageViewDataManager.getInstance().addItems(addItemList);
						// New items are also marked checked, so the shared selection stays in step
						// with the full list.
						CollageViewCheckedItemManager.getInstance().addCheckedAllDataUris(addItemList);
					}
				} else {
					if (CollectionUtils.isNotEmpty(CollageViewCheckedItemManager.getInstance().getCheckedItemList())) {
						this.fileItemList.clear();
						this.fileItemList.addAll(CollageViewCheckedItemManager.getInstance().getCheckedItemList());
					}
				}
			}
		} catch(Exception e) {
			TossLog.e(TAG, "--EXCEPTION-- DATALOAD", e);
			return DATA_LOAD_ERROR;
		}	
		
		try {
			// The real item count replaces the caller's estimate; it becomes the dialog maximum
			// and is passed on to retries.
			totalFileCount = fileItemList.size();
			// Flags are rebuilt only on a first run or a data reload. A file-error retry keeps
			// them, so handled items are skipped.
			if (!retryMode || isDataReLoad) {
				downloadCompleteFlagList =  new ArrayList<Boolean>();
				TossLog.d(TAG, "--INIT--SET--downloadCompleteFlagList");
				for (int i=0; i < fileItemList.size(); i++) {
					downloadCompleteFlagList.add(false);
				}
			}
			
			// Dialog changes from this background thread are posted to the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setMaxProgress(totalFileCount);
					}
				}
			});
		} catch(Exception e) {
			TossLog.e(TAG, "--EXCEPTION-- SETTING downloadCompleteFlagList or ProgressError", e);
			return DATA_LOAD_ERROR;
		}

		for (int i = 0; i < fileItemList.size(); i++) {
			if (isCustomCancelled()) {
				return CANCEL;
			}
			
			// 전체 리스트를 가져온 다음에 downloadCompleteFlagList 가 세팅되면 isDownloadComplete 완료 된것들을 제외하고 다운로드 처리하도록 한다.
			boolean isDownloadComplete = downloadCompleteFlagList.get(i).booleanValue();
			if (!isDownloadComplete) {
				int status = 0;
				try {
					if (fileItemList.get(i).isVideo()) {
						// A video is fetched only after its encode status, looked up by oid, is
						// 200. Other statuses mark it done and count progress without saving a
						// file, and a failed status request ends the task as a file error.
						status = obsApiClient.requestSyncEncodeStatus(fileItemList.get(i).getOid()).getStatus();
						if (status != ENCODING_SUCCESS) {
							if (status == ENCODING_NO_CONTENT) {
								String imageUri = fileItemList.get(i).getDataUri();
								TossLog.e(TAG, "EncodeStatus API ERROR ENCODING_NO_CONTENT:" + status
										+ ", ImageUri:" + imageUri);
							}

							downloadCompleteFlagList.set(i, true);
							publishProgress(i+1);
							continue;
						}
					}
				} catch (Exception e) {
					TossLog.e(TAG, "EncodeStatus API Error:" + status, e);
					return FILE_DOWNLOAD_ERROR;
				}

				RandomAccessFile output = null;
				InputStream input = null;
				try {
					String fileName = fileItemList.get(i).getTitle();
					File file = new File(DOWNLOAD_FOLDER_PATH + fileName);
					String imageUri = fileItemList.get(i).getDataUri();
					File dir = new File(DOWNLOAD_FOLDER_PATH);

					// The title comes from the server; a name whose canonical path leaves the
					// folder, such as one with "../", is skipped. Its flag stays false, so the
					// media scan ignores it.
					if (!isInDownloadFolder(dir, file)) {
						TossLog.d(TAG, "Invalid file name:" + fileName);
						publishProgress(i+1);
						continue;
					}

					if (isCustomCancelled()) {
						return CANCEL;
					}

					if (!dir.exists()) {
						dir.mkdirs();
					}

					// A same-name file whose length equals the item size is reused and resumed;
					// otherwise a free numbered name is chosen.
					if (file.exists() == true) {
						if (file.length() != fileItemList.get(i).getSize()) {
							// 파일 이름 수정중
							for (int duplicateIndex = 0; duplicateIndex <= Integer.MAX_VALUE; duplicateIndex++) {
								// Example: with "a.jpg" and "a(1).jpg" present, the loop settles
								// on "a(2).jpg"; a name with no dot, such as "clip", becomes
								// "clip(1)".
								int pos = fileName.lastIndexOf(".");
								String ext = pos < 0 ? "" : "." + fileName.substring(pos + 1);
								String fileNameExcludeExt = pos < 0 ? fileName : fileName.substring(0, pos);
								String filePath = DOWNLOAD_FOLDER_PATH + fileNameExcludeExt + "(" + (duplicateIndex + 1) + ")"
										+ ext;
								file = new File(filePath);
								if (!file.exists()) {
									break;
								}
							}

							if (!isInDownloadFolder(dir, file)) {
								TossLog.d(TAG, "Invalid file name:" + fileName);
								publishProgress(i+1);
								continue;
							}
	
							// An empty new file makes the resume offset below zero, so the whole
							// body is requested.
							file.createNewFile();
							renamedFileList.put(i, file.getAbsolutePath());
							// 파일 이름 수정중
						}
					} else {
						file.createNewFile();
					}
	
					// Opened read-write and positioned at its end, so existing bytes stay and the
					// Range header asks only for the rest.
					output = new RandomAccessFile(file.getAbsolutePath(), "rw");
					long fileSize = output.length();
					output.seek(fileSize); // 파일 포인터 이동
					URL url = new URL(imageUri);
					URLConnection conn = url.openConnection();
					conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
					conn.setRequestProperty("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
	
					if (NeoIdSdkManager.getState() == NeoIdTokenState.OK
							&& StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
						// The session cookie is sent only when the SDK reports an OK token state
						// and the token is non-empty.
						conn.setRequestProperty("Cookie", "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"");
					}
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.connect();
					// This is the length of the ranged response body; getContentLength gives -1
					// when it is unknown, which ends the task as a file error.
					long remains = conn.getContentLength();
	
					long lengthOfFile = remains + fileSize;
	
					// DATA REMAINS == -1 일때 다운로드 ERROR 처리, 남은 데이터가 있으면 이어받고 그 외에는 완료 처리
					
					if (remains == -1) {
						return FILE_DOWNLOAD_ERROR;
					} else if (remains > 0 && remains != fileSize) {
						input = conn.getInputStream();
						byte data[] = new byte[1024];
						int count;
						if (fileSize < lengthOfFile) {
							while ((count = input.read(data)) != -1) {
								if (isCustomCancelled()) {
									// On a mid-stream cancel the partial file is deleted.
									file.delete();
									output.close();
									input.close();
									return CANCEL;
								}
								output.write(data, 0, count);
							}
						}
	
						output.close();
						input.close();
	
						publishProgress(i+1);
						// The published value is the 1-based position i+1, not a count of finished
						// items.
						downloadCompleteFlagList.set(i, true);
					} else {
						publishProgress(i+1);
						downloadCompleteFlagList.set(i, true);
					}
				} catch (Exception e) {
					TossLog.e(TAG, "FileDownload Error", e);
					return FILE_DOWNLOAD_ERROR;
				} finally {
					// Closes whatever an early return or exception left open; closeQuietly ignores
					// any error from closing.
					IOUtils.closeQuietly(output);
					IOUtils.closeQuietly(input);
				}
			}	
		}
		
		return SUCCESS;
	}

    @Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (progressDialog != null) {			
			// values[0] is the 1-based position of the item just handled.
			progressDialog.setCurrentProgress(values[0]);
		}
	}

    @Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// MEDIA SCAN
		if (result == SUCCESS) {
			// The scan runs before the flags are cleared, because startMediaScan reads them.
			startMediaScan(fileItemList);
			downloadCompleteFlagList.clear();
			
			// The dialog stays up for 2 s showing completion; the listener fires only if the
			// dialog is still showing then.
			new Handler().postDelayed(new Runnable() {
				@Override 
				public void run() {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						// 다운로드 완료 후 리스너 호출..
						if (completeDownloadListener != null) {
							completeDownloadListener.completeDownload();
						}
					}	
				 }
			}, 2000);
		} else if (result == FILE_DOWNLOAD_ERROR) {
			progressDialog.setError(true);
			
			Ace.client().nClick("Error", "err", "err", "");

			progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
				@Override
				public void retry() {
					if (NetworkUtils.isAvailableNetwork(context)) {
						progressDialog.setError(false);
						
						TossLog.d(TAG, "--FILE_DOWNLOAD_ERROR_RETRY--");
						Ace.client().nClick("Error", "err", "err.retry", "");
						// File-error retry with isDataReLoad false, so the static flags survive
						// and only unfinished items are fetched; renamed paths are copied across
						// for the scan.
						AutoLoadDataFileDownloadTask autoLoadDataFileDownloadTaskRecall = new AutoLoadDataFileDownloadTask(context, shareId,
								totalFileCount, true, false, isSelectedAll);
						autoLoadDataFileDownloadTaskRecall.renamedFileList.putAll(renamedFileList);
						autoLoadDataFileDownloadTaskRecall.setCompleteDownloadListener(completeDownloadListener);
						autoLoadDataFileDownloadTaskRecall.execute();
					}	
				}
			});
		} else if (result == DATA_LOAD_ERROR) {
			progressDialog.setError(true);
			
			Ace.client().nClick("Error", "err", "err", "");

			progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
				@Override
				public void retry() {
					if (NetworkUtils.isAvailableNetwork(context)) {
						progressDialog.setError(false);
						
						TossLog.d(TAG, "--DATA_LOAD_ERROR_RETRY--");
						Ace.client().nClick("Error", "err", "err.retry", "");
						// Data-load retry with isDataReLoad true, so the list is loaded again and
						// the flags are rebuilt.
						AutoLoadDataFileDownloadTask autoLoadDataFileDownloadTaskRecall = new AutoLoadDataFileDownloadTask(context, shareId,
								totalFileCount, true, true, isSelectedAll);
						autoLoadDataFileDownloadTaskRecall.setCompleteDownloadListener(completeDownloadListener);
						autoLoadDataFileDownloadTaskRecall.execute();
					}	
				}
			});
		} else if (result == CANCEL) {
			// A cancel still scans the files flagged as done so far.
			startMediaScan(fileItemList);
			
			TossLog.d(TAG, "--CANCEL--");
			Ace.client().nClick("Error", "err", "err.cancel", "");
			
			downloadCompleteFlagList.clear();
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	// --------------------------------------------------------------------------------
	// CUSTOM METHOD GROUP
	// --------------------------------------------------------------------------------
	private static boolean isInDownloadFolder(File dir, File file) throws IOException {
		// The trailing separator stops a sibling folder that shares the prefix, such as "LINE
		// Toss2", from passing.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Only flagged items get a path; unflagged items are left out of the array. Both lists must be
	 * indexed alike.
	 */
	private void startMediaScan(ArrayList<CollageViewTossMediaItem> fileItemList) {
		// Nothing is scanned when either list is empty; otherwise index i of both lists must
		// describe the same item.
		if ((!CollectionUtils.isEmpty(fileItemList)) && (!CollectionUtils.isEmpty(downloadCompleteFlagList))) {
			ArrayList<String> scanPaths = new ArrayList<String>();
			for (int i = 0; i < fileItemList.size(); i++) {
				if(downloadCompleteFlagList.get(i).booleanValue()) {
					if (renamedFileList.containsKey(i)) {
						scanPaths.add(renamedFileList.get(i));
					} else {
						scanPaths.add(DOWNLOAD_FOLDER_PATH + fileItemList.get(i).getTitle());
					}
				} 
			}
			// The filePaths field keeps the last set of scanned paths.
			filePaths = scanPaths.toArray(new String[scanPaths.size()]);
			MediaScannerConnection.scanFile(context, filePaths, null, null);
		}
	}

    // --------------------------------------------------------------------------------
	// INTERFACE GROUP
	// --------------------------------------------------------------------------------
    public interface CompleteDownloadListener {
    	void completeDownload();
    }

	// --------------------------------------------------------------------------------
	// SETTER GROUP
	// --------------------------------------------------------------------------------
	public void setCompleteDownloadListener(CompleteDownloadListener completeDownloadListener) {
		this.completeDownloadListener = completeDownloadListener;
	}
}
