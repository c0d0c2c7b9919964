/*
 * Shows a given Dialog through a platform DialogFragment and forwards cancellation to an optional
 * listener. newInstance drops the dialog's own cancel and dismiss listeners and stores the dialog.
 * onCreateDialog then hands the stored dialog to the fragment manager, and onCancel passes cancel
 * events to the stored listener.
 */
package gms.errors;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {

  private Dialog dialog = null;
  private DialogInterface.OnCancelListener cancelListener = null;

  public static ErrorDialogFragment newInstance(
    Dialog dialog, DialogInterface.OnCancelListener cancelListener)
  {
    ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
    Dialog dialog1 = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    // Listeners already on the dialog are dropped, so cancellation is reported only through
    // cancelListener.
    dialog1.setOnCancelListener(null);
    dialog1.setOnDismissListener(null);
    errorDialogFragment.dialog = dialog1;
    if (cancelListener != null) {
      errorDialogFragment.cancelListener = cancelListener;
    }
    return errorDialogFragment;
  }

  public void onCancel(DialogInterface dialogInterface) {
    DialogInterface.OnCancelListener onCancelListener = cancelListener;
    if (onCancelListener != null) {
      onCancelListener.onCancel(dialogInterface);
    }
  }

  public Dialog onCreateDialog(Bundle bundle)
  {
    // With no dialog held, as after recreation through the default constructor, dialog mode is
    // turned off and null is returned.
    if (dialog == null) {
      setShowsDialog(false);
    }
    return dialog;
  }

  public void show(FragmentManager fragmentManager, String str) {
    super.show(fragmentManager, str);
  }
}
