/*
 * Builds a report form that back-press cannot dismiss. It holds a spinner of reasons headed by a
 * placeholder entry, a tappable detail field that opens a text input dialog, an optional
 * confirmation checkbox and its own positive and negative buttons. The positive button stays
 * disabled until a real reason is selected. Submitting passes the detail text, the checkbox state
 * and the chosen reason to the callback, then dismisses. The negative button and the cancel
 * listener both call onCancel and dismiss.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;

import text.StringUtils;

import app.report.ReportReason;
import app.report.ReportReasons;

public class ReportDialog extends AlertDialog {

    private Callback listener;

    private TextView typeTitleView;
    private TextView detailTitleView;
    private CheckBox checkBox;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Index 0 is always the placeholder reason, and spinner positions map one-to-one onto this
     * list.
     */
    private ArrayList<ReportReason> reasons = new ArrayList<>();
    private TextView detailMessageView;
    private LinearLayout typeContainer;
    private Spinner typeSpinner;
    /**
     * Holds the last detail text saved from the input dialog; it starts empty and is what onSubmit
     * receives.
     */
    private String detailText = "";
    private View detailContainer;

    public ReportDialog(Context context, String title, String message, String typeTitle, List<ReportReason> reasons, String detailtitle, String detailHint,
                        String confirmCheckboxText, String negativeButtonText, String positiveButtonText, Callback listener) {
        super(context);

        this.listener = listener;
        // With the dialog not cancelable, back-press and outside taps do nothing, so the cancel
        // listener set below runs only when cancel() is called in code.
        this.setCancelable(false);

        context.getResources();

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common_report, null);
        setView(view);

        this.typeContainer = view.findViewById(R.id.type_spinner_container);
        this.detailContainer = view.findViewById(R.id.detail_message_container);
        this.detailMessageView = view.findViewById(R.id.detail_message_tv);
        this.checkBox = view.findViewById(R.id.check_box);
        this.positiveButton = view.findViewById(R.id.positive_button);
        this.negativeButton = view.findViewById(R.id.negative_button);
        this.typeTitleView = view.findViewById(R.id.type_title);
        this.detailTitleView = view.findViewById(R.id.detail_message_title);

        this.detailText = "";

        setTitle(title);
        setMessage(message);

        typeTitleView.setText(typeTitle);
        detailTitleView.setText(detailtitle);
        detailMessageView.setHint(detailHint);
        positiveButton.setText(positiveButtonText);
        negativeButton.setText(negativeButtonText);

        // The placeholder comes first so the spinner opens with no real reason chosen.
        this.reasons.add(ReportReasons.EMPTY);
        this.reasons.addAll(reasons);

        setupTypeSpinner(context);

        // A null label hides the checkbox. An empty label leaves it visible, but submit then
        // reports it as unchecked.
        if (confirmCheckboxText != null) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        checkBox.setChecked(false);
        checkBox.setText(confirmCheckboxText);

        detailContainer.setOnClickListener(v -> showDetailInput(context, detailtitle, v));
        positiveButton.setOnClickListener(v -> submit(confirmCheckboxText, v));
        negativeButton.setOnClickListener(v -> onNegativeClick(v));

        setOnCancelListener((dialog) -> onCancelled(dialog));

        // Stays disabled until the spinner listener sees a non-placeholder reason.
        positiveButton.setEnabled(false);
    }

    private void showDetailInput(Context context, String detailTitle, View v) {
        // The context must be an Activity for this cast. The input dialog starts from the current
        // detail text and writes back only through onSaved.
        new TextInputDialog((Activity) context, detailTitle, detailText, 1000, true, new TextInputDialog.InputListener() {
            @Override
            public void onClosed() {
                // Closing without saving puts the last saved text back on the field.
                detailMessageView.setText(detailText);
            }

            @Override
            public void onSaved(String text) {
                detailText = text;
                detailMessageView.setText(detailText);
            }
        }).show();
    }

    private void submit(String confirmCheckboxText, View v) {
        if (listener != null) {
            int selectedIndex = -1;
            if (typeSpinner != null) {
                selectedIndex = typeSpinner.getSelectedItemPosition();
            }

            // A negative position means nothing is selected; the dialog then closes without
            // calling the callback.
            if (selectedIndex < 0) {
                dismiss();
                return;
            }

            ReportReason reason = reasons.get(selectedIndex);
            // The placeholder returns without dismissing, leaving the form open.
            if (reason == ReportReasons.EMPTY) {
                return;
            }

            // checked is true only when a checkbox label was given and the box is ticked.
            listener.onSubmit(detailText, !StringUtils.isEmpty(confirmCheckboxText) && checkBox.isChecked(), reason);
        }

        // Reached after a submit, or when there is no listener; either way the dialog closes.
        dismiss();
    }

    private void onNegativeClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }

        dismiss();
    }

    private void onCancelled(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }

        dismiss();
    }

    private void setupTypeSpinner(Context context) {
        // The spinner is created in code and added to the container, not taken from the layout.
        typeSpinner = new Spinner(context);

        int count = reasons.size();
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = reasons.get(i).getTitle();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ReportReason reason = reasons.get(position);
                if (reason == ReportReasons.EMPTY) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        typeContainer.addView(typeSpinner);
        // Selecting the placeholder at position 0 keeps the positive button disabled when the form
        // first appears.
        typeSpinner.setSelection(0);
    }

    public interface Callback {
        void onSubmit(String detailText, boolean checked, ReportReason reason);
        void onCancel();
    }
}
