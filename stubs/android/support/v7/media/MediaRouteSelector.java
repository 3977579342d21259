package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteSelector} (the library is not served): the set
 * of control categories a route must support in at least one of its control filters.
 */
public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return Collections.unmodifiableList(mControlCategories);
    }

    /**
     * True when one of the filters names one of the selector's categories.
     */
    public boolean matchControlFilters(List<IntentFilter> filters) {
        if (filters != null) {
            for (IntentFilter filter : filters) {
                for (String category : mControlCategories) {
                    if (filter != null && filter.hasCategory(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean contains(MediaRouteSelector selector) {
        return selector != null && mControlCategories.containsAll(selector.mControlCategories);
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    /**
     * Builds a selector; a category added twice is kept once.
     */
    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        /**
         * A null selector throws NullPointerException here, while the library throws
         * IllegalArgumentException.
         */
        public Builder(MediaRouteSelector selector) {
            addControlCategories(selector.mControlCategories);
        }

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        /**
         * A null collection gives NullPointerException here, unlike the library's
         * IllegalArgumentException; the same holds for addSelector below.
         */
        public Builder addControlCategories(Collection<String> categories) {
            for (String category : categories) {
                addControlCategory(category);
            }
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            return addControlCategories(selector.mControlCategories);
        }

        public MediaRouteSelector build() {
            return mControlCategories.isEmpty() ? EMPTY
                    : new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
