/*
 * Keeps one shared, growing list of collage media items and fills it page by page from the
 * share-album file-list API. loadItems raises a volatile busy flag and queues one AsyncTask on
 * AsyncTask.SERIAL_EXECUTOR. The task tells the listener that loading started, fetches and
 * converts one page on a background thread, then on the UI thread appends the page and reports
 * completion or failure before it clears the flag. Methods that read or replace the list are
 * synchronized on the manager; getItemCount and the flag accessor are not.
 */
package com.linecorp.toss.ui.collage;

import android.os.AsyncTask;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CollageViewDataManager {

    /**
     * The live list that getItems hands out; setItems swaps in another object, and addItems
     * appends to whichever list is current.
     */
    private ArrayList<CollageViewTossMediaItem> items = new ArrayList<CollageViewTossMediaItem>();
    /**
     * One listener at a time; the task reads this field when each callback fires, so a listener
     * set after loadItems still gets the later callbacks.
     */
    private LoadItemsListener loadItemsListener;
    private static CollageViewDataManager instance;
    /**
     * Volatile so the background thread and the UI thread see the same value; it is true from
     * loadItems until the end of onPostExecute.
     */
    private volatile boolean isExecuteLoadItems = false;

    public void setLoadItemsListener(LoadItemsListener loadItemsListener) {
        this.loadItemsListener = loadItemsListener;
    }

    /**
     * Lazily creates the single instance; synchronizing on the class stops two first callers from
     * each creating one.
     */
    public static synchronized CollageViewDataManager getInstance() {
        if (instance == null) {
            instance = new CollageViewDataManager();
        }
        return instance;
    }

    /**
     * Returns the list object itself, so callers see later appends and also a clear done by
     * setItems or resetItems.
     */
    public synchronized ArrayList<CollageViewTossMediaItem> getItems() {
        return items;
    }

    public synchronized void setItems(ArrayList<CollageViewTossMediaItem> items) {
        // Clears the old list before replacing it, so anyone still holding the old reference from
        // getItems sees it empty.
        resetItems();
        this.items = items;
    }

    public synchronized void addItems(ArrayList<CollageViewTossMediaItem> items) {
        this.items.addAll(items);
    }

    public synchronized void resetItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Returns 0 whenever CollectionUtils.isEmpty reports the list empty, for example after
     * resetItems.
     */
    public int getItemCount() {
        return CollectionUtils.isEmpty(items) ? 0 : items.size();
    }

    /**
     * Does nothing while the flag is set. The flag is raised here before the task starts and
     * cleared in onPostExecute, and SERIAL_EXECUTOR runs queued tasks one after another.
     */
    public void loadItems(String shareId, int startNum) {

        // A call made while a load is in flight is dropped, not queued, so its startNum is lost
        // and the caller must retry later.
        if (!isExecuteLoadItems) {
            isExecuteLoadItems = true;
            new loadCollageViewTossMediaItemTask(shareId, startNum).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private class loadCollageViewTossMediaItemTask extends AsyncTask<Void, Integer, Void> {
        private final TossHttpsApiClient httpsApiClient;
        private final int startIndex;
        private final String shareId;
        private ArrayList<CollageViewTossMediaItem> collageViewTossMediaItemList;
        /**
         * Page size passed to the API; with startNum 0 one call asks for rows 0 to 98, so the next
         * page would start at 99.
         */
        private final int PAGING_ROW = 99;

        private loadCollageViewTossMediaItemTask(String shareId, int startIndex) {
            this.startIndex = startIndex;
            this.shareId = shareId;
            httpsApiClient = TossApplication.getInstance().getApiClient();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the listener can show a loading
            // state first.
            if (loadItemsListener != null) {
                loadItemsListener.startLoadMoreItems();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // The flag was raised in loadItems before this task was queued and stays set until
                // onPostExecute, so only one task runs at a time.
                if (isExecuteLoadItems) {
                    // Synchronous network call; it runs here because doInBackground is off the UI
                    // thread.
                    TossShareAlbumGetFileListResponse tossShareAlbumGetFileListResponse = httpsApiClient.requestSyncShareAlbumGetFileList(shareId, startIndex, PAGING_ROW);
                    if (tossShareAlbumGetFileListResponse != null) {
                        final List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> tossShareAlbumGetFileListItemList = tossShareAlbumGetFileListResponse.getResult();

                        // An empty page leaves the list null, so onPostExecute reports it as a
                        // failure and not as an empty success.
                        if (!CollectionUtils.isEmpty(tossShareAlbumGetFileListItemList)) {
                            // Item ids become startIndex plus the position in the page; this can
                            // return null if any entry in the page is null.
                            collageViewTossMediaItemList = CollageViewTossMediaItem.valueOf(startIndex, tossShareAlbumGetFileListItemList);
                        }
                    }
                }
            } catch (Exception e) {
                // a failed load leaves the list null and is reported in onPostExecute
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPreExecute();
            
            // The list is null after a missing response, an empty page, a null entry or any
            // exception caught above.
            if (collageViewTossMediaItemList == null) {
                if (loadItemsListener != null) {
                    loadItemsListener.failLoadMoreItems();
                }
                // The flag is cleared only after the listener returns, so a loadItems call made
                // inside failLoadMoreItems is ignored.
                isExecuteLoadItems = false;
            } else {
                // Runs on the UI thread through the synchronized addItems, so it cannot interleave
                // with setItems or resetItems.
                addItems(collageViewTossMediaItemList);
                if (loadItemsListener != null) {
                    loadItemsListener.completeLoadMoreItems();
                }
                // Same order as the failure path: a loadItems call from inside
                // completeLoadMoreItems still sees the flag set and does nothing.
                isExecuteLoadItems = false;
            }
        }
    }

    /**
     * Lets callers check for a load in flight before they ask for the next page.
     */
    public boolean isExecuteLoadItems() {
        return isExecuteLoadItems;
    }

    /**
     * startLoadMoreItems fires from onPreExecute; completeLoadMoreItems or failLoadMoreItems fires
     * once from onPostExecute, all on the UI thread.
     */
    public interface LoadItemsListener {
        public void startLoadMoreItems();
        public void completeLoadMoreItems();
        public void failLoadMoreItems();
    }
}
