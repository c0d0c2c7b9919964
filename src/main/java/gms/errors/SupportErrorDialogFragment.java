package gms.errors;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

/** A support dialog fragment that displays a given dialog. */
public class SupportErrorDialogFragment extends DialogFragment {

  private Dialog dialog = null;
  private DialogInterface.OnCancelListener cancelListener = null;

  /**
   * Provides a non-null instance of this dialog fragment with the
   * concrete {@link Dialog} instance to display.
   *
   * @param dialog          a non-null {@link Dialog} to display
   * @param cancelListener  a nullable cancel listener for the dialog
   */
  public static SupportErrorDialogFragment newInstance(
    Dialog dialog, DialogInterface.OnCancelListener cancelListener)
  {
    SupportErrorDialogFragment errorDialogFragment = new SupportErrorDialogFragment();
    // checkNotNull throws on a null dialog. The dialog's own cancel and dismiss listeners are
    // cleared, so cancellation reaches cancelListener only through onCancel.
    dialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    dialog.setOnCancelListener(null);
    dialog.setOnDismissListener(null);
    errorDialogFragment.dialog = dialog;
    if (cancelListener != null) {
      errorDialogFragment.cancelListener = cancelListener;
    }
    return errorDialogFragment;
  }

  /** {@inheritDoc} */
  public void onCancel(DialogInterface dialog) {
    DialogInterface.OnCancelListener cancelListener = this.cancelListener;
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }

  /** {@inheritDoc} */
  public Dialog
  onCreateDialog(Bundle state) {
    // Returns the dialog given to newInstance. When none is held, as after recreation through the
    // no-arg constructor, setShowsDialog(false) is called first and null is returned.
    if (dialog == null) {
      setShowsDialog(false);
    }
    return dialog;
  }

  /** {@inheritDoc} */
  public void
  show(FragmentManager manager, String tag) {
    super.show(manager, tag);
  }
}
