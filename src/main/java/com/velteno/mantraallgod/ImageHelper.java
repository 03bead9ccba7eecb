package com.velteno.mantraallgod;

import android.content.res.Resources;
import android.widget.ImageView;

public class ImageHelper
{
	/** Shows the drawable as the view's image (the screens' background picture). */
	public static void setBackgroundImage(ImageView view, Resources resources, int drawableResId)
	{
		view.setImageDrawable(resources.getDrawable(drawableResId));
	}
}
