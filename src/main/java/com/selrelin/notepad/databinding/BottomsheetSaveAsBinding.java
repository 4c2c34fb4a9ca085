/*
 * Binds the save-as layout, a ScrollView holding three buttons, two text inputs and an encoding
 * spinner, to typed final fields. Inflating or binding an existing view both go through bind. bind
 * checks all six children in order and throws on the first one that is missing. Unlike some other
 * holders, the root has no public field of its own and is reachable only through getRoot.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;
import com.google.android.material.textfield.TextInputEditText;

public final class BottomsheetSaveAsBinding implements ViewBinding {
  /**
   * The only reference to the root; getRoot returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnChooseFolder;

  @NonNull
  public final Button btnSaveAsCancel;

  @NonNull
  public final Button btnSaveAsConfirm;

  /**
   * etFileName and etPath are distinct views with separate ids, and both are required for binding
   * to succeed.
   */
  @NonNull
  public final TextInputEditText etFileName;

  @NonNull
  public final TextInputEditText etPath;

  @NonNull
  public final Spinner spinnerEncoding;

  private BottomsheetSaveAsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnChooseFolder, @NonNull Button btnSaveAsCancel,
      @NonNull Button btnSaveAsConfirm, @NonNull TextInputEditText etFileName,
      @NonNull TextInputEditText etPath, @NonNull Spinner spinnerEncoding) {
    this.rootView = rootView;
    this.btnChooseFolder = btnChooseFolder;
    this.btnSaveAsCancel = btnSaveAsCancel;
    this.btnSaveAsConfirm = btnSaveAsConfirm;
    this.etFileName = etFileName;
    this.etPath = etPath;
    this.spinnerEncoding = spinnerEncoding;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetSaveAsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetSaveAsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to build layout parameters. Attaching happens through
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottomsheet_save_as, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetSaveAsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Because id is set before each lookup, if btnChooseFolder and btnSaveAsCancel are present
      // but btnSaveAsConfirm is missing, the break leaves id at R.id.btnSaveAsConfirm.
      id = R.id.btnChooseFolder;
      Button btnChooseFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseFolder == null) {
        break missingId;
      }

      id = R.id.btnSaveAsCancel;
      Button btnSaveAsCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAsCancel == null) {
        break missingId;
      }

      id = R.id.btnSaveAsConfirm;
      Button btnSaveAsConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAsConfirm == null) {
        break missingId;
      }

      id = R.id.etFileName;
      TextInputEditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.etPath;
      TextInputEditText etPath = ViewBindings.findChildViewById(rootView, id);
      if (etPath == null) {
        break missingId;
      }

      id = R.id.spinnerEncoding;
      // Checked last, so a missing spinner is reported only when all five views before it were
      // found.
      Spinner spinnerEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEncoding == null) {
        break missingId;
      }

      // The cast comes after all lookups. A root of the wrong type therefore fails with
      // ClassCastException only once every child has been found, and a missing child is reported
      // first.
      return new BottomsheetSaveAsBinding((ScrollView) rootView, btnChooseFolder, btnSaveAsCancel,
          btnSaveAsConfirm, etFileName, etPath, spinnerEncoding);
    }
    // Reached only through a break, with id holding the first missing view. The thrown
    // NullPointerException carries that view's resource name in its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
