/*
 * Runs when track info cannot be fetched: it closes the owner's waiting dialog and shows a long
 * error toast.
 */
package com.velteno.mantraallgod;

import android.widget.Toast;

final class ShowInfoErrorRunnable
  implements Runnable
{
  final Audio69678 owner;

  ShowInfoErrorRunnable(Audio69678 owner)
  {
    this.owner = owner;
      }

  @Override
  public final void run()
  {
      this.owner.removeDialog(Audio69678.DIALOG_GETTING_TRACK_INFO);

      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
