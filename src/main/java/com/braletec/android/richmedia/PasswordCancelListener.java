/*
 * Cancel-button handler for the password dialog. It does nothing, so dismissal sends a null
 * userInput.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnClickListener {
  final PasswordDialogTask owner;

  PasswordCancelListener(PasswordDialogTask owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
  }
}
