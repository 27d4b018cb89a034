/*
 * Wraps an AlertDialog built through its Builder so that each wrapped button, list and dismiss
 * callback receives the helper instead of the raw dialog. The Builder creates the helper first,
 * and its wrappers close over it. create then builds the AlertDialog and stores it in the helper.
 * The helper's methods that use dialog can be called only after that. showAlert chains these steps
 * to show a plain message with an OK button.
 */
package flipboard.gui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog as the app builds it. Its button, item and dismiss listeners get the DialogHelper
 * itself as their DialogInterface, so they can read the checked item of a single-choice list.
 */
public class DialogHelper implements DialogInterface {

    /**
     * Null until Builder.create runs.
     */
    private AlertDialog dialog;

    /** The checked position of the single-choice list, or -1. */
    public int getCheckedItem() {
        // With no list there is no list view, and -1 is returned. With a list but nothing checked,
        // the ListView also reports -1.
        return dialog.getListView() != null ? dialog.getListView().getCheckedItemPosition() : -1;
    }

    public void showDialog() {
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /** Shows a message with an OK button. */
    public static DialogHelper showAlert(Context context, String title, String message, boolean cancelable) {
        // An OK button with no listener still closes the dialog, as AlertDialog buttons do.
        DialogHelper helper = new Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
        // Cancelability is set on the built dialog before it is shown.
        helper.dialog.setCancelable(cancelable);
        helper.showDialog();
        return helper;
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        /**
         * Created before any dialog exists, so the wrapped listeners can refer to it. create fills
         * in its dialog later. Each Builder has only this one helper, so create and show both
         * return it.
         */
        private final DialogHelper helper = new DialogHelper();

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        private OnClickListener wrap(final OnClickListener listener) {
            // A null listener stays null, so the button or list keeps AlertDialog's default
            // behaviour.
            return listener == null ? null : new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(helper, which);
                }
            };
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            builder.setPositiveButton(textId, wrap(listener));
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            builder.setPositiveButton(text, wrap(listener));
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            builder.setNegativeButton(textId, wrap(listener));
            return this;
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            builder.setNeutralButton(textId, wrap(listener));
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, wrap(listener));
            return this;
        }

        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            builder.setItems(items, wrap(listener));
            return this;
        }

        public Builder setOnDismissListener(final OnDismissListener listener) {
            builder.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The listener must not be null, because the wrapper calls it without a check.
                    listener.onDismiss(helper);
                }
            });
            return this;
        }

        public DialogHelper create() {
            helper.dialog = builder.create();
            return helper;
        }

        public DialogHelper show() {
            create().showDialog();
            return helper;
        }
    }
}
