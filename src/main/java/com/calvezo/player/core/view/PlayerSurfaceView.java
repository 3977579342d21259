/*
 * Shows video in a SurfaceView whose measured size follows the video's shape, snapped to 4:3 or
 * 16:9 and kept within bounds the parent pushes in through setMaxSurfaceSize. Video dimensions
 * come in through setVideoSize, either by direct call or as VideoSizeChanged events from the
 * optional EventBus, and resize the surface buffer with setFixedSize. The SurfaceHolder callbacks
 * track whether a surface exists, republish each lifecycle step on the bus, and run a one-shot
 * runnable once a surface exists. The owner must call destroy to unregister from the bus.
 */
package com.calvezo.player.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        PlayerEventListener.VideoSizeChanged {

    private static final String TAG = Log.makeLogTag(PlayerSurfaceView.class);

    /**
     * Snap targets for onMeasure: a video counts as 4:3 when its ratio lies within 0.1 of
     * ASPECT_RATIO_NORMAL, and every other ratio is laid out at 16:9.
     */
    static final float ASPECT_RATIO_NORMAL = 1.333f; // 4:3
    static final float ASPECT_RATIO_WIDE = 1.777f; // 16:9

    /**
     * With a null bus no events are received or posted, and the public constructors always pass
     * null.
     */
    private final EventBus mEventBus;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIgnoreAspectRatio;
    private boolean mSurfaceCreated;
    private int mMaxWidth;
    private int mMaxHeight;
    private Runnable mOnSurfaceCreated;

    public PlayerSurfaceView(Context context) {
        this(context, (EventBus) null);
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs) {
        this(context, (EventBus) null);
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        this(context, (EventBus) null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    PlayerSurfaceView(Context context, EventBus eventBus) {
        super(context);

        mEventBus = eventBus;
        if (mEventBus != null) {
            // Subscribes onEventMainThread, so VideoSizeChanged events reach setVideoSize until
            // destroy unregisters this view.
            mEventBus.register(this);
        }

        mIgnoreAspectRatio = false;

        SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.addCallback(this);

            // deprecated surface type, only set on older platform versions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            // pick render format by platform version and screen
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Platforms newer than HONEYCOMB_MR1 get YV12, while older ones get 16-bit RGB_565
                // on screens PlayerUtils reports as low and 32-bit RGBX_8888 on all others.
                Log.i(TAG, "Set render format: YV12");
                holder.setFormat(ImageFormat.YV12);
            } else if (PlayerUtils.isLowScreen(context)) {
                Log.i(TAG, "Set render format: RGB_565 (RGB 16-bit)");
                holder.setFormat(PixelFormat.RGB_565);
            } else {
                Log.i(TAG, "Set render format: RGBX_8888 (RGB 32-bit)");
                holder.setFormat(PixelFormat.RGBX_8888);
            }
        }
    }

    void destroy() {
        // unregister event bus
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    void setOnSurfaceCreated(Runnable onSurfaceCreated) {
        // setup runnable to call after surface will be created
        mOnSurfaceCreated = onSurfaceCreated;
    }

    void resetSurfaceView() {
        // Visibility is a view operation, so a call from another thread is only logged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "Cannot reset surface from another thread: "
                    + Thread.currentThread().getName());
        } else {
            // Hiding and then re-showing a SurfaceView releases its surface and creates a new one,
            // so surfaceDestroyed and surfaceCreated fire again.
            setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Upper bounds for onMeasure; a value of zero or less leaves that side unclamped.
     */
    void setMaxSurfaceSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    void setVideoSize(int width, int height) {
        Log.v(TAG, "Video size: " + width + "x" + height);

        // Computed before the fields are overwritten; the fields update even off the main thread,
        // but setFixedSize runs only on the main thread and only for a real change to a positive
        // size.
        boolean videoSizeChanged = mVideoWidth != width || mVideoHeight != height;

        mVideoWidth = width;
        mVideoHeight = height;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "Cannot change video size from another thread: "
                    + Thread.currentThread().getName());
        } else {
            if (videoSizeChanged && width > 0 && height > 0) {
                Log.i(TAG, "Video size changed to: " + width + "x" + height);

                SurfaceHolder holder = getHolder();
                if (holder != null) {
                    holder.setFixedSize(width, height);
                }
            }
        }
    }

    /**
     * Flips between a buffer sized to the video and one sized to the view's current width and
     * height; while the flag is set, onMeasure also skips aspect snapping, and any zero size
     * leaves the buffer as it was.
     */
    void toggleFitVideoToScreen() {
        mIgnoreAspectRatio = !mIgnoreAspectRatio;

        int surfaceWidth = mVideoWidth;
        int surfaceHeight = mVideoHeight;

        if (mIgnoreAspectRatio) {
            surfaceWidth = getWidth();
            surfaceHeight = getHeight();
        }

        if (surfaceWidth > 0 && surfaceHeight > 0) {
            SurfaceHolder holder = getHolder();
            if (holder != null) {
                holder.setFixedSize(surfaceWidth, surfaceHeight);
            }
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // With a 1920x1080 spec, a 640x480 video is 4:3 and the space is wide, so width becomes
        // (int)(1080*1.333)=1439, and a mMaxWidth of 1200 clamps it to 1200x900; in portrait, a
        // width of 1080 gives height (int)(1080/1.333)=810; a 1280x720 video gives height
        // (int)(1920/1.777)=1080.
        if (mVideoWidth > 0 && mVideoHeight > 0 && !mIgnoreAspectRatio) {
            if (isVideoAspectRationNormal(mVideoWidth, mVideoHeight)) {
                if (width > height) {
                    width = (int) (height * ASPECT_RATIO_NORMAL);
                    if (mMaxWidth > 0 && width > mMaxWidth) {
                        Log.w(TAG, "Normal width is bigger then player, resize width...");
                        width = mMaxWidth;
                        height = (int) (width / ASPECT_RATIO_NORMAL);
                    }
                } else {
                    height = (int) (width / ASPECT_RATIO_NORMAL);
                }
            } else {
                height = (int) (width / ASPECT_RATIO_WIDE);
                if (mMaxHeight > 0 && height > mMaxHeight) {
                    Log.w(TAG, "Wide height is bigger then player, resize...");
                    height = mMaxHeight;
                    width = (int) (height * ASPECT_RATIO_WIDE);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * True only for a ratio strictly between 1.233 and 1.433: 640x480 (1.333) and 720x576 (1.25)
     * are normal, while 1280x720 (1.778) and any zero side are not.
     */
    private boolean isVideoAspectRationNormal(int width, int height) {
        boolean result = false;
        if (width != 0 && height != 0) {
            float aspectRatio = (float) width / (float) height;
            result = aspectRatio > (ASPECT_RATIO_NORMAL - 0.1f)
                    && aspectRatio < (ASPECT_RATIO_NORMAL + 0.1f);
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;

        Log.v(TAG, "Surface Created!");
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceCreated(holder));
        }

        // The runnable runs after the bus event and is then cleared, so later surface recreations
        // do not run it again unless setOnSurfaceCreated is called anew.
        if (mOnSurfaceCreated != null) {
            mOnSurfaceCreated.run();
            mOnSurfaceCreated = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;

        Log.v(TAG, "Surface Destroyed!");
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceDestroyed(holder));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change callback alone is enough to mark the surface as present.
        mSurfaceCreated = true;

        Log.v(TAG, "Surface Changed: " + width + "x" + height);
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceChanged(holder, format, width, height));
        }

        if (format == PixelFormat.RGBX_8888) {
            Log.v(TAG, "Pixel format is RGBX_8888 (RGB 32-bit)");
        } else if (format == PixelFormat.RGBA_8888) {
            Log.v(TAG, "Pixel format is RGBA_8888 (RGB 32-bit)");
        } else if (format == PixelFormat.RGB_888) {
            Log.v(TAG, "Pixel format is RGB_888 (RGB 24-bit)");
        } else if (format == PixelFormat.RGB_565) {
            Log.v(TAG, "Pixel format is RGB_565 (RGB 16-bit)");
        } else if (format == ImageFormat.YV12) {
            Log.v(TAG, "Pixel format is YV12");
        } else if (format == PixelFormat.OPAQUE) {
            Log.v(TAG, "Pixel format is OPAQUE (system default)");
        } else {
            Log.v(TAG, "Pixel format is other/unknown");
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread on the main thread, so these updates pass the
     * thread check in setVideoSize.
     */
    @Override
    public void onEventMainThread(PlayerEvent.VideoSizeChanged event) {
        setVideoSize(event.getWidth(), event.getHeight());
    }

}
