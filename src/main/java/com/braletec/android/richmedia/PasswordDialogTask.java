/*
 * Builds and shows the engine's password prompt on the UI thread, replacing any dialog already
 * showing in the host. The dialog holds an optional message, a masked input field and an optional
 * footer, with OK and cancel buttons. PasswordOkListener copies the typed text into userInput.
 * PasswordDismissListener sends userInput with callbackId to the engine on every dismissal, so a
 * cancel reports null.
 */
package com.braletec.android.richmedia;

import android.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

class PasswordDialogTask implements Runnable {
  final EngineHost host;
  final String dialogTitle;
  final String dialogMessage;
  final boolean numeric;
  final String footerMessage;
  final String buttonLabel;
  final String cancelLabel;
  final long callbackId;
  String userInput;

  PasswordDialogTask(EngineHost host, String dialogTitle, String dialogMessage,
      boolean numeric, String footerMessage, String buttonLabel, String cancelLabel, long callbackId) {
    this.host = host;
    this.dialogTitle = dialogTitle;
    this.dialogMessage = dialogMessage;
    this.numeric = numeric;
    this.footerMessage = footerMessage;
    this.buttonLabel = buttonLabel;
    this.cancelLabel = cancelLabel;
    this.callbackId = callbackId;
    this.userInput = null;
  }

  @Override
  public void run() {
    // The host keeps one dialog at a time. An open dialog box is dismissed without starting any of
    // its nodes.
    if (host.dialog != null && host.dialog.isShowing()) {
      host.dialog.dismiss();
      host.dialog = null;
    }

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.activity);

    if ((dialogTitle != null) && (dialogTitle.length() > 0)) {
      dialogBuilder.setTitle(dialogTitle);
    }

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Margins of 10, 5, 10 and 10 dp around each row.
    params.setMargins(host.dpToPx(10), host.dpToPx(5), host.dpToPx(10),
        host.dpToPx(10));

    LinearLayout dialogLayout = new LinearLayout(host.activity);
    dialogLayout.setOrientation(LinearLayout.VERTICAL);

    // Add message to dialog
    if ((dialogMessage != null) && (dialogMessage.length() > 0)) {
      TextView message = new TextView(host.activity);
      message.setTextAppearance(host.activity,
          android.R.style.TextAppearance_Theme_Dialog);
      message.setText(dialogMessage);
      message.setLayoutParams(params);

      dialogLayout.addView(message);
    }

    // Add EditText to the dialog
    EditText editText = new EditText(host.activity);

    // numeric uses a numeric keypad with hidden digits; otherwise a text password field.
    if (numeric) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      editText.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    editText.setImeOptions(
        EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_UNSPECIFIED);
    editText.setLayoutParams(params);

    dialogLayout.addView(editText);

    // Add footer message below the EditText
    if ((footerMessage != null) && (footerMessage.length() > 0)) {
      TextView footer = new TextView(host.activity);
      footer.setTextAppearance(host.activity,
          android.R.style.TextAppearance_Theme_Dialog);
      footer.setText(footerMessage);
      footer.setLayoutParams(params);

      dialogLayout.addView(footer);
    }

    dialogBuilder.setView(dialogLayout);

    // Missing labels fall back to OK and CANCEL.
    dialogBuilder.setPositiveButton(
        (buttonLabel != null) ? buttonLabel : "OK",
        new PasswordOkListener(this, editText));

    dialogBuilder.setNegativeButton(
        (cancelLabel != null) ? cancelLabel : "CANCEL",
        new PasswordCancelListener(this));

    host.dialog = dialogBuilder.create();
    // Touching outside does not close the prompt. Back still cancels it, which also triggers the
    // dismiss listener.
    host.dialog.setCanceledOnTouchOutside(false);
    host.dialog.setOnDismissListener(new PasswordDismissListener(this));

    editText.requestFocus();
    // Keeps the soft keyboard open as soon as the dialog appears, with focus already in the field.
    host.dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    host.dialog.show();
  }
}
