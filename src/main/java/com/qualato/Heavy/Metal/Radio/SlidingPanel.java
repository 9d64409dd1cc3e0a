package com.qualato.Heavy.Metal.Radio;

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
 * A LinearLayout that is hidden once its animation ends.
 */
public class SlidingPanel extends LinearLayout {
   // The animation duration, read from the SlidingPanel attributes
   private int duration = 300;

   // Whether the panel is currently hidden
   private boolean hidden = false;

   private Animation slideAnimation = null;

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   static class SavedState extends BaseSavedState {
      int visibility;

      /**
       * Reads the state from a Parcel.
       *
       * @param source The Parcel to read from.
       */
      private SavedState(final Parcel source) {
         super(source);
         visibility = source.readInt();
      }

      /**
       * Used by CREATOR.
       */
      SavedState(final Parcel source, final byte unused) {
         this(source);
      }

      /*
       * (non-Javadoc)
       *
       * @see android.view.AbsSavedState#writeToParcel(android.os.Parcel, int)
       */
      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
         super.writeToParcel(dest, flags);
         dest.writeInt(visibility);
      }

      /**
       * A Parcelable.Creator must be defined to handle creation from a Parcel.
       */
      public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
         @Override
         public SavedState createFromParcel(final Parcel source) {
            return new SavedState(source, (byte) 0);
         }

         @Override
         public SavedState[] newArray(final int size) {
            return new SavedState[size];
         }
      };
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   public SlidingPanel(final Context context, final AttributeSet attributeSet) {
      super(context, attributeSet);

      // Index 0 is the first SlidingPanel styleable attribute; 300 is used when it is absent.
      final TypedArray topbar = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
      duration = topbar.getInt(0, 300);
      topbar.recycle();

      // Load the fade animation
      slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
   }

   /**
    * When attached to an animation, this sets the panel to GONE at the end, so it no longer takes
    * layout space.
    */
   Animation.AnimationListener animationListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(final Animation animation) {
         // Called when the animation ends
         setVisibility(View.GONE);
      }

      @Override
      public void onAnimationStart(final Animation animation) {
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {
      }
   };
}
