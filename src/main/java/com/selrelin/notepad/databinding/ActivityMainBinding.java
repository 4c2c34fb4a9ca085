/*
 * Binds the main editor layout, whose root must be a LinearLayout. It gives callers the three
 * buttons, the tab layout, a file name text view, the editor container, and the app's own
 * AccessibleEditText and LineNumberView. bind resolves the eight children in a fixed order, then
 * casts the root partway through that order. It stops at the first missing view and throws with
 * that view's resource name. The inflate overloads inflate without attaching, attach only on
 * request, and then call bind, so every path yields a fully populated, immutable instance.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.AccessibleEditText;
import com.selrelin.notepad.LineNumberView;
import com.selrelin.notepad.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActions;

  @NonNull
  public final Button btnMore;

  @NonNull
  public final Button btnVoiceInput;

  /**
   * Typed as the app's AccessibleEditText rather than a framework EditText, so the view with this
   * ID in the layout must be that class.
   */
  @NonNull
  public final AccessibleEditText editor;

  @NonNull
  public final LinearLayout editorContainer;

  /**
   * Also an app class; bind fails if the view with this ID is of another type.
   */
  @NonNull
  public final LineNumberView lineNumberView;

  /**
   * Holds the same object as the private root.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvCurrentFileName;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnActions,
      @NonNull Button btnMore, @NonNull Button btnVoiceInput, @NonNull AccessibleEditText editor,
      @NonNull LinearLayout editorContainer, @NonNull LineNumberView lineNumberView,
      @NonNull LinearLayout rootLayout, @NonNull TabLayout tabLayout,
      @NonNull TextView tvCurrentFileName) {
    this.rootView = rootView;
    this.btnActions = btnActions;
    this.btnMore = btnMore;
    this.btnVoiceInput = btnVoiceInput;
    this.editor = editor;
    this.editorContainer = editorContainer;
    this.lineNumberView = lineNumberView;
    this.rootLayout = rootLayout;
    this.tabLayout = tabLayout;
    this.tvCurrentFileName = tvCurrentFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller adds the root, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching happens next and only when
    // requested.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID being looked up, so a break from this block carries the first missing
    // ID to the exception below.
    missingId: {
      id = R.id.btnActions;
      Button btnActions = ViewBindings.findChildViewById(rootView, id);
      if (btnActions == null) {
        break missingId;
      }

      id = R.id.btnMore;
      Button btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnVoiceInput;
      Button btnVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceInput == null) {
        break missingId;
      }

      id = R.id.editor;
      // The generic lookup casts to the variable's type, so a plain EditText with this ID throws
      // ClassCastException here instead of reaching the missing-view path.
      AccessibleEditText editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.editorContainer;
      LinearLayout editorContainer = ViewBindings.findChildViewById(rootView, id);
      if (editorContainer == null) {
        break missingId;
      }

      id = R.id.lineNumberView;
      // The same cast rule applies to the LineNumberView.
      LineNumberView lineNumberView = ViewBindings.findChildViewById(rootView, id);
      if (lineNumberView == null) {
        break missingId;
      }

      // This cast sits between lookups, so a wrong root type surfaces only after the six earlier
      // views are found. A missing tabLayout or tvCurrentFileName is checked only after that.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvCurrentFileName;
      TextView tvCurrentFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentFileName == null) {
        break missingId;
      }

      // rootView and rootLayout are the same object passed twice.
      return new ActivityMainBinding((LinearLayout) rootView, btnActions, btnMore, btnVoiceInput,
          editor, editorContainer, lineNumberView, rootLayout, tabLayout, tvCurrentFileName);
    }
    // For example, if tabLayout is missing, id is R.id.tabLayout and the message ends in
    // id/tabLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
