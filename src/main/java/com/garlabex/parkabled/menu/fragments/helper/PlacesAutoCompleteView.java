/*
 * An autocomplete text field whose suggestion items are string maps. Choosing one fills the field
 * with the item's "description" value.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

public class PlacesAutoCompleteView extends AutoCompleteTextView {

    public PlacesAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The returned text replaces the field's contents when a suggestion is picked.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        /** Each item in the autocompletetextview suggestion list is a hashmap object */
        HashMap<String, String> hm = (HashMap<String, String>) selectedItem;
        return hm.get("description");
    }
}
