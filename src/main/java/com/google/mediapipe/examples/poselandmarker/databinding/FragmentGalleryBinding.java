/*
 * Binds the views of the fragment_gallery layout to typed fields, so callers reach each one
 * without their own lookups. Callers either inflate the layout through one of the inflate
 * overloads, which pass the new root to bind, or hand an already inflated root straight to bind.
 * bind looks up nineteen child views by id in a fixed order and builds the binding only when every
 * one is found. Otherwise it throws, naming the first id it could not find. The root must be a
 * ScrollView, because bind casts it.
 */
package com.google.mediapipe.examples.poselandmarker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.mediapipe.examples.poselandmarker.R;

/**
 * Holds one final reference per bound view. The view fields are public so callers use them
 * directly, and the private constructor leaves bind as the only way to get an instance.
 */
public final class FragmentGalleryBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner activitySpinner;

  @NonNull
  public final LinearLayout brandChips;

  @NonNull
  public final Button chatButton;

  @NonNull
  public final EditText chatInput;

  @NonNull
  public final TextView chatResult;

  @NonNull
  public final Button createPlanButton;

  @NonNull
  public final Spinner daysSpinner;

  @NonNull
  public final Spinner dietSpinner;

  @NonNull
  public final Spinner goalSpinner;

  @NonNull
  public final LinearLayout machineList;

  @NonNull
  public final Button nutritionButton;

  @NonNull
  public final TextView nutritionResult;

  @NonNull
  public final TextView planResult;

  @NonNull
  public final TextView resultCount;

  @NonNull
  public final Button saveSetButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final EditText setExercise;

  @NonNull
  public final EditText setReps;

  @NonNull
  public final EditText setWeight;

  private FragmentGalleryBinding(@NonNull ScrollView rootView, @NonNull Spinner activitySpinner,
      @NonNull LinearLayout brandChips, @NonNull Button chatButton, @NonNull EditText chatInput,
      @NonNull TextView chatResult, @NonNull Button createPlanButton, @NonNull Spinner daysSpinner,
      @NonNull Spinner dietSpinner, @NonNull Spinner goalSpinner, @NonNull LinearLayout machineList,
      @NonNull Button nutritionButton, @NonNull TextView nutritionResult,
      @NonNull TextView planResult, @NonNull TextView resultCount, @NonNull Button saveSetButton,
      @NonNull EditText searchInput, @NonNull EditText setExercise, @NonNull EditText setReps,
      @NonNull EditText setWeight) {
    this.rootView = rootView;
    this.activitySpinner = activitySpinner;
    this.brandChips = brandChips;
    this.chatButton = chatButton;
    this.chatInput = chatInput;
    this.chatResult = chatResult;
    this.createPlanButton = createPlanButton;
    this.daysSpinner = daysSpinner;
    this.dietSpinner = dietSpinner;
    this.goalSpinner = goalSpinner;
    this.machineList = machineList;
    this.nutritionButton = nutritionButton;
    this.nutritionResult = nutritionResult;
    this.planResult = planResult;
    this.resultCount = resultCount;
    this.saveSetButton = saveSetButton;
    this.searchInput = searchInput;
    this.setExercise = setExercise;
    this.setReps = setReps;
    this.setWeight = setWeight;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root given to bind, with the narrower ScrollView return type so callers need no
    // cast.
    return rootView;
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view afterwards keeps the inflated layout
    // itself as root. LayoutInflater with attach set to true would return the parent instead, and
    // bind needs the layout root.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGalleryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out past the return, so control reaches the throw only when a view
    // is missing, with id still holding that view's id. For example, if chat_input is absent, the
    // first three lookups succeed, id is set to R.id.chat_input, the null check breaks, and the
    // message names chat_input.
    missingId: {
      id = R.id.activity_spinner;
      Spinner activitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (activitySpinner == null) {
        break missingId;
      }

      id = R.id.brand_chips;
      LinearLayout brandChips = ViewBindings.findChildViewById(rootView, id);
      if (brandChips == null) {
        break missingId;
      }

      id = R.id.chat_button;
      Button chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.chat_input;
      EditText chatInput = ViewBindings.findChildViewById(rootView, id);
      if (chatInput == null) {
        break missingId;
      }

      id = R.id.chat_result;
      TextView chatResult = ViewBindings.findChildViewById(rootView, id);
      if (chatResult == null) {
        break missingId;
      }

      id = R.id.create_plan_button;
      Button createPlanButton = ViewBindings.findChildViewById(rootView, id);
      if (createPlanButton == null) {
        break missingId;
      }

      id = R.id.days_spinner;
      Spinner daysSpinner = ViewBindings.findChildViewById(rootView, id);
      if (daysSpinner == null) {
        break missingId;
      }

      id = R.id.diet_spinner;
      Spinner dietSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dietSpinner == null) {
        break missingId;
      }

      id = R.id.goal_spinner;
      Spinner goalSpinner = ViewBindings.findChildViewById(rootView, id);
      if (goalSpinner == null) {
        break missingId;
      }

      id = R.id.machine_list;
      LinearLayout machineList = ViewBindings.findChildViewById(rootView, id);
      if (machineList == null) {
        break missingId;
      }

      id = R.id.nutrition_button;
      Button nutritionButton = ViewBindings.findChildViewById(rootView, id);
      if (nutritionButton == null) {
        break missingId;
      }

      id = R.id.nutrition_result;
      TextView nutritionResult = ViewBindings.findChildViewById(rootView, id);
      if (nutritionResult == null) {
        break missingId;
      }

      id = R.id.plan_result;
      TextView planResult = ViewBindings.findChildViewById(rootView, id);
      if (planResult == null) {
        break missingId;
      }

      id = R.id.result_count;
      TextView resultCount = ViewBindings.findChildViewById(rootView, id);
      if (resultCount == null) {
        break missingId;
      }

      id = R.id.save_set_button;
      Button saveSetButton = ViewBindings.findChildViewById(rootView, id);
      if (saveSetButton == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.set_exercise;
      EditText setExercise = ViewBindings.findChildViewById(rootView, id);
      if (setExercise == null) {
        break missingId;
      }

      id = R.id.set_reps;
      EditText setReps = ViewBindings.findChildViewById(rootView, id);
      if (setReps == null) {
        break missingId;
      }

      id = R.id.set_weight;
      EditText setWeight = ViewBindings.findChildViewById(rootView, id);
      if (setWeight == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed. The cast throws ClassCastException if the
      // layout root is not a ScrollView.
      return new FragmentGalleryBinding((ScrollView) rootView, activitySpinner, brandChips,
          chatButton, chatInput, chatResult, createPlanButton, daysSpinner, dietSpinner,
          goalSpinner, machineList, nutritionButton, nutritionResult, planResult, resultCount,
          saveSetButton, searchInput, setExercise, setReps, setWeight);
    }
    // Turns the numeric id into its full resource name, so the message is readable rather than a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, in keeping with the non-null contract of
    // the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
