/*
 * Shows a paged tutorial with either the welcome content or the regulations content, chosen by a
 * fragment argument. The text and image names for each page come from parallel resource arrays
 * indexed by page number. onCreate fills these arrays. onCreateView builds the pager, loads one
 * window-sized background bitmap per page and installs them in a WelcomeDrawable as the activity's
 * window background. Pager scroll events move that drawable's cross-fade position, and page
 * selection tells an AcceptRegulationsActivity host whether the last page is showing.
 * onDestroyView puts a plain colour back on the window before it recycles the bitmaps.
 */
package com.evtevex.android.welcomescreen;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.widget.view.AdjustableImageView;
import com.evtevex.android.R;
import com.evtevex.android.activities.AcceptRegulationsActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialWelcomeFragment extends Fragment {

    /**
     * An ordinal of one of these values is passed under PARAM_TUTORIAL_TYPE; any value other than
     * REGULATIONS, or no argument at all, selects the welcome content.
     */
    public enum TUTORIAL_TYPES {
        REGULATIONS,
        WELCOME
    }

    /**
     * Argument key, read in onCreate as an int holding a TUTORIAL_TYPES ordinal.
     */
    public static String PARAM_TUTORIAL_TYPE = "type";

    /**
     * One background per page, filled in onCreateView and shared with mWelcomeDrawable. Individual
     * slots may be null, and the whole array is set to null once the bitmaps are recycled.
     */
    private Bitmap[] mWelcomeTutorialBgBitmaps;
    private WelcomeDrawable mWelcomeDrawable;

    private ViewPager mViewPager;

    /**
     * Index i of every one of these arrays belongs to page i. getCount uses the length of the
     * titles array, so getItem relies on each of the other arrays being at least that long; the
     * logo names are the exception, because their length is checked.
     */
    private String[] mWelcomeTutorialTitles;
    private String[] mWelcomeTutorialDescriptions;
    private String[] mWelcomeTutorialDescriptionsImages;
    private String[] mWelcomeTutorialLeads;
    private String[] mWelcomeTutorialTitleIcons;
    private String[] mWelcomeTutorialTitleDensities;
    private String[] mWelcomeTutorialBgNames;
    /**
     * Page positions that show the page logo. The regulations content uses {-1}, which matches no
     * position, so none of its pages shows the logo.
     */
    private int[] mWelcomeTutorialPageLogoEnabledIndexes;
    /**
     * Loaded only for the welcome content. It stays null for regulations, so those pages are built
     * with the overload that takes no logo icon.
     */
    private String[] mWelcomeTutorialLogoNames;

    /**
     * The fragment is created without arguments, which selects the welcome content.
     */
    public static TutorialWelcomeFragment getInstance() {
        return new TutorialWelcomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 default tells a missing argument apart from REGULATIONS.ordinal(), which is 0.
        // For example, passing 1 (WELCOME), or passing nothing, takes the welcome branch.
        if (getArguments() != null && getArguments().getInt(PARAM_TUTORIAL_TYPE, -1) != -1 &&
                getArguments().getInt(PARAM_TUTORIAL_TYPE) == TUTORIAL_TYPES.REGULATIONS.ordinal()) {
            initRegulationsTutorial();
        } else {
            initWelcomeTutorial();
        }
    }

    private void initWelcomeTutorial() {
        mWelcomeTutorialTitles = getResources().getStringArray(R.array.welcome_tutorial_titles);
        mWelcomeTutorialDescriptions = getResources().getStringArray(R.array.welcome_tutorial_descriptions);
        mWelcomeTutorialDescriptionsImages = getResources().getStringArray(R.array.welcome_tutorial_descriptions_images);
        mWelcomeTutorialLeads = getResources().getStringArray(R.array.welcome_tutorial_leads);
        mWelcomeTutorialTitleIcons = getResources().getStringArray(R.array.welcome_tutorial_title_icons);
        mWelcomeTutorialTitleDensities = getResources().getStringArray(R.array.welcome_tutorial_titles_densities);
        mWelcomeTutorialBgNames = getResources().getStringArray(R.array.welcome_tutorial_backgrounds);
        mWelcomeTutorialPageLogoEnabledIndexes = getResources().getIntArray(R.array.welcome_tutorial_page_logo_enabled_indexes);
        mWelcomeTutorialLogoNames = getResources().getStringArray(R.array.welcome_tutorial_logos);
    }

    /**
     * Reads the same set of arrays from the regulations resources, except the logo names, which
     * are not loaded.
     */
    private void initRegulationsTutorial() {
        mWelcomeTutorialTitles = getResources().getStringArray(R.array.regulations_tutorial_titles);
        mWelcomeTutorialDescriptions = getResources().getStringArray(R.array.regulations_tutorial_descriptions);
        mWelcomeTutorialDescriptionsImages = getResources().getStringArray(R.array.regulations_tutorial_descriptions_images);
        mWelcomeTutorialLeads = getResources().getStringArray(R.array.regulations_tutorial_leads);
        mWelcomeTutorialTitleIcons = getResources().getStringArray(R.array.regulations_tutorial_title_icons);
        mWelcomeTutorialTitleDensities = getResources().getStringArray(R.array.regulations_tutorial_titles_densities);
        mWelcomeTutorialBgNames = getResources().getStringArray(R.array.regulations_tutorial_backgrounds);
        mWelcomeTutorialPageLogoEnabledIndexes = new int[]{-1};
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The window background still draws these bitmaps, so it is switched to the plain colour
        // before they are freed.
        if (getActivity() != null && mWelcomeDrawable != null
                && getActivity().getWindow().getDecorView().getBackground() == mWelcomeDrawable) {
            getActivity().getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.welcome_empty_background)));
        }
        mWelcomeDrawable = null;
        // The drawable reference is dropped first, so later scroll callbacks skip it instead of
        // repositioning it over freed bitmaps.
        recycleBackgroundBitmaps();
    }

    /**
     * Moves forward one page with animation. On the last page, ViewPager clamps the index, so the
     * pager stays where it is.
     */
    public void showNextPage() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Recycles only bitmaps that are loaded and not yet recycled, then clears the array. This
     * makes a second call harmless and also handles an array only partly filled when an
     * OutOfMemoryError stopped loading.
     */
    private void recycleBackgroundBitmaps() {
        if (mWelcomeTutorialBgBitmaps != null) {
            for (Bitmap bitmap : mWelcomeTutorialBgBitmaps) {
                if (bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
            }
        }

        mWelcomeTutorialBgBitmaps = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.welcome_tutorial, container, false);

        AdjustableImageView logo = view.findViewById(R.id.logo);
        View bottomGap = view.findViewById(R.id.bottom_gap);
        View logoStub = view.findViewById(R.id.logo_stub);

        // In landscape the large logo and its gap are hidden and the smaller stub takes their
        // place.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logo.setVisibility(View.GONE);
            bottomGap.setVisibility(View.GONE);
            logoStub.setVisibility(View.VISIBLE);
        }

        // pager
        mViewPager = view.findViewById(R.id.tutorial_pager);
        mViewPager.setAdapter(new TutorialPagesAdapter(getChildFragmentManager()));

        // A negative margin makes neighbouring pages overlap by welcome_page_margin pixels.
        mViewPager.setPageMargin(-getResources().getDimensionPixelSize(R.dimen.welcome_page_margin));
        // Two pages on each side are kept alive, so their page fragments are not rebuilt while the
        // user swipes back and forth.
        mViewPager.setOffscreenPageLimit(2);

        if (mViewPager != null) {
            CirclePageIndicator circlePageIndicator = view.findViewById(R.id.tutorial_pager_indicator);
            circlePageIndicator.setViewPager(mViewPager);
            // The indicator receives the pager's page events and forwards them to
            // mOnPageChangeListener, which drives the background fade.
            circlePageIndicator.setOnPageChangeListener(mOnPageChangeListener);
        }

        // background
        mWelcomeTutorialBgBitmaps = new Bitmap[mWelcomeTutorialBgNames.length];

        // The window size is the target size that each background bitmap is scaled to.
        Point windowSize = getWindowSize();
        try {
            for (int i = 0; i < mWelcomeTutorialBgNames.length; i++) {
                // Each background is scaled to the window, shifted by a horizontal offset fraction
                // taken from resources, and decoded as RGB_565, which uses two bytes per pixel
                // instead of the four used by ARGB_8888.
                mWelcomeTutorialBgBitmaps[i] = ImageLoader.loadResourcesImageForBackground(getActivity(), mWelcomeTutorialBgNames[i],
                        windowSize.x, windowSize.y, getResources().getFraction(R.dimen.welcome_background_x_offset_factor, 1, 1), 0, Bitmap.Config.RGB_565);
            }
        } catch (OutOfMemoryError e) {
            // If memory runs out, every background loaded so far is freed and the array becomes
            // null, and WelcomeDrawable then paints only the plain colour.
            recycleBackgroundBitmaps();
        }

        mWelcomeDrawable = new WelcomeDrawable(mWelcomeTutorialBgBitmaps, ContextCompat.getColor(getContext(), R.color.welcome_empty_background));
        // Replaces the window background. onDestroyView restores a plain colour only while this
        // drawable is still the one installed.
        getActivity().getWindow().setBackgroundDrawable(mWelcomeDrawable);

        // init the first showed page
        if (savedInstanceState == null) {
            // On a fresh start, page 0 is reported to the host so its last-page state is set
            // before any swipe happens; with saved state this call is skipped.
            mOnPageChangeListener.onPageSelected(0);
        }

        return view;
    }

    /**
     * Below API 13, Display.getSize does not exist, so the older width and height getters are used
     * instead.
     */
    private Point getWindowSize() {
        Point size;
        final WindowManager windowManager = getActivity().getWindowManager();

        if (Build.VERSION.SDK_INT >= 13) {
            size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
        } else {
            size = new Point(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        }

        return size;
    }

    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        // position is the page on the left, and positionOffset runs from 0 to 1 towards the next
        // page; the drawable turns the pair into a cross-fade.
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mWelcomeDrawable != null) {
                mWelcomeDrawable.setPosition(position, positionOffset);
            }
        }

        @Override public void onPageSelected(int position) {
            // Only an AcceptRegulationsActivity host is notified. It receives true on the last
            // page, for example at position 3 when there are 4 titles.
            if (mWelcomeTutorialTitles != null && getActivity() instanceof AcceptRegulationsActivity) {
                ((AcceptRegulationsActivity)getActivity()).onTutorialPageChanged(position == mWelcomeTutorialTitles.length - 1);
            }
        }
    };

    /**
     * Builds each page fragment from the parallel arrays at that page's position.
     */
    private class TutorialPagesAdapter extends FragmentPagerAdapter {
        public TutorialPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Linear scan of the enabled indexes. With {-1}, no position matches, so the logo
            // stays off.
            boolean pageLogoEnabled = false;
            for (int i : mWelcomeTutorialPageLogoEnabledIndexes) {
                if (i == position) {
                    pageLogoEnabled = true;
                    break;
                }
            }

            // The logo-icon overload is used only when a logo name exists for this position. When
            // the logo array is shorter than the page count, or absent, the overload without an
            // icon is used.
            if (mWelcomeTutorialLogoNames != null && mWelcomeTutorialLogoNames.length > position) {
                return TutorialPageFragment.getInstance(mWelcomeTutorialTitles[position], mWelcomeTutorialLeads[position],
                        mWelcomeTutorialDescriptions[position], mWelcomeTutorialTitleIcons[position],
                        mWelcomeTutorialTitleDensities[position], mWelcomeTutorialDescriptionsImages[position], pageLogoEnabled, mWelcomeTutorialLogoNames[position]);
            }

            return TutorialPageFragment.getInstance(mWelcomeTutorialTitles[position], mWelcomeTutorialLeads[position],
                    mWelcomeTutorialDescriptions[position], mWelcomeTutorialTitleIcons[position],
                    mWelcomeTutorialTitleDensities[position], mWelcomeTutorialDescriptionsImages[position], pageLogoEnabled);
        }

        @Override
        public int getCount() {
            // The number of titles sets the page count; it is zero while the arrays are unfilled.
            return mWelcomeTutorialTitles != null ? mWelcomeTutorialTitles.length : 0;
        }
    }

    /**
     * A single tutorial page. All of its content travels in the argument Bundle, so a recreated
     * instance can rebuild itself from those arguments alone.
     */
    public static class TutorialPageFragment extends Fragment {
        private static final String ARG_DESCRIPTION = "ARG_DESCRIPTION";
        private static final String ARG_DESCRIPTION_IMAGE = "ARG_DESCRIPTION_IMAGE";
        private static final String ARG_LEAD = "ARG_LEAD";
        private static final String ARG_TITLE = "ARG_TITLE";
        private static final String ARG_TITLE_ICON = "ARG_TITLE_ICON";
        private static final String ARG_TITLE_DENSITY = "ARG_TITLE_DENSITY";
        private static final String ARG_PAGE_LOGO_ENABLED = "ARG_PAGE_LOGO_ENABLED";
        private static final String ARG_PAGE_LOGO_ICON = "ARG_PAGE_LOGO_ICON";

        private String mDescription;
        private String mDescriptionImage;
        private String mLead;
        private String mTitle;
        private String mTitleIcon;
        private String mPageLogoIcon;
        private boolean mPageLogoEnabled;
        private Types.Density mTitleDensity;

        /**
         * Overload for a page without a logo icon; it passes null, which leaves the icon key
         * unset.
         */
        public static TutorialPageFragment getInstance(String title, String lead, String description, String titleIcon, String titleDensity, String descriptionImage, boolean logoEnabled) {
            return getInstance(title, lead, description, titleIcon, titleDensity, descriptionImage, logoEnabled, null);
        }

        public static TutorialPageFragment getInstance(String title, String lead, String description, String titleIcon, String titleDensity, String descriptionImage, boolean pageLogoEnabled, String logoIcon) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DESCRIPTION, description);
            args.putString(ARG_DESCRIPTION_IMAGE, descriptionImage);
            args.putString(ARG_LEAD, lead);
            args.putString(ARG_TITLE, title);
            args.putString(ARG_TITLE_ICON, titleIcon);
            args.putBoolean(ARG_PAGE_LOGO_ENABLED, pageLogoEnabled);
            // The density string must match the name of a Types.Density constant. An empty string
            // or an unknown name leaves the key absent, and images then load with a null density.
            if (!TextUtils.isEmpty(titleDensity)) {
                try {
                    args.putSerializable(ARG_TITLE_DENSITY, Types.Density.valueOf(titleDensity));
                } catch (Exception ignored) {
                }
            }
            // The key is stored only for a non-empty name, so onCreate's containsKey check decides
            // whether a logo icon is used.
            if (!TextUtils.isEmpty(logoIcon)) {
                args.putString(ARG_PAGE_LOGO_ICON, logoIcon);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These reads depend on the arguments that getInstance always sets.
            mTitle = getArguments().getString(ARG_TITLE);
            mDescription = getArguments().getString(ARG_DESCRIPTION);
            mDescriptionImage = getArguments().getString(ARG_DESCRIPTION_IMAGE);
            mLead = getArguments().getString(ARG_LEAD);
            mTitleIcon = getArguments().getString(ARG_TITLE_ICON);
            mPageLogoEnabled = getArguments().getBoolean(ARG_PAGE_LOGO_ENABLED);

            // Without this key, mTitleDensity stays null, which is also the value passed to the
            // image loader.
            if (getArguments().containsKey(ARG_TITLE_DENSITY)) {
                mTitleDensity = (Types.Density)getArguments().getSerializable(ARG_TITLE_DENSITY);
            }

            if (getArguments().containsKey(ARG_PAGE_LOGO_ICON)) {
                mPageLogoIcon = getArguments().getString(ARG_PAGE_LOGO_ICON);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.tutorial_page, container, false);
            TextView title = v.findViewById(R.id.title);
            AdjustableImageView titleImage = v.findViewById(R.id.title_image);
            AdjustableImageView descriptionImage = v.findViewById(R.id.description_image);
            TextView lead = v.findViewById(R.id.lead);
            TextView description = v.findViewById(R.id.description);
            View leadSeparator = v.findViewById(R.id.lead_separator);
            AdjustableImageView pageLogo = v.findViewById(R.id.page_logo);

            // load bitmap image with text, if it is possible
            Bitmap titleBitmap = ImageLoader.loadAssetsImage(getActivity(), mTitle, 0, 0, mTitleDensity, null);
            // The title string is also used as an asset name. When that asset loads, the image
            // replaces the text view; otherwise the text is shown.
            if (titleBitmap != null) {
                titleImage.setImageBitmap(titleBitmap);
                titleImage.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
            } else {
                title.setText(mTitle);
                titleImage.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
            }

            // The page_logo view may be missing from the layout. When present and enabled it is
            // always shown, but its image changes only if a logo icon name was given.
            if (pageLogo != null && mPageLogoEnabled) {
                pageLogo.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mPageLogoIcon)) {
                    Drawable logoDrawable;
                    logoDrawable = new BitmapDrawable(getResources(), ImageLoader.loadAssetsImage(getActivity(), mPageLogoIcon, 0, 0, null));
                    pageLogo.setImageDrawable(logoDrawable);
                }
            }

            lead.setText(mLead);
            description.setText(mDescription);

            // The description image view may be missing from the layout. When present, it is shown
            // only if its asset loads, using the same density as the title.
            if (descriptionImage != null) {
                // load bitmap image with text, if it is possible
                Bitmap descriptionImageBitmap = ImageLoader.loadAssetsImage(getActivity(), mDescriptionImage, 0, 0, mTitleDensity, null);

                if (descriptionImageBitmap != null) {
                    descriptionImage.setImageBitmap(descriptionImageBitmap);
                    descriptionImage.setVisibility(View.VISIBLE);
                } else {
                    descriptionImage.setVisibility(View.GONE);
                }
            }

            // An empty or null lead hides both the lead text and its separator.
            if (TextUtils.isEmpty(mLead)) {
                lead.setVisibility(View.GONE);
                leadSeparator.setVisibility(View.GONE);
            }

            // title drawable
            Drawable titleDrawable;
            // The title icon goes on the left of the text title, at its intrinsic size.
            titleDrawable = new BitmapDrawable(getResources(), ImageLoader.loadAssetsImage(getActivity(), mTitleIcon, 0, 0, null));
            title.setCompoundDrawablesWithIntrinsicBounds(titleDrawable, null, null, null);

            return v;
        }
    }
}
