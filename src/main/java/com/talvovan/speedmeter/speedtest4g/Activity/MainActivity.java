/*
 * Hosts the app's main screen. onCreate builds the permission helper and the ad manager, loads the
 * banner, stores the screen size in AppController and fills the drawer's text views. It then
 * either asks for permissions or offers a rating interstitial, starts DataService when it is not
 * flagged as running, and wires the toolbar, pager, drawer menu and speed labels in that order.
 * The drawer and onClick share the viewPager field, so setupViewPager must have run before any
 * drawer row is tapped. Drawer rows and the options menu launch Play Store, share and email
 * intents.
 */
package com.talvovan.speedmeter.speedtest4g.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.talvovan.speedmeter.speedtest4g.Fragments.AppDataControllerFragment;
import com.talvovan.speedmeter.speedtest4g.Fragments.AppUsageFragment;
import com.talvovan.speedmeter.speedtest4g.Fragments.DailyUsageFragment;
import com.talvovan.speedmeter.speedtest4g.Fragments.SpeedTestFragment;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.Utils.AppController;
import com.talvovan.speedmeter.speedtest4g.Utils.PermissionHelper;
import com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.Library.SmartTabLayout;
import com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments.BundleBuilder;
import com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments.PagerItemAdapter;
import com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments.PagerItems;
import com.talvovan.speedmeter.speedtest4g.Utils.navigation.NavigationDrawerHelper;
import com.talvovan.speedmeter.speedtest4g.ads.AdManager;
import com.talvovan.speedmeter.speedtest4g.utils.sim.SimInfoSaver;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView wifiUsageView;
    public TextView mobileUsageView;
    public TextView totalUsageView;
    private TextView downloadText;
    private TextView uploadText;
    private TextView newGalleryBadge;
    /**
     * This is the action put on the intent that starts DataService in onCreate.
     */
    public static String startForegroundAction = "com.truiton.foregroundservice.action.startforeground";
    private Toolbar toolbar;
    private ViewPager viewPager;
    public AdView adView;
    public ImageView adImage;
    public TextView adText;
    private AppBarLayout appBarLayout;
    private AdManager adManager;
    private NavigationDrawerHelper drawerHelper;
    private PermissionHelper permissionHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        permissionHelper = new PermissionHelper(this);



         // adManager must exist before loadBanner here and before the pager listener in
         // setupViewPager calls maybeShowBanner.
         adManager = new AdManager(this);
        adView = (AdView) findViewById(R.id.adView);

        adManager.loadBanner(adView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Height in pixels goes into AppController.screenHeight and width into screenWidth; both
        // are stored before scaleToScreen sizes the drawer below.
        AppController.screenHeight = displayMetrics.heightPixels;
        AppController.screenWidth = displayMetrics.widthPixels;

        //Define nav main width based on screenwidth

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.nav_main_layout);
        rl.getLayoutParams().width = AppController.scaleToScreen(550);

        //Set Data Text
        wifiUsageView = (TextView) findViewById(R.id.txt_wifi_usage);
        mobileUsageView = (TextView) findViewById(R.id.txt_mobile_usage);
        totalUsageView = (TextView) findViewById(R.id.txt_total_usage);

        TextView versionTxt = (TextView) findViewById(R.id.txt_app_version);
        // If the package info lookup throws, the version label is hidden rather than left showing
        // its layout text.
        try {
            versionTxt.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            versionTxt.setVisibility(View.GONE);
        }


        // When a permission check is needed, the rating interstitial is skipped on this launch;
        // the permission answer arrives later in onRequestPermissionsResult.
        if(permissionHelper.shouldCheckPermission()){
            permissionHelper.checkPermission();
        }
        else {
            adManager.maybeShowRatingInterstitial(2);

        }
        // Service Started
        if (!DataService.isRunning) {
            Intent serviceIntent = new Intent(MainActivity.this, DataService.class);
            serviceIntent.setAction(startForegroundAction);
            startService(serviceIntent);
        }

        /*Setup Toolbar and CollapseLayout*/
        setupToolbar();

        /*Setup ViewPager*/
        setupViewPager();

        /*Setup Menu*/
        initMenu();

        // Speed label binding comes last, so setSpeedText has nothing to write to until onCreate
        // has returned.
        bindSpeedViews();

        // Exit transition on Lollipop and above
        try {
            // The slide leaves out the system bar backgrounds and the app bar, so only the content
            // moves toward the start edge; any exception while building it is dropped and the
            // default exit transition stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Slide slide = new Slide(Gravity.START);
                slide.excludeTarget(android.R.id.navigationBarBackground, true);
                slide.excludeTarget(android.R.id.statusBarBackground, true);
                slide.excludeTarget(R.id.appBarLayout, true);

                getWindow().setExitTransition(slide);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds the body text for the suggestion and contact emails: upper-cased manufacturer, model,
     * SDK level and release name, ending in three line breaks, e.g. "... SDK Version: 23
     * (6.0)\n\n\n". Returns an empty string if anything in the build throws.
     */
    private static String deviceInfo() {
        String deviceInfo = "";
        try {
            deviceInfo =
                    "Manufacturer: " + Build.MANUFACTURER.toUpperCase()
                            + " \n Model: " + Build.MODEL + "\n"
                            + " SDK Version: " + Build.VERSION.SDK_INT
                            + " (" + Build.VERSION.RELEASE + ")"
                            + "\n\n\n";
        } catch (Exception e) {
        }

        return deviceInfo;
    }

    /**
     * Only the first grant result is read. A grant for request code 101 records the phone-state
     * permission as true, saves the SIM info and calls checkPermission again. A denial on any
     * request code records false. An empty result array, which Android delivers when the request
     * is interrupted, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 101) {
                    AppController.setPhoneStatePermission(true);
                    SimInfoSaver.saveSimInfo(this);
                    permissionHelper.checkPermission();
                    Log.d("Permission Callback", "onRequestPermissionsResult: true");
                }
            } else {
                Log.d("Permission Callback", "onRequestPermissionsResult: false");
                AppController.setPhoneStatePermission(false);

            }
        }
    }

    /*Navigation Drawer*/
    public void initMenu() {

        // The helper receives the toolbar field, which setupToolbar must already have set; onClick
        // later reaches the drawer through this helper.
        drawerHelper = new NavigationDrawerHelper(this);
        drawerHelper.setupDrawer(R.id.drawerLayout, toolbar);


        adImage = (ImageView) findViewById(R.id.img_ads);
        adText = (TextView) findViewById(R.id.txt_ads);
        newGalleryBadge = (TextView) findViewById(R.id.txtNewGallery);

        // The "new" badge on the gallery row stays visible until a gallery click has been recorded
        // in AppController.
        if (AppController.isGalleryClicked())
            newGalleryBadge.setVisibility(View.GONE);
        else
            newGalleryBadge.setVisibility(View.VISIBLE);

        LinearLayout dataUsage = (LinearLayout) findViewById(R.id.layout_datausage);
        LinearLayout appUsage = (LinearLayout) findViewById(R.id.layout_appusage);
        LinearLayout gallery = (LinearLayout) findViewById(R.id.layout_gallery);
        LinearLayout share = (LinearLayout) findViewById(R.id.layout_share);
        LinearLayout suggestion = (LinearLayout) findViewById(R.id.layout_suggestion);
        LinearLayout contact = (LinearLayout) findViewById(R.id.layout_contactus);
        LinearLayout rate = (LinearLayout) findViewById(R.id.layout_rateus);

        // All seven rows share this activity as listener and are told apart by view id in onClick.
        dataUsage.setOnClickListener(this);
        appUsage.setOnClickListener(this);
        gallery.setOnClickListener(this);
        share.setOnClickListener(this);
        suggestion.setOnClickListener(this);
        contact.setOnClickListener(this);
        rate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The drawer call runs first, and any exception from it is ignored so the tapped row's
        // action still runs.
        try {
            drawerHelper.drawerLayout.closeDrawer(Gravity.START);
        } catch (Exception ignored) {

        }

        switch (v.getId()) {
            case R.id.layout_datausage:
                // Indices follow the order pages are added in setupViewPager: 0 is data usage and
                // 1 is app usage.
                viewPager.setCurrentItem(0);

                break;
            case R.id.layout_appusage:
                viewPager.setCurrentItem(1);

                break;
            case R.id.layout_gallery:
                try {
                    // The event name comes from the ad label's current text, e.g. a label
                    // "Gallery" logs "Gallery App Clicked"; logging failures are ignored.
                    Answers.getInstance().logCustom(new CustomEvent(adText.getText().toString() + " App Clicked"));
                } catch (Exception ignored) {
                }

                newGalleryBadge.setVisibility(View.GONE);
                AppController.setGalleryClicked(true);
                // The store target depends on which string the ad label shows, compared
                // case-insensitively; if neither matches, the click only hides the badge and
                // records the click.
                if (adText.getText().toString().equalsIgnoreCase(getString(R.string.str_menu_gallery)))
                    openPlayStore("com.creative.gallery");
                if (adText.getText().toString().equalsIgnoreCase(getString(R.string.str_menu_assistivetouch)))
                    openPlayStore("com.easy.touch.assistivetouch");
                break;
            case R.id.layout_share:
                shareApp();
                break;
            case R.id.layout_suggestion:
                try {
                    Intent sendSuggestion = new Intent(Intent.ACTION_SEND);
                    sendSuggestion.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.suggestion) + " :  Internet Speed Meter");
                    sendSuggestion.putExtra(Intent.EXTRA_TEXT, deviceInfo());
                    // addEmailExtras limits the intent to one mail package; if that package is
                    // missing, startActivity throws, the catch swallows it and the tap does
                    // nothing.
                    addEmailExtras(sendSuggestion);
                    startActivity(sendSuggestion);
                } catch (Exception ignored) {
                }
                break;
            case R.id.layout_contactus:
                try {
                    Intent sendFeedback = new Intent(Intent.ACTION_SEND);
                    sendFeedback.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contactus) + ":  Internet Speed Meter");
                    sendFeedback.putExtra(Intent.EXTRA_TEXT, deviceInfo());
                    addEmailExtras(sendFeedback);
                    startActivity(sendFeedback);
                } catch (Exception ignored) {
                }
                break;
            case R.id.layout_rateus:
                // Rate opens this app's own store page, using the application package name.
                openPlayStore(getApplicationContext().getPackageName());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the Play Store web details URL for the given package id through ACTION_VIEW. Unlike
     * the email paths, the startActivity call here is not wrapped in a try block.
     */
    public void openPlayStore(String packageName) {

        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    // Shares a link to this app.
    private void shareApp() {


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey,Try This, Its really cool App.\n'Internet Speed Meter'");

        // The link is built from the running package name, so it always points at the store page
        // of the installed application id; the chooser lets the user pick any text/plain target.
        String app_url = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();

        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey,Try This, To manage for internet data." + " 'Internet Speed Meter' \n\n " + app_url);
        startActivity(Intent.createChooser(shareIntent, "Share link!"));
    }


    /**
     * Changes the given intent in place: adds one recipient, sets the message/rfc822 type and
     * limits resolution to the com.google.android.gm package. Both callers wrap startActivity in a
     * try because of that single-package limit.
     */
    public void addEmailExtras(Intent i) {
        try {
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            i.setType("message/rfc822");
            i.setPackage("com.google.android.gm");
        } catch (Exception ignored) {
        }
    }


    /*Setup Toolbar*/

    public void setupToolbar() {
        TextView catText = (TextView) findViewById(R.id.toolbarTitle);

        // Text size is scaled by density in bands: 1.5 gives 12*1.5 = 18, 2.0 gives 8*2 = 16, 3.0
        // gives 6*3 = 18. Density 0.75, or any value between 1.9 and 2, falls to the last branch,
        // e.g. 6*0.75 = 4.5.
        float dpi = getResources().getDisplayMetrics().density;
        /*Set Dynamic Text Based on Screen Size*/
        if (dpi >= 1 && dpi <= 1.9) {
            catText.setTextSize(12 * getResources().getDisplayMetrics().density);
        } else if (dpi >= 2 && dpi <= 2.9) {
            catText.setTextSize(8 * getResources().getDisplayMetrics().density);
        } else {
            catText.setTextSize(6 * getResources().getDisplayMetrics().density);
        }
        // toolbar must be assigned here, before initMenu passes it to the drawer helper.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean collapsed = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // scrollRange is read on the first offset callback, with -1 marking it as not yet
                // known. The offset is 0 when expanded and -scrollRange when fully collapsed, so a
                // range of 300 with offset -300 sums to 0 and shows the app name. The title is
                // cleared only once on leaving the collapsed state, which the collapsed flag
                // tracks.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
                    collapsed = true;
                } else if (collapsed) {
                    collapsingToolbar.setTitle("");
                    collapsed = false;
                }
            }

        });
    }


    /*ViewPager*/

    public void setupViewPager() {
        // Create the pager items and their adapter
        PagerItemAdapter adapter = new PagerItemAdapter(
                getSupportFragmentManager(), PagerItems.with(this)
                .add("Data Usage", DailyUsageFragment.class, new BundleBuilder().putString("key", "Data").build())
                .add("App Usage", AppUsageFragment.class)
                .add("Speed", SpeedTestFragment.class)
                .add("Internet", AppDataControllerFragment.class)
                .create()
        );

        // Initialize ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setPageMargin(20);
        // Initialize the tabs
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);

        // Show the ad on the usage tabs and hide it on the speed tab
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {

                // Index 0 or 1 makes the banner visible and passes it with 25 to maybeShowBanner;
                // index 2, the speed page, hides it; any other index leaves it as it is.
                if (i == 0) {
                    adView.setVisibility(View.VISIBLE);
                    adManager.maybeShowBanner(adView, 25);
                } else if (i == 1) {
                    adView.setVisibility(View.VISIBLE);
                    adManager.maybeShowBanner(adView, 25);
                } else if (i == 2) {
                    adView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Each tab is inflated from main_custom_tab with a title and a selector icon; only the
        // first title gets an explicit white color. Positions past 3 throw, so this provider must
        // stay in step with the four pager items.
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View tab = inflater.inflate(R.layout.main_custom_tab, container, false);
                TextView title = (TextView) tab.findViewById(R.id.title);

                int[] tabIcons = {R.drawable.wifi_selector, R.drawable.app_selector, R.drawable.speed_selector, R.drawable.internet_selector};
                ImageView icon = (ImageView) tab.findViewById(R.id.icon);
                switch (position) {
                    case 0:
                        title.setText("Data Usage");
                        title.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                        icon.setImageResource(tabIcons[0]);
                        break;
                    case 1:
                        title.setText("App Usage");
                        icon.setImageResource(tabIcons[1]);
                        break;
                    case 2:
                        title.setText("Speed");
                        icon.setImageResource(tabIcons[2]);
                        break;
                    case 3:
                        title.setText("Internet");
                        icon.setImageResource(tabIcons[3]);
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }


                return tab;
            }
        });

        // Set adapter to ViewPager
        viewPager.setAdapter(adapter);

        // Set ViewPager to SmartTabLayout
        viewPagerTab.setViewPager(viewPager);
    }

    public void bindSpeedViews() {
        downloadText = (TextView) findViewById(R.id.text_download);
        uploadText = (TextView) findViewById(R.id.text_upload);
    }


    /*Speed Text*/
    public void setSpeedText(String download, String upload) {
        // Throws NullPointerException if called before bindSpeedViews has run in onCreate.
        downloadText.setText(download);
        uploadText.setText(upload);
    }

    /*Toolbar*/


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated main menu be shown.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Share is handled here, but super still runs for every item, so the returned value
            // always comes from the superclass.
            case R.id.action_share:
                shareApp();

                break;
        }


        return super.onOptionsItemSelected(item);
    }


}
