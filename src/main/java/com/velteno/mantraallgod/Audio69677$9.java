package com.velteno.mantraallgod;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info was unavailable.
 */
final class Audio69677$9 implements Runnable
{

    Audio69677$9(Audio69677 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio69677 this$0;
}
