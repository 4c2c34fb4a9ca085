/*
 * Binds the snippet editing layout, a LinearLayout root with two text inputs, to final typed
 * fields. Both inflate overloads create the view tree and pass its root to bind. bind looks up the
 * two inputs in order and either returns the holder or throws, naming the missing id.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogEditSnippetBinding implements ViewBinding {
  /**
   * Returned by getRoot. No separate public field refers to the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etSnippetLabel;

  @NonNull
  public final TextInputEditText etSnippetValue;

  private DialogEditSnippetBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etSnippetLabel, @NonNull TextInputEditText etSnippetValue) {
    this.rootView = rootView;
    this.etSnippetLabel = etSnippetLabel;
    this.etSnippetValue = etSnippetValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditSnippetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditSnippetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and the parent supplies only layout parameters. Attaching
    // is left to the addView call, so a true flag with a null parent throws NullPointerException
    // there.
    View root = inflater.inflate(R.layout.dialog_edit_snippet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditSnippetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it at the first missing input. If
      // etSnippetLabel is found but etSnippetValue is not, id is R.id.etSnippetValue.
      id = R.id.etSnippetLabel;
      TextInputEditText etSnippetLabel = ViewBindings.findChildViewById(rootView, id);
      if (etSnippetLabel == null) {
        break missingId;
      }

      id = R.id.etSnippetValue;
      TextInputEditText etSnippetValue = ViewBindings.findChildViewById(rootView, id);
      if (etSnippetValue == null) {
        break missingId;
      }

      // The LinearLayout cast runs after both lookups. A wrong root type throws ClassCastException
      // only once both inputs have been found.
      return new DialogEditSnippetBinding((LinearLayout) rootView, etSnippetLabel, etSnippetValue);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
