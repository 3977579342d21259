package android.support.v7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteChooserDialogFragment} (the library is not
 * served): a plain list of the routes (other than the default one) that match the button's
 * selector, kept up to date while shown with an active scan; tapping one selects it.
 */
public class MediaRouteChooserDialogFragment extends DialogFragment {
    private static final String ARGUMENT_CATEGORIES = "selector";

    private MediaRouter mRouter;
    private MediaRouteSelector mSelector;
    private ArrayAdapter<MediaRouter.RouteInfo> mAdapter;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismissAllowingStateLoss();
        }
    };

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // Unlike the library, which stores the whole selector as a bundle under this key, this
        // stub keeps only the control categories; onCreateDialog rebuilds the selector from them.
        args.putStringArrayList(ARGUMENT_CATEGORIES, new ArrayList<String>(selector.getControlCategories()));
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRouter = MediaRouter.getInstance(getActivity());
        final ArrayList<String> categories = getArguments() == null ? null
                : getArguments().getStringArrayList(ARGUMENT_CATEGORIES);
        mSelector = categories == null ? MediaRouteSelector.EMPTY
                : new MediaRouteSelector.Builder().addControlCategories(categories).build();
        mAdapter = new ArrayAdapter<MediaRouter.RouteInfo>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        refreshRoutes();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mr_chooser_title)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAdapter.getItem(which).select();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    public void onStop() {
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    private void refreshRoutes() {
        mAdapter.clear();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            // The library's chooser also leaves out disabled routes and sorts the list by name;
            // this stub keeps every non-default matching route in the router's order.
            if (!route.isDefault() && route.matchesSelector(mSelector)) {
                mAdapter.add(route);
            }
        }
    }
}
