/*
 * Binds the settings layout, with a ScrollView root, to nine buttons, five check boxes, a radio
 * group and two radio buttons. bind looks each one up in a fixed order and stops at the first
 * missing view, throwing with its resource name. It casts the root last and passes everything to
 * the private constructor. The inflate overloads inflate without attaching, attach only on
 * request, and call bind. Each field is therefore set once and is non-null. Each radio button is
 * looked up on its own ID from the root, not through rgWindowCount, and bind does not check how
 * they are nested.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The same object as settingsRoot, exposed only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnActionsMenuSettings;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnButtonColor;

  @NonNull
  public final Button btnCreateLog;

  @NonNull
  public final Button btnEditSymbols;

  @NonNull
  public final Button btnEncoding;

  @NonNull
  public final Button btnFontColor;

  @NonNull
  public final Button btnGestures;

  @NonNull
  public final Button btnScheme;

  @NonNull
  public final CheckBox cbAutoCheckUpdate;

  @NonNull
  public final CheckBox cbMultiWindow;

  @NonNull
  public final CheckBox cbSounds;

  @NonNull
  public final CheckBox cbSymbolAnnouncement;

  @NonNull
  public final CheckBox cbVibration;

  /**
   * Found by its own ID search from the root; bind does not require it to sit inside
   * rgWindowCount.
   */
  @NonNull
  public final RadioButton rbThreeWindows;

  @NonNull
  public final RadioButton rbTwoWindows;

  /**
   * The group is looked up after both radio buttons, so a missing button is reported ahead of a
   * missing group.
   */
  @NonNull
  public final RadioGroup rgWindowCount;

  @NonNull
  public final ScrollView settingsRoot;

  /**
   * Private; bind calls it only after all seventeen lookups succeed. Argument order must match the
   * field list, since many parameters share a type and a swap would still compile.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnActionsMenuSettings, @NonNull Button btnBack,
      @NonNull Button btnButtonColor, @NonNull Button btnCreateLog, @NonNull Button btnEditSymbols,
      @NonNull Button btnEncoding, @NonNull Button btnFontColor, @NonNull Button btnGestures,
      @NonNull Button btnScheme, @NonNull CheckBox cbAutoCheckUpdate,
      @NonNull CheckBox cbMultiWindow, @NonNull CheckBox cbSounds,
      @NonNull CheckBox cbSymbolAnnouncement, @NonNull CheckBox cbVibration,
      @NonNull RadioButton rbThreeWindows, @NonNull RadioButton rbTwoWindows,
      @NonNull RadioGroup rgWindowCount, @NonNull ScrollView settingsRoot) {
    this.rootView = rootView;
    this.btnActionsMenuSettings = btnActionsMenuSettings;
    this.btnBack = btnBack;
    this.btnButtonColor = btnButtonColor;
    this.btnCreateLog = btnCreateLog;
    this.btnEditSymbols = btnEditSymbols;
    this.btnEncoding = btnEncoding;
    this.btnFontColor = btnFontColor;
    this.btnGestures = btnGestures;
    this.btnScheme = btnScheme;
    this.cbAutoCheckUpdate = cbAutoCheckUpdate;
    this.cbMultiWindow = cbMultiWindow;
    this.cbSounds = cbSounds;
    this.cbSymbolAnnouncement = cbSymbolAnnouncement;
    this.cbVibration = cbVibration;
    this.rbThreeWindows = rbThreeWindows;
    this.rbTwoWindows = rbTwoWindows;
    this.rgWindowCount = rgWindowCount;
    this.settingsRoot = settingsRoot;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment; the caller places the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the parent only builds the root's layout params; attaching is
    // handled just below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching. The first null result leaves the block, so
    // id then names the first missing view and the remaining lookups are skipped.
    missingId: {
      id = R.id.btnActionsMenuSettings;
      // The generic lookup casts to Button at this assignment, so a view with this ID of another
      // class throws ClassCastException, not the missing-view exception.
      Button btnActionsMenuSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnActionsMenuSettings == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnButtonColor;
      Button btnButtonColor = ViewBindings.findChildViewById(rootView, id);
      if (btnButtonColor == null) {
        break missingId;
      }

      id = R.id.btnCreateLog;
      Button btnCreateLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateLog == null) {
        break missingId;
      }

      id = R.id.btnEditSymbols;
      Button btnEditSymbols = ViewBindings.findChildViewById(rootView, id);
      if (btnEditSymbols == null) {
        break missingId;
      }

      id = R.id.btnEncoding;
      Button btnEncoding = ViewBindings.findChildViewById(rootView, id);
      if (btnEncoding == null) {
        break missingId;
      }

      id = R.id.btnFontColor;
      Button btnFontColor = ViewBindings.findChildViewById(rootView, id);
      if (btnFontColor == null) {
        break missingId;
      }

      id = R.id.btnGestures;
      Button btnGestures = ViewBindings.findChildViewById(rootView, id);
      if (btnGestures == null) {
        break missingId;
      }

      id = R.id.btnScheme;
      Button btnScheme = ViewBindings.findChildViewById(rootView, id);
      if (btnScheme == null) {
        break missingId;
      }

      id = R.id.cbAutoCheckUpdate;
      // The same cast rule holds for CheckBox: a view with this ID of a different class fails
      // here.
      CheckBox cbAutoCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoCheckUpdate == null) {
        break missingId;
      }

      id = R.id.cbMultiWindow;
      CheckBox cbMultiWindow = ViewBindings.findChildViewById(rootView, id);
      if (cbMultiWindow == null) {
        break missingId;
      }

      id = R.id.cbSounds;
      CheckBox cbSounds = ViewBindings.findChildViewById(rootView, id);
      if (cbSounds == null) {
        break missingId;
      }

      id = R.id.cbSymbolAnnouncement;
      CheckBox cbSymbolAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (cbSymbolAnnouncement == null) {
        break missingId;
      }

      id = R.id.cbVibration;
      CheckBox cbVibration = ViewBindings.findChildViewById(rootView, id);
      if (cbVibration == null) {
        break missingId;
      }

      id = R.id.rbThreeWindows;
      RadioButton rbThreeWindows = ViewBindings.findChildViewById(rootView, id);
      if (rbThreeWindows == null) {
        break missingId;
      }

      id = R.id.rbTwoWindows;
      RadioButton rbTwoWindows = ViewBindings.findChildViewById(rootView, id);
      if (rbTwoWindows == null) {
        break missingId;
      }

      id = R.id.rgWindowCount;
      RadioGroup rgWindowCount = ViewBindings.findChildViewById(rootView, id);
      if (rgWindowCount == null) {
        break missingId;
      }

      // The root is cast only after all seventeen children are found, so a missing child is
      // reported before a root that is not a ScrollView would throw ClassCastException.
      ScrollView settingsRoot = (ScrollView) rootView;

      // rootView and settingsRoot are the same object passed in two positions.
      return new ActivitySettingsBinding((ScrollView) rootView, btnActionsMenuSettings, btnBack,
          btnButtonColor, btnCreateLog, btnEditSymbols, btnEncoding, btnFontColor, btnGestures,
          btnScheme, cbAutoCheckUpdate, cbMultiWindow, cbSounds, cbSymbolAnnouncement, cbVibration,
          rbThreeWindows, rbTwoWindows, rgWindowCount, settingsRoot);
    }
    // Example: if every view up to cbSounds is found but cbSymbolAnnouncement is not, id is
    // R.id.cbSymbolAnnouncement. getResourceName then turns it into a package:type/entry name, so
    // the message ends in id/cbSymbolAnnouncement.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
