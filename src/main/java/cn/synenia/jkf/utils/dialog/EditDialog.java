/*
 * Shows a small dialog with a title, a text field and cancel and done buttons for editing one
 * setting chosen by the mode number. Mode 4000 asks for a new device name, prefilled from
 * AppSettings and capped at 16 characters; mode 4001 asks for a new access password capped at 6
 * characters; any other mode leaves the layout as it is. Views are looked up and configured in
 * onCreate, and pressing done passes the trimmed text to the OnConfirmListener before the dialog
 * closes.
 */
package cn.synenia.jkf.utils.dialog;

import app.settings.AppSettings;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

public class EditDialog extends AppCompatDialog {
    private Context context;
    private int mode;
    private OnConfirmListener listener;
    private TextView titleView;
    private EditText inputView;
    private Button confirmButton;
    private Button cancelButton;
    private AppSettings settings;

    public interface OnConfirmListener {
        void onConfirm(String input);
    }

    public EditDialog(Context context, int mode) {
        super(context, StyleableIds.DefaultDialogStyle);
        this.context = context;
        this.mode = mode;
        settings = AppSettings.getInstance(context);
    }

    private void bindViews(View contentView) {
        // setContentView installs the layout into the window, so the ids are found through the
        // decor view; this must run after setContentView or the lookups come back null.
        titleView = contentView.findViewById(ViewIds.edit_title);
        inputView = contentView.findViewById(ViewIds.input);
        cancelButton = contentView.findViewById(ViewIds.cancel);
        confirmButton = contentView.findViewById(ViewIds.done);

        cancelButton.setOnClickListener(v -> onButtonClick(v));
        confirmButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void submitInput() {
        // Surrounding spaces are dropped, so "  kitchen " arrives as "kitchen", and an empty field
        // arrives as an empty string. With no listener set the input is discarded though the
        // dialog still closes.
        String input = inputView.getText().toString().trim();
        if (listener != null) {
            listener.onConfirm(input);
        }
    }

    private void setupInputMode() {
        switch (mode) {
            case 4000:
                titleView.setText(context.getString(StringIds.input_new_device_name));
                inputView.setText(settings.getDeviceName());
                // setFilters replaces any filters from the layout; it is applied after the
                // prefilled name, so it limits later typing rather than trimming that text.
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                break;
            case 4001:
                titleView.setText(context.getString(StringIds.input_new_access_password));
                // Unlike mode 4000, nothing is prefilled here.
                inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                break;
        }
    }

    private void onButtonClick(View view) {
        int id = view.getId();
        if (id == ViewIds.cancel) {
            dismiss();
        } else if (id == ViewIds.done) {
            // Input is read and delivered before dismiss runs.
            submitInput();
            dismiss();
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.edit_dialog);
        bindViews(getWindow().getDecorView());
        // Must follow bindViews, since it writes into titleView and inputView.
        setupInputMode();
    }
}
