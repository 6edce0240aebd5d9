/*
 * Shows a custom dialog whose one button opens the app's store listing. The button also records,
 * through AppController, that the user followed the rating link. Each call to showRatingDialog
 * builds a new Dialog and overwrites the stored reference.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.R;

public class RatingDialog {
    Context context;
    private Dialog dialog;

    public RatingDialog(Context context) {
        this.context = context;
    }

    /**
     * The dialog has no title, a transparent window background, a custom animation and a hidden
     * soft keyboard. Only the btn_rating view gets a click handler, so other ways of closing the
     * dialog record nothing.
     */
    public void showRatingDialog() {

        // Create custom dialog object
        dialog = new Dialog(context);
        // Include ratingdialog layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ratingdialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dialog.show();

        TextView rating = (TextView) dialog.findViewById(R.id.btn_rating);
        rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the store is opened, so it closes even if
                // launching fails.
                dialog.dismiss();
                try {
                    String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                    // This runs only after startActivity returns normally. If no app can handle
                    // the link, the exception skips this line and the flag stays false.
                    AppController.setRateUsDialogOpened(true);
                } catch (Exception e) {

                }
            }
        });

    }
}
