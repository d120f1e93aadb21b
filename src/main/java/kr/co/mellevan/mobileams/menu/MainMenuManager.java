/*
 * Holds the main menu in one process-wide instance as a list of group items plus, at the same
 * index, a list of that group's child items. Callers fill both lists through the setters. The two
 * selection methods then mark one group or one child as selected and clear every other flag.
 */
package kr.co.mellevan.mobileams.menu;

import java.util.ArrayList;

import kr.co.mellevan.mobileams.entity.MenuItemInfo;

public class MainMenuManager {
    public static final String APP_MENU_CODE_CERT_MANAGER   = "APP100";
    public static final String APP_MENU_CODE_SETTINGS       = "APP101";

    /**
     * Created lazily by getInstance with double-checked locking; the private constructor keeps
     * other code from making more instances.
     */
    private static MainMenuManager mInstance;

    private ArrayList<MenuItemInfo> mGroupMenuItemInfos = new ArrayList<MenuItemInfo>();
    private ArrayList<ArrayList<MenuItemInfo>> mChildMenuItemInfos =
                                                        new ArrayList<ArrayList<MenuItemInfo>>();

    public static MainMenuManager getInstance() {
        if (mInstance == null) {
            synchronized (MainMenuManager.class) {
                if (mInstance == null) {
                    mInstance = new MainMenuManager();
                }
            }
        }
        return mInstance;
    }

    private MainMenuManager() {}

    /**
     * The getters return the stored lists themselves, so changes callers make to them show up in
     * the shared instance.
     */
    public ArrayList<MenuItemInfo> getGroupMenuItemInfos() {
        return mGroupMenuItemInfos;
    }
    public void setGroupMenuItemInfos(ArrayList<MenuItemInfo> groupMenuItemInfos) {
        mGroupMenuItemInfos = groupMenuItemInfos;
    }
    public ArrayList<ArrayList<MenuItemInfo>> getChildMenuItemInfos() {
        return mChildMenuItemInfos;
    }
    public void setChildMenuItemInfos(ArrayList<ArrayList<MenuItemInfo>> childMenuItemInfos) {
        mChildMenuItemInfos = childMenuItemInfos;
    }

    /**
     * Both selection methods expect the child list to have at least as many entries as the group
     * list, because each group index is also used on it; fewer entries throw
     * IndexOutOfBoundsException.
     */
    public void setGroupBgColor(int index) {
        for (int groupPosition = 0; groupPosition < mGroupMenuItemInfos.size(); groupPosition++) {
            // With three groups and index 1, only group 1 ends up selected; an index outside 0 to
            // size-1 leaves every group unselected, and all children are cleared in either case.
            if (groupPosition == index) {
                mGroupMenuItemInfos.get(groupPosition).setIsSelected(true);
            } else {
                mGroupMenuItemInfos.get(groupPosition).setIsSelected(false);
            }
            for (int childPosition = 0; childPosition < mChildMenuItemInfos.get(groupPosition).
                size(); childPosition++) {
                mChildMenuItemInfos.get(groupPosition).get(childPosition).setIsSelected(false);
            }
        }
    }

    public void setChildBgColor(int groupIndex, int childIndex) {
        for (int groupPosition = 0; groupPosition < mGroupMenuItemInfos.size(); groupPosition++) {
            mGroupMenuItemInfos.get(groupPosition).setIsSelected(false);
            for (int childPosition = 0; childPosition < mChildMenuItemInfos.get(groupPosition).
                size(); childPosition++) {
                // Example: (0, 2) selects the third child of the first group, and every group and
                // every other child ends up unselected.
                if (groupIndex == groupPosition && childIndex == childPosition) {
                    mChildMenuItemInfos.get(groupPosition).get(childPosition).setIsSelected(true);
                } else {
                    mChildMenuItemInfos.get(groupPosition).get(childPosition).setIsSelected(false);
                }
            }
        }
    }
}
