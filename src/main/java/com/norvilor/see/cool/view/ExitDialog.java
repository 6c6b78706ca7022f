/*
 * Builds a modal exit prompt from the dialog_exit layout, with one text view for leaving and one
 * for continuing. Callers configure the nested Builder, then call create(). create() builds a
 * fresh dialog and copies the stored click and cancel settings onto it. Each click callback is
 * adapted into a DialogInterface.OnClickListener call that receives the dialog and a which code.
 */
package com.norvilor.see.cool.view;

import air.com.sikushenghuo.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ExitDialog extends AlertDialog {
    private final View view;
    private TextView btnExitGame, btnContinueGame;

    private ExitDialog(Context context) {
        this(context, 0);
    }

    private ExitDialog(Context context, int theme) {
        super(context, theme);
        // Inflated with no parent in the constructor so the two text views can be found and wired
        // before onCreate. The view is attached only later, by setContentView in onCreate.
        view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_exit, null);

        btnExitGame = view.findViewById(R.id.tv_exit);

        btnContinueGame = view.findViewById(R.id.tv_continue);

    }

    private void setExitGameListener(View.OnClickListener listener) {
        btnExitGame.setOnClickListener(listener);
    }

    private void setContinueGameListener(View.OnClickListener listener) {
        btnContinueGame.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        // Outside touches never dismiss the dialog, whatever cancelable is. The back key still
        // follows the Builder's setCancelable value.
        setCanceledOnTouchOutside(false);
    }


    public static class Builder {
        private Context context;
        private DialogInterface.OnCancelListener onCancelListener;

        /**
         * Assigned only by create(). The wrapped click listeners read this field at click time, so
         * they always pass the dialog from the latest create() call.
         */
        private ExitDialog dialog;

        private boolean cancelable;

        private View.OnClickListener ExitGameListener, ContinueGameListener;

        public Builder(Context context) {
            this.context = context;
        }

        public ExitDialog create() {
            // Each call builds a new dialog. A listener left unset stays null, so that view gets
            // no click handler.
            dialog = new ExitDialog(context, R.style.noBackDialog);
            dialog.setContinueGameListener(ContinueGameListener);
            dialog.setExitGameListener(ExitGameListener);

            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }

        public Builder setCancelable(boolean c) {
            this.cancelable = c;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setExitGameListener(final DialogInterface.OnClickListener onClickListener) {
            ExitGameListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Passes -4 as the which argument.
                    onClickListener.onClick(dialog, -4);
                }
            };
            return this;
        }

        public Builder setContinueGameListener(final DialogInterface.OnClickListener onClickListener) {
            ContinueGameListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Passes DialogInterface.BUTTON1 as the which argument.
                    onClickListener.onClick(dialog, DialogInterface.BUTTON1);
                }
            };
            return this;
        }


    }
}
