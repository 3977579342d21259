package com.octo.android.robospice.persistence.retrofit;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.util.List;

import retrofit.converter.Converter;

/**
 * Simple cached object persister factory that also keeps not more than N
 * (configured by cache creation) bytes in cache. If size of all stored files
 * more than limit - least recently used files will be removed.
 * 
 */
public class LimitedRetrofitObjectPersisterFactory extends RetrofitObjectPersisterFactory {

    private final int mCacheSize;

    private final Converter mConverter;

    public LimitedRetrofitObjectPersisterFactory(Application application, Converter converter, File cacheFolder, int cacheSizeLimit) throws CacheCreationException {
        // Passes a null class list on to the parent constructor.
        this(application, converter, null, cacheFolder, cacheSizeLimit);
    }

    public LimitedRetrofitObjectPersisterFactory(Application application, Converter converter, List<Class<?>> listPersistedClasses, File cacheFolder, int cacheSizeLimit)
                    throws CacheCreationException {
        super(application, converter, listPersistedClasses, cacheFolder);
        mConverter = converter;
        // Stored only to hand to each persister; the shared counter per folder keeps the first
        // limit it was given.
        mCacheSize = cacheSizeLimit;
    }

    protected Converter getConverter() {
        return mConverter;
    }
        
    /** {@inheritDoc} */
    @Override
    public <DATA> InFileObjectPersister<DATA> createInFileObjectPersister(Class<DATA> clazz, File cacheFolder) throws CacheCreationException {
        // Every persister for one folder shares one counter, so the limit applies to the whole
        // folder, not per class.
        return new LimitedRetrofitObjectPersister<DATA>(getApplication(), getConverter(), clazz, cacheFolder, mCacheSize);
    }
}
