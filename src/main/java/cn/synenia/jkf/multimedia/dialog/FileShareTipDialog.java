/*
 * Shows a themed tip dialog before a file share. Confirming saves the checkbox state as the
 * not-remind setting, calls the optional listener and closes, while cancelling closes without
 * saving. The controls are looked up and wired only in onCreate.
 */
package cn.synenia.jkf.multimedia.dialog;

import app.settings.AppSettings;
import app.utils.AppConfig;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class FileShareTipDialog extends AppCompatDialog {

    private CheckBox checkBox;
    private Context context;
    private OnShareListener listener;
    private View cancelView;
    private View confirmView;
    private TextView tipText;

    public FileShareTipDialog(Context context) {
        super(context, StyleableIds.tipDialogTheme);
        this.context = context;
    }

    private void bindViews(View view) {
        checkBox = view.findViewById(ViewIds.shareTipCheck);
        tipText = view.findViewById(ViewIds.shareTipText);
        cancelView = view.findViewById(ViewIds.shareTipCancel);
        confirmView = view.findViewById(ViewIds.shareTipConfirm);

        cancelView.setOnClickListener(this::onClick);
        confirmView.setOnClickListener(this::onClick);
    }

    private void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.shareTipCancel) {
            dismiss();
            return;
        }
        if (id == ViewIds.shareTipConfirm) {
            // The setting is written before the listener runs, so code in onConfirm already sees
            // the new value; an unchecked box stores false.
            AppSettings.getInstance(context).setFileShareNotRemind(checkBox.isChecked());
            if (listener != null) {
                listener.onConfirm();
            }
            dismiss();
        }
    }

    /**
     * May be set before or after showing; with no listener, confirm only saves and closes.
     */
    public void setListener(OnShareListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogFileShareTip);
        // The decor view holds the layout just set, so binding must follow setContentView.
        bindViews(getWindow().getDecorView());
        // Only the default style overrides the tip text colour; the alternate style keeps the
        // layout's colour.
        if (!AppConfig.isAlternateStyle()) {
            tipText.setTextColor(context.getResources().getColor(ColorIds.shareTipTextColor));
        }
    }

    public interface OnShareListener {
        void onConfirm();
    }
}
