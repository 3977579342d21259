/*
 * An immutable drawer entry holding a menu id, a title and an icon. The subclasses mainly set
 * which row layout is used: Featured adds a description and Optional adds nothing. Constructors
 * are package-private, so only code in this package creates items.
 */
package com.calvezo.app.fragment.drawer;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    private final CharSequence mTitle;
    private final Drawable mIcon;
    private final int mId;

    DrawerItem(int id, CharSequence title, Drawable icon) {
        mId = id;
        mIcon = icon;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public static class Featured extends DrawerItem {

        /**
         * Null when the menu item's condensed title is missing or equals its title.
         */
        private final CharSequence mDescription;

        Featured(int id, CharSequence title, CharSequence description, final Drawable icon) {
            super(id, title, icon);
            mDescription = description;
        }

        public CharSequence getDescription() {
            return mDescription;
        }
    }

    public static class Optional extends DrawerItem {

        Optional(int id, CharSequence title, final Drawable icon) {
            super(id, title, icon);
        }
    }
}
