/*
 * Removes the activity's progress dialog for the track info lookup, then tells the user with a
 * long toast that no track info could be obtained.
 */
package com.velteno.mantraallgod;

import android.widget.Toast;

final class Audio69677InfoErrorRunnable implements Runnable
{

    Audio69677InfoErrorRunnable(Audio69677 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio69677.GET_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio69677 activity;
}
