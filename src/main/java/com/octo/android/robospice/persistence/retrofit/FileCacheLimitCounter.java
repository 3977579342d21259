package com.octo.android.robospice.persistence.retrofit;

import com.calvezo.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple file cache limiter based on 'LRU' approach (less recently used file
 * will be deleted). Limiter works as singleton: one instance for one cache
 * folder. Instance owns limit (configured on construction time) and actual
 * total files size in cache. Every file has last usage date that can be updated
 * manually (by {@link #updateAccessTime(File)} call or automatically on putting
 * to cache (by {@link #put(File)} call).
 */
public final class FileCacheLimitCounter {

    private static final String TAG = Log.makeLogTag(FileCacheLimitCounter.class);

    private static boolean LOG_ENABLED = false;

    /**
     * Map for singleton instances holding, one per cache folder.
     */
    private static Map<File, FileCacheLimitCounter> sInstanceMap = (Map<File, FileCacheLimitCounter>)Collections.synchronizedMap(new HashMap());

    private final int mSizeLimit;

    private final AtomicInteger mCacheSize;

    /**
     * <p>
     * A map for for storing files and their last usage dates.
     * </p>
     * 
     * <p>
     * Note to white-box testing: do not access this map on the test case
     * directly. Use {@link #updateAccessTime(File)}. Make sure your test will
     * produce correct results on real (non-testing) environment.
     * </p>
     */
    private final Map<File, Long> mLastUsageDates = (Map<File, Long>)Collections.synchronizedMap(new HashMap());

    private FileCacheLimitCounter(final File cacheFolder, final int sizeLimit) {
        mSizeLimit = sizeLimit;
        mCacheSize = new AtomicInteger();

        if (LOG_ENABLED) {
            Log.i(TAG, "File cache limiter initialized.  Cache folder: " + cacheFolder + ", limit: "
                    + (sizeLimit / 1024) + " kb");
        }

        // The scan runs on its own thread, so the size may still be zero and the usage map empty
        // right after construction.
        calculateCacheSizeAndFillUsageMap(cacheFolder);
    }

    /**
     * Method to get the cached instance of file cache limiter for this cache
     * folder. If the instance doesn't exist, the <b>sizeLimit</b> will be used
     * to create new counter. Note there is only one counter instance to one
     * cache folder. If an instance has created already, then <b>sizeLimit</b>
     * will be ignored.
     * 
     * @param cacheFolder
     *            the {@link File} to use as a cache.
     * @param sizeLimit
     *            the cache size limit (in bytes). Must be positive.
     * @return a {@link FileCacheLimitCounter} for this cacheFolder.
     */
    public static FileCacheLimitCounter getInstance(final File cacheFolder,
        final int sizeLimit) {
        // Both a null folder and a non-positive limit are rejected, though the message names only
        // the folder.
        if ((cacheFolder == null) || (sizeLimit <= 0)) {
            throw new IllegalArgumentException("Cache directory can't be null.");
        }
        // The get and put are separate calls on the synchronized map, so two threads can each
        // build a counter for the same folder and the later put wins.
        FileCacheLimitCounter instance = sInstanceMap.get(cacheFolder);
        if (instance == null) {
            instance = new FileCacheLimitCounter(cacheFolder, sizeLimit);
            sInstanceMap.put(cacheFolder, instance);
        }
        return instance;
    }

    /**
     * Calculates total files size in provided cache folder and fills last usage
     * date map (in separate thread).
     */
    private void calculateCacheSizeAndFillUsageMap(final File cacheDir) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                File[] files = cacheDir.listFiles();
                if (files != null) {
                    int size = 0;
                    for (File file : files) {
                        // Sizes are summed as int, so a folder over about 2 GB overflows the
                        // total.
                        size += getSize(file);
                        // Seeds usage dates from modification times, which updateAccessTime and
                        // put keep in step.
                        mLastUsageDates.put(file, file.lastModified());
                    }
                    // Overwrites the total, so sizes added by put before the scan ends are lost.
                    mCacheSize.set(size);
                    if (LOG_ENABLED) {
                        Log.w(TAG, "Total cache size: " + (size / 1024) + " kb");
                    }
                }
            }
        });
        thread.start();
    }

    private int getSize(File file) {
        // File.length returns 0 for a missing file and is cast to int, so files over 2 GB wrap.
        return (int)file.length();
    }

    public void updateAccessTime(File file) {
        long now = System.currentTimeMillis();
        file.setLastModified(now);
        mLastUsageDates.put(file, now);

        if (LOG_ENABLED) {
            Log.v(TAG, "Update file: " + file);
        }
    }

    /**
     * Method that should be called when new file created in the cache. Updates
     * total cache size. If new size more than size limit - old file or files
     * will be removed.
     * 
     * @param file
     *            the file that has been cached
     */
    public void put(File file) {

        int fileSize = getSize(file);
        int oldTotalCacheSize = mCacheSize.get();
        // Evicts oldest files until the new file fits; with a 100 kb limit, 90 kb cached and a 20
        // kb file, files are removed until at most 80 kb remain.
        while (oldTotalCacheSize + fileSize > mSizeLimit) {
            int removeResult = removeNext();
            if (LOG_ENABLED) {
                if (removeResult > 0) {
                    Log.v(TAG, "Remove old file with size: " + (removeResult / 1024) + " kb");
                }
            }
            // An empty usage map means nothing is left to evict, so the file is added even if it
            // exceeds the limit.
            if (removeResult == -1) {
                break;
            } else {
                // A result of 0 for a missing file still loops, because the entry was dropped and
                // the map shrinks.
                oldTotalCacheSize = mCacheSize.addAndGet(-removeResult);
            }
        }
        mCacheSize.addAndGet(fileSize);

        if (LOG_ENABLED) {
            Log.v(TAG, "Old total cache size: " + (oldTotalCacheSize / 1024) + " kb");
            Log.v(TAG, "Put file to cache: " + (fileSize / 1024) + " kb");
            Log.v(TAG, "New total cache size: " + (mCacheSize.get() / 1024) + " kb");
        }

        // add to usage map
        long now = System.currentTimeMillis();
        file.setLastModified(now);
        // The new file is tracked only after eviction, so it can never pick itself as the oldest
        // entry.
        mLastUsageDates.put(file, now);
    }

    /**
     * Method that should be called when a file is about to be delete.
     */
    public void remove(File file) {
        // Must run before the file is deleted, since getSize reads the length from disk.
        mLastUsageDates.remove(file);
        mCacheSize.addAndGet(-getSize(file));

        if (LOG_ENABLED) {
            // The size is logged in bytes although labelled kb, and reads 0 if the file is already
            // gone.
            Log.v(TAG, "Remove cached file: " + (getSize(file)) + " kb");
        }
    }

    public void removeAll() {
        mLastUsageDates.clear();
        // Resets the count without touching disk; the caller is expected to delete the files.
        mCacheSize.set(0);
        if (LOG_ENABLED) {
            Log.v(TAG, "Remove all!");
        }
    }

    /**
     * 
     * @return -1 if usage map is empty (this is an error! usage map should
     *         contains only files from cache folder). Return 0 and remove file
     *         from map if file doesn't exists. In any other case returns file
     *         length (the file stays in the map if deleting it failed).
     */
    private int removeNext() {
        if (mLastUsageDates.isEmpty()) {
            return -1;
        } else {
            File fileToRemove = null;
            long oldestDate = 0;

            Set<Map.Entry<File, Long>> entrySet = mLastUsageDates.entrySet();

            // find the least recently used file
            synchronized (mLastUsageDates) {
                for (Map.Entry<File, Long> entry : entrySet) {
                    if (fileToRemove == null) {
                        fileToRemove = entry.getKey();
                        oldestDate = entry.getValue();
                    } else {
                        long otherFileDate = entry.getValue();
                        if (otherFileDate < oldestDate) {
                            fileToRemove = entry.getKey();
                            oldestDate = otherFileDate;
                        }
                    }
                }
            }

            int sizeToReduce = 0;
            if (fileToRemove != null) {
                if (fileToRemove.exists()) {
                    sizeToReduce = getSize(fileToRemove);
                    // If deletion fails the entry stays and its size is still returned, so the
                    // total shrinks while the file remains.
                    if (fileToRemove.delete()) {
                        mLastUsageDates.remove(fileToRemove);
                    }
                } else {
                    mLastUsageDates.remove(fileToRemove);
                }
            }
            return sizeToReduce;
        }
    }
}
