/*
 * Shows a two-level menu in an expandable list. Group rows come from a list of MenuItemInfo, and
 * each group's child rows come from the list at the same index in a parallel list of lists. Both
 * row kinds are built the same way: inflate or reuse a row through a ViewHolder tag, look up an
 * icon by resource name with a fallback icon, then set the name and a background color picked by
 * the item's selected flag. The adapter stores the caller's lists themselves, not copies, so
 * counts and items are read live on every call.
 */
package kr.co.mellevan.mobileams.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.entity.MenuItemInfo;

public class MenuListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ViewHolder mViewHolder;
    private LayoutInflater mInflater;
    private ArrayList<MenuItemInfo> mGroupList;
    /**
     * Indexed in step with mGroupList, so entry i holds the children of group i. It needs at least
     * getGroupCount() entries, or getChildrenCount and getChild throw IndexOutOfBoundsException.
     */
    private ArrayList<ArrayList<MenuItemInfo>> mChildList;
    /**
     * Both colors are resolved once in the constructor. The default is the platform's transparent
     * color, so unselected rows show whatever lies behind them.
     */
    private int mDefaultMemuRowBgColor;
    private int mSelectedMemuRowBgColor;

    public MenuListAdapter(Context context, ArrayList<MenuItemInfo> groups, ArrayList<ArrayList<MenuItemInfo>> children) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mGroupList = groups;
        this.mChildList = children;

        mDefaultMemuRowBgColor = context.getResources().getColor(android.R.color.transparent);
        mSelectedMemuRowBgColor = context.getResources().getColor(R.color.color_main_menu_active_bg);
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a group's id changes when items before it are inserted or
        // removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart in each group, so the first child of every group gets id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;

        MenuItemInfo item = mGroupList.get(groupPosition);

        // A null convertView means there is no row to reuse, so a new row is inflated and its
        // TextView is cached in a ViewHolder tag. Otherwise the cached holder is read back, which
        // assumes the recycled row came from this method with the same layout.
        if (v == null) {
            mViewHolder = new ViewHolder();
            v = mInflater.inflate(R.layout.nh_main_menu_group_list_row, parent, false);

            mViewHolder.mTvMenuName = (TextView) v.findViewById(R.id.tv_1depth_menu_name);

            v.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) v.getTag();
        }

        Drawable menuIcon;
        // The item's icon value is used as a drawable resource name in the package named by
        // app_package_name. getIdentifier returns 0 when nothing matches, and getDrawable(0) then
        // throws Resources.NotFoundException, which the catch below turns into the ico_file_alt
        // icon.
        int menuIconResId = mContext.getResources().getIdentifier(item.getIconUrl(), "drawable",
                mContext.getString(R.string.app_package_name));

        try {
            menuIcon = mContext.getResources().getDrawable(menuIconResId);
            // setCompoundDrawables draws nothing unless the drawable has bounds, unlike its
            // WithIntrinsicBounds variant, so both branches set bounds to the intrinsic size.
            menuIcon.setBounds(0, 0, menuIcon.getIntrinsicWidth(), menuIcon.getIntrinsicHeight());
        } catch (Resources.NotFoundException e) {
            menuIcon = mContext.getResources().getDrawable(R.drawable.ico_file_alt);
            menuIcon.setBounds(0, 0, menuIcon.getIntrinsicWidth(), menuIcon.getIntrinsicHeight());
        }

        mViewHolder.mTvMenuName.setCompoundDrawables(menuIcon, null, null, null);
        // The padding value is in pixels, not dp.
        mViewHolder.mTvMenuName.setCompoundDrawablePadding(16);
        mViewHolder.mTvMenuName.setText(item.getName());

        // Both branches set a color because a reused row may still carry the previous item's
        // highlight.
        if (item.isSelected()) {
            mViewHolder.mTvMenuName.setBackgroundColor(mSelectedMemuRowBgColor);
        } else {
            mViewHolder.mTvMenuName.setBackgroundColor(mDefaultMemuRowBgColor);
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View v = convertView;

        // Same steps as getGroupView but with the child row layout and its own TextView id.
        // Changes to icon or highlight handling have to be made in both methods.
        MenuItemInfo item = mChildList.get(groupPosition).get(childPosition);

        if (v == null) {
            mViewHolder = new ViewHolder();
            v = mInflater.inflate(R.layout.nh_main_menu_child_list_row, parent, false);

            mViewHolder.mTvMenuName = (TextView) v.findViewById(R.id.tv_2depth_menu_name);

            v.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) v.getTag();
        }

        Drawable menuIcon;
        int menuIconResId = mContext.getResources().getIdentifier(item.getIconUrl(), "drawable",
                mContext.getString(R.string.app_package_name));

        try {
            menuIcon = mContext.getResources().getDrawable(menuIconResId);
            menuIcon.setBounds(0, 0, menuIcon.getIntrinsicWidth(), menuIcon.getIntrinsicHeight());
        } catch (Resources.NotFoundException e) {
            menuIcon = mContext.getResources().getDrawable(R.drawable.ico_file_alt);
            menuIcon.setBounds(0, 0, menuIcon.getIntrinsicWidth(), menuIcon.getIntrinsicHeight());
        }

        mViewHolder.mTvMenuName.setCompoundDrawables(menuIcon, null, null, null);
        mViewHolder.mTvMenuName.setCompoundDrawablePadding(16);
        mViewHolder.mTvMenuName.setText(item.getName());

        if (item.isSelected()) {
            mViewHolder.mTvMenuName.setBackgroundColor(mSelectedMemuRowBgColor);
        } else {
            mViewHolder.mTvMenuName.setBackgroundColor(mDefaultMemuRowBgColor);
        }

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list report clicks on every child row.
        return true;
    }

    /**
     * Keeps the row's TextView so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        private TextView mTvMenuName;
    }
}
