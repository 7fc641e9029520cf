// In the form the Android build generates view bindings; written by hand, as that build is not used here.
package cn.ixdabex.market.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import cn.ixdabex.market.R;

/**
 * Holds the views of R.layout.dialog_update, found once in bind and never reassigned, so callers
 * read the fields directly instead of calling findViewById again.
 */
public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final LinearLayout downloadView;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  /**
   * Private, so every instance comes from bind after all seven views were found; no field can be
   * null.
   */
  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView tvVersion, @NonNull TextView tvContent, @NonNull LinearLayout downloadView, @NonNull ProgressBar progressView, @NonNull TextView tvStatus, @NonNull TextView btnCancel, @NonNull TextView btnConfirm) {
    this.rootView = rootView;
    this.tvVersion = tvVersion;
    this.tvContent = tvContent;
    this.downloadView = downloadView;
    this.progressView = progressView;
    this.tvStatus = tvStatus;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_* attributes on the layout's root are not applied, because
    // LayoutInflater has no container to build layout params for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view afterwards still uses the parent for layout params.
    // It also makes inflate return the layout's own root, not the parent, so bind searches and
    // casts the right view.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so leaving the labelled block early reports the
    // first missing view in field order.
    int id = 0;
    missingId: {
      id = R.id.tvVersion;
      TextView tvVersion = rootView.findViewById(id);
      if (tvVersion == null) {
        break missingId;
      }
      id = R.id.tvContent;
      TextView tvContent = rootView.findViewById(id);
      if (tvContent == null) {
        break missingId;
      }
      id = R.id.downloadView;
      LinearLayout downloadView = rootView.findViewById(id);
      if (downloadView == null) {
        break missingId;
      }
      id = R.id.progressView;
      ProgressBar progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }
      id = R.id.btnCancel;
      TextView btnCancel = rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }
      id = R.id.btnConfirm;
      TextView btnConfirm = rootView.findViewById(id);
      if (btnConfirm == null) {
        break missingId;
      }
      // The cast assumes the layout's root is a LinearLayout; any other root fails here with
      // ClassCastException, not with the missing-view message.
      return new DialogUpdateBinding((LinearLayout) rootView, tvVersion, tvContent, downloadView, progressView, tvStatus, btnCancel, btnConfirm);
    }
    // For example, if btnCancel is absent, id is still R.id.btnCancel and the message ends with
    // its full resource name in package:id/btnCancel form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
