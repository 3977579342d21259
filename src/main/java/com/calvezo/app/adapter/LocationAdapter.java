package com.calvezo.app.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the location screen: either the geocoder's addresses (locality and country) or the
 * cities of the chosen country. Each list replaces the one shown before.
 */
public class LocationAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<?> mItems = new ArrayList<Object>();

    public LocationAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setAddressList(List<Address> addresses) {
        mItems = addresses;
        notifyDataSetChanged();
    }

    public void setCitiesList(List<String> cities) {
        mItems = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * An {@link Address} in search mode, a city name in list mode.
     */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Object item = getItem(position);
        if (item instanceof Address) {
            Address address = (Address) item;
            String country = address.getCountryName() != null ? address.getCountryName() : address.getCountryCode();
            view.setText(address.getLocality() + ", " + country);
        } else {
            view.setText((String) item);
        }
        return view;
    }
}
