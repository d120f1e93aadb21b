/*
 * Feeds a Spinner from a list of maps, each holding a drawable resource ID under "image" and a
 * text under "text", and draws both in the closed view and in the dropdown rows. getView stores
 * the spinner's current selection in mSelectedIndex, and getDropDownView checks the row at that
 * position. The check mark therefore follows the selection last seen by getView. Item IDs are the
 * positions.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;

import java.util.HashMap;
import java.util.List;

public class ImageTextSpinnerAdapter implements ListAdapter, SpinnerAdapter
{
	private final DataSetObservable observers = new DataSetObservable ();

    private Context mContext;
    /**
     * Held as given, not copied.
     */
    private List<HashMap<String, Object>> mItemLists;
    private int mSelectedIndex = 0;

    public ImageTextSpinnerAdapter(Context context, List<HashMap<String, Object>> objects)
    {
    	mContext = context;
        mItemLists = objects;
    }

    @Override
    public int getCount()
    {
        return mItemLists.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position)
    {
        return mItemLists.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout aLayout;
        // Reuses convertView when given; the layout must have the image at child 0 and the text at
        // child 1, which the casts below rely on.
        if (convertView == null) {

            LayoutInflater aLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // create single element of Spinner (title view)
            aLayout = (LinearLayout) aLayoutInflater.inflate(
                    R.layout.image_text_spinner_item, parent, false);
        } else {
            aLayout = (LinearLayout) convertView;
        }

        ImageView aImage = (ImageView) aLayout.getChildAt(0);
        // The "image" value must be an Integer; a missing key makes the unboxing throw
        // NullPointerException.
        aImage.setImageResource((Integer)getItem(position).get("image"));

        TextView aText = (TextView) aLayout.getChildAt(1);
        aText.setText(getItem(position).get("text").toString());

        // keep selected position
        Spinner aSpinner = (Spinner) parent;
        // The cast needs parent to be a Spinner; the position stored here is what getDropDownView
        // compares each row against.
        mSelectedIndex = aSpinner.getSelectedItemPosition();

        return aLayout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LinearLayout aLayout;
        if (convertView == null) {

            LayoutInflater aLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            aLayout = (LinearLayout) aLayoutInflater.inflate(
                    R.layout.image_text_spinner_dropdown_item, parent, false);
        } else {
            aLayout = (LinearLayout) convertView;
        }

        ImageView aImage = (ImageView) aLayout.getChildAt(0);
        // Same map contract as getView, but the text child is a CheckedTextView so it can show the
        // selection mark.
        aImage.setImageResource((Integer) getItem(position).get("image"));

        CheckedTextView aText = (CheckedTextView) aLayout.getChildAt(1);
        aText.setText(getItem(position).get("text").toString());

        // mark the selected item as checked
        if (position == mSelectedIndex) {
            aText.setChecked(true);
        } else {
            aText.setChecked(false);
        }

        return aLayout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions and change when items move, so they are not stable.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are held in the DataSetObservable created with the adapter.
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

}
