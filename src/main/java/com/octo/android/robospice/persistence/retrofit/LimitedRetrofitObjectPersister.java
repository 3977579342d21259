/*
 * Persists Retrofit-converted objects as files while keeping the cache folder under a byte limit.
 * The limit is held by a FileCacheLimitCounter shared by every persister on the same folder. Reads
 * refresh a file's access time. Writes register the new file, which can evict the least recently
 * used files. Single removals deregister a file before the superclass deletes it, and a full clear
 * resets the counter. Saves may run on a background thread.
 */
package com.octo.android.robospice.persistence.retrofit;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.converter.Converter;
import retrofit.mime.TypedOutput;

import roboguice.util.temp.Ln;

/**
 * Simple cached object persister that also keeps not more than N (configured by
 * cache creation) bytes in cache. If size of all stored files more than limit -
 * least recently used files will be removed.
 * 
 */
public class LimitedRetrofitObjectPersister<T> extends RetrofitObjectPersister<T> {

    private final Converter mConverter;

    private final FileCacheLimitCounter mFileCacheLimitCounter;

    public LimitedRetrofitObjectPersister(Application application, Converter converter, Class<T> clazz, File cacheFolder, int cacheSizeLimit) throws CacheCreationException {
        super(application, converter, clazz, cacheFolder);
        mConverter = converter;
        // getInstance returns the counter already bound to this folder if one exists, so the first
        // cacheSizeLimit used for a folder wins. A non-positive limit throws
        // IllegalArgumentException.
        mFileCacheLimitCounter = FileCacheLimitCounter.getInstance(getCacheFolder(), cacheSizeLimit);
    }

    protected Converter getConverter() {
        return mConverter;
    }

    /** {@inheritDoc} */
    @Override
    protected T readCacheDataFromFile(File file) throws CacheLoadingException {
        T result = super.readCacheDataFromFile(file);
        // Reached only after a successful read, so a file that fails to load keeps its old usage
        // time.
        mFileCacheLimitCounter.updateAccessTime(file);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public T saveDataToCacheAndReturnData(final T data, final Object cacheKey) throws CacheSavingException {
        try {

            // In async mode this returns data before the file is written, and any save failure is
            // only logged, never thrown to the caller.
            if (isAsyncSaveEnabled()) {
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            saveData(data, cacheKey);
                        } catch (IOException e) {
                            Ln.e(e, "An error occurred on saving request " + cacheKey + " data asynchronously");
                        } catch (CacheSavingException e) {
                            Ln.e(e, "An error occurred on saving request " + cacheKey + " data asynchronously");
                        }
                    }
                };
                th.start();
            } else {
                saveData(data, cacheKey);
            }
            return data;

        } catch (CacheSavingException e) {
            // A CacheSavingException passes through unchanged; any other exception, such as an
            // IOException from a synchronous save, is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new CacheSavingException(e);
        }

    }

    private void saveData(final T data, final Object cacheKey) throws IOException, CacheSavingException {
        // The body is built before the file is opened, so a converter failure leaves any existing
        // cache file untouched.
        TypedOutput typedOutput = getConverter().toBody(data);
        File cacheFile = getCacheFile(cacheKey);
        FileOutputStream fos = null;
        // The counter registers the file only after the stream is closed, so put() measures the
        // full length; if writing or closing throws, the file is never registered.
        try {
            fos = new FileOutputStream(cacheFile);
            typedOutput.writeTo(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        // Add file to file size counter:
        mFileCacheLimitCounter.put(cacheFile);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeDataFromCache(Object cacheKey) {
        File cacheFile = getCacheFile(cacheKey);
        // The counter runs before the superclass deletes the file, because remove() subtracts the
        // file's current length, which File.length() reports as 0 once the file is gone.
        mFileCacheLimitCounter.remove(cacheFile);
        boolean result = super.removeDataFromCache(cacheKey);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void removeAllDataFromCache() {
        // Clears the usage map and sets the tracked total to zero before the superclass deletes
        // the files.
        mFileCacheLimitCounter.removeAll();
        super.removeAllDataFromCache();
    }

}
