package com.calvezo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * A special type of ImageView class that shows an animating
 * indeterminate progress drawable.
 * 
 * It is also possible to adjust number of animation frames (default 12)
 * and animation duration (default 1000ms) using XML attributes.
 */
public class ProgressView extends ImageView {
    
    /** The animation frame count. */
    private final int mFrameCount;
    
    /** The animation duration (ms). */
    private final int mDuration;
    
    /**
     * Creates a new instance of this class.
     * 
     * @param context the context
     */
    public ProgressView(final Context context) {
        this(context, null);
    }
    
    /**
     * Creates a new instance of this class.
     * 
     * @param context the context
     * @param attrs the attributes
     */
    public ProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Creates a new instance of this class.
     * 
     * @param context the context
     * @param attrs the attributes
     * @param defStyle the default style
     */
    public ProgressView(
            final Context context, 
            final AttributeSet attrs, 
            final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        if (a != null) {
            // Index 0 is the frame count and index 1 is the duration, in the styleable's declared
            // order. The defaults 12 and 1000 apply when the XML leaves an attribute out.
            mFrameCount = a.getInt(0, 12);
            mDuration = a.getInt(1, 1000);
            a.recycle();
        } else {
            throw new NullPointerException();
        }            
        // The animation starts as soon as the view is built, so no caller has to start it.
        startAnimation(context);
    }
    
    /**
     * Starts this progress view animation.
     * @param context the context
     */
    private void startAnimation(final Context context) {
        // use external XML animation resource
        final Animation animation = 
                AnimationUtils.loadAnimation(context, R.anim.progress_anim);
        // If the animation resource does not load, the view stays as a static image.
        if (animation != null) {
            // set animation duration
            animation.setDuration(mDuration);
            // step through the animation in discrete frames
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(final float input) {
                    // This turns the smooth progress into even steps. With 12 frames, an input of
                    // 0.55 gives floor(6.6)/12 = 0.5, and the value holds until the input reaches
                    // 7/12.
                    return (float)Math.floor(mFrameCount * input) / mFrameCount;
                }   
            });
            
            startAnimation(animation);
        }
    }
}
