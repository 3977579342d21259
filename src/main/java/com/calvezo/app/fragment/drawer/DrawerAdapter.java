/*
 * Turns the drawer menu resource into a list of drawer rows for a ListView and renders each row in
 * one of three layouts. The constructor inflates the menu once, keeps only enabled items, and maps
 * each item's group to a plain, featured or optional DrawerItem. getItemViewType picks the layout,
 * and getView hands the row to a small static binder that caches child views in a holder stored as
 * the view's tag. Dividers depend on the neighbouring rows, and the login row's title is chosen
 * from the current API login state each time it is bound.
 */
package com.calvezo.app.fragment.drawer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.view.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

class DrawerAdapter extends BaseAdapter {
    /**
     * These values double as ListView view types, so they must stay contiguous from 0 and stay
     * below VIEW_COUNT, or recycling breaks.
     */
    private static final int VIEW_ITEM_FEATURED = 0;
    private static final int VIEW_ITEM_NORMAL = 1;
    private static final int VIEW_ITEM_OPTIONAL = 2;

    /**
     * Evaluates to 3, one slot per row kind.
     */
    private static final int VIEW_COUNT = VIEW_ITEM_OPTIONAL + 1;

    /**
     * Filled once in the constructor in menu order and never changed afterwards, so
     * notifyDataSetChanged only rebinds the same rows.
     */
    private final List<DrawerItem> mItems = new ArrayList<>();
    private final LayoutInflater mInflater;

    DrawerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        // The MenuBuilder only serves as an in-memory menu to parse the resource into; it is never
        // shown.
        MenuBuilder menu = new MenuBuilder(context);
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.drawer, menu);
        loadItemsFromMenu(menu);
    }

    /**
     * Positions are indices into mItems, not into the menu: with five menu items where the second
     * is disabled, the adapter has four rows.
     */
    private void loadItemsFromMenu(Menu menu) {
        int size = menu.size();

        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isEnabled()) {
                DrawerItem item = createDrawerItem(menuItem);
                if (item != null) {
                    mItems.add(item);
                }
            }
        }
    }

    /**
     * Returns null for items outside the three known groups, and loadItemsFromMenu then skips
     * them.
     */
    private DrawerItem createDrawerItem(final MenuItem menuItem) {
        DrawerItem item = null;

        switch (menuItem.getGroupId()) {
            case R.id.drawer_group_featured:
                CharSequence title = menuItem.getTitle();
                CharSequence description = menuItem.getTitleCondensed();
                if (description != null && description.equals(title)) {
                    description = null; // a condensed title equal to the title means no description
                }
                item = new DrawerItem.Featured(menuItem.getItemId(), title, description, menuItem.getIcon());
                break;
            case R.id.drawer_group_primary:
                item = new DrawerItem(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon());
                break;
            case R.id.drawer_group_secondary:
                item = new DrawerItem.Optional(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon());
                break;
        }

        return item;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Menu ids are not used here, so the id passed to onItemClick equals the position; lookups by
     * menu id go through getPositionById.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem drawerItem = (DrawerItem) getItem(position);

        // A plain DrawerItem matches neither subclass and falls through to VIEW_ITEM_NORMAL.
        return (drawerItem instanceof DrawerItem.Featured) ? VIEW_ITEM_FEATURED :
                (drawerItem instanceof DrawerItem.Optional) ? VIEW_ITEM_OPTIONAL :
                        VIEW_ITEM_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null only for a type outside the three cases, which getItemViewType never returns.
        View view = null;

        switch (getItemViewType(position)) {
            case VIEW_ITEM_FEATURED:
                view = getViewItemFeatured(position, convertView, parent);
                break;
            case VIEW_ITEM_NORMAL:
                view = getViewItemNormal(position, convertView, parent);
                break;
            case VIEW_ITEM_OPTIONAL:
                view = getViewItemOptional(position, convertView, parent);
                break;
        }

        return view;
    }

    private View getViewItemFeatured(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_featured, parent, false);
        }

        FeaturedItemViewBinder.bind(view, ((DrawerItem.Featured) getItem(position)), isLastFeatured(position));

        return view;
    }

    /**
     * True only when a next row exists and is not featured: for rows [F, F, N] position 1 gives
     * true and hides its divider, position 0 gives false. A featured row at the very end gives
     * false, so its divider shows.
     */
    private boolean isLastFeatured(int position) {
        int nextPosition = position + 1;

        return nextPosition < getCount() && !(getItem(nextPosition) instanceof DrawerItem.Featured);
    }

    private View getViewItemNormal(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_normal, parent, false);
        }

        NormalItemViewBinder.bind(view, (DrawerItem) getItem(position), getItemDividerPosition(position));

        return view;
    }

    /**
     * For rows [F, N, N, O], position 1 gives START and position 2 gives END. A row after a
     * featured row and before an optional one gets END, because the second check overwrites the
     * first.
     */
    private NormalItemViewBinder.Position getItemDividerPosition(int position) {
        NormalItemViewBinder.Position dividerPosition = NormalItemViewBinder.Position.NORMAL;
        int prevPosition = position - 1;
        int nextPosition = position + 1;
        if (prevPosition >= 0 && getItem(prevPosition) instanceof DrawerItem.Featured) {
            dividerPosition = NormalItemViewBinder.Position.START;
        }
        if (nextPosition < getCount() && getItem(nextPosition) instanceof DrawerItem.Optional) {
            dividerPosition = NormalItemViewBinder.Position.END;
        }
        return dividerPosition;
    }

    private View getViewItemOptional(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_optional, parent, false);
        }

        OptionalItemViewBinder.bind(view, (DrawerItem) getItem(position));

        return view;
    }

    /**
     * An id of 0 is treated as no selection and returns -1 at once. Otherwise a linear scan
     * returns the first matching row, or -1 when the id is absent.
     */
    public int getPositionById(int id) {
        int position = -1;
        if (id != 0 && !mItems.isEmpty()) {
            for (int i = 0, count = mItems.size(); i < count; i++) {
                DrawerItem item = mItems.get(i);
                if (item != null && item.getId() == id) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    @Nullable
    public DrawerItem getItemById(int id) {
        // Returns null when the id is 0 or not among the loaded rows.
        int position = getPositionById(id);
        return position >= 0 && position < getCount() ? mItems.get(position) : null;
    }

    /**
     * The holder is built once per inflated view. A recycled view always has a matching holder,
     * because ListView only passes back a convertView of the same view type.
     */
    private static class FeaturedItemViewBinder {

        private static void bind(View view, DrawerItem.Featured drawerItem, boolean isLastFeatured) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);

                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.divider = view.findViewById(R.id.divider);
            }

            holder.divider.setVisibility(isLastFeatured ? View.GONE : View.VISIBLE);

            holder.icon.setImageDrawable(drawerItem.getIcon());
            holder.title.setText(drawerItem.getTitle());
            holder.description.setText(drawerItem.getDescription());
            // The description is hidden when it is null or empty, so featured rows without a
            // condensed title take no space for it.
            holder.description.setVisibility(!TextUtils.isEmpty(drawerItem.getDescription()) ? View.VISIBLE : View.GONE);
        }

        private static class ViewHolder {
            private TextView title;
            private TextView description;
            private ImageView icon;
            private View divider;
        }
    }

    private static class NormalItemViewBinder {

        private static void bind(View view, DrawerItem drawerItem, Position itemDividerPosition) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);

                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.dividerTop = view.findViewById(R.id.divider_top);
                holder.dividerBottom = view.findViewById(R.id.divider_bottom);
            }

            holder.icon.setImageDrawable(drawerItem.getIcon());
            holder.title.setText(drawerItem.getTitle());
            holder.dividerTop.setVisibility(itemDividerPosition == Position.START ? View.VISIBLE : View.GONE);
            holder.dividerBottom.setVisibility(itemDividerPosition == Position.END ? View.VISIBLE : View.GONE);

            // The menu title of the login row is overwritten with a login or logout string.
            // Because this runs on every bind, notifyDataSetChanged is enough to refresh it after
            // an authorization change.
            if (drawerItem.getId() == R.id.drawer_item_login) {
                updateLogin(holder);
            }
        }

        private static void updateLogin(final ViewHolder holder) {
            if (API.getInstance().isLoggedIn()) {
                holder.title.setText(R.string.activity_logout);
            } else {
                holder.title.setText(R.string.activity_login);
            }
        }

        private static class ViewHolder {
            private TextView title;
            private ImageView icon;
            private View dividerTop;
            private View dividerBottom;
        }

        /**
         * START shows only the top divider, END only the bottom one, and NORMAL neither.
         */
        private enum Position {
            START, NORMAL, END
        }
    }

    private static class OptionalItemViewBinder {

        private static void bind(View view, DrawerItem drawerItem) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);

                holder.title = (TextView) view.findViewById(R.id.title);
                // All-caps is applied only once, when the holder is created, since the TextView
                // stays with the recycled view.
                TextViewUtils.setAllCaps(holder.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
            }

            holder.icon.setImageDrawable(drawerItem.getIcon());
            holder.title.setText(drawerItem.getTitle());
        }

        private static class ViewHolder {
            private TextView title;
            private ImageView icon;
        }
    }

}
