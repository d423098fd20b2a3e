/*
 * Builds a modal confirmation dialog from an inflated layout, filling its title, message and two
 * buttons from the strings given to the public constructor. onCreate reads the screen width and
 * inflates the view once. It hides each text view whose string is empty and sizes the content to a
 * fraction of the screen width. Button clicks are handed to CancelClickListener and
 * ConfirmClickListener, each given this dialog. A key listener then decides whether key presses
 * reach the dialog's default handling.
 */
package com.base.bj.paysdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.bj.paysdk.R;

public final class BaseAlertDialog extends Dialog {

    Context context;
    TextView titleView;
    TextView contentView;
    View rootView;
    TextView cancelButton;
    TextView confirmButton;
    View divider;
    int screenWidth;
    String title;
    String content;
    String confirmText;
    String cancelText;
    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;
    boolean cancelable = false;
    int windowWidth;
    boolean backKeyBlocked = false;

    /**
     * Shared base constructor: the theme resource id goes straight to Dialog, and the context is
     * kept for the resource and inflater lookups in onCreate.
     */
    private BaseAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * This is the only public entry point. It fixes cancelable to false, so a touch outside never
     * closes the dialog, and it sets backKeyBlocked, so the key listener installed in onCreate
     * consumes key events.
     */
    public BaseAlertDialog(Context context, String title, String content,
                           String cancelTxt, String confirmTxt, int themeResId) {
        this(context, themeResId);
        this.title = title;
        this.content = content;
        this.cancelText = cancelTxt;
        this.confirmText = confirmTxt;
        this.cancelable = false;
        this.context = context;
        this.backKeyBlocked = true;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        setCanceledOnTouchOutside(cancelable);
        // The layout is inflated and wired only on the first creation; if rootView already exists
        // it is reattached as is, keeping its texts and listeners.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.base_alert_dialog, null);
            titleView = (TextView) rootView.findViewById(R.id.tv_alertDialog_title);
            contentView = (TextView) rootView.findViewById(R.id.tv_alertDialog_content);
            cancelButton = (TextView) rootView
                    .findViewById(R.id.alertDialog_btn_cancel);
            confirmButton = (TextView) rootView
                    .findViewById(R.id.alertDialog_btn_confirm);
            divider = rootView.findViewById(R.id.line);
            if (StringUtils.isEmpty(title)) {
                this.titleView.setVisibility(View.GONE);
            } else {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(title.toString().trim());
            }
            if (StringUtils.isEmpty(content)) {
                this.contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(content.toString().trim());
            }
            if (StringUtils.isEmpty(cancelText)) {
                cancelButton.setVisibility(View.GONE);
                // The divider ends up shown only when both buttons are shown: the cancel branch
                // may show it, but an empty confirm text hides it again because that check runs
                // after this one.
                divider.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(cancelText.toString().trim());
                divider.setVisibility(View.VISIBLE);

            }
            if (StringUtils.isEmpty(confirmText)) {
                confirmButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(confirmText.toString().trim());
            }

            cancelButton.setOnClickListener(new CancelClickListener(this));
            confirmButton.setOnClickListener(new ConfirmClickListener(this));
            LinearLayout.LayoutParams linearParams =
                    new LinearLayout.LayoutParams((int) (screenWidth / 1.3), LinearLayout.LayoutParams.MATCH_PARENT);
            setContentView(rootView, linearParams);
        } else {
            setContentView(rootView);
        }
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface arg0, final int arg1,
                                 final KeyEvent arg2) {
                // Returning true marks every key event as handled, whatever its key code, so the
                // Back key cannot dismiss the dialog while backKeyBlocked is true; false leaves
                // normal key handling in place.
                return backKeyBlocked;
            }
        });
    }
}
