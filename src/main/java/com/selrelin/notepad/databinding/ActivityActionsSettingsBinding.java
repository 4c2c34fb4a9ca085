/*
 * Binds the actions settings layout, whose root must be a LinearLayout, to a back button and a
 * list view. The inflate overloads and bind fill these references the same way as the other
 * bindings here, and bind throws if a child is missing.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;

public final class ActivityActionsSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionsSettingsRoot;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ListView listActions;

  private ActivityActionsSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionsSettingsRoot, @NonNull Button btnBack,
      @NonNull ListView listActions) {
    this.rootView = rootView;
    this.actionsSettingsRoot = actionsSettingsRoot;
    this.btnBack = btnBack;
    this.listActions = listActions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActionsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActionsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_actions_settings, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActionsSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root of the wrong type throws ClassCastException
      // ahead of any missing-view error.
      LinearLayout actionsSettingsRoot = (LinearLayout) rootView;

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.listActions;
      // A view with this ID that is not a ListView throws ClassCastException at this assignment.
      ListView listActions = ViewBindings.findChildViewById(rootView, id);
      if (listActions == null) {
        break missingId;
      }

      // Both the private root and actionsSettingsRoot receive the same object.
      return new ActivityActionsSettingsBinding((LinearLayout) rootView, actionsSettingsRoot,
          btnBack, listActions);
    }
    // Example: if btnBack is found but listActions is not, id holds R.id.listActions and the
    // message ends in id/listActions.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
