/*
 * On any dismissal, passes the owner's userInput, null unless OK was pressed, to the engine with
 * the request's callbackId.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;

import com.braletec.android.rmenginesdk.RMEInterface;

class PasswordDismissListener implements DialogInterface.OnDismissListener {
  final PasswordDialogTask owner;

  PasswordDismissListener(PasswordDialogTask owner) {
    this.owner = owner;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    RMEInterface.setUserPassword(owner.host.engineHandle, owner.userInput, owner.callbackId);
  }
}
