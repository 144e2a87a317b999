/*
 * Drives the home screen: Wi-Fi and GPS toggle counts from preferences, a list of installed apps
 * holding granted location, microphone or camera permissions, a first-run tour, rate and update
 * prompts, ads and in-app donations. onCreate binds the Play billing service and calls
 * initServices, which opens the static prefs, reads the purchase state through readSampleDb and
 * starts a remote-config fetch whose callback starts initBilling and checkForUpdate; setupViews
 * then starts loadData. A purchase that setPurchased records as a row in the sample database makes
 * adsEnabled false, which hides ads and donate controls and enables the recent-apps path in
 * loadInstalledApps.
 */
package com.ralvatec.wifitrack;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvatec.wifitrack.billing.BillingHelper;
import com.ralvatec.wifitrack.billing.BillingResult;
import com.ralvatec.wifitrack.billing.BillingSecurity;
import com.abi.wifitrack.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Icons of the filtered apps in package-manager order, not re-sorted along with apps; the
     * list-height code reads only the first icon's intrinsic height.
     */
    Drawable[] appIcons;
    /**
     * Physical diagonal in inches from screenSizeInches; above 7.0 the list-height formulas add
     * one icon height per row gap.
     */
    double screenSize = 0d;
    /**
     * Up to five titles read from the appList table, newest first; stays null unless adsEnabled is
     * false when loadInstalledApps runs.
     */
    List<String> recentApps;
    String[] recentNames;
    /**
     * Recent apps arranged in the order of recentApps; a slot stays null when its title is not
     * among the filtered apps.
     */
    AppInfo[] recentAppItems;
    /**
     * Kept so updateUsageList can remove the previous listener before it adds a new one.
     */
    RecyclerTouchListener recentTouchListener;
    ProgressBar progressBar;
    View rootView;
    /**
     * Counters mirrored from the prefs keys w_count and g_count, read in onCreate and again on
     * pull-to-refresh.
     */
    private int wifiCount = 0, gpsCount = 0;
    private float wifiDuration = 0, gpsDuration = 0;
    /**
     * Whole days since rateprevdate, computed once in onCreate.
     */
    private int daysSinceRate;
    private RecyclerView usageList, permissionList;
    /**
     * Static, so it outlives a single activity instance; setPurchased sets it true at the end of
     * every call.
     */
    private static boolean configChecked;
    private String latestVersion;
    private String currentVersion;
    /**
     * Last version string passed to checkForUpdate; while it is empty the update check takes its
     * failure branch.
     */
    private String remoteVersion = "";
    private RecyclerView.LayoutManager usageLayoutManager, permissionLayoutManager;
    private InterstitialAd interstitialAd;
    private BillingHelper billingHelper;
    private ServiceConnection billingConnection;
    private boolean reviewed, helpShown;
    UI_MultiSelectionSpinner appSpinner;
    SwitchCompat switchButton;
    /**
     * Product id sent to getBuyIntent; a tap in showDonateDialog overwrites it, and large_donate
     * matches that dialog's preselected index 2.
     */
    private static String selectedProductId = "large_donate";
    private boolean logEnabled;
    Menu menu;
    Runnable helpRunnable;
    /**
     * billingKey comes from the remote-config key base and is used both by BillingHelper and for
     * signature checks; accountName is set only by a successful account pick under request code 1,
     * and launchPurchase does nothing while it is null.
     */
    private static String billingKey = "", accountName;
    /**
     * Payload of the purchase being checked on Android M and later, compared with the account
     * picked under request code 999.
     */
    private static String developerPayload;
    AppInfo[] donateItems;
    /**
     * Counter compared in onDestroy with the ad_rate_min_times_tillShown_on_destroy resource; it
     * is loaded from and saved to ad_app_open_times and reset to 0 when an interstitial is shown
     * on load.
     */
    static int adOpenTimes = 6;
    private int rateOpenTimes;
    private AdView adView;
    NestedScrollView scrollView;
    private long nowMillis, rateLastDate;
    private AppListAdapter permissionAdapter, usageAdapter;
    /**
     * Static preferences file whose name is the remote-config string pre_base; initServices opens
     * it, so initServices must run before anything else reads it.
     */
    private static SharedPreferences prefs;
    AppInfo[] recentItemsTemp;
    /**
     * backPressed arms the double-back exit for two seconds; interstitialPending lets onAdLoaded
     * show at most one interstitial per activity instance.
     */
    private boolean backPressed = false, interstitialPending = true;
    com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private com.android.vending.billing.IInAppBillingService billingService;
    TextView donateText, gpsNumberText, gpsDurationText, wifiNumberText, wifiDurationText, listTitle;
    CardView rateDonateCard, accessDotsCard, usageCard, appsCard;
    ImageButton rateButton, donateButton;
    /**
     * trackPrefs is cleared on every onCreate; settingsPrefs carries the app_close flag, false
     * while this activity is alive and true after onDestroy.
     */
    private static SharedPreferences trackPrefs, settingsPrefs;
    private String accountVerify;
    /**
     * Static; set true only after SKU details load with response 0, and launchPurchase refuses to
     * start while it is false.
     */
    private static boolean billingReady;
    /**
     * adsEnabled false means a purchase row was found or recorded; it then hides ads and donate UI
     * and enables the recent-apps path in loadInstalledApps.
     */
    private boolean remoteFetchOk, adsEnabled = true;
    /**
     * Comma-joined spinner selection; loadInstalledApps tests it with contains for Location, Micro
     * and Cam to build its permission mask.
     */
    static String selectedPermissionFilter = "Location";
    /**
     * Localized price strings from the SKU details query; they stay null if that query fails, and
     * the donate dialog labels then end in "null".
     */
    private String smallPrice, mediumPrice, largePrice, genPrice;
    /**
     * Built once in loadData and reused for every reload.
     */
    Runnable loadRunnable;
    SwipeRefreshLayout refreshLayout;
    /**
     * Filtered installed apps sorted by title; the permission list's click handler indexes it by
     * adapter position.
     */
    AppInfo[] apps;
    private Animation cardAnimation;
    /**
     * Each spinner change stores the new selection and rebuilds the app list on a background
     * thread through loadData.
     */
    private UI_MultiSelectionSpinner.OnItemsSelectedListener selectionListener = new UI_MultiSelectionSpinner.OnItemsSelectedListener() {
        @Override
        public void onItemsSelected(boolean[] selected) {
            selectedPermissionFilter = appSpinner.getSelectedItemsAsString();
            loadData(Activity_Main.this);
        }
    };

    /**
     * Static setter that returns its argument so it can be used inline; showDonateDialog's four
     * choices call it.
     */
    static String setSelectedProduct(String productId) {
        selectedProductId = productId;
        return productId;
    }

    /**
     * Loads one animation and attaches the same instance to all four cards, so they animate
     * together the next time they are drawn.
     */
    public void animateCards(Context context) {
        cardAnimation = AnimationUtils.loadAnimation(Activity_Main.this, R.anim.about_anim);
        rateDonateCard.setAnimation(cardAnimation);
        usageCard.setAnimation(cardAnimation);
        appsCard.setAnimation(cardAnimation);
        accessDotsCard.setAnimation(cardAnimation);
    }

    /**
     * Returns the physical diagonal in inches: pixel width and height are divided by the x and y
     * dpi and combined by Pythagoras. For example 1080 by 1920 pixels at 420 dpi gives about 2.57
     * and 4.57 inches, so sqrt(6.61 + 20.90) is about 5.24.
     */
    public static double screenSizeInches(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int mWidthPixels = outMetrics.widthPixels;
        int mHeightPixels = outMetrics.heightPixels;
        // getMetrics leaves out system decorations, so on API 14 to 16 the raw-size methods are
        // called by reflection; any failure keeps the getMetrics values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)//For 14-16
            try {
                mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        // On API 17 and later getRealSize supplies the full display size, bars included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)//For 17+
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                mWidthPixels = realSize.x;
                mHeightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        // The dpi values come from a fresh getMetrics call and are unaffected by the raw-size
        // lookups above.
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return Math.sqrt(Math.pow(mWidthPixels / dm.xdpi, 2) + Math.pow
                (mHeightPixels / dm.ydpi, 2));

    }

    /**
     * Shows one step of the first-run tour. Steps 0 to 3 each register a listener that, when the
     * prompt is dismissed or its focal area pressed, scrolls for 800 ms (500 ms for step 3) and
     * then calls this method with the next step, so the whole tour runs from a single call with 0.
     */
    public void showHelpStep(final Context context, int step) {
        MaterialTapTargetPrompt.Builder helpShow;
        switch (step) {
            case 0:
                helpShow = new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setTarget(R.id.home_cardAccessDots)
                        .setPrimaryText("Access Dots")
                        .setSecondaryText(getResources().getString(R.string.help_main0))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt showcase, int state) {
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                    // onTick receives the remaining milliseconds, so the target
                                    // moves from the list top minus 780 at the start toward the
                                    // top plus 20 as l reaches 0; at l = 400 it is the top minus
                                    // 380.
                                    CountDownTimer cuTim = new CountDownTimer(800, 10) {
                                        @Override
                                        public void onTick(long l) {
                                            scrollView.smoothScrollTo(0, permissionList.getTop() - (int) l + 20);
                                        }

                                        @Override
                                        public void onFinish() {
                                            showHelpStep(Activity_Main.this, 1);
                                        }
                                    };
                                    cuTim.start();
                                }
                            }
                        });
                break;
            case 1:
                helpShow = new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal()).setFocalColour(0)
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setTarget(R.id.home_card2)
                        .setPrimaryText("Usage Info")
                        .setSecondaryText(getResources().getString(R.string.help_main1))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt showcase, int state) {
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                    CountDownTimer cuTim = new CountDownTimer(800, 10) {
                                        @Override
                                        public void onTick(long l) {
                                            scrollView.smoothScrollTo(0, permissionList.getTop() - (int) l + 20);
                                        }

                                        @Override
                                        public void onFinish() {
                                            showHelpStep(Activity_Main.this, 2);
                                        }
                                    };
                                    cuTim.start();
                                }
                            }
                        });
                break;
            case 2:
                helpShow = new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setTarget(R.id.app_recUsage)
                        .setPrimaryText("Recent App Access info (Coming Soon)")
                        .setSecondaryText(getResources().getString(R.string.help_main2))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt showcase, int state) {
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                    CountDownTimer cuTim = new CountDownTimer(800, 10) {
                                        @Override
                                        public void onTick(long l) {
                                            // Same ramp, but ending at the bottom edge of the apps
                                            // card.
                                            scrollView.smoothScrollTo(0, appsCard.getBottom() - (int) l);
                                        }

                                        @Override
                                        public void onFinish() {
                                            showHelpStep(Activity_Main.this, 3);
                                        }
                                    };
                                    cuTim.start();
                                }
                            }
                        });

                break;
            case 3:
                helpShow = new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setTarget(R.id.app_recPermissionView)
                        .setPrimaryText("App Access info")
                        .setSecondaryText(getResources().getString(R.string.help_main3))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt showcase, int state) {
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                    CountDownTimer cuTim = new CountDownTimer(500, 10) {
                                        @Override
                                        public void onTick(long l) {
                                            // Scrolls back toward the top: the target equals the
                                            // remaining milliseconds, falling from 500 toward 0.
                                            scrollView.smoothScrollTo(0, (int) l);
                                        }

                                        @Override
                                        public void onFinish() {
                                            showHelpStep(Activity_Main.this, 4);
                                        }
                                    };
                                    cuTim.start();
                                }
                            }
                        });
                break;
            // Step 4 shows its prompt directly and falls through to step 5, so both prompts appear
            // together; both cases return before the shared show call below.
            case 4:
                new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setTarget(R.id.home_card1)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setPrimaryText("Rate and Donate")
                        .setSecondaryText(getResources().getString(R.string.help_main4))
                        .show();
                // the settings prompt follows the last card
            case 5:
                new MaterialTapTargetPrompt.Builder(Activity_Main.this)
                        .setTarget(R.id.action_settings)
                        .setBackgroundColour(getResources().getColor(R.color.main_page))
                        .setPrimaryText("Tap Here for Settings")
                        .setIcon(R.drawable.ic_settings)
                        .show();
                return;
            // Any step outside 0 to 5 shows nothing.
            default:
                return;
        }

        // Reached only from cases 0 to 3, each of which assigned helpShow.
        helpShow.show();

    }

    /**
     * Shows the rating dialog when not yet reviewed, at least rate_min_times opens have been
     * counted and at least rate_min_days have passed; otherwise it counts this open, stopping at
     * the minimum. The reviewed argument, not the field, makes the decision.
     */
    public void showRateDialog(Context context, boolean reviewed) {

        if (logEnabled) {
            Log.i("com.ralvatec.wifitrack", "Rate" + rateOpenTimes + " " + daysSinceRate);
        }
        if (!reviewed) {
            // While rateprevdate is still 0, daysSinceRate counts days since the epoch, so on a
            // fresh install only the open count holds the dialog back.
            if ((rateOpenTimes >= getResources().getInteger(R.integer.rate_min_times)) && (daysSinceRate >= getResources().getInteger(R.integer.rate_min_days))) {
                androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                Dialog.setTitle(R.string.rateTitle);
                Dialog.setMessage(R.string.rateMessage);

                Dialog.setCancelable(false);
                // Both the rate and the decline buttons set review true, so the dialog never
                // returns; only the remind button resets the counters.
                Dialog.setPositiveButton("RATE NOW.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                        startActivity(i);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("review", true);
                        editor.apply();
                        overridePendingTransition(R.anim.layout_frombottom, R.anim.layout_tobottom);
                    }
                });
                Dialog.setNegativeButton("No, Thanks.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("review", true);
                        editor.apply();

                    }
                });
                Dialog.setNeutralButton("REMIND ME LATER.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts both thresholds: the open counter begins again at 0 and the day
                        // count from now.
                        rateOpenTimes = 0;
                        rateLastDate = Calendar.getInstance().getTimeInMillis();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("rateappopentimes", rateOpenTimes);
                        editor.putLong("rateprevdate", rateLastDate);
                        editor.apply();
                        dialog.cancel();
                    }
                });
                android.app.Dialog alert;
                alert = Dialog.create();
                // getWindow can return null; that case is caught here so the dialog is still
                // shown.
                try {
                    alert.getWindow().setWindowAnimations(R.style.DialogAnim);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                alert.show();
            } else {
                // Counting stops at the minimum, so the stored value stays bounded while only the
                // days threshold is unmet.
                if (rateOpenTimes < getResources().getInteger(R.integer.rate_min_times)) {
                    rateOpenTimes++;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("rateappopentimes", rateOpenTimes);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sets up Firebase remote config, the static prefs and ads. The order matters: prefs is
     * assigned before readSampleDb and before onCreate reads it, and the adsEnabled value set by
     * readSampleDb decides the ad branch at the end.
     */
    public void initServices(Bundle savedInstanceState, final Context context, boolean showBilling) {
        adView = findViewById(R.id.adView);

        if (showBilling) {
            // Initializes Firebase from resources only when no app instance exists, so a repeated
            // call does not initialize it twice.
            if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(context, com.google.firebase.FirebaseOptions.fromResource(context));
            }
            remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // Fetched values are cached for 3600 seconds unless developer mode is on, which the
            // settings just above turn off.
            long cacheExpiration = 3600L;

            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }
            // The file name is read before the fetch completes, so it comes from the defaults XML
            // or from values activated on an earlier run.
            prefs = getSharedPreferences(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("pre_base"), Context.MODE_PRIVATE);

            // Together with the next line, adsEnabled ends up true only when adCheck is true and
            // random is odd; with the defaults true and 100, 100 % 2 is 0, so it is false.
            adsEnabled = !(prefs.getBoolean("adCheck", true) && ((prefs.getInt("random", 100) % 2 % 3) == 1));
            adsEnabled = !adsEnabled;
            // readSampleDb sets adsEnabled itself: false if the sample table has a row, true
            // otherwise or on any database error.
            readSampleDb(Activity_Main.this);

            // The listener is bound to this activity, so it runs on the main thread and is removed
            // if the activity stops first.
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    // activateFetched makes the new values visible to later getString calls,
                    // including the version and billing key read below.
                    if (task.isSuccessful()) {
                        remoteFetchOk = true;
                        remoteConfig.activateFetched();
                    } else {
                        remoteFetchOk = false;

                        // configChecked is cleared just before the test, so on a failed fetch the
                        // purchased state is reapplied whenever readSampleDb found a purchase row.
                        configChecked = false;

                        if (!adsEnabled && !configChecked) {
                            setPurchased(Activity_Main.this, true);
                        }

                    }

                    // Read after activation when the fetch succeeded, otherwise taken from earlier
                    // or default values.
                    final String latestVersionCode = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("android_latest_version_code");
                    // billingKey must be set before BillingInitTask starts, because initBilling
                    // passes it to BillingHelper and checkPurchases verifies signatures with it.
                    billingKey = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("base");

                    // Created on the main thread inside the listener, so checkForUpdate runs there
                    // after one second with showDialog false, which means the Snackbar path.
                    final Handler updateCheckHandler = new Handler();
                    Thread billingInitThread = new Thread(new BillingInitTask());
                    billingInitThread.start();

                    updateCheckHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            checkForUpdate(latestVersionCode, Activity_Main.this, false);
                        }
                    }, 1000);

                    if (logEnabled) {
                        Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 " + latestVersion);
                    }

                }
            });
        }
        // Ads load only when the adEnable resource is true and no purchase was found; otherwise
        // the banner is removed from the layout.
        if ((getResources().getBoolean(R.bool.adEnable)) && adsEnabled) {
            com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.adUnitID_Inter));
            com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
            interstitialAd.loadAd(request);
            adOpenTimes += 2;
            // After an interstitial closes, a new one is requested; onAdLoaded shows only the
            // first loaded ad of this activity, since interstitialPending then stays false.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
                    interstitialAd.loadAd(request);
                }

                @Override
                public void onAdLoaded() {
                    // adsEnabled is checked again because setPurchased may clear it before the ad
                    // arrives.
                    if (interstitialAd.isLoaded() && adsEnabled && interstitialPending) {
                        interstitialAd.show();
                        interstitialPending = false;
                        adOpenTimes = 0;
                    }
                }
            });

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.refreshDrawableState();
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a toast visible for milli milliseconds: the timer shows it again on each one-second
     * tick and cancels it when done, so 1500 ms cuts a LENGTH_LONG toast short.
     */
    public void showTimedToast(final Toast toast, int milli) {
        final CountDownTimer timer = new CountDownTimer(milli, 1000)
        {
            public void onTick(long millisUntilFinished)
            {toast.show();}
            public void onFinish()
            {toast.cancel();}
        };
        toast.show();
        timer.start();
    }

    /**
     * Compares versionCode with currentVersion and posts one UI action with runOnUiThread: a
     * dialog or a Snackbar linking to the store listing when they differ, or a failure toast when
     * the remote value is empty or "null" or there is no network.
     */
    public void checkForUpdate(final String versionCode, Context context, boolean showDialog) {
        remoteVersion = versionCode;

        if (logEnabled) {
            Log.i("com.ralvatec.wifitrack", "VERSION:" + remoteVersion + " " + currentVersion + " " + isNetworkConnected());
        }
        try {
            Runnable r;
            if (!remoteVersion.isEmpty() && !remoteVersion.isEmpty() && isNetworkConnected() && currentVersion != null
                    && remoteVersion != null && !remoteVersion.equals("null")) {

                // The two tests together mean the strings are equal; any other value, older or
                // newer, goes on to the prompt. For "4.0.1" against "4.0.2" the prompt is shown.
                if (currentVersion.compareTo(remoteVersion) <= 0 && currentVersion.compareTo(remoteVersion) >= 0) {
                    return;
                }
                if (logEnabled) {
                    Log.i("com.ralvatec.wifitrack", "VERSION:Inside true");
                }
                if (showDialog) {

                    r = new Runnable() {
                        @Override
                        public void run() {
                            androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(Activity_Main.this);
                            Dialog.setTitle("Update Available!");
                            Dialog.setMessage("Update to v" + remoteVersion + " and enjoy.");
                            Dialog.setCancelable(false);
                            Dialog.setPositiveButton("Update.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    final String packageName = getPackageName();
                                    try {
                                        // Opens the store app by its market URI; if no activity
                                        // handles it, the web listing for this package is opened
                                        // instead.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                                        startActivity(i);
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            });
                            Dialog.setNegativeButton("No, Thanks.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                }
                            });

                            android.app.Dialog alert;
                            alert = Dialog.create();
                            alert.getWindow().setWindowAnimations(R.style.DialogAnim);
                            alert.show();
                        }
                    };
                } else {
                    r = new Runnable() {
                        @Override
                        public void run() {

                            // Looked up again here because the Snackbar needs a parent view.
                            rootView = findViewById(R.id.root);

                            Snackbar bar = Snackbar.make(rootView, "New Update Available: v" + remoteVersion, Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Click Here!", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final String packageName = getPackageName();
                                            try {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                                                startActivity(i);
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                            }

                                        }
                                    });
                            // An indefinite Snackbar stays until the user acts on it or it is
                            // replaced.
                            bar.setActionTextColor(Color.parseColor("#FF51FFC5"));
                            bar.show();
                        }
                    };
                }

            } else {

                // The network is checked again only to choose the toast wording.
                if (isNetworkConnected()) {
                    r = new Runnable() {
                        @Override
                        public void run() {
                            showTimedToast(Toast.makeText(Activity_Main.this, "Update Check Failed!", Toast.LENGTH_LONG), 1500);

                        }
                    };
                } else {
                    r = new Runnable() {
                        @Override
                        public void run() {
                            showTimedToast(Toast.makeText(Activity_Main.this, "Update Check Failed! Connect to Internet.", Toast.LENGTH_LONG), 1500);
                        }
                    };
                }

            }

            runOnUiThread(r);

        } catch (RuntimeException e) {
            // A RuntimeException from the checks above shows the offline toast only when there is
            // no network; otherwise it is dropped.
            if (!isNetworkConnected()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTimedToast(Toast.makeText(Activity_Main.this, "Update Check Failed! Connect to Internet.", Toast.LENGTH_LONG), 1500);
                    }
                });
                if (logEnabled) {
                    Log.i("com.ralvatec.wifitrack", "VERSION:CHECK FUNCTION FAIl");
                }
            }
        }

    }

    /**
     * Wires the home screen views; it needs the fields found in onCreate and the prefs opened by
     * initServices. It ends by starting the first loadData and showStats.
     */
    public void setupViews(Context context) {
        // Reflects whether CoreService is enabled as an accessibility service; onResume refreshes
        // this after the user returns from settings.
        if (isAccessibilityServiceEnabled(Activity_Main.this, CoreService.class)) {
            switchButton.setChecked(true);
        }

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent s;
                s = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // Request code 1055 is not handled in onActivityResult; the switch is updated in
                // onResume instead.
                startActivityForResult(s, 1055);
            }
        });

        // These labels must keep containing Location, Micro and Cam, which loadInstalledApps
        // searches for.
        String[] options = {"Location", "Microphone", "Camera"};

        appSpinner.setItems(options);
        // Index 0 matches the Location default of selectedPermissionFilter.
        appSpinner.setSelection(0);
        appSpinner.setOnItemsSelectedListener(selectionListener);

        TypedValue value = new TypedValue();
        getResources().getValue(R.fraction.screen_size, value, true);
        float screenSizeXML = value.getFloat();

        if (logEnabled) {
            Log.i("com.ralvatec.wifitrack", "SizeInitial:" + screenSize);
        }
        // Must be set before the list-height code in updatePermissionList and updateUsageList
        // runs.
        screenSize = screenSizeInches(this);
        if (logEnabled) {
            Log.i("com.ralvatec.wifitrack", "SizeFinal:" + screenSize);
        }

        refreshLayout.setRefreshing(true);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.splash_color), Color.RED, Color.GREEN, getResources().getColor(R.color.about_color));

        // Bottom padding equal to the smart banner's height keeps the lists clear of the ad.
        if (adsEnabled) {
            refreshLayout.setPadding(0, 0, 0, com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this));
        }
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.main_color), android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setAlpha(0.7f);

        permissionLayoutManager = new LinearLayoutManager(this);
        usageLayoutManager = new LinearLayoutManager(this);
        permissionList.setLayoutManager(permissionLayoutManager);
        usageList.setLayoutManager(usageLayoutManager);
        permissionList.setClickable(false);
        usageList.setClickable(false);

        // Taps on the usage list do nothing until updateUsageList adds its own listener.
        usageList.addOnItemTouchListener(new RecyclerTouchListener(Activity_Main.this, usageList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        }));

        // Opens the system settings page of the tapped app; any exception, such as no matching
        // activity or a position outside apps after a reload, falls back to the full applications
        // list.
        permissionList.addOnItemTouchListener(new RecyclerTouchListener(Activity_Main.this, permissionList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + apps[position].getAppInfo().packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                }

            }
        }));
        loadData(Activity_Main.this);
        showStats(Activity_Main.this);

        scrollView.setSmoothScrollingEnabled(true);

        // Pull-to-refresh reloads only the counters from prefs, not the app lists; the spinner is
        // hidden after three seconds.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wifiCount = prefs.getInt("w_count", 0);
                gpsCount = prefs.getInt("g_count", 0);
                wifiDuration = prefs.getFloat("wifi_dur", 0);
                gpsDuration = prefs.getFloat("gps_dur", 0);
                showStats(Activity_Main.this);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);

                    }
                }, 3000);

            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String packageName = getPackageName();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                overridePendingTransition(R.anim.layout_frombottom, R.anim.layout_tobottom);
            }
        });

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker(Activity_Main.this);
            }
        });

    }

    /**
     * Applies or clears the purchased state. When true it hides donate UI and ads, stores adCheck
     * false and random 101, and inserts a row into the sample table so readSampleDb finds it on
     * later launches; when false it restores adCheck, removes random and deletes sample.db. Both
     * paths end by setting configChecked.
     */
    private void setPurchased(Context context, boolean purchased) {
        if (purchased) {
            // menu is null until onCreateOptionsMenu runs, so the catch applies the same hiding
            // early and, on M and later, asks for storage write permission when it is not granted.
            try {
                menu.findItem(R.id.action_donate).setEnabled(false);
            } catch (Exception bug) {
                donateButton.setVisibility(View.GONE);
                donateText.setVisibility(View.GONE);
                donateButton.setEnabled(false);
                adView.setVisibility(View.GONE);
                prefs.edit().putBoolean("adCheck", false).apply();
                prefs.edit().putInt("random", 101).apply();
                adsEnabled = false;
                refreshLayout.setPadding(0, 0, 0, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED && !adsEnabled) {
                        requestStoragePermission(Activity_Main.this);
                    }
                }
            }

            // record the purchase in the local database
            try {
                SQLiteDatabase db = new SampleDbHelper(Activity_Main.this).getWritableDatabase();
                Cursor cursor = db.query("sample", null, null, null, null, null,
                        "_id DESC LIMIT 1");

                ContentValues values = new ContentValues();
                values.put("title_for_life", "dummy");
                // Any inserted row is enough for readSampleDb to treat the app as purchased; an
                // insert failure is only logged.
                long newRowId = db.insertOrThrow("sample", null, values);
                cursor.close();
                db.close();
            } catch (Exception doublePur) {
                Log.i("com.ralvatec.wifitrack", "Failed");
            }
            donateButton.setVisibility(View.GONE);
            donateText.setVisibility(View.GONE);
            donateButton.setEnabled(false);
            adView.setVisibility(View.GONE);
            prefs.edit().putBoolean("adCheck", false).apply();
            prefs.edit().putInt("random", 101).apply();
            adsEnabled = false;
            refreshLayout.setPadding(0, 0, 0, 0);
            if ((recentAppItems != null)) {
            }
        } else {
            try {
                prefs.edit().putBoolean("adCheck", true).apply();
                prefs.edit().remove("random").apply();
                // With the database deleted, readSampleDb finds no row next time, so ads return.
                context.deleteDatabase("sample.db");
                Log.i("com.ralvatec.wifitrack", "BUYER NOT BOUGHT");
            } catch (Exception noDb) {

            }
        }
        configChecked = true;
    }

    /**
     * Sets adsEnabled from the sample table: true to start, false once a row is read, and true
     * again on any database exception. The query returns at most one row, the newest by _id.
     */
    private void readSampleDb(Context context) {
        try {
            adsEnabled = true;
            SQLiteDatabase db = new SampleDbHelper(context).getReadableDatabase();
            Cursor cursor = db.query("sample", null, null, null, null, null,
                    "_id DESC LIMIT 1");

            List<String> itemIds = new ArrayList<>();

            while (cursor.moveToNext()) {
                long itemId = cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id"));
                String itemId2 = cursor.getString(
                        cursor.getColumnIndexOrThrow("title_for_life"));
                itemIds.add(itemId2);
                adsEnabled = false;
            }
            cursor.close();

            db.close();
        } catch (Exception doublePur) {
            adsEnabled = true;
        }
    }

    /**
     * First step of a donation: explains the account requirement, then opens the Google account
     * picker under request code 1, whose result stores the account and opens showDonateDialog.
     */
    private void showAccountPicker(Context context) {
        try {
            androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(Activity_Main.this);
            Dialog.setTitle(getResources().getString(R.string.IABAccount));
            Dialog.setMessage(getResources().getString(R.string.IABAccountDes));
            Dialog.setCancelable(false);
            Dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                    startActivityForResult(intent, 1);
                    dialog.dismiss();
                }
            });

            android.app.Dialog alert = Dialog.create();
            alert.getWindow().setWindowAnimations(R.style.DialogAnim);
            alert.show();
        } catch (ActivityNotFoundException | NullPointerException activityNotFoundException) {
            Log.i("com.ralvatec.wifitrack", "Bill Account Fail");
        }
    }

    /**
     * Lists the four donation products with their prices; tapping an item sets selectedProductId
     * and Go calls launchPurchase. Index 2 is preselected, but selectedProductId changes only when
     * the user taps an item.
     */
    private void showDonateDialog(Context context) {

        // Prices come from initBilling; if they were never loaded, string concatenation prints
        // "null".
        String[] items = {getResources().getString(R.string.IABsub1) + smallPrice,
                getResources().getString(R.string.IABsub2) + mediumPrice,
                getResources().getString(R.string.IABsub3) + largePrice,
                getResources().getString(R.string.IABsub4) + genPrice
        };
        androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        Dialog.setTitle(getResources().getString(R.string.IABTitle));
        Dialog.setSingleChoiceItems(items, 2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    setSelectedProduct("small_donate");
                } else if (which == 1) {
                    setSelectedProduct("medium_donate");
                } else if (which == 2) {
                    setSelectedProduct("large_donate");
                } else if (which == 3) {
                    setSelectedProduct("gen_donate");
                }
            }
        });
        Dialog.setPositiveButton("Go", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchPurchase(Activity_Main.this);
            }
        });
        Dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        android.app.Dialog alert = Dialog.create();
        alert.getWindow().setWindowAnimations(R.style.DialogAnim);
        alert.show();

    }

    /**
     * Asks the bound billing service for owned in-app items and, for each whose signature verifies
     * against billingKey, checks that the purchase's developerPayload names this user's account
     * before calling setPurchased(true). An item that fails the signature check clears the
     * purchased state.
     */
    private void checkPurchases(Context context) {
        try {
            accountVerify = prefs.getString("accountVerify", "null");
            // API version 3 with a null continuation token returns only the first page of owned
            // items.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
            ArrayList<String> ownedSkus;

            // Response code 0 means success in this billing API; any other value is only logged.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are parallel: index i in each describes the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    boolean doesPurchaseExist = BillingSecurity.verifyPurchase(
                            billingKey, purchaseData, signature);
                    if (doesPurchaseExist) {
                        Log.i("com.ralvatec.wifitrack", "Bill Bought");
                        try {
                            // Below Android M the payload is matched against every Google account
                            // on the device; break leaves only the account loop, so later
                            // purchases are still checked.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                String accountPayload = new JSONObject(purchaseData).getString("developerPayload");
                                AccountManager accountManager = AccountManager.get(Activity_Main.this);
                                Account[] accounts = accountManager.getAccountsByType("com.google");
                                for (final Account account : accounts) {
                                    if (account.name.equals(accountPayload)) {

                                        Log.i("com.ralvatec.wifitrack", "Bill Bought Verify");
                                        setPurchased(Activity_Main.this, true);
                                        showTimedToast(Toast.makeText(Activity_Main.this, "Purchase Verified", Toast.LENGTH_LONG), 1000);
                                        break;

                                    } else {
                                        Log.i("com.ralvatec.wifitrack", "Bill Bought Verify Error");
                                    }
                                }
                            } else {
                                // On M and later the payload is matched against the account saved
                                // in prefs; if none is saved, the user is asked to pick one under
                                // request code 999 and onActivityResult finishes the check.
                                developerPayload = new JSONObject(purchaseData).getString("developerPayload");

                                if (accountVerify.equals("null")) {
                                    androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(Activity_Main.this);
                                    Dialog.setTitle(getResources().getString(R.string.IABAccountVerify));
                                    Dialog.setMessage(getResources().getString(R.string.IABAccountDesVerify));
                                    Dialog.setCancelable(false);
                                    Dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                                            startActivityForResult(intent, 999);
                                            dialog.dismiss();
                                        }
                                    });

                                    android.app.Dialog alert = Dialog.create();
                                    alert.getWindow().setWindowAnimations(R.style.DialogAnim);
                                    alert.show();
                                } else {
                                    if (accountVerify.equals(developerPayload)) {
                                        Log.i("com.ralvatec.wifitrack", "Bill Bought Verify");
                                        setPurchased(Activity_Main.this, true);

                                        showTimedToast(Toast.makeText(Activity_Main.this, "Purchase Verified", Toast.LENGTH_LONG), 1000);
                                        // This break ends the purchase loop after the first
                                        // verified item.
                                        break;
                                    } else {
                                        Log.i("com.ralvatec.wifitrack", "Bill Bought Verify Error");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.i("com.ralvatec.wifitrack", "Bill: Purchases Retrieve JSON Exception");
                        }

                    } else {
                        // A bad signature clears the purchased state, which deletes sample.db.
                        setPurchased(context, false);
                        Toast.makeText(this, "Purchase Verify Error", Toast.LENGTH_SHORT).show();
                    }
                }
                Log.i("com.ralvatec.wifitrack", "Bill: Purchases Retrieve Success");
            } else {
                Log.i("com.ralvatec.wifitrack", "Bill: Purchases Retrieve Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("com.ralvatec.wifitrack", "Bill: Purchases Retrieve Error");
        }
    }

    /**
     * Handles three request codes: 1001 is the purchase flow started by launchPurchase, 1 the
     * account pick before a donation, and 999 the account pick that verifies an owned purchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    // Success only parses the product id and shows a toast; setPurchased is
                    // reached through checkPurchases.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    showTimedToast(Toast.makeText(this, "Purchase Success", Toast.LENGTH_SHORT), 2500);

                } catch (JSONException e) {
                    showTimedToast(Toast.makeText(this, "Purchase Parse Failed! ", Toast.LENGTH_SHORT), 2500);
                    Log.i("com.ralvatec.wifitrack", "Purchase Parse Failed");
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The stored name becomes accountVerify and is the payload later passed to
                // getBuyIntent, which checkPurchases compares against.
                accountName = data.getStringExtra("authAccount");
                prefs.edit().putString("accountVerify", accountName).apply();
                showDonateDialog(this);

            }
        } else if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                String accountNameBought = data.getStringExtra("authAccount");

                if (accountNameBought.equals(developerPayload)) {
                    // commit writes synchronously, so the saved account is on disk before
                    // setPurchased runs.
                    prefs.edit().putString("accountVerify", accountNameBought).commit();
                    Log.i("com.ralvatec.wifitrack", "Bill Bought Verify");
                    setPurchased(Activity_Main.this, true);

                    showTimedToast(Toast.makeText(Activity_Main.this, "Purchase Verified", Toast.LENGTH_LONG), 1000);
                } else {
                    Log.i("com.ralvatec.wifitrack", "Bill Bought Verify Error");
                }

            }
        }

    }

    /**
     * The first Back press arms a two-second window and shows a hint; a second press inside it
     * finishes the activity with the slide-down animation.
     */
    @Override
    public void onBackPressed() {
        if (backPressed) {
            super.onBackPressed();
            overridePendingTransition(R.anim.layout_frombottom, R.anim.layout_tobottom);
            return;
        }
        backPressed = true;
        showTimedToast(Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_LONG), 1000);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressed = false;
            }
        }, 2000);
    }

    /**
     * Starts the Play purchase flow for selectedProductId with accountName as developer payload,
     * which is what checkPurchases later matches. Nothing happens when billing is ready but no
     * account was picked; when billing is not ready a failure toast is shown.
     */
    private void launchPurchase(Context context) {
        Bundle buyItemIntent = null;
        try {
            if (billingReady) {
                if (accountName != null) {
                    buyItemIntent = billingService.getBuyIntent(3, getPackageName(), selectedProductId, "inapp", accountName);
                    PendingIntent pendingIntent =
                            buyItemIntent.getParcelable("BUY_INTENT");
                    // Request code 1001 routes the result to onActivityResult; the zero values add
                    // no intent flags.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }
            } else {
                showTimedToast(Toast.makeText(this, "Purchase Initiate Failed! ", Toast.LENGTH_SHORT), 2500);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.i("com.ralvatec.wifitrack", "Bill Initiate Fail");
        }
    }

    /**
     * Creates the BillingHelper with billingKey and, once setup succeeds, queries prices for the
     * four donation SKUs through the directly bound billingService. Runs on the thread started by
     * BillingInitTask.
     */
    private void initBilling(Context context) {

        billingHelper = new BillingHelper(Activity_Main.this, billingKey);
        billingHelper.setAutoConnect(true);
        billingHelper.setOnSetupListener(new BillingHelper.OnBillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    if (logEnabled) {
                        Log.i("com.ralvatec.wifitrack", "Billing Error");
                    }
                    billingReady = false;
                } else {
                    if (logEnabled) {
                        Log.i("com.ralvatec.wifitrack", "Billing Success");
                    }

                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("small_donate");
                    skuList.add("medium_donate");
                    skuList.add("large_donate");
                    skuList.add("gen_donate");
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    try {
                        // billingService is assigned in onServiceConnected; if it is still null,
                        // the resulting exception is caught below and billingReady stays
                        // unchanged.
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(),
                                "inapp", querySkus);

                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Each entry is a JSON object; SKUs other than the four leave the
                            // prices untouched.
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                if (sku.equals("small_donate")) {
                                    smallPrice = price;
                                } else if (sku.equals("medium_donate")) {
                                    mediumPrice = price;
                                } else if (sku.equals("large_donate")) {
                                    largePrice = price;
                                } else if (sku.equals("gen_donate")) {
                                    genPrice = price;
                                }
                            }
                            if (logEnabled)
                                Log.i("com.ralvatec.wifitrack", "Bill :" + smallPrice + " " + mediumPrice + " " + largePrice + " " + genPrice);
                            // Purchase checking starts only after prices load, so a failed SKU
                            // query also skips checkPurchases.
                            billingReady = true;
                            checkPurchases(Activity_Main.this);
                        }
                    } catch (Exception e) {
                        Log.i("com.ralvatec.wifitrack", "Bill could not fetch in app products");
                    }
                }
            }
        });
    }

    /**
     * On M and later asks for WRITE_EXTERNAL_STORAGE after an explanation dialog, using request
     * code 1, which onRequestPermissionsResult does not act on.
     */
    public void requestStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent();
            String packageName = getBaseContext().getPackageName();
            androidx.appcompat.app.AlertDialog.Builder Dialog = new androidx.appcompat.app.AlertDialog.Builder(Activity_Main.this);
            Dialog.setTitle("Enable Storage Access !!");
            Dialog.setMessage(R.string.storage_checkPop);
            Dialog.setCancelable(false);
            Dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    androidx.core.app.ActivityCompat.requestPermissions(Activity_Main.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            Dialog.setNegativeButton("Later.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            android.app.Dialog alert;
            alert = Dialog.create();
            alert.getWindow().setWindowAnimations(R.style.DialogAnim);
            alert.show();
            if (logEnabled)
                Log.i("com.ralvatec.wifitrack", "Storage Request");
        }
    }

    /**
     * Shows the progress bar and disables list clicks, then rebuilds the app list on a background
     * thread. The runnable is created once and reused, so later calls repeat the same steps with
     * the current filter.
     */
    private void loadData(Context context) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        usageList.setClickable(false);
        permissionList.setClickable(false);
        if (loadRunnable == null) {
            loadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (permissionAdapter == null) {
                        permissionAdapter = new AppListAdapter(Activity_Main.this, loadInstalledApps());
                    } else {
                        permissionAdapter.updateItems(loadInstalledApps());
                    }
                    // Builds the usage list in a second background task, which also hides the
                    // progress bar when it finishes.
                    loadDonateList(Activity_Main.this);
                    if (helpRunnable == null) {
                        helpRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updatePermissionList();
                                // The tour runs once: helpCheck defaults to true and is set false
                                // right after step 0 starts.
                                helpShown = prefs.getBoolean("helpCheck", true);
                                if (helpShown) {

                                    showHelpStep(Activity_Main.this, 0);
                                    prefs.edit().putBoolean("helpCheck", false).apply();

                                }
                            }
                        };
                    }
                    // The adapter is filled off the main thread, while the view updates run on the
                    // UI thread.
                    runOnUiThread(helpRunnable);

                }
            };
        }
        AsyncTask.execute(loadRunnable);
    }

    /**
     * Builds a one-item usage list holding the donate_mode string with no icon or app, then
     * applies it on the UI thread and stops both progress indicators.
     */
    private void loadDonateList(Context context) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                if ((recentAppItems != null) && !adsEnabled) {
                }
                int cacheSize = 1;
                donateItems = new AppInfo[cacheSize];
                donateItems[0] = new AppInfo(getString(R.string.donate_mode), null, null);

                usageAdapter = new AppListAdapter(Activity_Main.this, donateItems);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateUsageList();
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                    }

                });
            }
        });

    }


    /**
     * Returns installed apps that hold every selected permission as granted, sorted by title, and
     * stores them in apps and appIcons. When adsEnabled is false it also reads up to five recent
     * titles and fills recentAppItems in that order. Runs on a background thread from loadData.
     */
    public AppInfo[] loadInstalledApps() {

        if (!adsEnabled) {
            try {
                SQLiteDatabase db = new AppListDbHelper(Activity_Main.this).getWritableDatabase();
                String[] projection = {
                        "_id",
                        "title",
                };

                // Newest five rows by _id; the titles are matched to app labels further down.
                Cursor cursor = db.query("appList", null, null, null, null, null,
                        "_id DESC LIMIT 5");

                recentApps = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long itemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow("_id"));
                    String itemId2 = cursor.getString(
                            cursor.getColumnIndexOrThrow("title"));
                    recentApps.add(itemId2);
                }
                cursor.close();
                recentNames = recentApps.toArray(new String[0]);
                recentAppItems = new AppInfo[recentNames.length];
                recentItemsTemp = new AppInfo[recentNames.length];
                db.close();
            } catch (Exception ignored) {
            }

        }
        // Bitmask of required permissions: Location 1, Microphone 2, Camera 4. "Location, Camera"
        // gives 5; an empty selection gives 0, which every app with requested permissions matches
        // at its first entry.
        int key;

        if (selectedPermissionFilter.contains("Location")) {
            key = 1;
        } else {
            key = 0;
        }
        if (selectedPermissionFilter.contains("Micro")) {
            key += 2;
        }
        if (selectedPermissionFilter.contains("Cam")) {
            key += 4;
        }

        PackageManager appManager = getPackageManager();
        List<ApplicationInfo> installedApps;
        installedApps = appManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Comparator<? super PackageItemInfo> cmp = new PackageItemInfo.DisplayNameComparator(appManager);
        Map<String, Map<String, String[]>> packageToPermissions = new HashMap<>();

        List<String> packages = new ArrayList<String>();
        List<Drawable> appIcon = new ArrayList<Drawable>();

        List<ApplicationInfo> appInfo = new ArrayList<>();

        int appCount;
        appCount = 0;
        for (ApplicationInfo app : installedApps) {
            PackageInfo packageInfo;
            String[] requestedPermissions;
            int[] permissionFlags;
            int grantedMask = 0;
            String label;
            String name;
            Drawable icon;
            try {
                packageInfo = appManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                requestedPermissions = packageInfo.requestedPermissions;
                permissionFlags = packageInfo.requestedPermissionsFlags;
                label = (String) appManager.getApplicationLabel(app);
                name = app.packageName;
                icon = appManager.getApplicationIcon(app.packageName);
                // Apps that request no permissions are skipped.
                if (requestedPermissions == null) {
                    continue;

                }

                // bit 1: location, bit 2: microphone, bit 4: camera, each counted only when granted
                for (int index = 0; index < requestedPermissions.length; ) {
                    // Flag value 3 is REQUESTED_PERMISSION_REQUIRED (1) plus
                    // REQUESTED_PERMISSION_GRANTED (2); an exact match is needed, so any extra
                    // flag bit prevents a match. Each permission bit is added at most once,
                    // guarded by its own test.
                    if ((grantedMask & 1) != 1) {
                        if ((requestedPermissions[index].contains("ACCESS_FINE_LOCATION") || requestedPermissions[index].contains("ACCESS_COARSE_LOCATION")) && (permissionFlags[index] == 3)) {
                            grantedMask++;
                        }
                    }

                    if ((grantedMask & 4) != 4) {
                        if (requestedPermissions[index].contains("CAMERA") && (permissionFlags[index] == 3)) {
                            grantedMask += 4;
                        }
                    }

                    if ((grantedMask & 2) != 2) {
                        if (requestedPermissions[index].contains("RECORD_AUDIO") && (permissionFlags[index] == 3)) {
                            grantedMask += 2;
                        }
                    }

                    // The app is added as soon as all key bits are set, then the loop stops. For
                    // key 5, fine location at index 0 gives mask 1, not enough; camera at index 3
                    // raises it to 5 and adds the app.
                    if (key == (grantedMask & key)) {
                        icon = getPackageManager().getApplicationIcon(name);
                        appIcon.add(icon);
                        packages.add(label);
                        appInfo.add(app);

                        // recentApps.toString() looks like "[Maps, Chrome]"; the regex checks that
                        // the quoted label appears there as whole words, and at most
                        // recentNames.length matches are kept.
                        if ((recentApps != null) && (appCount < recentNames.length)
                                && !adsEnabled && recentApps.toString().matches("\\[.*\\b" + Pattern.quote(label) + "\\b.*]")) {
                            recentItemsTemp[appCount] = new AppInfo(label, icon, app);
                            appCount++;
                        }

                        break;
                    }
                    index++;
                }
            } catch (PackageManager.NameNotFoundException ex) {

            }
        }

        String[] packageArray = packages.toArray(new String[0]);

        ApplicationInfo[] infoArray = appInfo.toArray(new ApplicationInfo[0]);

        appIcons = appIcon.toArray(new Drawable[0]);

        // The three lists grow together, so the minimum equals their common size.
        apps = new AppInfo[Math.min(Math.min(packageArray.length, appIcons.length), infoArray.length)];

        for (int i = 0; i < apps.length; i++) {
            apps[i] = new AppInfo(packageArray[i], appIcons[i], infoArray[i]);
        }

        // String.compareTo orders by character code, so titles starting in uppercase sort before
        // lowercase ones.
        Arrays.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.title.compareTo(b.title);
            }
        });

        // Places each found recent app at the index of its title in recentApps, keeping the
        // database order; unmatched titles leave null entries.
        if (recentApps != null) {
            for (int i = 0; i < recentApps.size(); i++) {
                for (int n = 0; n < recentApps.size(); n++) {
                    if (recentItemsTemp[n] != null && recentItemsTemp[n].title.equals(recentApps.get(i))) {
                        recentAppItems[i] = new AppInfo(recentItemsTemp[n].title, recentItemsTemp[n].icon, recentItemsTemp[n].appInfo);
                    }

                }
            }
        }
        return apps;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or absent storage returns false.
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the current logcat buffer to logcat.txt in a ToggleTrack_logs folder on external
     * storage, replacing any earlier file; errors are ignored.
     */
    public void dumpLogcat() {

        if (isExternalStorageMounted()) {
            try {
                File appDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/ToggleTrack_logs");
                File logFile = new File(appDirectory, "logcat.txt");
                logFile.delete();
                appDirectory.mkdirs();

                // -d dumps the buffer and exits, -f writes it to the file, and the trailing tag
                // filters limit which messages are written.
                Runtime.getRuntime().exec(
                        "logcat -d -f " + appDirectory + File.separator + "logcat.txt" + " *:I com.ralvatec.wifitrack:I *:S");
            } catch (IOException e) {

            }
        }
    }

    /**
     * Refreshes the permission list from apps on the UI thread, sets the title with the app count
     * and, for fewer than four apps, fixes the list height to fit its rows.
     */
    private void updatePermissionList() {

        permissionAdapter.clearItems();
        permissionAdapter.addRange(0, apps.length);

        // The adapter is attached once; later calls reuse it.
        if (permissionList.getAdapter() == null)
            permissionList.setAdapter(permissionAdapter);

        listTitle.setText(String.format(selectedPermissionFilter + " access Granted to %d Apps", apps.length));
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // For short lists the height comes from measuring one created row per item; on a phone
        // three rows of 150 px give 450 + 2 + 30 = 482 px, while above 7 inches each gap adds one
        // icon height and 80 px is added.
        if (apps.length < 4) {
            if (permissionAdapter == null)
                return;
            int totalHeight = 0;
            for (int i = 0; i < permissionAdapter.getCount(); i++) {
                View listItem = permissionAdapter.createView(permissionList);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = permissionList.getLayoutParams();
            if (screenSize > 7.0) {
                params.height = totalHeight + ((appIcons.length > 0 ? appIcons[0].getIntrinsicHeight() : 0) * (permissionAdapter.getCount() - 1)) + 80;
            } else {
                params.height = totalHeight + (permissionAdapter.getCount() - 1) + 30;
            }
            permissionList.setLayoutParams(params);
        }
        permissionList.setClickable(true);
    }

    /**
     * Sets the usage adapter and sizes the list the same way as updatePermissionList. When a
     * purchase is recorded and recent items exist, the tap listener is replaced so taps open that
     * recent app's settings page.
     */
    private void updateUsageList() {

        if ((recentAppItems != null) && !adsEnabled) {
            usageList.setAdapter(usageAdapter);
            if (recentAppItems.length < 4) {
                if (usageAdapter == null)
                    return;
                int totalHeight = 0;
                for (int i = 0; i < usageAdapter.getCount(); i++) {
                    View listItem = usageAdapter.createView(usageList);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = usageList.getLayoutParams();
                if (screenSize > 7.0) {
                    params.height = totalHeight + ((appIcons.length > 0 ? appIcons[0].getIntrinsicHeight() : 0) * (usageAdapter.getCount() - 1)) + 80;
                } else {
                    params.height = totalHeight + (usageAdapter.getCount() - 1) + 30;
                }
                usageList.setLayoutParams(params);
            }

            // Removing the previous listener first keeps taps from being handled twice after
            // repeated loads.
            usageList.removeOnItemTouchListener(recentTouchListener);
            usageList.addOnItemTouchListener(recentTouchListener = new RecyclerTouchListener(Activity_Main.this, usageList, new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + recentAppItems[position].getAppInfo().packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                    }
                }
            }));
        }

        else {
            usageList.setAdapter(usageAdapter);
            if (usageAdapter == null)
                return;
            int totalHeight = 0;
            for (int i = 0; i < usageAdapter.getCount(); i++) {
                View listItem = usageAdapter.createView(usageList);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = usageList.getLayoutParams();
            if (screenSize > 7.0) {
                params.height = totalHeight + ((appIcons.length > 0 ? appIcons[0].getIntrinsicHeight() : 0) * (usageAdapter.getCount() - 1)) + 80;
            } else {
                params.height = totalHeight + (usageAdapter.getCount() - 1) + 30;
            }

            usageList.setLayoutParams(params);
        }
        usageList.setClickable(true);

    }


    /**
     * Startup order matters: the billing bind begins first, initServices assigns prefs and starts
     * asynchronous work, the views are found, then preferences are read before setupViews and the
     * rate prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Version string compared with the remote android_latest_version_code in checkForUpdate.
        currentVersion = "4.0.1";

        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // billingService is usable only after this callback; initBilling and
                // checkPurchases read it.
                billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        settingsPrefs = getSharedPreferences("ToggleTrackSettings", MODE_PRIVATE);
        settingsPrefs.edit().putBoolean("app_close", false).apply();

        // Exceptions from initServices are swallowed so the activity still starts; the reads below
        // still require that prefs was assigned.
        try {
            initServices(savedInstanceState, Activity_Main.this, true);
        } catch (Exception adError) {

        }

        accessDotsCard = findViewById(R.id.home_cardAccessDots);
        switchButton = findViewById(R.id.accessDots);
        donateText = findViewById(R.id.text_donate);
        listTitle = findViewById(R.id.list_title);
        refreshLayout = findViewById(R.id.swipeRefresh);
        rateDonateCard = findViewById(R.id.home_card1);
        usageCard = findViewById(R.id.home_card2);
        appsCard = findViewById(R.id.home_card3);
        gpsNumberText = findViewById(R.id.gps_number_load);
        gpsDurationText = findViewById(R.id.gps_dur_load1);
        wifiNumberText = findViewById(R.id.wifi_number_load);
        wifiDurationText = findViewById(R.id.wifi_dur_load1);
        donateButton = findViewById(R.id.donate);
        rateButton = findViewById(R.id.rate);
        scrollView = findViewById(R.id.nestScroll);
        permissionList = findViewById(R.id.app_recPermissionView);
        usageList = findViewById(R.id.app_recUsage);
        progressBar = findViewById(R.id.progressBar);
        appSpinner = findViewById(R.id.spin_applist);

        trackPrefs = getSharedPreferences("ToggleTrack", MODE_PRIVATE);
        // The ToggleTrack preferences are emptied on every launch.
        trackPrefs.edit().clear().apply();

        boolean firsttime = prefs.getBoolean("intro", true);
        logEnabled = prefs.getBoolean("logBool", false);
        reviewed = prefs.getBoolean("review", false);
        helpShown = prefs.getBoolean("helpCheck", true);
        rateOpenTimes = prefs.getInt("rateappopentimes", 0);
        rateLastDate = prefs.getLong("rateprevdate", 0);
        adOpenTimes = prefs.getInt("ad_app_open_times", 0);
        wifiCount = prefs.getInt("w_count", 0);
        gpsCount = prefs.getInt("g_count", 0);
        wifiDuration = prefs.getFloat("wifi_dur", 0);
        gpsDuration = prefs.getFloat("gps_dur", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("intro", false);
        editor.apply();

        if (logEnabled) {
            Log.i("com.ralvatec.wifitrack", "Count: " + wifiCount + " " + gpsCount);
        }

        nowMillis = Calendar.getInstance().getTimeInMillis();
        // Millisecond difference divided by 86,400,000 and truncated; 1.5 days gives 1.
        daysSinceRate = (int) ((nowMillis - rateLastDate) / (1000 * 60 * 60 * 24));

        requestAppPermissions();
        rootView = findViewById(R.id.root);
        currentVersion = "4.0.1";

        showRateDialog(Activity_Main.this, reviewed);

        try {
            getSupportActionBar().setIcon(R.mipmap.ic_gpswifi);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(" " + getString(R.string.app_name));
        } catch (Exception e) {
        }

        // Must follow the findViewById calls, since setupViews uses those fields.
        setupViews(Activity_Main.this);
        animateCards(Activity_Main.this);

        SharedPreferences.Editor editor1 = prefs.edit();
        // Saves adOpenTimes as read above.
        editor1.putInt("ad_app_open_times", adOpenTimes);
        editor1.apply();
    }

    /**
     * Keeps the menu so setPurchased can disable the donate item; the item is already disabled
     * here when ads are off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        if (!adsEnabled) {
            menu.findItem(R.id.action_donate).setEnabled(false);
        }
        return true;
    }

    /**
     * Marks app_close, unbinds billing, disposes the helper, may show an interstitial and, if
     * logging is on, dumps logcat 100 ms later on a background thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsPrefs.edit().putBoolean("app_close", true).apply();

        if (billingConnection != null) {
            try {
                Log.i("com.ralvatec.wifitrack", "Bill Service DISAA");
                unbindService(billingConnection);
            } catch (NullPointerException e) {
                Log.i("com.ralvatec.wifitrack", "Bill Service Exception");
            }
        }

        if (billingHelper != null) {
            try {
                billingHelper.dispose();
                billingHelper = null;
            } catch (Exception e) {
                Log.i("com.ralvatec.wifitrack", "Bill Dispose Exception");
            }
        }

        if ((getResources().getBoolean(R.bool.adEnable)) && adsEnabled) {
            SharedPreferences.Editor editor1 = prefs.edit();
            editor1.putInt("ad_app_open_times", adOpenTimes);
            editor1.apply();
            // The interstitial shows only when the stored counter equals the threshold resource
            // exactly.
            if (adOpenTimes == getResources().getInteger(R.integer.ad_rate_min_times_tillShown_on_destroy)) {
                interstitialAd.show();
            }
        }

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (logEnabled) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            dumpLogcat();

                        }
                    });
                }
            }
        }, 100);

    }

    /**
     * Menu actions; most break to the slide transition below, while rate, donate and unknown ids
     * return early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case R.id.exit_settings:
                finish();
                break;

            case R.id.action_about:
                Intent a = new Intent(getApplicationContext(), Activity_About.class);
                startActivity(a);
                break;

            case R.id.action_rate:
                final String packageName = getPackageName();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                overridePendingTransition(R.anim.layout_frombottom, R.anim.layout_tobottom);
                return true;

            case R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                break;


            case R.id.action_settings:
                // Request code 0 has no branch in onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), Activity_Settings.class), 0);

                break;

            case R.id.action_donate:
                showAccountPicker(Activity_Main.this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        overridePendingTransition(R.anim.layout_frombottom, R.anim.layout_tobottom);

        return true;
    }

    /**
     * Acts only on request code 10000, recreating the activity when the first permission is
     * granted; the code 1 requests made in this activity arrive here without effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10000: {


                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                }
                return;
            }
        }
    }

    /**
     * Refreshes the switch after returning from the accessibility settings opened in setupViews.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (switchButton != null)
            switchButton.setChecked(isAccessibilityServiceEnabled(this.getApplicationContext(), CoreService.class));
    }

    /**
     * Returns true when an enabled accessibility service has this app's package and the given
     * class's full name; both must match.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo enabledService : manager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK)) {
            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
            if (enabledServiceInfo.packageName.equals(context.getPackageName()) && enabledServiceInfo.name.equals(service.getName()))
                return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs initBilling on its own thread and drops any exception it throws.
     */
    class BillingInitTask implements Runnable {

        @Override
        public void run() {
            try {
                initBilling(Activity_Main.this);
            } catch (Exception iad) {

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns false when there is no active network or the lookup throws NullPointerException.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Shows counters and durations as whole numbers: each duration is formatted with up to three
     * decimals in the root locale, so the separator is always a dot, then parsed and truncated.
     * 12.3456 becomes "12.346" and then 12. Any exception shows zeros.
     */
    private void showStats(Context context) {

        try {
            gpsNumberText.setText(gpsCount + "");
            gpsDurationText.setText( (int)Float.parseFloat(new DecimalFormat("##.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT)).format(gpsDuration)) + "");
            wifiNumberText.setText(wifiCount + "");
            wifiDurationText.setText((int)Float.parseFloat(new DecimalFormat("##.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT)).format(wifiDuration)) + "");
        } catch (Exception e) {
            gpsNumberText.setText( 0+"");
            gpsDurationText.setText( 0+"");
            wifiNumberText.setText( 0+"");
            wifiDurationText.setText( 0+"");
        }

    }

    /**
     * Callback from RecyclerTouchListener with the tapped child and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * For each of six permissions, requests it with code 1 if it is not granted and no rationale
     * is due; each request is a separate call.
     */
    public void requestAppPermissions() {

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.LOCATION_HARDWARE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.LOCATION_HARDWARE)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.LOCATION_HARDWARE},
                        1);
            }
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.INTERNET)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.INTERNET},
                        1);
            }
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS},
                        1);
            }
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED},
                        1);
            }
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_NETWORK_STATE)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                        1);
            }
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.BLUETOOTH)) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH},
                        1);
            }
        }
    }

    /**
     * Turns single taps on RecyclerView children into OnItemClickListener calls without consuming
     * the touch, so scrolling still works.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
            this.listener = listener;
            // Returning true from onSingleTapUp makes onTouchEvent report the tap-up, the only
            // event that triggers a click.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (childView != null && listener != null && gestureDetector.onTouchEvent(event)) {
                listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
            }
            // Returning false leaves the gesture with the RecyclerView and its children.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

}
