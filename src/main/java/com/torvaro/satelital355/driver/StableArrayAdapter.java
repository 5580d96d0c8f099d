/*
 * Gives each list item a stable id equal to its index in the list passed to the constructor,
 * looked up by string value. Duplicate strings share the id of their last position.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

class StableArrayAdapter extends ArrayAdapter<String> {

    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    public StableArrayAdapter(Context context, int textViewResourceId,
                              List<String> objects) {
        super(context, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        String s1 = getItem(position);
        // Items added after construction have no map entry, and unboxing the missing value throws
        // NullPointerException.
        return mIdMap.get(s1);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
