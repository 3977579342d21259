/*
 * Sets up the Universal Image Loader singleton lazily and builds display options for it.
 * getInstance initialises the loader on first use with three threads, an LRU memory cache sized
 * from the app's memory class, an age-limited disk cache and a LIFO task queue. The display
 * options use one resource for the loading, empty-URI and failure states and enable both caches.
 * They come in two forms: sampled RGB_565 decoding, or unscaled decoding passed through a
 * ThumbnailBitmapProcessor.
 */
package com.calvezo.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

public abstract class ImageLoaderUtils {
    
    private static final String TAG = "ImageLoaderUtils";
    
    private static final boolean LOGGING_ENABLED = false;
    
 // MEMORY
    private static final int DEFAULT_MEMORY_CLASS = 16; // Default memory class on Android devices
    /**
     * The minimum and maximum bound the memory cache in getMaxMemorySize after the percentage is
     * applied.
     */
    private static final int MEMORY_MIN_SIZE_MB = 3;    // MIN memory cache size
    private static final int MEMORY_MAX_SIZE_MB = 48;   // MAX memory cache size
    private static final float MEMORY_USAGE_PERCENT = 30; // Approximate usage percent of device memory class 
    
    // DISK
    private static final long LIMIT_ONE_MONTH_IN_SEC = 2629743L;
    
    // THREADS
    private static final int THREAD_POOL_SIZE = 3;
    
    /**
     * Initialises with the application context so the long-lived singleton does not keep the
     * caller's context.
     */
    public static ImageLoader getInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if(imageLoader.isInited() == false) {
            init(context.getApplicationContext());
        }
        return imageLoader;
    }
    
    public static DisplayImageOptions getDisplayImageOptions(int imageStringResId) {
        DisplayImageOptions.Builder builder = createDisplayImageOptionsBuilder(imageStringResId);
        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at the
        // cost of the alpha channel.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        return builder.build();
    }
    
    public static DisplayImageOptions getDisplayImageOptions(int imageStringResId, int maxWidth, int maxHeight) {
        DisplayImageOptions.Builder builder = createDisplayImageOptionsBuilder(imageStringResId);
        // The decoder does no scaling; the bitmap goes to a ThumbnailBitmapProcessor built with
        // the maximum width and height.
        builder.imageScaleType(ImageScaleType.NONE);
        builder.preProcessor(new ThumbnailBitmapProcessor(maxWidth, maxHeight));
        return builder.build();
    }
    
    private static DisplayImageOptions.Builder createDisplayImageOptionsBuilder(int imageStringResId) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(imageStringResId);
        builder.showImageForEmptyUri(imageStringResId);
        builder.showImageOnFail(imageStringResId);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        return builder;
    }
    
    private static void init(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        
        if(imageLoader.isInited()) {
            Log.w(TAG, "ImageLoader is already initialized!");
        } else {         
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
            config.threadPoolSize(THREAD_POOL_SIZE);
            config.memoryCache(new LRULimitedMemoryCache(getMaxMemorySize(context)));
            // Entries older than LIMIT_ONE_MONTH_IN_SEC, 2,629,743 seconds or about 30.4 days, are
            // treated as expired.
            config.diskCache(new LimitedAgeDiscCache(StorageUtils.getCacheDirectory(context), LIMIT_ONE_MONTH_IN_SEC));
            // Keeps only one decoded size per image in the memory cache.
            config.denyCacheImageMultipleSizesInMemory();
            // LIFO serves the most recently queued images first.
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            imageLoader.init(config.build());
        }
    }
    
    private static int getMaxMemorySize(Context context) {
        int memoryClass = getMemoryClass(context);
        
        // The percentage is applied, truncated, then clamped to 3..48 MB. For example, class 64
        // gives 19.2, stored as 19 MB or 19,922,944 bytes; class 8 gives 2, raised to 3; class 512
        // gives 153, capped at 48.
        int sizeMB = (int) (memoryClass * (MEMORY_USAGE_PERCENT / 100));
        sizeMB = Math.max(sizeMB, MEMORY_MIN_SIZE_MB);
        sizeMB = Math.min(sizeMB, MEMORY_MAX_SIZE_MB);
        Log.d(TAG, "Memory cache size for ImageLoader: " + sizeMB + " MB");
        
        return 1024 * 1024 * sizeMB;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int getMemoryClass(final Context context){
        int memoryClass;
        
        if(context == null) {
            memoryClass = DEFAULT_MEMORY_CLASS;
            Log.w(TAG, "Cannot get activity manager, application context is null!");
        } else {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            if(am == null) {
                memoryClass = DEFAULT_MEMORY_CLASS;
                Log.w(TAG, "Cannot get memory class, ActivityManager is null!");
            } else {
                // The large memory class is used only from API 11 and only when the manifest asks
                // for a large heap; otherwise the normal class applies.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isLargeHeapEnabled(context)) {
                    Log.v(TAG, "Application configured to use Large Heap memory class.");
                    memoryClass = am.getLargeMemoryClass();
                } else {
                    memoryClass = am.getMemoryClass();
                }
                Log.v(TAG, "Memory class can use up to: " + memoryClass + " MB");
            }
        }
        
        return memoryClass;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean isLargeHeapEnabled(final Context c) {
        boolean result = false;
        if(c != null) {
            final ApplicationInfo info = c.getApplicationInfo();
            if(info != null) {
                // FLAG_LARGE_HEAP reflects the manifest's largeHeap attribute.
                result = (info.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0; 
            }
        }
        return result;
    }
}
