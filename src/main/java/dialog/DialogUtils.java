package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class DialogUtils {
    /** A dialog without a title that shows the given view. */
    public static Dialog createDialog(Context context, View view, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
