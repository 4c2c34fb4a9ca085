/*
 * Binds the voice snippets layout, a LinearLayout holding two buttons and a list, to final fields
 * that callers use instead of repeated id lookups. The inflate overloads create the views and hand
 * the root to bind. bind either returns a complete holder or throws, naming the first view it
 * could not find.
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

public final class ActivityVoiceSnippetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddSnippet;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ListView listSnippets;

  /**
   * Holds the same object as rootView; the constructor receives the one root view in both
   * parameters.
   */
  @NonNull
  public final LinearLayout voiceSnippetsRoot;

  private ActivityVoiceSnippetsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddSnippet, @NonNull Button btnBack, @NonNull ListView listSnippets,
      @NonNull LinearLayout voiceSnippetsRoot) {
    this.rootView = rootView;
    this.btnAddSnippet = btnAddSnippet;
    this.btnBack = btnBack;
    this.listSnippets = listSnippets;
    this.voiceSnippetsRoot = voiceSnippetsRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceSnippetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceSnippetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false gives the root its layout parameters without
    // adding it. The addView below does the adding, and only when asked to.
    View root = inflater.inflate(R.layout.activity_voice_snippets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceSnippetsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id tracks the view currently being looked up. If btnAddSnippet is found but btnBack is
      // not, the break leaves id equal to R.id.btnBack.
      id = R.id.btnAddSnippet;
      Button btnAddSnippet = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSnippet == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.listSnippets;
      ListView listSnippets = ViewBindings.findChildViewById(rootView, id);
      if (listSnippets == null) {
        break missingId;
      }

      // This cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      LinearLayout voiceSnippetsRoot = (LinearLayout) rootView;

      return new ActivityVoiceSnippetsBinding((LinearLayout) rootView, btnAddSnippet, btnBack,
          listSnippets, voiceSnippetsRoot);
    }
    // Converts the numeric id into its resource name so that the exception message identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
