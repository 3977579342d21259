/*
 * Builds a DrawerAdapter with no user set and checks its rows. There are eight rows: the demand
 * item is a Featured entry with a description, the about item is Optional, and each row's title
 * comes from string resources. The login row shows the login label because setUser(null) runs
 * before the adapter is made, and an id with no row gives position -1.
 */
package com.calvezo.app.fragment.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's rows come from the drawer menu, by group, and the login row follows the login. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAdapterTest {

    /**
     * Each row puts its label in a TextView with id title.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void buildsItsRowsFromTheDrawerMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        API.getInstance().setUser(null);
        DrawerAdapter adapter = new DrawerAdapter(activity);
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(8, adapter.getCount());
        DrawerItem demand = adapter.getItemById(R.id.drawer_item_demand);
        assertTrue(demand instanceof DrawerItem.Featured);
        assertEquals(activity.getString(R.string.drawer_demand_description),
                ((DrawerItem.Featured) demand).getDescription().toString());
        assertTrue(adapter.getItemById(R.id.drawer_item_about) instanceof DrawerItem.Optional);

        // Rows are found by menu id through getPositionById, then inflated with no recycled view
        // into a throwaway parent.
        View demandRow = adapter.getView(adapter.getPositionById(R.id.drawer_item_demand), null, parent);
        assertEquals(activity.getString(R.string.drawer_demand), title(demandRow));
        View login = adapter.getView(adapter.getPositionById(R.id.drawer_item_login), null, parent);
        assertEquals(activity.getString(R.string.activity_login), title(login));
        assertEquals(-1, adapter.getPositionById(0));
    }
}
