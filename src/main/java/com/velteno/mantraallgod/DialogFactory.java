/*
 * Builds the about box, with the app name as its title, the about message and an OK button that
 * only dismisses it.
 */
package com.velteno.mantraallgod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Creates the screens' dialog 0: the about box.
 */
public class DialogFactory
{
	public static Dialog create(Context context)
	{
		return new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(R.string.about_message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
