/*
 * Extends Robolectric's shadow of Activity for dialogs that screens manage by id. The first
 * showDialog for an id is passed to ShadowActivity, which creates the dialog; later calls prepare
 * and show the kept dialog. removeDialog closes the dialog before ShadowActivity drops its id.
 */
package com.BelbeLor.PandaRadioApp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for managed dialogs, which Robolectric's ShadowActivity leaves out: as on a
 * device, showDialog prepares the dialog on every show, and removeDialog dismisses the dialog it
 * removes. Robolectric uses it beside {@link AppHost} (robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Override
    protected boolean showDialog(int id, Bundle args) {
        // getDialogById returns null until ShadowActivity has created the dialog for this id,
        // which sends the first show to super.
        Dialog dialog = getDialogById(id);
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        // onPrepareDialog is protected on Activity, so it is called through Robolectric's
        // reflector on the real activity before the dialog is shown again with the new args.
        reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, args);
        dialog.show();
        return true;
    }

    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Dismissing first keeps a removed dialog from still showing in ShadowDialog's lists
            // after its id is gone.
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
