/*
 * A LinearLayout that reads its animation duration from the SlidingPanel XML attributes and loads
 * the fade animation. The animation's listener sets the panel to GONE when the animation ends.
 * SavedState parcels one int after the base view state, and its CREATOR rebuilds it in the same
 * order.
 */
package com.velteno.mantraallgod;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel that hides itself when its fade animation ends.
 */
public class SlidingPanel extends LinearLayout {
    private Animation animation;
    private boolean isOpen;
    private int animationDuration;
    
    {
        // The instance initializer runs before the constructor body, which then overwrites the
        // duration and animation with the XML and resource values.
        animationDuration = 300;
        isOpen = false;
        animation = null;
    }
    
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // TypedArrays are pooled, so the array is recycled once its value has been read.
        ta.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // animationListener is declared further down but is already assigned here, because all
        // field initializers run before the constructor body.
        animation.setAnimationListener(animationListener);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Written after the base state and read back in the same order; changing one side alone
         * would misread the parcel.
         */
        int panelOpen;
        SavedState(Parcel in) {
            super(in);
            panelOpen = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(panelOpen);
        }

        /**
         * Android restores the state through this static CREATOR field, which a Parcelable needs.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new PanelStateCreator();

        static class PanelStateCreator implements Parcelable.Creator<SavedState> {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        }
	}

    // Animation Listener
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // The panel leaves the layout once its animation finishes.
            setVisibility(View.GONE);
        }
        // Only the end of the animation matters, so repeat and start events are ignored.
        @Override
        public void onAnimationRepeat(Animation a) {}
		@Override
		public void onAnimationStart(Animation a) {}
    };
}
