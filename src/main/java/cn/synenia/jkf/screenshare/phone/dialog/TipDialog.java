/*
 * Shows a title, a message and a confirm button whose texts the caller sets, and reports through a
 * TipListener which button closed it. The setters only store values, and onCreate copies them into
 * the views. Calls made after the dialog is first created therefore do not change what is shown.
 * Either button closes the dialog after the listener runs.
 */
package cn.synenia.jkf.screenshare.phone.dialog;

import app.utils.AppConfig;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class TipDialog extends AppCompatDialog {

    private Context context;
    private TipListener listener;
    private String title;
    private String content;
    private String buttonText;

    private TextView titleView;
    private Button confirmButton;
    private TextView contentView;
    private View cancelButton;

    public TipDialog(Context context){
        super(context, StyleableIds.dialogTheme);
        this.context = context;
    }

    public interface TipListener{
        void onConfirm();

        /**
         * Does nothing by default, so callers need only implement onConfirm.
         */
        default void cancel(){}
    }

    private void bindViews(View view){
        confirmButton = view.findViewById(ViewIds.btnConfirm);
        titleView = view.findViewById(ViewIds.tvTitle);
        contentView = view.findViewById(ViewIds.tvContent);
        cancelButton = view.findViewById(ViewIds.btnCancel);

        cancelButton.setOnClickListener(v -> onButtonClick(v));
        confirmButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void onButtonClick(View view){
        int id = view.getId();
        if (id == ViewIds.btnCancel){
            if (listener != null) listener.cancel();
        }else if (id == ViewIds.btnConfirm){
            if (listener != null) listener.onConfirm();
        }
        // Reached for both buttons after the listener runs, so any click closes the dialog.
        dismiss();
    }

    public void setButtonText(String text){
        this.buttonText = text;
    }

    public void setContent(String content){
        this.content = content;
    }

    public void setListener(TipListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text){
        this.title = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogTip);

        bindViews(getWindow().getDecorView());
        // A null field keeps whatever text the layout defines.
        if (title != null){
            titleView.setText(title);
        }
        if (content != null){
            contentView.setText(content);
            // The content gets the tip colour only when content is set and AppConfig reports a
            // non-default style.
            if (!AppConfig.isDefaultStyle()){
                contentView.setTextColor(context.getResources().getColor(ColorIds.tipContentColor));
            }
        }
        // Changes only the confirm button's label; the cancel button keeps its layout text.
        if (buttonText != null) confirmButton.setText(buttonText);
    }
}
