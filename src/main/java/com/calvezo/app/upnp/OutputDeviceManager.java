package com.calvezo.app.upnp;

import android.content.Context;
import android.media.AudioManager;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.Callback;
import android.support.v7.media.MediaRouter.ProviderInfo;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.app.widget.VideoViewExt;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton combining the routes of all plugins and passing router events on to the
 * registered callbacks.
 */
public class OutputDeviceManager {
    /**
     * The Media Route Button Showcase id.
     */
    public static final int MEDIA_ROUTER_BUTTON_SHOWCASE_ID = "MediaRouteButton".hashCode();
	/** Supports the UPnP */
	public static final boolean UPNP_SUPPORTED = !SupportUtils.isBlackberry();

	private static final String TAG = OutputDeviceManager.class.getName();
	/**
	 * Volatile is needed for the double-checked locking in getInstance to publish a fully built
	 * instance.
	 */
	private static volatile OutputDeviceManager mInstance = null;

	private boolean mConnected;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter.Callback mMediaRouterCallback;
	private MediaRouter mMediaRouter;

	private RouteInfo mSelectedRoute;

	private final List<IOutputDeviceManagerPlugin> mPlugins;

	private final CopyOnWriteArrayList<Callback> mCallbacks;

	private OutputDeviceManager() {
		super();
		mCallbacks = Lists.newCopyOnWriteArrayList();
		mPlugins = Lists.newArrayList();
	}

	/**
	 * If the singleton instance not initialized yet, creates
	 * the new instance of the OutputDeviceManager class
	 * using the following technique of lazy initialization with
	 * synchronization via the double-checked locking principle.
	 * @return the instance of the OutputDeviceManager class
	 */
	public static OutputDeviceManager getInstance() {
		// Read into a local so the volatile field is read only once on the fast path.
		OutputDeviceManager lOutputDeviceController = mInstance;
		if (null == lOutputDeviceController) {
			synchronized (OutputDeviceManager.class) {
				lOutputDeviceController = mInstance;
				if (null == lOutputDeviceController) {
					mInstance = lOutputDeviceController = new OutputDeviceManager();
				}
			}
		}
		return lOutputDeviceController;
	}

	/**
	 * Initializes the media route controller and starts
	 * a route discovery that leads to the onRouteAdded method call.
	 * @param aContext the valid instance of the Context object to use
	 */
	public void connect(Context aContext) {
		if (!UPNP_SUPPORTED) {
			Log.i(TAG, "UPnP is not supported by this device, ignoring the call...");
			return; // UPnP is not supported
		}
		if (isConnected()) {
			Log.i(TAG, "Output device controller is already connected, ignoring the call...");
			return; // the controller is already connected
		}
		// Checked only after the support and connected checks, so repeated or unsupported calls
		// accept null.
		Preconditions.checkNotNull(aContext, "Specified context may not be null!");
		mMediaRouter = MediaRouter.getInstance(aContext);
		// the router's route may have changed while disconnected (no callback heard it)
		mSelectedRoute = mMediaRouter.getSelectedRoute();
		// init output device manager plugins
		initPlugins(aContext);
		// attach all output device manager plugins to the output device manager
		attachPlugins();
        // build up the media route selector
		mMediaRouteSelector = buildMediaRouteSelector();
        // and at last, discover the available routes
		mMediaRouterCallback = new MediaRouterCallback();
		// Registered after the plugins so the selector covers every plugin category.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		// Only set once discovery started; a failure above leaves the manager disconnected and
		// connect may be retried.
		setConnected(true);
	}

	/**
	 * Disconnects and releases all resources.
	 */
	public void disconnect() {
		if (!isConnected()) {
			Log.i(TAG, "Output device controller is not connected, ignoring the call...");
			return; // not connected yet
		}
		// detach the output device controller plugins
		detachPlugins();
		// Clearing is needed because connect creates fresh plugins; without it a reconnect would
		// hold duplicates.
		mPlugins.clear();
		// disconnect
		mMediaRouter.removeCallback(mMediaRouterCallback);
		setConnected(false);
	}

	private void attachPlugins() {
		for (IOutputDeviceManagerPlugin lPlugin : mPlugins) {
			// Each plugin gets a selector with its own category only, so its callback hears only
			// about its routes.
			final MediaRouteSelector lMediaRouteSelector = new MediaRouteSelector
					.Builder()
					.addControlCategory(lPlugin.getControlCategory())
					.build();
			mMediaRouter.addCallback(lMediaRouteSelector,
                    lPlugin.getOutputDeviceController().getMediaRouterCallback(),
				    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            final MediaRouteProvider lMediaRouteProvider = lPlugin.getMediaRouteProvider();
            if (null != lMediaRouteProvider) {
                mMediaRouter.addProvider(lMediaRouteProvider);
            }
		}
	}

	private void detachPlugins() {
		for (IOutputDeviceManagerPlugin lPlugin : mPlugins) {
            final MediaRouteProvider lMediaRouteProvider = lPlugin.getMediaRouteProvider();
            if (null != lMediaRouteProvider) {
                mMediaRouter.removeProvider(lMediaRouteProvider);
            }
			mMediaRouter.removeCallback(lPlugin.getOutputDeviceController().getMediaRouterCallback());
		}
	}

	/**
	 * Returns current list of the available routes.
	 * @return current list of the available routes
	 */
	public List<RouteInfo> getRoutes() {
		if (!isConnected()) {
			Log.i(TAG, "Controller is not connected. Forgetting to call the connect() method?");
			return Lists.newArrayList();
		}
		// Defensive: connected implies the router is set, since connect assigns it first.
		if (null == mMediaRouter) {
			Log.i(TAG, "Media router is not initialized. Ignoring the call...");
			return Lists.newArrayList();
		}
		return mMediaRouter.getRoutes();
	}

	/**
	 * Returns current list of the available remote routes.
	 * @return current list of the available remote routes
	 */
	public List<RouteInfo> getRemoteRoutes() {
		// Nulls are dropped before the filter because apply dereferences the route.
		return FluentIterable.from(getRoutes())
				.filter(Predicates.notNull())
				.filter(new Predicate<RouteInfo>() {
					@Override
                    public boolean apply(RouteInfo rRouteInfo) {
						return rRouteInfo.getPlaybackType() == RouteInfo.PLAYBACK_TYPE_REMOTE;
					}
				}).toList();
	}

	private void initPlugins(Context aContext) {
		mPlugins.add(new PluginChromecast(aContext));
		mPlugins.add(new PluginDlna(aContext));
	}

    /**
     * Returns the chosen output device controller.
     * @return output device controller
     */
    public<T extends AOutputDeviceController> T getOutputDeviceController(Class<T> anOutputDeviceControllerClass) {
        // Returns the first controller that is an instance of the class, or null if none matches
        // or not connected.
        return FluentIterable.from(mPlugins)
                .transform(new Function<IOutputDeviceManagerPlugin, AOutputDeviceController>() {
                    @Override
                    public AOutputDeviceController apply(IOutputDeviceManagerPlugin rPlugin) {
                        return rPlugin.getOutputDeviceController();
                    }
                })
                .filter(anOutputDeviceControllerClass)
                .first()
                .orNull();
    }

    /**
     * Returns the media player factory to use to instantiate the new media players.
     * @return the media player factory implementation class
     */
    public Class<? extends VideoViewExt.AMediaPlayerFactory> getMediaPlayerFactory() {
        // The first plugin whose category the route supports wins, so plugin order decides
        // overlaps.
        final RouteInfo lSelectedRoute = getSelectedRoute();
        if (null != lSelectedRoute) {
            // go over plugins and find the selected device controller
            for (IOutputDeviceManagerPlugin lOutputDeviceManagerPlugin : mPlugins) {
                // check support of the output device manager plugin
                if (lSelectedRoute.supportsControlCategory(lOutputDeviceManagerPlugin.getControlCategory())) {
                    return lOutputDeviceManagerPlugin.getPlayerFactory();
                }
            }
        }
        // the native player is the fallback implementation
        return VideoViewExt.NativeMediaPlayerFactory.class;
    }

	/**
	 * Checks whether the output device controller is connected.
	 * @return true if the output device controller is connected.
	 */
	public synchronized boolean isConnected() {
		return mConnected;
	}

	/**
	 * Sets the connection state of the media route controller
	 * @param aConnected true if connected
	 */
	protected synchronized void setConnected(boolean aConnected) {
		mConnected = aConnected;
	}

    /**
     * Returns the selected route.
     * @return selected route
     */
    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

	/**
	 * Sets the system or route volume to the specified value.
	 * @param aVolume the number in range [0, 100] to set
	 */
	public void setVolume(int aVolume) {
		final RouteInfo lRouteInfo = getSelectedRoute();
		// No selected route counts as local playback.
		final int lPlaybackType = null == lRouteInfo ? RouteInfo.PLAYBACK_TYPE_LOCAL : lRouteInfo.getPlaybackType();
		switch (lPlaybackType) {
			case RouteInfo.PLAYBACK_TYPE_LOCAL:
				// adjust system volume (it takes percents)
				SupportUtils.setMultimediaVolume(getNormalizedVolumeLevel(aVolume));
				break;
			case RouteInfo.PLAYBACK_TYPE_REMOTE:
				// adjust route volume
				lRouteInfo.requestSetVolume(getAbsoluteVolumeValue(aVolume, lRouteInfo));
				break;
			default:
				// unknown route playback type
                throw new IllegalArgumentException("Unknown route playback type!");
		}
	}

    /**
     * Adjusts the (increase or decrease) system or route volume by the specified step.
     * @param anAdjustDirection the direction to use for adjustment (-1 - lower, 1 - raise)
     * @return the resulting volume
     */
    public int adjustVolume(int anAdjustDirection) {
        final RouteInfo lRouteInfo = getSelectedRoute();
        final int lPlaybackType = null == lRouteInfo ? RouteInfo.PLAYBACK_TYPE_LOCAL : lRouteInfo.getPlaybackType();
        // Only ADJUST_LOWER and ADJUST_RAISE are allowed, which are -1 and 1, so the sum below
        // moves one step.
        Preconditions.checkArgument(anAdjustDirection == AudioManager.ADJUST_LOWER || anAdjustDirection == AudioManager.ADJUST_RAISE, "Unknown adjustment direction!");
        switch (lPlaybackType) {
            case RouteInfo.PLAYBACK_TYPE_LOCAL:
                // adjust system volume
                return SupportUtils.adjustMultimediaVolume(anAdjustDirection);
            case RouteInfo.PLAYBACK_TYPE_REMOTE:
                // adjust route volume
                final int lCurrentVolume = lRouteInfo.getVolume();
                final int lTargetVolume = lCurrentVolume + anAdjustDirection;
                // The request is asynchronous; the returned value is the expected target, not a
                // confirmed volume.
                lRouteInfo.requestUpdateVolume(anAdjustDirection);
                // Example: volume 7 raised to 8 with max 20 gives 8 * 100 / 20 = 40.
                return getRelativeVolumeValue(lTargetVolume, lRouteInfo);
            default:
                // unknown route playback type
                throw new IllegalArgumentException("Unknown route playback type!");
        }
    }

	/**
	 * Returns the overall playback type volume in percents.
	 * @param aPlaybackType the playback type to get the volume for
	 * @return the volume in percents or 0 if no route is selected
	 */
	public int getVolume(int aPlaybackType) {
		switch (aPlaybackType) {
			case RouteInfo.PLAYBACK_TYPE_LOCAL:
				// return the system volume
				return SupportUtils.getMultimediaVolume();
			case RouteInfo.PLAYBACK_TYPE_REMOTE:
				// return the route specific volume
				final RouteInfo lRouteInfo = getSelectedRoute();
				return null == lRouteInfo ? 0 : getRelativeVolumeValue(lRouteInfo.getVolume(), lRouteInfo);
			default:
				// unknown route playback type
				throw new IllegalArgumentException("Unknown route playback type!");
		}
	}

	private int getAbsoluteVolumeValue(int aVolume, RouteInfo aRouteInfo) {
		// Clamps to [0, 100] then scales; with max 15, 50 gives 50 * 15 / 100 = 7 (integer
		// division rounds down).
		return getNormalizedVolumeLevel(aVolume) * aRouteInfo.getVolumeMax() / 100;
	}

	private int getRelativeVolumeValue(int aVolume, RouteInfo aRouteInfo) {
		// A route with max 0 has no adjustable volume and reports 0 instead of dividing by zero.
		return aRouteInfo.getVolumeMax() == 0 ? 0 : aVolume * 100 / aRouteInfo.getVolumeMax();
	}

	private int getNormalizedVolumeLevel(int aVolume) {
		return Math.max(Math.min(aVolume, 100), 0);
	}

	private MediaRouteSelector buildMediaRouteSelector() {
		final MediaRouteSelector.Builder lBuilder = new MediaRouteSelector.Builder();
		for (IOutputDeviceManagerPlugin lPlugin : mPlugins) {
			lBuilder.addControlCategory(lPlugin.getControlCategory());
		}
		return lBuilder.build();
	}

	/**
	 * Returns the media route selector specific to the application only.
	 * @return the application specific media route selector
	 */
	public MediaRouteSelector getMediaRouteSelector() {
		return mMediaRouteSelector;
	}

	/**
	 * Returns the media router instance.
	 * @return the media router instance
	 */
	public MediaRouter getMediaRouter() {
		return mMediaRouter;
	}

	/**
	 * Adds the specified callback to get the callback methods calls.
	 * @param aCallback the callback to register from callbacks of this media route controller.
	 */
	public void addCallback(Callback aCallback) {
        Preconditions.checkNotNull(aCallback, "Specified callback may not be null!");
        // check whether the callback is already in the list or not
        if (!mCallbacks.contains(aCallback)) {
            // if not in the list, add the specified callback to the list of callbacks
            mCallbacks.add(aCallback);
        }
	}

	/**
	 * Removes the specified callback.
	 * @param aCallback the callback to remove from callbacks of this media route controller.
	 */
	public void removeCallback(Callback aCallback) {
		mCallbacks.remove(aCallback);
	}

	private class MediaRouterCallback extends Callback {
		@Override
        public void onRouteSelected(MediaRouter router, RouteInfo rRouteInfo) {
            // Stored before notifying so callbacks see the new route through getSelectedRoute.
            mSelectedRoute = rRouteInfo;
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteSelected(router, rRouteInfo);
			}
		}

		@Override
        public void onRouteUnselected(MediaRouter router, RouteInfo rRouteInfo) {
			// fix selected route as a default
			mSelectedRoute = mMediaRouter.getDefaultRoute();
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteUnselected(router, rRouteInfo);
			}
		}
		
		@Override
        public synchronized void onRouteAdded(MediaRouter router, RouteInfo rRouteInfo) {
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteAdded(router, rRouteInfo);
			}
		}
		
		@Override
        public synchronized void onRouteRemoved(MediaRouter router, RouteInfo rRouteInfo) {
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteRemoved(router, rRouteInfo);
			}
		}

		@Override
        public void onRouteChanged(MediaRouter router, RouteInfo rRouteInfo) {
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteChanged(router, rRouteInfo);
			}
		}

		@Override
        public void onRouteVolumeChanged(MediaRouter router, RouteInfo rRouteInfo) {
			for (Callback lCallback : mCallbacks) {
				lCallback.onRouteVolumeChanged(router, rRouteInfo);
			}
		}

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo info) {
            for (Callback lCallback : mCallbacks) {
                lCallback.onRoutePresentationDisplayChanged(router, info);
            }
        }

        @Override
        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
            for (Callback lCallback : mCallbacks) {
                lCallback.onProviderAdded(router, provider);
            }
        }

        @Override
        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
            for (Callback lCallback : mCallbacks) {
                lCallback.onProviderRemoved(router, provider);
            }
        }

        @Override
        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
            for (Callback lCallback : mCallbacks) {
                lCallback.onProviderChanged(router, provider);
            }
        }
    }
}
