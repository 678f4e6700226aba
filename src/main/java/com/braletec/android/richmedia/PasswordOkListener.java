/*
 * OK-button handler that saves the field's text in the owner's userInput; the dismiss listener
 * that runs afterwards sends it to the engine.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordOkListener implements DialogInterface.OnClickListener {
  final PasswordDialogTask owner;
  final EditText text;

  PasswordOkListener(PasswordDialogTask owner, EditText text) {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    owner.userInput = text.getText().toString();
  }
}
