/*
 * Caches local media items read through TossItemDAO in an in-memory list guarded by one read/write
 * lock. Readers copy or filter the list under the read lock, while refresh and deleteItem change
 * it under the write lock. refresh swaps in the full DAO result and marks the manager initialized;
 * deleteItem removes from the DAO first and then from the list. The constructor registers the
 * instance on the event bus, where it produces an initial-load event, and destroy must be called
 * to unregister it.
 */
package com.linecorp.toss.core;

import android.os.Build;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossItemDAO;
import com.linecorp.toss.support.util.ClusterUtils;
import com.linecorp.toss.support.util.SdCardUtils;
import com.linecorp.toss.ui.InitialLocalItemEvent;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.squareup.otto.Produce;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

public class LocalMediaItemManager {
    private static final String LOG_TAG = LocalMediaItemManager.class.getSimpleName();
    private boolean initialized;
    private boolean itemLoading;
    private final TossItemDAO tossItemDAO = new TossItemDAO(TossApplication.getInstance().getApplicationContext());
    private List<LocalMediaItem> items = new ArrayList<LocalMediaItem>();
    private final Lock writeLock;
    private final Lock readLock;
    {
        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        writeLock = readWriteLock.writeLock();
        readLock = readWriteLock.readLock();
    }

    public LocalMediaItemManager() {
        EventBusProvider.getInstance().register(this);
    }

    @Produce
    public InitialLocalItemEvent completeInitial() {
        // Null while a refresh is running, so no initial-load event is handed out in the middle of
        // a load.
        return this.itemLoading ? null : new InitialLocalItemEvent();
    }

    public void destroy() {
        EventBusProvider.getInstance().unregister(this);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void refresh() {
        // Skips the reload if itemLoading is already set; the flag is read before the write lock
        // is taken.
        if(!this.itemLoading) {
            try {
                writeLock.lock();
                this.itemLoading = true;
                this.items.clear();
                this.items.addAll(this.tossItemDAO.selectAllTossItems(true));
            } finally {
                // Runs even if the DAO throws, so the flag is cleared and the manager counts as
                // initialized, with the list possibly left empty by the earlier clear.
                this.itemLoading = false;
                this.initialized = true;
                writeLock.unlock();
            }
        }
    }

    public List<LocalMediaItem> getItems() {
        try {
            readLock.lock();
            // Returns a copy so callers can iterate after the read lock is released.
            return new ArrayList<LocalMediaItem>(this.items);
        } finally {
            readLock.unlock();
        }
    }

    public List<LocalMediaItem> getValidLocationItems() {
        try {
            List<LocalMediaItem> list = new ArrayList<LocalMediaItem>();
            readLock.lock();
            for(LocalMediaItem item : items) {
                if(ClusterUtils.isValidLocation(item.getLatitude(), item.getLongitude())) {
                    list.add(item);
                }
            }
            return list;
        } finally {
            readLock.unlock();
        }
    }

    public boolean deleteItem(LocalMediaItem mediaItem) {
        boolean ok = true;
        // Items on the external SD card are refused and stay in both the DAO and the list.
        if (isNotDeletable(mediaItem.getDataUri())) {
            ok = false;
        } else {
            tossItemDAO.delete(mediaItem);
            writeLock.lock();
            try {
                items.remove(mediaItem);
            } finally {
                writeLock.unlock();
            }
        }

        return ok;
    }

    private boolean isNotDeletable(String dataUri) {
        boolean ok = false;
        // True only on KitKat or later, when a real external card is found and dataUri starts with
        // its path; e.g. card /storage/sdcard1 with /storage/sdcard1/DCIM/a.jpg gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File exSdCardFile = SdCardUtils.findRealExternalSdCard(TossApplication.getInstance().getApplicationContext());
            if (exSdCardFile != null) {
                ok = StringUtils.startsWith(dataUri, exSdCardFile.getPath());
            }
        }
        return ok;
    }
}
