/*
 * Binds the recent list layout, whose root must be a LinearLayout, to a back button, a list view
 * and a text view. Callers inflate it or pass an existing root to bind, which fails on the first
 * missing view.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;

public final class ActivityRecentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ListView listRecent;

  @NonNull
  public final LinearLayout recentRoot;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private; instances come only from bind, after all three children are found.
   */
  private ActivityRecentBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull ListView listRecent, @NonNull LinearLayout recentRoot, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.listRecent = listRecent;
    this.recentRoot = recentRoot;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is left unattached and has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the step below attaches only when asked.
    View root = inflater.inflate(R.layout.activity_recent, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null result from any lookup breaks out of this block with id set to the ID that failed.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.listRecent;
      ListView listRecent = ViewBindings.findChildViewById(rootView, id);
      if (listRecent == null) {
        break missingId;
      }

      // The cast comes after the first two lookups, so a missing btnBack or listActions is
      // reported before a non-LinearLayout root would throw ClassCastException.
      LinearLayout recentRoot = (LinearLayout) rootView;

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // recentRoot and the private root are the same object.
      return new ActivityRecentBinding((LinearLayout) rootView, btnBack, listRecent, recentRoot,
          tvEmpty);
    }
    // Example: if only tvEmpty is absent, id is R.id.tvEmpty and the message ends in id/tvEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
