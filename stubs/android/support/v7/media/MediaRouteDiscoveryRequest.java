package android.support.v7.media;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteDiscoveryRequest} (the library is not served):
 * what the router asks its providers to discover, the merged selector of the callbacks that
 * request discovery.
 */
public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    /**
     * No isActiveScan() here, unlike the library; only equality and toString read it.
     */
    private final boolean mActiveScan;

    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRouteDiscoveryRequest)) {
            return false;
        }
        final MediaRouteDiscoveryRequest other = (MediaRouteDiscoveryRequest) o;
        return mSelector.equals(other.mSelector) && mActiveScan == other.mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DiscoveryRequest{ selector=" + mSelector + ", activeScan=" + mActiveScan + " }";
    }
}
