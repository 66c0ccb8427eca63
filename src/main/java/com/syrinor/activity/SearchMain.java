/*
 * Hosts a search screen: an autocomplete query field in the custom title bar and a three-page
 * pager of result lists. Typing suggests tags and users from the server; submitting text or
 * picking a tag stores the query in the public searches field and calls notifyDataSetChanged on
 * the pager adapter. Because getItemPosition returns POSITION_NONE, each page's view is rebuilt,
 * re-reads searches from the activity and reloads its first page of results. Picking a user
 * suggestion opens a profile dialog instead of searching. Each Search fragment fetches further
 * pages of results as the user scrolls to the bottom.
 */
package com.syrinor.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.RoboGuice;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;
import com.syrinor.search.SearchAdapter;
import com.syrinor.search.SearchResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import weldanex.android.AutoCompleteAdapter;

@EActivity(R.layout.search_main)
@RoboGuice
public class SearchMain extends FragmentActivity implements View.OnClickListener {
    @Inject
    ActivityManager am;
    @Inject
    Util util;

    @ViewById
    ViewPager pager;

    @ViewById(R.id.layout_category)
    LinearLayout category;

    /**
     * Calling notifyDataSetChanged on this adapter is how a new query reaches the pages; it has no
     * data of its own.
     */
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    /**
     * Current query; each Search fragment copies it when its view is created, and a blank value
     * makes loadResult send no request.
     */
    public String searches = "";

    @AfterInject
    void afterInject() {
        // A window feature has to be requested before content is set, so the custom title is
        // requested here and its layout is installed in afterViews.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @AfterViews
    void afterViews() {
        am.setTitleBar(R.layout.custom_titlebar_search);

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        // The field sits in the custom title bar installed just above, so it is found through am
        // rather than with @ViewById.
        final AutoCompleteTextView actv = (AutoCompleteTextView) am.findViewById(android.R.id.edit);
        actv.setText(searches);

        // Fills the hint from the response's data field, asking for the device language; the
        // request is set to HANDLING_NONE.
        util.new RequestTask() {

            @Override
            protected void onResponse(JSONObject response) {
                actv.setHint(response.optString("data"));
            }
        }.setHandling(Util.Handling.HANDLING_NONE).execute("Notice/control_hint?lan=", getResources().getConfiguration().locale.getLanguage());

        actv.setAdapter(new AutoCompleteAdapter<PGObject>(am.getActivity(), R.layout.list_item, android.R.id.text1) {

            @Override
            protected Collection<PGObject> getFilteredValues(CharSequence constraint) {
                ArrayList<PGObject> values = new ArrayList<PGObject>();
                try {
                    JSONObject response = SearchMain.this.util.request("search.jsp?q=" + URLEncoder.encode(constraint.toString(), "UTF-8"));
                    JSONArray arr = response.optJSONArray("tags");
                    int len = arr.length();
                    int i;
                    JSONObject obj;
                    for (i = 0; i < len; i++) {
                        obj = arr.optJSONObject(i);
                        values.add(new PGObject(obj));
                    }

                    arr = response.optJSONArray("users");
                    len = arr.length();
                    for (i = 0; i < len; i++) {
                        obj = arr.optJSONObject(i);
                        values.add(new PGObject(obj));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    values = null;
                }
                return values;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates list_item and fills text1; this adds the icon and the
                // type label in text2.
                RelativeLayout view = (RelativeLayout) super.getView(position, convertView, parent);
                PGObject item = getItem(position);
                int type = item.getInt("type");
                int textId;
                String url = item.getString("picture");
                int baseIcon;

                // type 1 is a user, anything else a tag
                switch (type) {
                case syrinor.Util.TYPE_USER:
                    textId = R.string.user;
                    baseIcon = R.drawable.ic_person;
                    break;
                default:
                    textId = R.string.tag;
                    baseIcon = R.drawable.ic_tag;
                    break;
                }

                // The type-specific drawable is handed to loadIcon along with the picture URL.
                util.loadIcon(view, url, baseIcon);
                ((TextView) view.findViewById(android.R.id.text2)).setText(textId);

                return view;
            }
        });

        actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Input is trimmed first, so "  cats " searches for "cats" and a field of spaces
                // does nothing.
                String text = v.getText().toString().trim();
                if (!text.equals("")) {
                    Util.hideSoftKeyboard(am.getBaseContext());

                    searches = text;
                    actv.dismissDropDown();
                    mAppSectionsPagerAdapter.notifyDataSetChanged();
                    consumed = true;
                }
                // Returning false for blank input leaves the editor action to the default
                // handling.
                return consumed;
            }
        });
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Suggestion clicks do nothing while Util.userId is 0, the value the logout path
                // in Setting sets.
                if (Util.userId != 0) {
                    Util.hideSoftKeyboard(am.getBaseContext());
                    PGObject data = (PGObject) av.getItemAtPosition(position);
                    switch (data.getInt("type")) {
                    case syrinor.Util.TYPE_USER:
                        new ProfileDialog(am.getActivity(), data).show();
                        break;
                    default:
                        // A tag suggestion searches by its name, the same way as submitting typed
                        // text.
                        searches = data.getString("name");
                        actv.dismissDropDown();
                        mAppSectionsPagerAdapter.notifyDataSetChanged();
                        break;
                    }

                }
            }
        });
        pager.setAdapter(mAppSectionsPagerAdapter);
        // With three pages and a limit of two, all pages stay alive, so one query change reloads
        // every list.
        pager.setOffscreenPageLimit(2);
        ((Button) category.getChildAt(0)).setSelected(true);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Button button;
                // Category buttons sit at even child indexes; for position 1, child 2 is selected
                // and children 0 and 4 are cleared, while odd children are never touched.
                for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {

                    button = (Button) category.getChildAt(i * 2 + 0);
                    if (i == position)
                        button.setSelected(true);
                    else
                        button.setSelected(false);
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) SearchMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard on entry so the user can type at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_title_left:
            // The keyboard is hidden before finishing so it does not stay on screen after the
            // search closes.
            Util.hideSoftKeyboard(am.getBaseContext());
            finish();
            break;
        case R.id.filter_left:
            setCurrentPage(0);
            break;
        case R.id.filter_center:
            setCurrentPage(1);
            break;
        case R.id.filter_right:
            setCurrentPage(2);
            break;
        }
    }

    /**
     * Any value other than 0 or 1 shows page 2.
     */
    private void setCurrentPage(int page) {

        if (page == 0) {
            pager.setCurrentItem(0);
        } else if (page == 1) {
            pager.setCurrentItem(1);
        } else
            pager.setCurrentItem(2);
    }

    /**
     * Inflates the same search layout but has no list logic; the pager adapter only creates Search
     * fragments.
     */
    public static class SearchPeople extends ListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.search, container, false);
        }
    }

    /**
     * One result list for a single type; it loads page 0 for the host's query when its view is
     * built and asks for the next page when a scroll reaches the bottom.
     */
    public static class Search extends ListFragment implements AbsListView.OnScrollListener {
        private View rootView;
        private ViewAnimator viewEmpty;

        private ListView listView;
        private SearchAdapter searchAdapter;
        private Util util;
        private ActivityManager am;
        /**
         * Last page requested; onScroll pre-increments it for each extra page.
         */
        private int currentPage = 0;
        /**
         * Set from the response's more flag; no further page is requested while it is false.
         */
        private boolean isMore = false;
        private int mScrollState;
        private boolean isScrollBottom;
        /**
         * True while a next-page request is waiting for its response, so scroll events don't start
         * a second one.
         */
        private boolean invalidMore;

        private int type;
        String searches;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // onCreateView has already run by now and set am, util, type and searches, which this
            // method needs.
            listView = getListView();
            View footerMoreView = am.inflate(R.layout.progress_footer);
            footerMoreView.setBackgroundColor(getResources().getColor(R.color.gray_e));
            listView.addFooterView(footerMoreView);
            listView.setOnScrollListener(this);
            searchAdapter = new SearchAdapter(getActivity(), type);
            // Headers must be added before the adapter on older platforms.
            listView.addHeaderView(new View(am.getBaseContext()), null, true);
            listView.setAdapter(searchAdapter);

            // Posting results get the wider list gap between items; other types get a 1dp divider.
            listView.setDividerHeight(type == syrinor.Util.TYPE_POSTING ? (int) getResources().getDimension(R.dimen.gap_list_item) : util.toIntDIP(1));

            // Reset because this runs again whenever the view is rebuilt, so a new query starts
            // from page 0.
            currentPage = 0;
            loadResult(0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.search, container, false);

            // The fragment builds its own ActivityManager and Util for the host activity instead
            // of taking them by injection.
            am = new ActivityManager(getActivity());
            util = new Util(am);

            // The host must be SearchMain; the query is copied here, so a later change reaches
            // this fragment only when its view is rebuilt.
            SearchMain mSearchMain = (SearchMain) getActivity();
            searches = mSearchMain.searches;

            Bundle arg = getArguments();
            // Arguments must be present; the pager adapter sets type for positions 0 to 2.
            type = arg.getInt("type");
            viewEmpty = (ViewAnimator) rootView.findViewById(android.R.id.empty);

            return rootView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Kept so onScroll loads more only while the list is moving, not on layout passes at
            // rest.
            this.mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // When every row fits on screen there is nothing to scroll to, so the footer is hidden
            // and nothing loads.
            if (visibleItemCount == totalItemCount) {
                setVisibleMoreFooterView(false);
            } else {
                // Counts include the header and footer; with first 10, visible 5 and total 15, 10
                // + 5 >= 15 marks the bottom.
                isScrollBottom = ((firstVisibleItem + visibleItemCount) >= totalItemCount);

                if (!invalidMore) {
                    if (isScrollBottom && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isMore) {
                        invalidMore = true;
                        setVisibleMoreFooterView(true);
                        // Pre-increment, so after page 0 the first extra request asks for page 1.
                        loadResult(++currentPage);
                    } else {
                        setVisibleMoreFooterView(false);
                    }
                }
            }
        }

        private void loadResult(final int page) {
            // With no query, child 0 of the empty view is hidden and no request is sent.
            if (StringUtils.isBlank(searches)) {
                viewEmpty.getChildAt(0).setVisibility(View.GONE);
                return;
            } else
                viewEmpty.setDisplayedChild(0);
            // execute passes no path; the request override builds the full path from the query,
            // type and page.
            util.new RequestTask() {
                @Override
                protected void onResponse(JSONObject response) {

                    JSONArray results = response.optJSONArray("data");
                    // Page 0 replaces the list and later pages append; notify-on-change is
                    // switched off so clear doesn't redraw before the new items arrive, and the
                    // one notify comes below.
                    if (page <= 0) {
                        searchAdapter.setNotifyOnChange(false);
                        searchAdapter.clear();
                    }
                    viewEmpty.setDisplayedChild(1);
                    RelativeLayout empty = (RelativeLayout) viewEmpty.findViewWithTag("footer");
                    // The no-results message appears only when the first page has no data array at
                    // all; an empty array shows an empty list instead, as does a later page without
                    // one.
                    if (page == 0 && results == null) {
                        listView.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        TextView tv1 = ((TextView) empty.findViewById(android.R.id.text1));
                        tv1.setTextColor(getResources().getColor(R.color.dark_92));
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        tv1.setText(R.string.message_no_results);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        // A null array adds nothing, and entries that fromJSON turns into null are
                        // skipped.
                        for (int i = 0; results != null && i < results.length(); i++) {
                            SearchResult result = SearchResult.fromJSON(results.optJSONObject(i));
                            if (result != null) {
                                searchAdapter.add(result);
                            }

                        }
                    }
                    searchAdapter.notifyDataSetChanged();

                    // A missing more flag reads as false; clearing invalidMore lets the next
                    // bottom scroll request another page.
                    isMore = response.optBoolean("more");
                    setVisibleMoreFooterView(isMore);
                    invalidMore = false;
                }

                @Override
                protected JSONObject request(String path) throws Throwable {
                    // For query "a b" and page 1, the path is
                    // "Search?searches=a+b&type=<type>&page=1", since URLEncoder turns the space
                    // into a plus.
                    return super.request(String.format("Search?searches=%s&type=%d&page=%d", URLEncoder.encode(searches, "UTF-8"), type, page));
                }
            }.execute();
        }

        private void setVisibleMoreFooterView(boolean visible) {
            // The progress bar is looked up in the fragment's root view each time.
            rootView.findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop every page, and FragmentPagerAdapter
            // then detaches and reattaches each fragment, rebuilding its view.
            return POSITION_NONE;
        }

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public ListFragment getItem(int i) {
            // A fresh Search each call; FragmentPagerAdapter calls this only when no fragment for
            // the position exists yet.
            ListFragment fragment = new Search();
            Bundle args = new Bundle();

            switch (i) {
            case 0:
                args.putInt("type", syrinor.Util.TYPE_POSTING);
                fragment.setArguments(args);
                break;
            case 1:
                args.putInt("type", syrinor.Util.TYPE_INTEREST);
                fragment.setArguments(args);
                break;
            case 2:
                args.putInt("type", syrinor.Util.TYPE_ABILITIY);
                fragment.setArguments(args);
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three filter buttons and the three types in
            // getItem.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int resTitle;
            switch (position) {
            case 0:
                resTitle = R.string.story;
                break;
            case 1:
                resTitle = R.string.interest;
                break;
            case 2:
                resTitle = R.string.my_talent;
                break;
            default:
                // getCount limits positions to 0 to 2, so this title is not reached through the
                // pager.
                resTitle = R.string.people;
                break;
            }
            return getText(resTitle);
        }
    }
}
