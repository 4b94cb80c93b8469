/*
 * Decides when to ask the user to rate the app and shows the prompt. checkRateAppShowing runs its
 * logic once per process until markNotChecked clears a static flag, and each run that is not opted
 * out raises a persisted counter. When the counter reaches the reminder period it is reset to 0, a
 * persisted show count is raised, and the dialog variant matching the UI generation is added. A
 * counter of -1 means never ask again; it is stored by rateNow, by rateNever, and once the show
 * count reaches its maximum. The newer variant calls the same static rateNow and rateNever.
 */
package com.evtevex.android.widget.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.utils.SettingsManager;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.garlaro.android.ease.widget.dialog.BaseDialogAlpha;
import com.evtevex.android.R;
import com.evtevex.android.activities.ScreenActivity;

public class RateAppDialogAlpha extends BaseDialogAlpha {

    /**
     * Values from 0 up count checks since the last prompt; -1 switches the prompt off for good.
     */
    private static final String RATE_APP_COUNTER_KEY = "com.evtevex.android.widget.dialog.RATE_APP_COUNTER_KEY";
    private static final String RATE_APP_DIALOG_SHOW_COUNTER_KEY = "com.evtevex.android.widget.dialog.RATE_APP_DIALOG_SHOW_COUNTER_KEY";
    /**
     * Static, so it is shared by every activity in the process and reset only by markNotChecked or
     * a new process.
     */
    private static boolean sChecked;

    public static void markNotChecked() {
        sChecked = false;
    }

    public static void checkRateAppShowing(ScreenActivity activity) {
        if (sChecked) {
            return;
        }
        // Set before any work, so even a run that exits early counts as the one check.
        sChecked = true;

        SettingsManager sManager = new SettingsManager(activity, null);
        int counter = sManager.getInt(RATE_APP_COUNTER_KEY, 0);

        int rateAppDialogShowCounter = sManager.getInt(RATE_APP_DIALOG_SHOW_COUNTER_KEY, 0);
        // A negative counter means the user opted out, so nothing is stored or shown.
        if (counter >= 0) {
            if (rateAppDialogShowCounter < activity.getResources().getInteger(R.integer.RATE_APP_MAX_DIALOG_SHOW_COUNTER)) {
                // Say the reminder period is 3: checks that read 0, 1 and 2 store 1, 2 and 3, and
                // the fourth check reads 3, stores 0 and shows the prompt.
                if (counter >= activity.getResources().getInteger(R.integer.RATE_APP_REMINDER_PERIOD)) {
                    sManager.set(RATE_APP_COUNTER_KEY, 0);
                    // Pre-increment so the stored value is the new show count, including this
                    // prompt.
                    sManager.set(RATE_APP_DIALOG_SHOW_COUNTER_KEY, ++rateAppDialogShowCounter);

                    BaseDialog rateAppDialog;
                    // Picks the dialog class that matches the UI generation currently in use.
                    if (LayoutUtils.getDefaultUIGeneration(activity) == Types.UIGeneration.BETA) {
                        rateAppDialog = RateAppDialogBeta.getInstance();
                    } else {
                        rateAppDialog = new RateAppDialogAlpha();
                    }

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Removes any earlier prompt with the same tag so two copies are never added.
                    Fragment prev = fragmentManager.findFragmentByTag("rateAppDialog");
                    if (prev != null) {
                        transaction.remove(prev);
                    }
                    transaction.add(rateAppDialog, "rateAppDialog");
                    try {
                        // Allows the commit even after the activity state is saved; if it still
                        // throws, the prompt is skipped but the counters stay as already stored.
                        transaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                    }
                } else {
                    sManager.set(RATE_APP_COUNTER_KEY, ++counter);
                }

            } else {
                // Once the prompt has been shown the maximum number of times, -1 stops all further
                // checks.
                sManager.set(RATE_APP_COUNTER_KEY, -1);
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_app_dialog, container, false);

        v.findViewById(R.id.rate_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page and then closes the prompt.
                rateNow(getActivity());
                dismiss();
            }
        });
        v.findViewById(R.id.rate_app_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later leaves the counter untouched, so the prompt returns after another reminder
                // period.
                dismiss();
            }
        });
        v.findViewById(R.id.rate_app_never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateNever(getActivity());
                dismiss();
            }
        });

        return v;
    }

    /**
     * Opens the store listing for this app's package id through the market scheme.
     */
    protected static void rateNow(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack; NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
        }
        // Set whether or not a store could be opened, so the prompt never appears again.
        new SettingsManager(activity, null).set(RATE_APP_COUNTER_KEY, -1);
    }

    /**
     * Uses the same opt-out value as rateNow, without opening anything.
     */
    protected static void rateNever(final Activity activity) {
        new SettingsManager(activity, null).set(RATE_APP_COUNTER_KEY, -1);
    }
}
