package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.mediarouter.R;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteButton} (the library is not served): a button
 * showing the word "Cast" (in another colour while a route matching its selector is selected).
 * A click shows the route chooser, or the controller dialog of the selected route. It is enabled
 * while some route other than the default one matches the selector.
 */
public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";
    private static final int COLOR_IDLE = Color.rgb(0x90, 0x90, 0x90);
    private static final int COLOR_CONNECTED = Color.rgb(0x33, 0xB5, 0xE5);

    private final MediaRouter mRouter;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mLabel;
    /**
     * The library's button also refreshes when media route providers are added, removed or
     * changed; this stub listens only to route events.
     */
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }
    };

    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private boolean mAttachedToWindow;
    private boolean mRemoteActive;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRouter = MediaRouter.getInstance(context);
        mLabel = context.getString(R.string.mr_button_label);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription(context.getString(R.string.mr_button_content_description));
        setClickable(true);
        setFocusable(true);
    }

    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (!mSelector.equals(selector)) {
            if (mAttachedToWindow) {
                if (!mSelector.isEmpty()) {
                    mRouter.removeCallback(mCallback);
                }
                if (!selector.isEmpty()) {
                    mRouter.addCallback(selector, mCallback);
                }
            }
            mSelector = selector;
            refreshRoute();
        }
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        mDialogFactory = factory;
    }

    /**
     * Shows the chooser when no route of the selector is selected, the controller dialog
     * otherwise; false when not attached or such a dialog already shows.
     */
    public boolean showDialog() {
        if (!mAttachedToWindow) {
            return false;
        }
        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("The activity must be a subclass of FragmentActivity");
        }
        final MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        if (route.isDefault() || !route.matchesSelector(mSelector)) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            final MediaRouteChooserDialogFragment fragment = mDialogFactory.onCreateChooserDialogFragment();
            fragment.setRouteSelector(mSelector);
            fragment.show(fm, CHOOSER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            final MediaRouteControllerDialogFragment fragment = mDialogFactory.onCreateControllerDialogFragment();
            fragment.show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    /**
     * The library also handles a long press by showing a cheat-sheet toast with the button's
     * description; this stub adds no long-click handling.
     */
    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();
        if (!handled) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return showDialog() || handled;
    }

    private FragmentManager getFragmentManager() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return ((FragmentActivity) context).getSupportFragmentManager();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        if (!mSelector.isEmpty()) {
            mRouter.addCallback(mSelector, mCallback);
        }
        refreshRoute();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttachedToWindow = false;
        if (!mSelector.isEmpty()) {
            mRouter.removeCallback(mCallback);
        }
        super.onDetachedFromWindow();
    }

    private void refreshRoute() {
        final MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        final boolean remoteActive = !route.isDefault() && route.matchesSelector(mSelector);
        if (mRemoteActive != remoteActive) {
            mRemoteActive = remoteActive;
            invalidate();
        }
        if (mAttachedToWindow) {
            setEnabled(mRouter.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final float density = getResources().getDisplayMetrics().density;
        // Unlike the library, which sizes the button from its remote indicator drawable and the
        // style's minimum width and height, this stub uses the label's text size and the padding,
        // with a fixed 48dp floor.
        final int width = Math.max((int) (48 * density), (int) mPaint.measureText(mLabel) + getPaddingLeft() + getPaddingRight());
        final int height = Math.max((int) (48 * density), (int) mPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The library draws a remote indicator drawable, animated while a route connects; this
        // stub draws the label text instead, switching colour while a matching remote route is
        // selected and dimming it while disabled.
        super.onDraw(canvas);
        mPaint.setColor(mRemoteActive ? COLOR_CONNECTED : COLOR_IDLE);
        mPaint.setAlpha(isEnabled() ? 255 : 96);
        final float y = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText(mLabel, getWidth() / 2f, y, mPaint);
    }
}
