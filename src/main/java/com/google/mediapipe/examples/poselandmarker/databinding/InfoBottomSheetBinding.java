/*
 * Finds each view of the camera settings sheet by id once and keeps typed references to them.
 * inflate() builds the layout and hands it to bind(), which looks up every required id and fails
 * at once when one is absent. The private constructor then casts the found views by their position
 * in that lookup.
 */
package com.google.mediapipe.examples.poselandmarker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.mediapipe.examples.poselandmarker.R;

/** Typed view references for info_bottom_sheet, the camera screen's settings sheet. */
public final class InfoBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull public final ImageButton detectionThresholdMinus;
  @NonNull public final ImageButton detectionThresholdPlus;
  @NonNull public final TextView detectionThresholdValue;
  @NonNull public final TextView inferenceTimeLabel;
  @NonNull public final TextView inferenceTimeVal;
  @NonNull public final ImageButton presenceThresholdMinus;
  @NonNull public final ImageButton presenceThresholdPlus;
  @NonNull public final TextView presenceThresholdValue;
  @NonNull public final Spinner spinnerDelegate;
  @NonNull public final Spinner spinnerModel;
  @NonNull public final ImageButton trackingThresholdMinus;
  @NonNull public final ImageButton trackingThresholdPlus;
  @NonNull public final TextView trackingThresholdValue;

  /**
   * Index i of views must be the view found for the i-th id in bind(), so both orders must change
   * together.
   */
  private InfoBottomSheetBinding(@NonNull LinearLayout rootView, @NonNull View[] views) {
    this.rootView = rootView;
    this.detectionThresholdMinus = (ImageButton) views[0];
    this.detectionThresholdPlus = (ImageButton) views[1];
    this.detectionThresholdValue = (TextView) views[2];
    this.inferenceTimeLabel = (TextView) views[3];
    this.inferenceTimeVal = (TextView) views[4];
    this.presenceThresholdMinus = (ImageButton) views[5];
    this.presenceThresholdPlus = (ImageButton) views[6];
    this.presenceThresholdValue = (TextView) views[7];
    this.spinnerDelegate = (Spinner) views[8];
    this.spinnerModel = (Spinner) views[9];
    this.trackingThresholdMinus = (ImageButton) views[10];
    this.trackingThresholdPlus = (ImageButton) views[11];
    this.trackingThresholdValue = (TextView) views[12];
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the sheet's own root rather than the parent. The root is
    // added to the parent by hand when asked, and a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.info_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoBottomSheetBinding bind(@NonNull View rootView) {
    // The order here fixes the indexes the constructor casts from.
    int[] ids = {R.id.detection_threshold_minus, R.id.detection_threshold_plus,
        R.id.detection_threshold_value, R.id.inference_time_label, R.id.inference_time_val,
        R.id.presence_threshold_minus, R.id.presence_threshold_plus, R.id.presence_threshold_value,
        R.id.spinner_delegate, R.id.spinner_model, R.id.tracking_threshold_minus,
        R.id.tracking_threshold_plus, R.id.tracking_threshold_value};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // A missing view stops binding with its resource name in the message, instead of leaving a
      // null in a non-null field.
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // The layout's root must be a LinearLayout, or this cast throws.
    return new InfoBottomSheetBinding((LinearLayout) rootView, views);
  }
}
