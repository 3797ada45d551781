/*
 * Builder subclass that passes a null context to AlertDialog.Builder and sets nothing; only
 * subclasses and code in the same package can construct it.
 */
package app.dialog;

import android.app.AlertDialog;

/********************************************************************************
* 何も設定しないAlertDialogのBuilder
*/
public class EmptyDialogBuilder extends AlertDialog.Builder {

    //
    // protected
    //
    protected EmptyDialogBuilder() {
        super(null);
    }

}
