/*
 * Settings screen with two rows. One toggles the notification_state boolean in the default shared
 * preferences (on when unset) and swaps the switch image to match. The other opens a confirmation
 * dialog that wipes the todaydata and monthdata preference files and then shows the rating dialog.
 * onCreate sets up the toolbar and, on API 21 and up, a bottom slide enter transition before
 * initViews binds the rows. Both the back press and the home button clear and disable the
 * collapsing toolbar title before calling supportFinishAfterTransition().
 */
package com.talvovan.speedmeter.speedtest4g.Activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Utils.RatingDialog;

public class Settings extends AppCompatActivity {

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView switchImage;
    private Dialog confirmDialog;
    /**
     * Assigned in initViews and read again by the notification row's listener on every tap.
     */
    SharedPreferences sharedPreferences;
    private RelativeLayout clearDataRow;
    private RelativeLayout notificationRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /*Animations*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.excludeTarget(android.R.id.navigationBarBackground, true);
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slide);
        }

        initViews();
    }

    private void initViews() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switchImage = (ImageView) findViewById(R.id.switchonoff);
        notificationRow = (RelativeLayout) findViewById(R.id.setting_notification);
        clearDataRow = (RelativeLayout) findViewById(R.id.setting_clear_data);

        // A missing key counts as on, so a fresh install shows switchon.
        Boolean isNotificationOn = sharedPreferences.getBoolean("notification_state", true);
        if (isNotificationOn) {
            switchImage.setImageResource(R.drawable.switchon);
        } else {
            switchImage.setImageResource(R.drawable.switchoff);
        }

        notificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is re-read on every tap instead of cached; apply updates the in-memory
                // value at once, so a quick second tap sees the new value. A stored true writes
                // false and shows switchoff.
                Boolean currentState = sharedPreferences.getBoolean("notification_state", true);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("notification_state", !currentState);
                editor.apply();
                if (!currentState) {
                    switchImage.setImageResource(R.drawable.switchon);
                } else {
                    switchImage.setImageResource(R.drawable.switchoff);
                }

            }
        });

        clearDataRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDataDialog();
            }
        });
    }


    public void showClearDataDialog() {
        // A new Dialog is built on each tap and kept in confirmDialog so the button listeners can
        // dismiss it.
        confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_confirmation);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        confirmDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        confirmDialog.show();
        // These lookups expect dialog_confirmation to contain views with the cancel and remove
        // ids.
        Button cancel = (Button) confirmDialog.findViewById(R.id.cancel);
        Button remove = (Button) confirmDialog.findViewById(R.id.remove);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();

            }
        });


        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every key in todaydata is removed; commit writes synchronously before monthdata
                // is cleared the same way and the toast is shown.
                SharedPreferences settings = getSharedPreferences("todaydata", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();
                editor.apply();

                SharedPreferences settings1 = getSharedPreferences("monthdata", MODE_PRIVATE);
                SharedPreferences.Editor editor1 = settings1.edit();
                editor1.clear();
                editor1.commit();
                editor1.apply();

                Toast.makeText(Settings.this, "Data Clear", Toast.LENGTH_LONG).show();
                confirmDialog.dismiss();
                // The rating dialog opens only after a confirmed clear, never on cancel.
                new RatingDialog(Settings.this).showRatingDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back press and the home button run the same steps in the same order: clear the
        // title, disable it, then call supportFinishAfterTransition().
        collapsingToolbar.setTitle("");
        collapsingToolbar.setTitleEnabled(false);
        supportFinishAfterTransition();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                collapsingToolbar.setTitle("");
                collapsingToolbar.setTitleEnabled(false);
                supportFinishAfterTransition();
                break;
        }
        // Home is handled above, but super still runs for it and for every other item.
        return super.onOptionsItemSelected(item);
    }
}
