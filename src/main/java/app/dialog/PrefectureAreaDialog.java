/*
 * Dialog with no title bar for choosing one Country from SessionStore.getPrefectures() in a
 * spinner, under a heading supplied by the caller. The current choice is kept in
 * selectedPrefecture. It starts from the argument or a resolved fallback; setupSpinner then moves
 * the spinner to the list entry with the same id, and each later spinner selection overwrites it.
 * The update button dismisses the dialog and passes that choice to Callback.onSelected. The other
 * button calls onCancel and dismisses, and shows the all-states label when allStates is set.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.UserSession;
import app.model2.Country;
import app.util.PrefectureFinder;
import app.util.SessionStore;

import java.util.ArrayList;

import jp.garlero.R;

public class PrefectureAreaDialog extends Dialog {

    public interface Callback {

        void onSelected(Country prefecture);
        void onCancel();
    }

    /**
     * May stay null when there is no argument, cached user or default prefecture and the spinner
     * reports no selection; onSelected then receives null.
     */
    private Country selectedPrefecture;
    UserSession session;
    Callback callback;
    private Button updateButton;
    private Button cancelButton;
    private Spinner spinner;
    private boolean allStates = false;

    public PrefectureAreaDialog(String name, Context context, boolean allStates, Country selectedPrefecture, Callback callback) {
        super(context);

        this.allStates = allStates;
        this.selectedPrefecture = selectedPrefecture;
        this.callback = callback;
        // Used only to check whether a user token exists before the cached user is read.
        this.session = new UserSession();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_prefecture_area);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout prefecturesLayout = findViewById(R.id.prefecturesLayout);
        spinner = findViewById(R.id.prefecturesSpinner);
        updateButton = findViewById(R.id.updateBtn);
        cancelButton = findViewById(R.id.cancelBtn);

        // With no preselection, the logged-in cached user's country is used; otherwise the
        // default prefecture is used, which may be null.
        if (selectedPrefecture == null) {
            if (session.hasUserToken() && UserSession.getCachedUser() != null) {
                this.selectedPrefecture = UserSession.getCachedUser().prefecture;
            } else {
                this.selectedPrefecture = PrefectureFinder.findDefaultPrefecture(SessionStore.getPrefectures());
            }
        }

        // The second button is always shown; when allStates is set its label reads as all states,
        // but its click still goes to Callback.onCancel.
        cancelButton.setVisibility(View.VISIBLE);
        if (this.allStates) {
            cancelButton.setText(getContext().getString(R.string.common_all_states));
        }
        TextView dialogTitleTv = findViewById(R.id.dialogTitleTv);
        dialogTitleTv.setText(name);

        // setupContent relies on selectedPrefecture having been resolved above in order to
        // position the spinner.
        setupButtons();
        setupContent();
    }

    private void handleCancel(View v) {
        if (callback != null) {
            callback.onCancel();
        }
        dismiss();
    }

    /**
     * Dismisses before calling back, whereas handleCancel calls back first.
     */
    private void handleUpdate(View v) {
        dismiss();
        if (callback != null) {
            callback.onSelected(this.selectedPrefecture);
        }
    }

    private void setupSpinner() {
        spinner.setOnItemSelectedListener(new SpinnerListener());

        // ArrayAdapter shows each Country using its toString.
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<Country> countries = SessionStore.getPrefectures();
        for (Country prefecture : countries) {
            adapter.add(prefecture);
        }
        spinner.setAdapter(adapter);

        if (this.selectedPrefecture == null) {
            return;
        }

        for (int index = 0; index < countries.size(); index++) {
            Country prefecture = countries.get(index);
            // Items are matched by id, not identity, and the field is swapped for the list's own
            // instance; if nothing matches, the spinner stays on its first item.
            if (prefecture.id.equals(this.selectedPrefecture.id)) {
                this.selectedPrefecture = countries.get(index);
                spinner.setSelection(index);
                break;
            }
        }

    }

    private void setupContent() {
        setupSpinner();
    }

    private void setupButtons() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUpdate(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel(v);
            }
        });
    }

    /**
     * Keeps selectedPrefecture in step with the spinner; both setSelection in setupSpinner and
     * picks made by the user arrive here.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner s = (Spinner) parent;
            Country selectedPrefecture = (Country) s.getSelectedItem();
            // Items that are null or have no id are ignored, so they never replace the current
            // choice.
            if (selectedPrefecture == null || selectedPrefecture.id == null) {
                return;
            }
            // With no preselection yet, the spinner's item is taken as the choice.
            if (PrefectureAreaDialog.this.selectedPrefecture == null
                    || !selectedPrefecture.id.equals(PrefectureAreaDialog.this.selectedPrefecture.id)) {
                PrefectureAreaDialog.this.selectedPrefecture = selectedPrefecture;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
