/*
 * Holds one final reference per widget of the voice settings layout, which is rooted at a
 * ScrollView. The widgets include buttons, checkboxes, text inputs, a progress bar, status text
 * views and two LinearLayout containers. The inflate overloads create the view tree and then
 * delegate to bind. bind resolves every child by id in a fixed order and fails on the first one
 * that is absent. The holder never changes after construction: all fields are final, and the
 * constructor is reachable only through bind.
 */
package com.selrelin.notepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrelin.notepad.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityVoiceSettingsBinding implements ViewBinding {
  /**
   * The view passed to bind and returned by getRoot. It is the same object as the public
   * voiceSettingsRoot field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDownloadWhisperModel;

  @NonNull
  public final Button btnVoiceActivationTrigger;

  @NonNull
  public final Button btnVoiceEngine;

  @NonNull
  public final Button btnVoiceSnippets;

  @NonNull
  public final Button btnVoiceStyle;

  @NonNull
  public final CheckBox cbShareWhisper;

  @NonNull
  public final CheckBox cbVoiceActivation;

  @NonNull
  public final CheckBox cbVoiceSound;

  @NonNull
  public final CheckBox cbVoiceVibrationEnd;

  @NonNull
  public final CheckBox cbVoiceVibrationStart;

  /**
   * This container is looked up by id just like the widgets, so binding fails if the layout lacks
   * it.
   */
  @NonNull
  public final LinearLayout doublePressWindowGroup;

  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final TextInputEditText etDoublePressWindow;

  @NonNull
  public final ProgressBar progressWhisperDownload;

  /**
   * A separate view from etApiKey, and resolved by its own id, so both views must be present in
   * the layout.
   */
  @NonNull
  public final TextInputLayout tilApiKey;

  @NonNull
  public final TextView tvAccessibilityStatus;

  @NonNull
  public final TextView tvWhisperDownloadStatus;

  @NonNull
  public final TextView tvWhisperSizeLabel;

  @NonNull
  public final ScrollView voiceSettingsRoot;

  @NonNull
  public final LinearLayout whisperDownloadGroup;

  private ActivityVoiceSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnDownloadWhisperModel, @NonNull Button btnVoiceActivationTrigger,
      @NonNull Button btnVoiceEngine, @NonNull Button btnVoiceSnippets,
      @NonNull Button btnVoiceStyle, @NonNull CheckBox cbShareWhisper,
      @NonNull CheckBox cbVoiceActivation, @NonNull CheckBox cbVoiceSound,
      @NonNull CheckBox cbVoiceVibrationEnd, @NonNull CheckBox cbVoiceVibrationStart,
      @NonNull LinearLayout doublePressWindowGroup, @NonNull TextInputEditText etApiKey,
      @NonNull TextInputEditText etDoublePressWindow, @NonNull ProgressBar progressWhisperDownload,
      @NonNull TextInputLayout tilApiKey, @NonNull TextView tvAccessibilityStatus,
      @NonNull TextView tvWhisperDownloadStatus, @NonNull TextView tvWhisperSizeLabel,
      @NonNull ScrollView voiceSettingsRoot, @NonNull LinearLayout whisperDownloadGroup) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDownloadWhisperModel = btnDownloadWhisperModel;
    this.btnVoiceActivationTrigger = btnVoiceActivationTrigger;
    this.btnVoiceEngine = btnVoiceEngine;
    this.btnVoiceSnippets = btnVoiceSnippets;
    this.btnVoiceStyle = btnVoiceStyle;
    this.cbShareWhisper = cbShareWhisper;
    this.cbVoiceActivation = cbVoiceActivation;
    this.cbVoiceSound = cbVoiceSound;
    this.cbVoiceVibrationEnd = cbVoiceVibrationEnd;
    this.cbVoiceVibrationStart = cbVoiceVibrationStart;
    this.doublePressWindowGroup = doublePressWindowGroup;
    this.etApiKey = etApiKey;
    this.etDoublePressWindow = etDoublePressWindow;
    this.progressWhisperDownload = progressWhisperDownload;
    this.tilApiKey = tilApiKey;
    this.tvAccessibilityStatus = tvAccessibilityStatus;
    this.tvWhisperDownloadStatus = tvWhisperDownloadStatus;
    this.tvWhisperSizeLabel = tvWhisperSizeLabel;
    this.voiceSettingsRoot = voiceSettingsRoot;
    this.whisperDownloadGroup = whisperDownloadGroup;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false in this call, and attaching happens through addView below. If
    // attachToParent is true and parent is null, that call throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_voice_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach. If a child view is missing, the exception is thrown while the
    // root is already inside the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path below with one
    // break. Reaching the return means that every lookup succeeded.
    missingId: {
      // id is set before each lookup so that after a break it names the first missing view.
      // Because lookups run in the order written, if both btnBack and btnVoiceStyle are absent,
      // only btnBack is reported.
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDownloadWhisperModel;
      Button btnDownloadWhisperModel = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadWhisperModel == null) {
        break missingId;
      }

      id = R.id.btnVoiceActivationTrigger;
      Button btnVoiceActivationTrigger = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceActivationTrigger == null) {
        break missingId;
      }

      id = R.id.btnVoiceEngine;
      Button btnVoiceEngine = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceEngine == null) {
        break missingId;
      }

      id = R.id.btnVoiceSnippets;
      Button btnVoiceSnippets = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSnippets == null) {
        break missingId;
      }

      id = R.id.btnVoiceStyle;
      Button btnVoiceStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceStyle == null) {
        break missingId;
      }

      id = R.id.cbShareWhisper;
      CheckBox cbShareWhisper = ViewBindings.findChildViewById(rootView, id);
      if (cbShareWhisper == null) {
        break missingId;
      }

      id = R.id.cbVoiceActivation;
      CheckBox cbVoiceActivation = ViewBindings.findChildViewById(rootView, id);
      if (cbVoiceActivation == null) {
        break missingId;
      }

      id = R.id.cbVoiceSound;
      CheckBox cbVoiceSound = ViewBindings.findChildViewById(rootView, id);
      if (cbVoiceSound == null) {
        break missingId;
      }

      id = R.id.cbVoiceVibrationEnd;
      CheckBox cbVoiceVibrationEnd = ViewBindings.findChildViewById(rootView, id);
      if (cbVoiceVibrationEnd == null) {
        break missingId;
      }

      id = R.id.cbVoiceVibrationStart;
      CheckBox cbVoiceVibrationStart = ViewBindings.findChildViewById(rootView, id);
      if (cbVoiceVibrationStart == null) {
        break missingId;
      }

      id = R.id.doublePressWindowGroup;
      LinearLayout doublePressWindowGroup = ViewBindings.findChildViewById(rootView, id);
      if (doublePressWindowGroup == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etDoublePressWindow;
      TextInputEditText etDoublePressWindow = ViewBindings.findChildViewById(rootView, id);
      if (etDoublePressWindow == null) {
        break missingId;
      }

      id = R.id.progressWhisperDownload;
      ProgressBar progressWhisperDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressWhisperDownload == null) {
        break missingId;
      }

      id = R.id.tilApiKey;
      TextInputLayout tilApiKey = ViewBindings.findChildViewById(rootView, id);
      if (tilApiKey == null) {
        break missingId;
      }

      id = R.id.tvAccessibilityStatus;
      TextView tvAccessibilityStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessibilityStatus == null) {
        break missingId;
      }

      id = R.id.tvWhisperDownloadStatus;
      TextView tvWhisperDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWhisperDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tvWhisperSizeLabel;
      TextView tvWhisperSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWhisperSizeLabel == null) {
        break missingId;
      }

      // The cast sits between two lookups. A root that is not a ScrollView therefore throws
      // ClassCastException before whisperDownloadGroup is checked, and a missing
      // whisperDownloadGroup is reported only when the root is a ScrollView.
      ScrollView voiceSettingsRoot = (ScrollView) rootView;

      id = R.id.whisperDownloadGroup;
      LinearLayout whisperDownloadGroup = ViewBindings.findChildViewById(rootView, id);
      if (whisperDownloadGroup == null) {
        break missingId;
      }

      // This cast repeats the one above, so rootView and voiceSettingsRoot end up referring to the
      // same ScrollView.
      return new ActivityVoiceSettingsBinding((ScrollView) rootView, btnBack,
          btnDownloadWhisperModel, btnVoiceActivationTrigger, btnVoiceEngine, btnVoiceSnippets,
          btnVoiceStyle, cbShareWhisper, cbVoiceActivation, cbVoiceSound, cbVoiceVibrationEnd,
          cbVoiceVibrationStart, doublePressWindowGroup, etApiKey, etDoublePressWindow,
          progressWhisperDownload, tilApiKey, tvAccessibilityStatus, tvWhisperDownloadStatus,
          tvWhisperSizeLabel, voiceSettingsRoot, whisperDownloadGroup);
    }
    // getResourceName gives the full form "package:type/entry", for example
    // "com.selrelin.notepad:id/btnBack".
    String missingId = rootView.getResources().getResourceName(id);
    // Suppose every view is found except tvWhisperSizeLabel. Then id holds R.id.tvWhisperSizeLabel
    // at the break, and the message ends with that view's resource name. Throwing here means a
    // binding with a null field is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
