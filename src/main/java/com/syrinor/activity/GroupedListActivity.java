/*
 * Base expandable-list activity that keeps groups and their children in two parallel vectors,
 * which its inner Adapter reads directly. A subclass adds rows with addGroup, installs an Adapter
 * with setListAdapter, and calls notifyDataSetChanged after changes; that method refreshes the
 * list and expands every data group again. The Adapter adds placeholder rows: a child slot for an
 * empty group, optional footer children, and an optional trailing progress group. Static helpers
 * pack a group and child position into one long. When hosted in a tab group, back presses go to
 * the parent.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import syrinor.android.ActivityManager;
import syrinor.android.TabActivityGroup;

import roboguice.activity.RoboExpandableListActivity;

public class GroupedListActivity<T extends TabActivityGroup> extends RoboExpandableListActivity
        implements AdapterView.OnItemLongClickListener, ExpandableListView.OnGroupClickListener{
    /**
     * The default Adapter binds "name" to text1 and "desc" to text2 for both groups and children,
     * and addGroup(String, …) stores the group's name under "name".
     */
    public static final String [] from = new String[] { "name", "desc" };
    private static final int [] groupTo = new int[] { android.R.id.text1, android.R.id.text2 };
    private static final int [] childTo = new int[] { android.R.id.text1, android.R.id.text2 };

    /**
     * Holds the hosting activity from getParent(), which is null for a top-level activity; the
     * cast to T is unchecked.
     */
    public T mTabActivity;
    @Inject public ActivityManager am;
    @Inject public Util util;
    GroupedListActivity<T>.Adapter mAdapter;
    /**
     * Index i of childData holds the children of group i. The Adapter is built over these same
     * vectors, so changes made here show once it is notified.
     */
    Vector<PGObject> groupData = new Vector<PGObject>();
    Vector<List<PGObject>> childData = new Vector<List<PGObject>>();

    @Override
    public void onBackPressed() {
        if (mTabActivity == null)
            super.onBackPressed();
        else
            mTabActivity.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTabActivity = (T) getParent();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false leaves the click unhandled, so the list still expands or collapses the
        // group.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Returning false leaves the long click unhandled, so the list goes on to open the context
        // menu set up in registerForContextMenu().
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getExpandableListView().setOnGroupClickListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Any exception while restoring state is printed and dropped, so the activity carries on
        // without the state that failed to load.
        try{
            super.onRestoreInstanceState(state);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public PGObject addGroup(String name, List<PGObject> childList) {
        PGObject o = new PGObject(from[0], name);
        addGroup(o, childList);
        return o;
    }

    /**
     * Groups are matched with equals through indexOf. A new group is appended together with a
     * child list, which keeps both vectors the same length, while a match gets childList's items
     * appended and stays unchanged for null. For example, with groups [A, B], adding a group equal
     * to B with [x] returns 1 and adds x to B's children.
     */
    public int addGroup(PGObject groupParam, List<PGObject> childList){
        int i = groupData.indexOf(groupParam);
        if(i == -1){
            i = groupData.size();
            groupData.add(groupParam);
            childData.add(Util.ifNull(childList, new ArrayList<PGObject>()));
        }else if(childList != null)
            childData.get(i).addAll(childList);
        return i;
    }

    /**
     * Both vectors are emptied in place, so the Adapter that holds them shows no data rows after
     * the next notify.
     */
    public void clearData(){
        groupData.clear();
        groupData.removeAllElements();
        childData.clear();
        childData.removeAllElements();
    }

    /**
     * Counts only data groups, so the trailing progress group the Adapter may add is never
     * expanded here.
     */
    public void expandAll() {
        int size = groupData.size();
        for(int i=0; i < size; i++)
            getExpandableListView().expandGroup(i);
    }

    /**
     * Needs setListAdapter to have run first, since the lookup goes through mAdapter.
     */
    public PGObject getChild(long packedPosition){
        int groupPosition = getGroupPosition(packedPosition);
        int childPosition = getChildPosition(packedPosition);
        return mAdapter.getChild(groupPosition, childPosition);
    }

    /**
     * Gets the child position from a packed position
     * @param packedPosition from getPackedPosition()
     * @return index of the child of the group, or -1 for a group
     */
    public static int getChildPosition(long packedPosition) {
        return isGroup(packedPosition) ? -1 : (int)packedPosition;
    }

    /**
     * Shortcut function for casting. This doesn't do any checks to see if the
     * adapter matches.
     */
    @Override
    public GroupedListActivity<T>.Adapter getExpandableListAdapter() {
        return (Adapter)super.getExpandableListAdapter();
    }

    /**
     * Gets the packed position group index from getPackedPosition()
     * @param packedPosition the returned value from getPackedPosition()
     * @return index of the group [0, N-1] for N groups
     */
    public static int getGroupPosition(long packedPosition) {
        // The signed shift copies bit 63 into the top bits, and the mask strips them off. For
        // example, 0x8000000200000005 shifts to 0xFFFFFFFF80000002, which masks to group 2.
        return (int)((packedPosition >> 32) & 0x7FFFFFFF);
    }

    /**
     * Packs a group and a child position into one value.
     */
    public static long getPackedPosition(int groupPosition, int childPosition) {
        // Bit 63 marks a child, bits 32 to 62 hold the group and the low 32 bits hold the child,
        // the same layout as ExpandableListView packed positions. childPosition must not be
        // negative, because widening sign-extends it over the group and flag bits.
        return 0x8000000000000000L | (((long)groupPosition) << 32) | childPosition;
    }

    public boolean hasMoreMatching(int groupPosition) {
        PGObject pg = mAdapter.getGroup(groupPosition);
        return pg.getBoolean("more matchings");
    }

    /**
     * Checks if the packed position is a group
     */
    public static boolean isGroup(long packedPosition) {
        return (0x8000000000000000L & packedPosition) == 0;
    }

    public void notifyDataSetChanged() {
        // Expands again afterwards because groups the list hasn't shown before start collapsed.
        mAdapter.notifyDataSetChanged();
        expandAll();
    }

    public void registerForContextMenu() {
        ExpandableListView elv = getExpandableListView();
        elv.setOnItemLongClickListener(this);
        registerForContextMenu(elv);
    }

    public void setListAdapter(GroupedListActivity<T>.Adapter adapter) {
        super.setListAdapter(adapter);
        // getChild, showPosting, showProfile, hasMoreMatching and notifyDataSetChanged all go
        // through mAdapter, so this must run before any of them.
        mAdapter = adapter;
        expandAll();
    }

    void showProfile(PGObject o) {
        ProfileDialog pd = new ProfileDialog(this, o);
        pd.show();
    }

    void showPosting(int groupPosition, int childPosition) {
        PGObject item = mAdapter.getChild(groupPosition, childPosition);
        // A null result for an out-of-range position, or a row without an id, opens nothing.
        if(item == null || !item.containsKey("id")) return;

        Intent it = PostingItem.createIntent(getBaseContext(), item.getLong("id"));
        am.startActivity(it);
    }

    public void showProfile(int groupPosition, int childPosition) {
        PGObject item = mAdapter.getChild(groupPosition, childPosition);
        if(item == null || !item.containsKey("id")) return;

        showProfile(item);
    }

    /**
     * Binds groupData and childData and adds placeholder rows on top: one child slot for an empty
     * group, an optional footer child per group, and a trailing progress group while footerVisible
     * is set.
     */
    public class Adapter extends SimpleExpandableListAdapter {
        private int icon;
        boolean footerVisible;

        public Adapter() {
            this(R.layout.list_group, R.layout.list_item, GroupedListActivity.from);
        }

        public Adapter(int groupResId, int childResId, String [] childFrom) {
            super(GroupedListActivity.this,
                groupData, groupResId, from, groupTo, childData,
                childResId, childFrom, childTo);

            setIcon(R.drawable.ic_person);
        }

        @Override
        synchronized public PGObject getChild(int groupPosition, int childPosition) {
            // Out-of-range positions give null instead of throwing, and a child stored as a plain
            // HashMap is wrapped in a new PGObject on every call.
            if(childData.size() <= groupPosition) return null;
            Object data = null;
            try{
                data = childData.get(groupPosition).get(childPosition);
            }catch(IndexOutOfBoundsException e){
                return null;
            }

            return (data instanceof PGObject) ? (PGObject)data : new PGObject ((HashMap) data);
        }

        @Override
        public final synchronized int getChildrenCount(int groupPosition) {
            int cnt;
            try{
                // For example, 3 children with a footer count 4, and an empty group with the
                // default empty view counts 1. The trailing progress group has no child list, so
                // Vector.get throws ArrayIndexOutOfBoundsException and its count becomes 0.
                cnt = super.getChildrenCount(groupPosition);
                if(cnt == 0 && hasEmptyView(groupPosition)) cnt = 1;
                else if(hasFooterView(groupPosition)) cnt++;
            }catch(ArrayIndexOutOfBoundsException e){
                cnt = 0;
            }

            return cnt;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            View cv = convertView;
            try{
                boolean isEmptyGroup = childData.get(groupPosition).isEmpty();
                if(cv != null){
                    Object tag = cv.getTag();
                    // Drops a recycled view tagged "footer" so that the base adapter inflates a
                    // normal row instead of binding into a placeholder layout.
                    if("footer".equals(tag)) cv = null;
                }

                // The empty group's single slot from getChildrenCount shows the empty view, and
                // when a footer is on, the added last slot shows the footer.
                if(isEmptyGroup)
                    return getEmptyView(groupPosition);
                else if(isLastChild && hasFooterView(groupPosition))
                    return getFooterView(groupPosition);

                cv = super.getChildView(groupPosition, childPosition, isLastChild, cv, parent);

                PGObject map = getChild(groupPosition, childPosition);
                ImageView ivIcon = (ImageView)cv.findViewById(android.R.id.icon);
                // The icon is loaded from the child's "picture" value, together with the resource
                // set through setIcon.
                util.loadIcon(ivIcon, map.getString("picture"), icon, false);

                return cv;

            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }catch(NullPointerException e){
                e.printStackTrace();
            }
            return cv;
        }

        protected <V extends View> V getEmptyView(int groupPosition){
            return (V)am.inflate(R.layout.list_footer);
        }

        protected <V extends View> V getFooterView(int groupPosition){
            return (V)am.inflate(R.layout.list_footer);
        }

        @Override
        synchronized public PGObject getGroup(int groupPosition) {
            PGObject o = (PGObject)super.getGroup(groupPosition);
            o = Util.ifNull(o, new PGObject());

            return o;
        }

        @Override
        synchronized public int getGroupCount() {
            return footerVisible ? super.getGroupCount() + 1 : super.getGroupCount();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            int cnt = getGroupCount();
            // Positions past the count get the recycled view back untouched, and the last position
            // under footerVisible always gets a freshly inflated progress footer.
            if(groupPosition >= cnt) return convertView;

            if(footerVisible && groupPosition == cnt - 1) return getListFooter();

            View cv = convertView;
            if(cv != null && "footer".equals(cv.getTag())) cv = null;

            return super.getGroupView(groupPosition, isExpanded, cv, parent);
        }

        public View getListFooter(){
            return am.inflate(R.layout.list_footer_progress);
        }

        protected long getObjectId(PGObject map){
            return map.getLong("id");
        }

        /**
         * Subclasses override these per group; by default an empty group gets an empty view and no
         * group gets a footer.
         */
        protected boolean hasEmptyView(int groupPosition){
            return true;
        }

        protected boolean hasFooterView(int groupPosition) {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            try{
                // The placeholder slot of an empty group and any position without a child list
                // can't be selected.
                return !childData.get(groupPosition).isEmpty();
            }catch(IndexOutOfBoundsException e){
                return false;
            }
        }

        public GroupedListActivity<T>.Adapter setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        synchronized public void setFooterVisible(boolean visible){
            footerVisible = visible;

            // Notifies only on the main thread; from another thread the flag changes, but the list
            // only shows it after some later notify.
            if(Looper.myLooper() == Looper.getMainLooper()){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
