/*
 * A two-state toggle view that shows one of two icons and keeps a package's entry in the kill list
 * in step with its state. A tap on the switchrel container flips the state through setGranted,
 * with a toast. setPackage_string and setApp_name must be called before any setGranted, since it
 * reads both. The state starts false and setGranted ignores calls that do not change it, so a
 * first setGranted(false, ...) leaves the icons as the layout has them and does not touch the
 * database.
 */
package com.talvovan.speedmeter.speedtest4g.InternetController.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvovan.speedmeter.speedtest4g.InternetController.data.KillAppDbHelper;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.ads.AdManager;

public class custom_switch extends RelativeLayout {

    View onButton;
    View offButton;

    ImageView onIcon;
    ImageView offIcon;
    /**
     * Current state of the switch: true means granted, which means the package is not in Killapps.
     */
    boolean enabled;
    String packageName;
    String appName;
    KillAppDbHelper db;
    private final AdManager adManager;

    public custom_switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = false;
        initView(context, attrs);
        this.db = new KillAppDbHelper(context);
        this.adManager = new AdManager(context);
    }

    private void initView(final Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below find them.
        li.inflate(R.layout.custom_switch, this, true);

        this.onIcon = (ImageView) findViewById(R.id.switchon);
        this.offIcon = (ImageView) findViewById(R.id.switchoff);

        this.onButton = findViewById(R.id.make_on);
        this.offButton = findViewById(R.id.make_off);

        this.db = new KillAppDbHelper(context);

        RelativeLayout switchrelative = (RelativeLayout) findViewById(R.id.switchrel);
        switchrelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap inverts the current state and passes showToast as true, so only user
                // taps show a toast.
                if (!custom_switch.this.enabled) {
                    custom_switch.this.setGranted(true, true);
                } else {
                    custom_switch.this.setGranted(false, true);
                }
            }
        });

    }

    public void setPackage_string(String packageName) {
        this.packageName = packageName;
    }

    public void setApp_name(String appName) {
        this.appName = appName;
    }

    public void setGranted(boolean granted, boolean showToast) {
        // The early return stops repeated calls from writing to the database, toasting or changing
        // the icons again.
        if (this.enabled == granted) {
            return;
        }
        this.enabled = granted;
        // Granting removes the package from the kill list, revoking adds it
        if (granted) {
            // Granting deletes the package row, if one exists, and then shows the on icon.
            db.removeKillApp(packageName);
            this.onIcon.setVisibility(View.VISIBLE);
            this.offIcon.setVisibility(View.INVISIBLE);
            if (showToast) {
                Toast.makeText(this.getContext(), this.appName + " has granted background Internet Permission!", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Revoking inserts the package row only if it is absent, so repeated revokes leave a
            // single row.
            db.addKillApp(packageName);
            this.onIcon.setVisibility(View.INVISIBLE);
            this.offIcon.setVisibility(View.VISIBLE);
            if (showToast) {
                Toast.makeText(this.getContext(), this.appName + " has revoked background Internet Permission!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
