/*
 * Binds the dialog_exercise_guide layout, whose root is a ScrollView, to seven typed child fields,
 * among them a WebView and a LinearLayout. The inflate overloads create the tree and pass its root
 * to bind. bind looks the children up in a fixed order and throws a NullPointerException naming
 * the first missing one. Fields are final and only reference views; the binding adds no behaviour
 * of its own.
 */
package com.google.mediapipe.examples.poselandmarker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.mediapipe.examples.poselandmarker.R;

public final class DialogExerciseGuideBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton guideAction;

  @NonNull
  public final TextView guideClose;

  @NonNull
  public final TextView guideMuscles;

  @NonNull
  public final TextView guideSource;

  @NonNull
  public final LinearLayout guideSteps;

  @NonNull
  public final TextView guideTitle;

  /**
   * The WebView is exposed exactly as inflated; nothing in this binding configures it or loads
   * content into it.
   */
  @NonNull
  public final WebView guideVideo;

  private DialogExerciseGuideBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton guideAction, @NonNull TextView guideClose,
      @NonNull TextView guideMuscles, @NonNull TextView guideSource,
      @NonNull LinearLayout guideSteps, @NonNull TextView guideTitle, @NonNull WebView guideVideo) {
    this.rootView = rootView;
    this.guideAction = guideAction;
    this.guideClose = guideClose;
    this.guideMuscles = guideMuscles;
    this.guideSource = guideSource;
    this.guideSteps = guideSteps;
    this.guideTitle = guideTitle;
    this.guideVideo = guideVideo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExerciseGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExerciseGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView manually keeps the inflated ScrollView, not the
    // parent, as the view handed to bind.
    View root = inflater.inflate(R.layout.dialog_exercise_guide, parent, false);
    // A true attachToParent with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExerciseGuideBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block and skips the constructor. id then still holds the
    // ID that failed, which the error message needs.
    missingId: {
      id = R.id.guide_action;
      MaterialButton guideAction = ViewBindings.findChildViewById(rootView, id);
      if (guideAction == null) {
        break missingId;
      }

      id = R.id.guide_close;
      TextView guideClose = ViewBindings.findChildViewById(rootView, id);
      if (guideClose == null) {
        break missingId;
      }

      id = R.id.guide_muscles;
      TextView guideMuscles = ViewBindings.findChildViewById(rootView, id);
      if (guideMuscles == null) {
        break missingId;
      }

      id = R.id.guide_source;
      TextView guideSource = ViewBindings.findChildViewById(rootView, id);
      if (guideSource == null) {
        break missingId;
      }

      id = R.id.guide_steps;
      LinearLayout guideSteps = ViewBindings.findChildViewById(rootView, id);
      if (guideSteps == null) {
        break missingId;
      }

      id = R.id.guide_title;
      TextView guideTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideTitle == null) {
        break missingId;
      }

      id = R.id.guide_video;
      WebView guideVideo = ViewBindings.findChildViewById(rootView, id);
      if (guideVideo == null) {
        break missingId;
      }

      // A root that is not a ScrollView makes this cast throw ClassCastException, even though
      // every child lookup succeeded.
      return new DialogExerciseGuideBinding((ScrollView) rootView, guideAction, guideClose,
          guideMuscles, guideSource, guideSteps, guideTitle, guideVideo);
    }
    // getResourceName turns the integer ID into its resource name so the message is readable. It
    // can itself throw Resources.NotFoundException if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
