/*
 * Binds the gestures settings layout: a back button, four gesture buttons and the ScrollView root.
 * bind looks up the five buttons in a fixed order and casts the root only after they are all
 * found. The instance is then built through the private constructor. The inflate overloads inflate
 * the layout without attaching it, attach it themselves if asked, and delegate to bind.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;

public final class ActivityGesturesSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnGestureDown;

  @NonNull
  public final Button btnGestureLeft;

  @NonNull
  public final Button btnGestureRight;

  @NonNull
  public final Button btnGestureUp;

  @NonNull
  public final ScrollView gesturesSettingsRoot;

  /**
   * Private; bind is the only caller, so every field is set once and is non-null.
   */
  private ActivityGesturesSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnGestureDown, @NonNull Button btnGestureLeft, @NonNull Button btnGestureRight,
      @NonNull Button btnGestureUp, @NonNull ScrollView gesturesSettingsRoot) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGestureDown = btnGestureDown;
    this.btnGestureLeft = btnGestureLeft;
    this.btnGestureRight = btnGestureRight;
    this.btnGestureUp = btnGestureUp;
    this.gesturesSettingsRoot = gesturesSettingsRoot;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGesturesSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the caller to add the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGesturesSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the parent to building layout params; the optional attach follows.
    View root = inflater.inflate(R.layout.activity_gestures_settings, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGesturesSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup leaves this block with id holding that view's ID, so later lookups are
    // skipped.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnGestureDown;
      Button btnGestureDown = ViewBindings.findChildViewById(rootView, id);
      if (btnGestureDown == null) {
        break missingId;
      }

      id = R.id.btnGestureLeft;
      Button btnGestureLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnGestureLeft == null) {
        break missingId;
      }

      id = R.id.btnGestureRight;
      Button btnGestureRight = ViewBindings.findChildViewById(rootView, id);
      if (btnGestureRight == null) {
        break missingId;
      }

      id = R.id.btnGestureUp;
      Button btnGestureUp = ViewBindings.findChildViewById(rootView, id);
      if (btnGestureUp == null) {
        break missingId;
      }

      // Unlike the about and actions bindings, the root is cast after the lookups, so a missing
      // button is reported before a root of the wrong type would throw ClassCastException.
      ScrollView gesturesSettingsRoot = (ScrollView) rootView;

      // The same root object fills both the private root and gesturesSettingsRoot.
      return new ActivityGesturesSettingsBinding((ScrollView) rootView, btnBack, btnGestureDown,
          btnGestureLeft, btnGestureRight, btnGestureUp, gesturesSettingsRoot);
    }
    // Example: if btnGestureLeft is missing, id is R.id.btnGestureLeft and the thrown message ends
    // in id/btnGestureLeft.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
