/*
 * Holds typed references to every required view of the about screen layout, so callers can reach
 * them without repeated lookups. Both inflate overloads end in bind, and a root that is already
 * inflated can go straight to bind. bind looks up nine children by ID and passes them to the
 * private constructor. getRoot hands back the root for the caller to display. The root must be a
 * ScrollView, and that one object is stored twice, as the private root and as the public
 * aboutRoot.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Refers to the same object as aboutRoot; it is kept private and reached only through getRoot,
   * which the ViewBinding interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView aboutRoot;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnFunctionality;

  @NonNull
  public final Button btnSubscribe;

  @NonNull
  public final Button btnWhatsNew;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvFunctionality;

  @NonNull
  public final TextView tvSubscribe;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWhatsNew;

  /**
   * Private, so only bind creates instances, and only after all nine lookups return non-null; no
   * public field is ever null.
   */
  private ActivityAboutBinding(@NonNull ScrollView rootView, @NonNull ScrollView aboutRoot,
      @NonNull Button btnBack, @NonNull Button btnFunctionality, @NonNull Button btnSubscribe,
      @NonNull Button btnWhatsNew, @NonNull TextView tvAppName, @NonNull TextView tvFunctionality,
      @NonNull TextView tvSubscribe, @NonNull TextView tvVersion, @NonNull TextView tvWhatsNew) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnBack = btnBack;
    this.btnFunctionality = btnFunctionality;
    this.btnSubscribe = btnSubscribe;
    this.btnWhatsNew = btnWhatsNew;
    this.tvAppName = tvAppName;
    this.tvFunctionality = tvFunctionality;
    this.tvSubscribe = tvSubscribe;
    this.tvVersion = tvVersion;
    this.tvWhatsNew = tvWhatsNew;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root's own
    // layout_ attributes are not applied until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, so the parent serves only to build layout params and the attach is
    // done below; bind then sees the same root whether or not it is attached.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent throws
      // NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any lookup that returns null breaks out of this block. id still holds the last ID tried, so
    // the exception after the block names the first missing view in the order below.
    missingId: {
      // A root that is not a ScrollView throws ClassCastException here, before any child is looked
      // up.
      ScrollView aboutRoot = (ScrollView) rootView;

      id = R.id.btnBack;
      // The lookup is generic, so a view that has this ID but is not a Button throws
      // ClassCastException at this assignment rather than being reported as missing.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFunctionality;
      Button btnFunctionality = ViewBindings.findChildViewById(rootView, id);
      if (btnFunctionality == null) {
        break missingId;
      }

      id = R.id.btnSubscribe;
      Button btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.btnWhatsNew;
      Button btnWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsNew == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvFunctionality;
      TextView tvFunctionality = ViewBindings.findChildViewById(rootView, id);
      if (tvFunctionality == null) {
        break missingId;
      }

      id = R.id.tvSubscribe;
      TextView tvSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscribe == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWhatsNew;
      TextView tvWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (tvWhatsNew == null) {
        break missingId;
      }

      // The first two arguments are the same root object.
      return new ActivityAboutBinding((ScrollView) rootView, aboutRoot, btnBack, btnFunctionality,
          btnSubscribe, btnWhatsNew, tvAppName, tvFunctionality, tvSubscribe, tvVersion,
          tvWhatsNew);
    }
    // For example, if only tvVersion is absent, id equals R.id.tvVersion, and the message ends
    // with that ID's resource name in package:type/entry form, ending in id/tvVersion.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
