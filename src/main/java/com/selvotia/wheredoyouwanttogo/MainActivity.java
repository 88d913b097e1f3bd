/*
 * Hosts the app's screens in one container under a navigation drawer built from the static
 * sDrawerItems table. A drawer click goes through the adapter's Listener to selectItem. That
 * either replaces the root fragment without a back stack entry, or starts a browser for the entry
 * that has no fragment. Screens pushed through the NavigationListener methods go on the back
 * stack, where a listener swaps the drawer indicator for an up arrow and locks the drawer. Back
 * and up share one rule: a web view with history steps back first, and leaving the date/people
 * filter screen calls DatePeopleFilter.clearPendingChanges.
 */
package com.selvotia.wheredoyouwanttogo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

public class MainActivity extends AppCompatActivity implements NavigationListener {
    /**
     * Drawer entries in display order. Index 0 is the start screen: it is shown on a fresh launch
     * and gets the logo instead of a text title. The last entry has no fragment class, so
     * selecting it opens an external page. Entries are compared by identity, so the adapter's
     * selected index maps straight back into this array.
     */
    private static DrawerItem[] sDrawerItems = new DrawerItem[]{
            new DrawerItem("Upptäck", DiscoverFragment.class, R.drawable.scr_discover),
            new DrawerItem("Sök", SearchFragment.class, R.drawable.ic_search_black),
            new DrawerItem("Gästservice", InfoWebViewFragment.class, R.drawable.ic_help_outline, InfoWebViewFragment.newArguments("guest_service.html")),
            new DrawerItem("Bokningsvilkor", InfoWebViewFragment.class, R.drawable.ic_list_black, InfoWebViewFragment.newArguments("booking_terms.html")),
            new DrawerItem("Frågor & Svar", InfoWebViewFragment.class, R.drawable.ic_list_black, InfoWebViewFragment.newArguments("faq.html")),
            new DrawerItem("Om Appen", InfoWebViewFragment.class, R.drawable.ic_info_outline, InfoWebViewFragment.newArguments("about.html")),
            new DrawerItem("Outdoor-portal.example", R.drawable.scr_ca, R.drawable.ic_exit_to_app),
    };

    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerView;
    private RecyclerView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mTitle;
    /**
     * Also remembers which drawer entry is selected; selectItem reads that index to avoid
     * rebuilding the screen already shown.
     */
    private SimpleStringRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        toolbar.setLogo(R.drawable.logo);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaces.getInstance(this).AvantGardeBook(), Typeface.BOLD);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; the custom mTitle view inside the toolbar carries the text
        // instead, driven by setToolbarTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView backgroundImageView = (ImageView)findViewById(R.id.backgroundImageView);
        backgroundImageView.setImageResource(R.drawable.splash);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = (FrameLayout)findViewById(R.id.drawer_view);
        mDrawerListView = (RecyclerView) findViewById(R.id.list_view);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(mDrawerListView.getContext()));

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Drawer row clicks come back here carrying the DrawerItem the row was last bound to.
        mAdapter = new SimpleStringRecyclerViewAdapter(this, sDrawerItems, new SimpleStringRecyclerViewAdapter.Listener() {
            @Override
            public void itemClicked(DrawerItem item) {
                selectItem(item);
            }
        });
        mDrawerListView.setAdapter(mAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary));

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Set the indicator for the current stack at once, since the listener below only reacts to
        // later changes. After recreation the restored back stack may already hold entries.
        mDrawerToggle.setDrawerIndicatorEnabled(fragmentManager.getBackStackEntryCount() == 0);
        // At root level the drawer is usable and the title resets to the logo. Once a pushed
        // screen is stacked, the indicator gives way to the up arrow enabled above, and the drawer
        // is locked closed so it cannot be swiped open.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setToolbarTitle(null);
                }
                else {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });

        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // itself.
        if (savedInstanceState == null) {
            selectItem(sDrawerItems[0]);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restoration so the indicator matches whether the drawer is currently
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the indicator is on, the toggle consumes the home tap to open or close the drawer.
        // Only when it is off, on a pushed screen, does home fall through and act as up.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            popFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a drawer entry's fragment in the container, or opens the external site when the entry
     * has no fragment class. replace without addToBackStack keeps drawer screens off the back
     * stack. Re-selecting the current entry only closes the drawer, so its screen is not rebuilt.
     */
    private void selectItem(DrawerItem drawerItem) {
        if (drawerItem.getFragmentClass() != null) {
            // -1 means nothing has been selected yet, as on first launch; otherwise the entry is
            // compared by identity with the selected one.
            if (mAdapter.getSelectedIndex() == -1 || drawerItem != sDrawerItems[mAdapter.getSelectedIndex()]) {
                Fragment fragment = Fragment.instantiate(this, drawerItem.getFragmentClass().getName(), drawerItem.getArguments());
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                mAdapter.setSelectedItem(drawerItem);
                // The first entry shows the logo; every other entry shows its title as text.
                if (drawerItem == sDrawerItems[0]) {
                    setToolbarTitle(null);
                }
                else {
                    setToolbarTitle(drawerItem.getTitle());
                }
            }
            mDrawerLayout.closeDrawer(mDrawerView);
        }
        else {
            // ACTION_VIEW with an http URI lets the system pick a browser to handle it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.outdoor-portal.example"));
            startActivity(intent);
        }
    }

    @Override
    public void pushFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void popFragment() {
        boolean handled = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof DatePeopleFilterFragment) {
            DatePeopleFilter.clearPendingChanges();
        }
        else if (fragment instanceof WebViewFragment) {
            WebView webView = ((WebViewFragment) fragment).getWebView();
            // handled stays false for every other fragment type, so the back stack is popped.
            handled = webView.canGoBack();
            if (handled) {
                webView.goBack();
            }
        }

        if (!handled) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            if (title == null) {
                getSupportActionBar().setDisplayUseLogoEnabled(true);
                getSupportActionBar().setLogo(R.drawable.logo);
                mTitle.setText("");
            } else {
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                mTitle.setText(title);
            }
        }
    }

    /**
     * Swaps the container's fragment with the open transition but adds no back stack entry, so
     * back does not return to the replaced screen. This method is not part of NavigationListener.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof DatePeopleFilterFragment) {
            DatePeopleFilter.clearPendingChanges();
        }
        else if (fragment instanceof WebViewFragment) {
            WebView webView = ((WebViewFragment) fragment).getWebView();
            handled = webView.canGoBack();
            if (handled) {
                webView.goBack();
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * Immutable description of one drawer row: its title, the fragment to show with optional
     * arguments, and up to two icons. A null fragment class marks the external link entry, and a
     * second icon of -1 means none.
     */
    private static class DrawerItem {
        private final String mTitle;
        private final Class<? extends Fragment> mFragmentClass;
        private final int mIconResource;
        private final int mIconResource2;
        private final Bundle mArguments;

        /**
         * Entry with no fragment, used for the external link; unlike the others it carries a
         * second icon.
         */
        public DrawerItem(String title, int iconResource, int iconResource2) {
            this(title, null, iconResource, iconResource2, null);
        }

        /**
         * Fragment entry with no arguments and no second icon.
         */
        public DrawerItem(String title, Class<? extends Fragment> fragmentClass, int iconResource) {
            this(title, fragmentClass, iconResource, (Bundle)null);
        }

        public DrawerItem(String title, Class<? extends Fragment> fragmentClass, int iconResource, Bundle arguments) {
            this(title, fragmentClass, iconResource, -1, arguments);
        }

        public DrawerItem(String title, Class<? extends Fragment> fragmentClass, int iconResource, int iconResource2, Bundle arguments) {
            mTitle = title;
            mFragmentClass = fragmentClass;
            mIconResource = iconResource;
            mIconResource2 = iconResource2;
            mArguments = arguments;
        }

        public String getTitle() {
            return mTitle;
        }

        public String toString() {
            return mTitle;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }

        public int getIconResource() {
            return mIconResource;
        }

        public int getIconResource2() {
            return mIconResource2;
        }

        public Bundle getArguments() {
            return mArguments;
        }
    }

    /**
     * Renders DrawerItems as drawer rows and highlights the selected one with a translucent dark
     * background. Clicks are handed to the Listener rather than handled here.
     */
    public static class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {
        private final DrawerItem[] mItems;
        /**
         * Scratch holder used once in the constructor to resolve the theme's selectable
         * background.
         */
        private final TypedValue mTypedValue = new TypedValue();
        private final int mBackground;
        private final Listener mListener;
        private final Context mContext;
        /**
         * -1 until setSelectedItem first finds a match.
         */
        private int mSelectedIndex = -1;

        public interface Listener {
            void itemClicked(DrawerItem item);
        }

        public SimpleStringRecyclerViewAdapter(Context context, DrawerItem[] items, Listener listener) {
            // Resolved once, so every row reuses the same background resource id.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mContext = context;
            mItems = items;
            mListener = listener;
        }

        /**
         * Finds the entry by identity and leaves the selection unchanged if it is not in the
         * array. Both the old and the new row are rebound so the highlight moves; for example,
         * going from index 0 to 2 refreshes rows 0 and 2.
         */
        public void setSelectedItem(DrawerItem draweritem) {
            for (int i = 0; i < mItems.length; ++i) {
                if (mItems[i] == draweritem) {
                    int prevSelectedIndex = mSelectedIndex;
                    mSelectedIndex = i;
                    notifyItemChanged(prevSelectedIndex);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_icon, parent, false);
            View clickView = root.findViewById(R.id.clickView);
            // Below API 21 the app's own selector drawable is used; from 21 on, the background
            // resolved from the theme.
            if (Build.VERSION.SDK_INT < 21) {
                clickView.setBackgroundResource(R.drawable.basic_selector);
            }
            else {
                clickView.setBackgroundResource(mBackground);
            }
            final ViewHolder holder = new ViewHolder(root);
            holder.mLabelTextView.setTypeface(TypeFaces.getInstance(mContext).ITCAvantGardeStdBook());

            // The listener is attached once per holder and reads mBoundItem at click time, so it
            // always reports the item the recycled holder was last bound to.
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.itemClicked(holder.mBoundItem);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Stored so the click listener set in onCreateViewHolder reports the right entry.
            holder.mBoundItem = mItems[position];
            holder.mLabelTextView.setText(holder.mBoundItem.getTitle());
            holder.mIconImageView.setImageResource(holder.mBoundItem.getIconResource());
            // -1 is the no-second-icon marker, and GONE drops the view from layout. Both branches
            // set visibility because recycled holders keep whatever state they had before.
            if (holder.mBoundItem.getIconResource2() == -1) {
                holder.mIconImageView2.setVisibility(View.GONE);
            }
            else {
                holder.mIconImageView2.setVisibility(View.VISIBLE);
                holder.mIconImageView2.setImageResource(holder.mBoundItem.getIconResource2());
            }

            // 0x33000000 is black at 0x33 = 51 of 255 alpha, about 20%, while 0 is fully
            // transparent. Both cases are set because a recycled row may still carry an old
            // highlight.
            if (mSelectedIndex == position) {
                holder.itemView.setBackgroundColor(0x33000000);
            }
            else {
                holder.itemView.setBackgroundColor(0);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so one constant view type covers all positions.
            return 1;
        }

        @Override
        public int getItemCount() {
            return mItems.length;
        }

        /**
         * Caches a row's label, its two icons and the item last bound to it.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView mLabelTextView;
            private final ImageView mIconImageView;
            private final ImageView mIconImageView2;
            public DrawerItem mBoundItem;

            public ViewHolder(final View view) {
                super(view);
                mLabelTextView = (TextView) view.findViewById(R.id.text1);
                mIconImageView = (ImageView) view.findViewById(R.id.icon1);
                mIconImageView2 = (ImageView) view.findViewById(R.id.icon2);
            }
        }
    }
}
