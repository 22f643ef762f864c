/*
 * Binds the camera screen layout to typed fields: text views, a spinner, a card, two buttons, the
 * preview and overlay views, and a nested binding for the included bottom sheet. inflate builds
 * the view tree from the layout resource and passes its root to bind. bind resolves every view by
 * id in a fixed order and either returns a fully populated binding or throws, naming the first id
 * it could not find. Nothing is looked up later, so every field is non-null once construction
 * succeeds.
 */
package com.google.mediapipe.examples.poselandmarker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.mediapipe.examples.poselandmarker.OverlayView;
import com.google.mediapipe.examples.poselandmarker.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView angleValue;

  /**
   * A nested binding for the included sheet, not a raw view, so the sheet's own controls are
   * reached through its fields.
   */
  @NonNull
  public final InfoBottomSheetBinding bottomSheetLayout;

  /**
   * The same object as rootView: bind assigns the cast root here instead of searching for it.
   */
  @NonNull
  public final CoordinatorLayout cameraContainer;

  @NonNull
  public final Button closeCamera;

  @NonNull
  public final Spinner exerciseSpinner;

  @NonNull
  public final MaterialCardView feedbackCard;

  @NonNull
  public final TextView feedbackDetail;

  @NonNull
  public final TextView feedbackTitle;

  @NonNull
  public final TextView machineTitle;

  @NonNull
  public final OverlayView overlay;

  @NonNull
  public final TextView repCount;

  @NonNull
  public final Button switchCamera;

  @NonNull
  public final PreviewView viewFinder;

  private FragmentCameraBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView angleValue,
      @NonNull InfoBottomSheetBinding bottomSheetLayout,
      @NonNull CoordinatorLayout cameraContainer, @NonNull Button closeCamera,
      @NonNull Spinner exerciseSpinner, @NonNull MaterialCardView feedbackCard,
      @NonNull TextView feedbackDetail, @NonNull TextView feedbackTitle,
      @NonNull TextView machineTitle, @NonNull OverlayView overlay, @NonNull TextView repCount,
      @NonNull Button switchCamera, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.angleValue = angleValue;
    this.bottomSheetLayout = bottomSheetLayout;
    this.cameraContainer = cameraContainer;
    this.closeCamera = closeCamera;
    this.exerciseSpinner = exerciseSpinner;
    this.feedbackCard = feedbackCard;
    this.feedbackDetail = feedbackDetail;
    this.feedbackTitle = feedbackTitle;
    this.machineTitle = machineTitle;
    this.overlay = overlay;
    this.repCount = repCount;
    this.switchCamera = switchCamera;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false and then added by hand, so bind always receives the
    // layout's own root. Passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in this fixed order. Each failure breaks out of the labeled block with id set to
    // the view being sought, so only the first missing view is reported.
    missingId: {
      id = R.id.angle_value;
      TextView angleValue = ViewBindings.findChildViewById(rootView, id);
      if (angleValue == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_layout;
      // The sheet's root is fetched as a plain View under the include's id. A null here is
      // reported under that id before any nested binding is attempted, and a found root is handed
      // to InfoBottomSheetBinding.bind before the remaining lookups run.
      View bottomSheetLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetLayout == null) {
        break missingId;
      }
      InfoBottomSheetBinding bottomSheetLayoutBinding = InfoBottomSheetBinding.bind(bottomSheetLayout);

      // The root itself serves as the container. findChildViewById looks among the root's
      // children, so the root is taken by a cast rather than a lookup, and a root that is not a
      // CoordinatorLayout throws ClassCastException here.
      CoordinatorLayout cameraContainer = (CoordinatorLayout) rootView;

      id = R.id.close_camera;
      Button closeCamera = ViewBindings.findChildViewById(rootView, id);
      if (closeCamera == null) {
        break missingId;
      }

      id = R.id.exercise_spinner;
      Spinner exerciseSpinner = ViewBindings.findChildViewById(rootView, id);
      if (exerciseSpinner == null) {
        break missingId;
      }

      id = R.id.feedback_card;
      MaterialCardView feedbackCard = ViewBindings.findChildViewById(rootView, id);
      if (feedbackCard == null) {
        break missingId;
      }

      id = R.id.feedback_detail;
      TextView feedbackDetail = ViewBindings.findChildViewById(rootView, id);
      if (feedbackDetail == null) {
        break missingId;
      }

      id = R.id.feedback_title;
      TextView feedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedbackTitle == null) {
        break missingId;
      }

      id = R.id.machine_title;
      TextView machineTitle = ViewBindings.findChildViewById(rootView, id);
      if (machineTitle == null) {
        break missingId;
      }

      id = R.id.overlay;
      OverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.rep_count;
      TextView repCount = ViewBindings.findChildViewById(rootView, id);
      if (repCount == null) {
        break missingId;
      }

      id = R.id.switch_camera;
      Button switchCamera = ViewBindings.findChildViewById(rootView, id);
      if (switchCamera == null) {
        break missingId;
      }

      id = R.id.view_finder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      return new FragmentCameraBinding((CoordinatorLayout) rootView, angleValue,
          bottomSheetLayoutBinding, cameraContainer, closeCamera, exerciseSpinner, feedbackCard,
          feedbackDetail, feedbackTitle, machineTitle, overlay, repCount, switchCamera, viewFinder
          );
    }
    // getResourceName turns the recorded id into its package:type/entry form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
