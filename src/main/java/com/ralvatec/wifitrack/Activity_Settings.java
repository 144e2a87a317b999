/*
 * Runs the settings screen for tracking toggles, notification switches and the "access dots"
 * overlay, keeping each choice in SharedPreferences. onCreate binds every view, opens the main
 * preference file, reads the flags and restores the switch states. It then calls
 * restoreDotSettings, which attaches all the listeners. Most listeners write to both the main file
 * and a "ToggleTrackSettings" mirror. The Wi-Fi, GPS and BLE buttons and the auto-update switch
 * also send a "com.example.wifitrack.NOTIFY" broadcast. On first open a guided tour walks through
 * the cards, and when ads are enabled the dot size and position controls only show a message
 * instead of saving.
 */
package com.ralvatec.wifitrack;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.abi.wifitrack.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class Activity_Settings extends AppCompatActivity {


    /**
     * Read from "logBool" in onCreate; gates every Log.i call in this class.
     */
    boolean logEnabled;
    /**
     * Read from "setting_helpCheck" with default true. onCreate writes false right after starting
     * the tour, so the tour appears once per preference file.
     */
    boolean showHelp;

    /**
     * Starts true so initAds, which runs before onCreate reads the preferences, sees ads as
     * allowed. onCreate then overwrites it from "adCheck". When true, restoreDotSettings installs
     * message-only handlers for the dot size and corner controls.
     */
    boolean adsEnabled = true;

    /**
     * Stored as "w_count" or "g_count" when the matching module is switched on; switching a module
     * off stores 0 instead.
     */
    int wifiCount=0;
    int gpsCount=0;


    //Variables required in various functions
    private AdView adView;


    /**
     * Static and assigned in onCreate. Every listener reads or writes it, so no listener may run
     * before onCreate has set it.
     */
    private static SharedPreferences prefs;
    /**
     * Opened in onCreate only to be cleared, so the "WifiTrack" file is emptied every time this
     * screen is created.
     */
    private static SharedPreferences wifiTrackPrefs;



    public static String[] values = new String[]{
    "Hello"

    };

    /**
     * Milliseconds passed to showTimedToast for every status toast on this screen.
     */
    int toastDuration=600;
    /**
     * Cached copies of the "wifi", "gps" and "ble" flags, filled by refreshToggleStates. Each
     * toggle click reloads them first, so the flip is based on the stored value rather than an
     * older cached one.
     */
    boolean wifiEnabled;
    boolean gpsEnabled;
    boolean bleEnabled;
    SwitchCompat wifiNotifySwitch;
    SwitchCompat gpsNotifySwitch;
    SwitchCompat bleNotifySwitch;

    SwitchCompat autoUpdateSwitch;

    ScrollView scrollView;

    CardView persistentCard;
    CardView trackingCard;
    CardView accessDotsCard;

    /**
     * Used as on/off toggles: tinted with settings_color when on and LTGRAY when off.
     */
    FloatingActionButton wifiSwitchButton;
    FloatingActionButton gpsSwitchButton;
    FloatingActionButton bleSwitchButton;

    FloatingActionButton camColorButton;
    FloatingActionButton micColorButton;
    FloatingActionButton dotPreviewButton;
    AppCompatSeekBar dotSizeSeekBar;

    /**
     * Corner choices stored under "dot_pos" as 0 top-right, 1 top-left, 2 bottom-right and 3
     * bottom-left; the selected one is painted CYAN.
     */
    Button topRightButton;
    Button topLeftButton;
    Button bottomRightButton;
    Button bottomLeftButton;



    /**
     * Loaded once in onCreate, and the same Animation instance is shared by all three cards.
     */
    Animation cardAnimation;

    /**
     * Needs cardAnimation, the cards and the scroll view already bound, so onCreate calls it only
     * after the findViewById block and restoreDotSettings.
     */
    public void setupCardAnimations(Context context){

        scrollView.setSmoothScrollingEnabled(true);

        persistentCard.setAnimation(cardAnimation);

        trackingCard.setAnimation(cardAnimation);

        accessDotsCard.setAnimation(cardAnimation);

    }

    /**
     * Shows one rectangular tap-target prompt per step over a card: step 1 on card1, step 2 on
     * card2 and step 4 on card4. When a prompt is dismissed or its focal area is pressed, a 500 ms
     * timer calls this method with the next step, giving the chain 1, 2, 4, 5. Step 5 and any
     * other unknown step fall into default and show nothing, which ends the tour.
     */
    public void showHelpTutorial(Context context,int position){


        switch(position){
            case 1:
                MaterialTapTargetPrompt.Builder target1 = new MaterialTapTargetPrompt.Builder(this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor
                                (R.color.settings_color))
                        .setTarget(R.id.card1)
                        .setPrimaryText("Persistent/Ongoing")
                        .setSecondaryText(getResources().getString(R.string.help_set1));
                MaterialTapTargetPrompt.Builder tourc1 = target1.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt Tour, int status) {
                        // Only a dismissed or focal-pressed prompt moves on. Any other status ends
                        // the tour.
                        if(status==MaterialTapTargetPrompt.STATE_DISMISSED || status==MaterialTapTargetPrompt.STATE_FOCAL_PRESSED){
                            // Only onFinish matters: it starts the next prompt 500 ms after this
                            // one closes, and the 10 ms ticks are ignored.
                            new CountDownTimer(500, 10) {

                                public void onTick(long millisUntilFinished) {
                                    // not used
                                }

                                public void onFinish() {
                                    showHelpTutorial(Activity_Settings.this,2);
                                }
                            }.start();
                        }
                    }
                });

                tourc1.show();
                break;
            case 2:
                MaterialTapTargetPrompt.Builder target2 = new MaterialTapTargetPrompt.Builder(this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor
                                (R.color.settings_color))
                        .setTarget(R.id.card2)
                        .setPrimaryText("Tracking")
                        .setSecondaryText(getResources().getString(R.string.help_set2));
                MaterialTapTargetPrompt.Builder tourc2 = target2.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt Tour, int status) {
                        if (status == MaterialTapTargetPrompt.STATE_DISMISSED || status == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            new CountDownTimer(500, 10) {

                                public void onTick(long millisUntilFinished) {
                                    // not used
                                }

                                public void onFinish() {
                                    // Jumps straight to 4 because the tour targets card1, card2
                                    // and card4 and has no step 3.
                                    showHelpTutorial(Activity_Settings.this,4);



                                }
                            }.start();
                        }
                    }
                });

                tourc2.show();
                break;
            case 4:
                MaterialTapTargetPrompt.Builder target4 = new MaterialTapTargetPrompt.Builder(this)
                        .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                        .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor
                                (R.color.settings_color))
                        .setTarget(R.id.card4)
                        .setPrimaryText("Access Dots")
                        .setSecondaryText(getResources().getString(R.string.help_set4));
                MaterialTapTargetPrompt.Builder tourc4 = target4.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt Tour, int status) {
                        if (status == MaterialTapTargetPrompt.STATE_DISMISSED || status == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            new CountDownTimer(500, 10) {

                                public void onTick(long millisUntilFinished) {
                                    // not used
                                }

                                public void onFinish() {
                                    // No case handles 5, so this call reaches default and the tour
                                    // ends after the Access Dots prompt.
                                    showHelpTutorial(Activity_Settings.this,5);

                                }
                            }.start();
                        }
                    }
                });

                tourc4.show();
                break;
                default:
                    break;
        }




    }


    /**
     * Finds the banner and loads a request only when both the adEnable resource flag and
     * adsEnabled are true; otherwise it hides the banner. When called from onCreate, adsEnabled
     * still holds its initial true, so only the resource flag decides there. onCreate hides the
     * view afterwards if "adCheck" is false.
     */
    public void initAds(final Bundle savedInstanceState, Context context,boolean check){


        adView = findViewById(R.id.adView);


        if (getResources().getBoolean(R.bool.adEnable) && adsEnabled){

            // The Mobile Ads SDK is initialized with the app id before the first ad request is
            // built.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            AdRequest adRequest = new AdRequest.Builder().build();


            adView.loadAd(adRequest);
            adView.refreshDrawableState();


        }
        else
            adView.setVisibility(View.GONE);
    }

    /**
     * Shows the toast at once, then shows it again on each 1000 ms tick and cancels it when the
     * timer ends. The result is a toast whose length is set by duration instead of the fixed
     * LENGTH_SHORT or LENGTH_LONG. With toastDuration 600 the run is shorter than one interval, so
     * cancel() ends the short toast after about 600 ms.
     */
    public void showTimedToast(Toast toast,int duration){
        CountDownTimer timer = new CountDownTimer(duration,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }

        };
        toast.show();
        timer.start();
    }

    /**
     * The "type" extra names the module that changed: "wifi", "gps" or "ble".
     * broadcastNotifyUpdate sends the same action without this extra.
     */
    public void sendNotifyBroadcast(String string){
        Intent intentBroadcast = new Intent("com.example.wifitrack.NOTIFY");
        intentBroadcast.putExtra("type",string);
        sendBroadcast(intentBroadcast);
    }


    /**
     * Restores the access-dot colours, size and corner from prefs and wires their controls. It
     * then wires the tracking toggles, the notify switches and the auto-update switch. It reads
     * prefs, adsEnabled and every bound view, so onCreate must call it after all of them are set.
     * Because it runs after the switches are restored with setChecked, restoring those states
     * triggers none of the listeners below.
     */
    public void restoreDotSettings(Context context){

        int micColor = prefs.getInt("dot_micColor",Color.RED);
        int camColor = prefs.getInt("dot_camColor",Color.GREEN);

        micColorButton.setBackgroundTintList(ColorStateList.valueOf(micColor));
        camColorButton.setBackgroundTintList(ColorStateList.valueOf(camColor));

        micColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Click callbacks already run on the main thread, so runOnUiThread runs this
                // Runnable at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the stored colour again on each click, so the picker opens at the
                        // last chosen colour and not at the one read when the listener was
                        // attached. The ARGB int is split into channels because the picker takes
                        // them separately; for example 0xFFFF0000 gives alpha 255, red 255, green
                        // 0 and blue 0.
                        int micColor = prefs.getInt("dot_micColor",Color.RED);
                        int red = Color.red(micColor);
                        int blue = Color.blue(micColor);
                        int green = Color.green(micColor);
                        int alpha = Color.alpha(micColor);

                        ColorPicker cpd = new ColorPicker(Activity_Settings.this,alpha, red, green, blue);
                        cpd.show();
                        cpd.enableAutoClose();

                        cpd.setCallback(new ColorPickerCallback() {
                            @Override
                            public void onColorChosen(int color) {
                                // The choice is saved and the button retinted in the same
                                // callback, so the button always shows the stored colour.
                                prefs.edit().putInt("dot_micColor",color).apply();
                                micColorButton.setBackgroundTintList(ColorStateList.valueOf(color));

                            }
                        });

                    }
                });
            }
        });

        camColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int camColor = prefs.getInt("dot_camColor",Color.GREEN);
                        int red = Color.red(camColor);
                        int blue = Color.blue(camColor);
                        int green = Color.green(camColor);
                        int alpha = Color.alpha(camColor);

                        ColorPicker cpd = new ColorPicker(Activity_Settings.this,alpha, red, green, blue);
                        cpd.show();
                        cpd.enableAutoClose();

                        cpd.setCallback(new ColorPickerCallback() {
                            @Override
                            public void onColorChosen(int color) {
                                prefs.edit().putInt("dot_camColor",color).apply();
                                camColorButton.setBackgroundTintList(ColorStateList.valueOf(color));
                            }
                        });

                    }
                });
            }
        });

        // Dot size in dp. The default of 22 equals the seek bar minimum set below.
        int sizePreview = prefs.getInt("dot_sizePreview",22);

        int pos = prefs.getInt("dot_pos",0);

        // Only the saved corner is painted CYAN here; the others keep their layout background. A
        // stored value outside 0 to 3 highlights none of them.
        switch (pos){
            case 0:
                topRightButton.setBackgroundColor(Color.CYAN);
                break;

            case 1:
                topLeftButton.setBackgroundColor(Color.CYAN);
                break;

            case 2:
                bottomRightButton.setBackgroundColor(Color.CYAN);
                break;

            case 3:
                bottomLeftButton.setBackgroundColor(Color.CYAN);
                break;

        }

        dotPreviewButton.setClickable(false);
        // Converts dp to pixels for setCustomSize. For example, 22 dp at a density of 2.0 becomes
        // 44.0 and rounds to 44 px.
        dotPreviewButton.setCustomSize(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,sizePreview,getResources().getDisplayMetrics())));
        dotPreviewButton.requestLayout();

        dotSizeSeekBar.setMin(22);
        dotSizeSeekBar.setMax(110);
        // Min and max are set before the progress, so a saved size up to 110 is not clipped to the
        // default maximum of 100.
        dotSizeSeekBar.setProgress(sizePreview);



        // With ads enabled, the size and corner controls only show the access_dots_custom message
        // and save nothing.
        if(adsEnabled) {
            dotSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Settings.this);
                    builder.setMessage(getResources().getString(R.string.access_dots_custom));

                    builder.show();


                    // Sets the bar back to the size read at setup, so a drag leaves neither the
                    // stored value nor the preview changed.
                    dotSizeSeekBar.setProgress(sizePreview);

                }
            });
            topRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Settings.this);
                    builder.setMessage(getResources().getString(R.string.access_dots_custom));

                    builder.show();

                }
            });
            topLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Settings.this);
                    builder.setMessage(getResources().getString(R.string.access_dots_custom));

                    builder.show();

                }
            });
            bottomRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Settings.this);
                    builder.setMessage(getResources().getString(R.string.access_dots_custom));

                    builder.show();

                }
            });
            bottomLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Settings.this);
                    builder.setMessage(getResources().getString(R.string.access_dots_custom));

                    builder.show();

                }
            });


        }
        else{
            // Without ads, the same controls save their values and update the preview.
            dotSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {


                    // Saves only when the finger lifts, giving one write per drag. The preview is
                    // resized from the same progress value, so it matches what was stored.
                    prefs.edit().putInt("dot_sizePreview",dotSizeSeekBar.getProgress()).apply();

                    dotPreviewButton.setCustomSize(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dotSizeSeekBar.getProgress(),getResources().getDisplayMetrics())));
                    dotPreviewButton.requestLayout();

                }
            });
            // Each corner button writes its own index and repaints all four, so exactly one corner
            // is CYAN after any click.
            topRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putInt("dot_pos",0).apply();
                    topRightButton.setBackgroundColor(Color.CYAN);
                    topLeftButton.setBackgroundColor(Color.LTGRAY);
                    bottomRightButton.setBackgroundColor(Color.LTGRAY);
                    bottomLeftButton.setBackgroundColor(Color.LTGRAY);


                }
            });
            topLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putInt("dot_pos",1).apply();
                    topRightButton.setBackgroundColor(Color.LTGRAY);
                    topLeftButton.setBackgroundColor(Color.CYAN);
                    bottomRightButton.setBackgroundColor(Color.LTGRAY);
                    bottomLeftButton.setBackgroundColor(Color.LTGRAY);


                }
            });
            bottomRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putInt("dot_pos",2).apply();
                    topRightButton.setBackgroundColor(Color.LTGRAY);
                    topLeftButton.setBackgroundColor(Color.LTGRAY);
                    bottomRightButton.setBackgroundColor(Color.CYAN);
                    bottomLeftButton.setBackgroundColor(Color.LTGRAY);


                }
            });
            bottomLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putInt("dot_pos",3).apply();
                    topRightButton.setBackgroundColor(Color.LTGRAY);
                    topLeftButton.setBackgroundColor(Color.LTGRAY);
                    bottomRightButton.setBackgroundColor(Color.LTGRAY);
                    bottomLeftButton.setBackgroundColor(Color.CYAN);

                }
            });
        }

        // One editor on the mirror file is captured by all the listeners below. Each listener's
        // apply() commits the puts that listener just made on it.
        SharedPreferences toggleTrackPrefs = getSharedPreferences("ToggleTrackSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor toggleTrackPrefsEditor = toggleTrackPrefs.edit();


        TypedValue value = new TypedValue();


        getResources().getValue(R.fraction.screen_size,value,true);
        float sizePref=value.getFloat();
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        // Both sizes are only logged. sizeInitial is always 0.0 here, and sizeFinal comes from
        // Activity_Main.screenSizeInches.
        double sizeInitial = 0.0;
        if(logEnabled)
            Log.i("com.example.wifitrack","SizeInitial:"+sizeInitial);

        double sizeFinal = Activity_Main.screenSizeInches(Activity_Settings.this);

        if(logEnabled)
            Log.i("com.example.wifitrack","SizeFinal:"+sizeFinal);


        // Bottom padding equal to the smart banner height lets the last card scroll clear of the
        // banner.
        if(adsEnabled)
            scrollView.setPadding(0, 0, 0,  com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this));


        // Calls refreshToggleStates first so the flip uses the stored "wifi" flag. When the key is
        // missing, the default true makes the first click turn scanning off. Turning it on stores
        // true and w_count from wifiCount; turning it off stores false and 0. Either way the
        // change goes to both files, the button is retinted, a toast is shown and a "wifi"
        // broadcast is sent.
        wifiSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshToggleStates();


                if(!wifiEnabled) {


                    SharedPreferences.Editor wifiPrefsEditor = prefs.edit();
                    wifiPrefsEditor.putBoolean("wifi", true);
                    toggleTrackPrefsEditor.putBoolean("wifi", true);
                    wifiPrefsEditor.putInt("w_count",wifiCount);
                    wifiPrefsEditor.apply();
                    toggleTrackPrefsEditor.apply();
                    wifiSwitchButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.settings_color)));
                    wifiSwitchButton.setRippleColor(getResources().getColor(R.color.settings_color));
                    showTimedToast(Toast.makeText(Activity_Settings.this,"WiFi Scanning Notify Enabled",Toast.LENGTH_SHORT),toastDuration);

                }
                else{
                    SharedPreferences.Editor wifiPrefsEditor = prefs.edit();
                    wifiPrefsEditor.putBoolean("wifi", false);

                    toggleTrackPrefsEditor.putBoolean("wifi", false);

                    wifiPrefsEditor.putInt("w_count",0);
                    wifiPrefsEditor.apply();
                    toggleTrackPrefsEditor.apply();
                    wifiSwitchButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));

                    wifiSwitchButton.setRippleColor(Color.LTGRAY);

                    showTimedToast(Toast.makeText(Activity_Settings.this,"WiFi Scanning Notify Disabled",Toast.LENGTH_SHORT),toastDuration);
                }

                // Sent after both apply() calls. apply() updates the in-memory preferences at
                // once, so receivers in this process that read the same preference objects see the
                // new value.
                sendNotifyBroadcast("wifi");



            }
        });


        // Same flow as the Wi-Fi toggle, using the "gps" flag and g_count from gpsCount.
        gpsSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshToggleStates();

                if(!gpsEnabled) {


                    SharedPreferences.Editor gpsPrefsEditor = prefs.edit();
                    gpsPrefsEditor.putBoolean("gps", true);
                    toggleTrackPrefsEditor.putBoolean("gps", true);
                    gpsPrefsEditor.putInt("g_count",gpsCount);
                    gpsPrefsEditor.apply();
                    toggleTrackPrefsEditor.apply();
                    gpsSwitchButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.settings_color)));


                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {

                        // get the center for the clipping circle
                        int cx = (int) gpsSwitchButton.getX();
                        int cy = (int) gpsSwitchButton.getY();
                        // get the final radius for the clipping circle
                        float finalRadius = 20;
                        // create the animator for this view (the start radius is zero)
                        Animator anim =
                                ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    }
                        gpsSwitchButton.setRippleColor(getResources().getColor(R.color.settings_color));
                        showTimedToast(Toast.makeText(Activity_Settings.this,"GPS Notify Enabled",Toast.LENGTH_SHORT),toastDuration);



                }
                else{
                    SharedPreferences.Editor gpsPrefsEditor = prefs.edit();
                    gpsPrefsEditor.putBoolean("gps", false);
                    toggleTrackPrefsEditor.putBoolean("gps", false);
                    gpsPrefsEditor.putInt("g_count",0);
                    gpsPrefsEditor.apply();
                    toggleTrackPrefsEditor.apply();
                    gpsSwitchButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
                    gpsSwitchButton.setRippleColor(Color.LTGRAY);
                    showTimedToast(Toast.makeText(Activity_Settings.this,"GPS Notify Disabled",Toast.LENGTH_SHORT),toastDuration);

                }

                sendNotifyBroadcast("gps");


            }
        });


        // Changes no preference; it only shows a toast and sends a "ble" broadcast. The button
        // therefore keeps the tint refreshToggleStates gives it from "ble", which defaults to
        // false and shows gray.
        bleSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimedToast(Toast.makeText(Activity_Settings.this,"Module Currently not Available!",Toast.LENGTH_SHORT),toastDuration);

                sendNotifyBroadcast("ble");

            }
        });


        // Stores the new state under "wifi_notify" in the main file and in the mirror file. The
        // if/else writes the same value as b.
        wifiNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    prefs.edit().putBoolean("wifi_notify", true).apply();
                }
                else{
                    prefs.edit().putBoolean("wifi_notify", false).apply();
                }
                toggleTrackPrefsEditor.putBoolean("wifi_notify",b).apply();

            }
        });
        gpsNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){

                    prefs.edit().putBoolean("gps_notify", true).apply();
                }
                else {

                    prefs.edit().putBoolean("gps_notify", false).apply();
                }

                toggleTrackPrefsEditor.putBoolean("gps_notify",b).apply();

            }
        });

        // The BLE listener is attached only above LOLLIPOP_MR1, but the next lines disable and
        // hide the switch on every version.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            bleNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        prefs.edit().putBoolean("ble_notify", true).apply();
                    } else {
                        prefs.edit().putBoolean("ble_notify", false).apply();
                    }
                    toggleTrackPrefsEditor.putBoolean("ble_notify", b).apply();
                }

            });
        }
        bleNotifySwitch.setEnabled(false);
        bleNotifySwitch.setVisibility(View.GONE);


        applyPreferenceDefaults(this);
        // Shows or hides the Access Dots card depending on the platform version.
        updateCardVisibility(this);



        // Hidden, but still wired. A change stores "autoupdate" in both files and sends the NOTIFY
        // action without a "type" extra.
        autoUpdateSwitch.setVisibility(View.GONE);
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(b){
                    prefs.edit().putBoolean("autoupdate", true).apply();
                }
                else{
                    prefs.edit().putBoolean("autoupdate", false).apply();
                }
                toggleTrackPrefsEditor.putBoolean("autoupdate",b).apply();

                broadcastNotifyUpdate();

            }
        });

    }

    public void applyPreferenceDefaults(Context context){
        SharedPreferences toggleTrackPrefs = getSharedPreferences("ToggleTrackSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor toggleTrackPrefsEditor = toggleTrackPrefs.edit();


        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
        prefs.edit();
        }

    }

    /**
     * LOLLIPOP comes before M, so the condition reduces to SDK at least LOLLIPOP. The card is
     * visible from LOLLIPOP on and gone below it.
     */
    public void updateCardVisibility(Context context){
        accessDotsCard.setVisibility(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP?View.VISIBLE:View.GONE);
    }

    /**
     * Loads the three flags with defaults wifi true, gps true and ble false, and repaints each
     * button to match. onCreate calls it, and each toggle click calls it again before flipping a
     * flag.
     */
    public void refreshToggleStates(){
        wifiEnabled = prefs.getBoolean("wifi", true);
        gpsEnabled = prefs.getBoolean("gps", true);
        bleEnabled = prefs.getBoolean("ble", false);

        if(wifiEnabled){
            wifiSwitchButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.settings_color)));
            wifiSwitchButton.setRippleColor(getResources().getColor(R.color.settings_color));
        }else{
            wifiSwitchButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            wifiSwitchButton.setRippleColor(Color.LTGRAY);
        }
        if(gpsEnabled){
            gpsSwitchButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.settings_color)));
            gpsSwitchButton.setRippleColor(getResources().getColor(R.color.settings_color));
        }
        else{
            gpsSwitchButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            gpsSwitchButton.setRippleColor(Color.LTGRAY);

        }

        if(bleEnabled){
            bleSwitchButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.settings_color)));
            bleSwitchButton.setRippleColor(getResources().getColor(R.color.settings_color));

        }else{
            bleSwitchButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            bleSwitchButton.setRippleColor(Color.LTGRAY);
        }

    }


    /**
     * Carries no "type" extra, so a receiver calling getStringExtra("type") gets null and can tell
     * this apart from a per-module change.
     */
    public void broadcastNotifyUpdate(){

        Intent intentBroadcast = new Intent("com.example.wifitrack.NOTIFY");
        sendBroadcast(intentBroadcast);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after the super call, so it replaces the default exit
        // animation of the finish that call begins.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.layout_frombottom,R.anim.layout_tobottom);
    }
    //onCreate Activity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including the one inside initAds.
        setContentView(R.layout.activity_settings_activity);

        // Runs before prefs is opened, so adsEnabled still holds its initial value of true here.
        initAds(savedInstanceState,this,false);

        //Set up Toolbar Icon and Initialize Layout Variables
        getSupportActionBar().setIcon(com.abi.wifitrack.R.drawable.ic_settings);
         getSupportActionBar().setDisplayShowHomeEnabled(false);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_settings));

        cardAnimation = AnimationUtils.loadAnimation(this, R.anim.setting_anim_frombottom);
        persistentCard = findViewById(R.id.card1);
        trackingCard = findViewById(R.id.card2);
        accessDotsCard = findViewById(R.id.card4);
        scrollView = findViewById(R.id.scrollView);

        wifiNotifySwitch = findViewById(R.id.wifi_notify);
        gpsNotifySwitch = findViewById(R.id.gps_notify);
        bleNotifySwitch = findViewById(R.id.ble_notify);

        wifiSwitchButton = findViewById(R.id.wifi_sw);
        gpsSwitchButton = findViewById(R.id.gps_sw);
        bleSwitchButton = findViewById(R.id.ble_sw);

        camColorButton = findViewById(R.id.dot_camColor);
        micColorButton = findViewById(R.id.dot_micColor);
        dotPreviewButton = findViewById(R.id.dot_sizePreivew);
        dotSizeSeekBar = findViewById(R.id.dotSize);

        topRightButton = findViewById(R.id.btn_topRight);
        topLeftButton = findViewById(R.id.btn_topLeft);
        bottomRightButton = findViewById(R.id.btn_BottomRight);
        bottomLeftButton = findViewById(R.id.btn_BottomLeft);

        autoUpdateSwitch = findViewById(R.id.autoUpdate);


        // The name of the main preference file comes from the Remote Config key "pre_base", read
        // when this line runs.
        prefs = getSharedPreferences(FirebaseRemoteConfig.getInstance().getString("pre_base"), Context.MODE_PRIVATE);

        wifiTrackPrefs = getSharedPreferences("WifiTrack", Context.MODE_PRIVATE);
        // apply() clears the file asynchronously, so this does not wait on disk I/O.
        wifiTrackPrefs.edit().clear().apply();



        logEnabled = prefs.getBoolean("logBool",false);

        showHelp = prefs.getBoolean("setting_helpCheck",true);

        adsEnabled = prefs.getBoolean("adCheck",true);

        // Hides a banner that initAds may already have loaded when the stored "adCheck" preference
        // turns ads off.
        if(!adsEnabled) {
            adView.setVisibility(View.GONE);
        }

        // Paints the toggle buttons from stored values before any listener exists.
        refreshToggleStates();


        // These setChecked calls come before restoreDotSettings attaches listeners, so restoring
        // state writes nothing and sends no broadcast.
        autoUpdateSwitch.setChecked(prefs.getBoolean("autoupdate",false));
        wifiNotifySwitch.setChecked(prefs.getBoolean("wifi_notify",false));
        gpsNotifySwitch.setChecked(prefs.getBoolean("gps_notify",false));

        // Both branches restore the same value; below LOLLIPOP_MR1 the switch is also disabled.
        // restoreDotSettings later disables and hides it on every version.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

            bleNotifySwitch.setChecked(prefs.getBoolean("ble_notify", false));
        }else{
            bleNotifySwitch.setChecked(prefs.getBoolean("ble_notify", false));
            bleNotifySwitch.setEnabled(false);
        }

        // Must come after view binding, the prefs assignment and the adsEnabled read, because the
        // handlers it picks depend on all three.
        restoreDotSettings(this);
        setupCardAnimations(this);
        //Tutorial Views


        if(showHelp) {
            showHelpTutorial(this,1);

            // The flag is cleared as soon as the tour starts, so leaving the screen partway
            // through does not show the tour again.
            prefs.edit().putBoolean("setting_helpCheck",false).apply();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The Up arrow closes the screen without the custom slide used by onBackPressed.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }




    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every return to the screen, not only after onCreate.
        applyPreferenceDefaults(this);

    }

    /**
     * Takes a View, the signature a layout onClick attribute needs. From M on it opens the system
     * battery optimization settings list; below M it does nothing.
     */
    public void optimize_check(View v){
        // The battery optimization settings screen exists only from M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent();
            String packageName = this.getBaseContext().getPackageName();
            PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
            boolean isOptimize = pm.isIgnoringBatteryOptimizations(packageName);

            i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            this.startActivity(i);
            if(logEnabled)
                Log.i("com.example.wifitrack","Battery Optimization Request");

        }

    }

}
