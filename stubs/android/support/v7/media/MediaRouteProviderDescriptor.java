package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteProviderDescriptor} (the library is not served):
 * the routes a provider publishes.
 */
public final class MediaRouteProviderDescriptor {
    /**
     * The library keeps the routes in a Bundle and converts to and from one; here only this list
     * exists.
     */
    private final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = routes;
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return Collections.unmodifiableList(mRoutes);
    }

    /**
     * Builds a provider descriptor from route descriptors.
     */
    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> mRoutes = new ArrayList<MediaRouteDescriptor>();

        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null) {
                throw new IllegalArgumentException("route must not be null");
            }
            if (mRoutes.contains(route)) {
                throw new IllegalArgumentException("route descriptor already added");
            }
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<MediaRouteDescriptor>(mRoutes));
        }
    }
}
