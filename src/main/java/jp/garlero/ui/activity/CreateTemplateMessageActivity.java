/*
 * Lets the user keep a list of reusable template messages: add and edit them through a text input
 * dialog, reorder them by dragging, and, in edit mode, check rows and delete them. The templates
 * list is the working copy. It is loaded from shared preferences as JSON in onCreate, handed to
 * TemplateMessageAdapter, and written back after every add, edit, move or delete. selectedItems
 * holds the checked row positions as decimal strings and decides the select and delete labels.
 * selectedPosition tells the shared dialog listener whether a save adds or edits. The edit tab
 * slides in and out as editMode is toggled by the edit button, the done button or back.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import app.base.BaseActivity;

import app.adapter.TemplateMessageAdapter;

import app.dialog.OkCancelDialogBuilder;
import app.dialog.TextInputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.SortableListView;
import jp.garlero.util.app.CustomApplication;

import screen.ScreenType;

import typetoken.TypeToken;

public class CreateTemplateMessageActivity extends BaseActivity {
    ImageButton backButton;
    View editButton;
    View doneButton;

    View listViewHeader;
    SortableListView sortableListView;

    // アニメーション
    Animation slideInAnimation, slideOutAnimation;
    View editTab;

    TextView selectTextView, deleteTextView;
    TemplateMessageAdapter adapter;

    /**
     * Working list of template texts in display order; the same object is passed to the adapter in
     * initViews and serialized whole by saveTemplates.
     */
    ArrayList<String> templates = new ArrayList<>();

    /**
     * Positions of checked rows as decimal strings; empty means nothing is selected, which
     * switches the select and delete actions to their all-rows variants.
     */
    ArrayList<String> selectedItems = new ArrayList<>();

    /**
     * Row callbacks from the adapter: a tap starts a drag, touches are passed to the list view,
     * checkboxes update selectedItems, and a long press opens the edit dialog for that row.
     */
    TemplateMessageAdapter.RowActionListener adapterListener = new TemplateMessageAdapter.RowActionListener() {

        @Override
        public void onItemClick(int position) {
            // Tapping a row begins a drag from that row rather than opening it.
            sortableListView.setFromPosition(position);
            sortableListView.setSortable(true);
            sortableListView.startDrag();
        }

        @Override
        public void onItemTouch(MotionEvent event) {
            // Rows receive the touch first; forwarding it lets the list view see the same event.
            sortableListView.onTouchEvent(event);
        }

        @Override
        public void onItemChecked(int position, boolean isChecked) {
            if (isChecked) {

                // Positions are stored as strings, so the sort orders them as text, and the remove
                // below matches by string equality, not by index.
                selectedItems.add(0, position + "");
                Collections.sort(selectedItems);

            } else {
                selectedItems.remove(position + "");
            }

            refreshButtonLabels(CreateTemplateMessageActivity.this);
        }

        @Override
        public void onItemLongClick(int position) {
            // Remembering the row lets dialogListener.onSaved treat the next save as an edit of
            // this index.
            selectedPosition = position;
            new TextInputDialog(
                    CreateTemplateMessageActivity.this,
                    getString(R.string.activity_template_edit_dialog_title),
                    adapter.getItem(position),
                    true,
                    dialogListener
            ).show();
        }
    };

    /**
     * True while rows show checkboxes and the edit tab is visible; only toggleEditMode flips it.
     */
    boolean editMode = false;

    /**
     * -1 when the dialog has no target, templates.size() when the dialog adds a new template,
     * otherwise the index being edited; onClosed resets it to -1.
     */
    int selectedPosition = -1;


    // 編集モード時

    private void updateDeleteLabel() {
        // Views stay null until initViews runs, so label updates before then are skipped.
        if(deleteTextView == null) {
            return ;
        }

        // With no selection the delete button removes everything, so its label says so.
        if(selectedItems.isEmpty()) {
            deleteTextView.setText(R.string.activity_template_all_delete);
        } else {
            deleteTextView.setText(R.string.activity_template_delete);
        }
    }

    private void updateSelectLabel() {

        if(selectTextView == null) return ;

        if(selectedItems.isEmpty()) {
            selectTextView.setText(R.string.activity_template_all_select);
        } else {
            selectTextView.setText(R.string.activity_template_all_select_cancel);
        }
    }

    private void showEditTab() {
        // The animations are loaded in initViews; until then the tab is left as it is.
        if(slideInAnimation == null) {
            return ;
        }

        // Animates only when the tab is not already visible, so repeated calls do not replay the
        // slide.
        if(editTab != null && editTab.getVisibility() != View.VISIBLE) {
            editTab.startAnimation(slideInAnimation);
            editTab.setVisibility(View.VISIBLE);
        }
    }

    private void refreshLabels() {
        updateDeleteLabel();
        updateSelectLabel();
    }

    // アダプターからの呼び出し
    static void refreshButtonLabels(CreateTemplateMessageActivity self) {
        self.refreshLabels();
    }

    /**
     * Flips edit mode and updates everything tied to it: the edit and done buttons swap, the back
     * button turns invisible but keeps its space, the adapter's checkboxes switch, and the edit
     * tab slides in or out.
     */
    private void toggleEditMode() {
        editMode = !editMode;

        if(editButton != null) editButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        if(doneButton != null) doneButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if(backButton != null) backButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);

        if(adapter != null) {

            // Rows are unchecked before edit mode is switched off, so the next edit session starts
            // with no checks.
            if(!editMode) {
                adapter.setAllChecked(false);
            }

            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }

        if(editMode) {
            showEditTab();
        } else {
            hideEditTab();

            // A new list replaces the selection; the adapter's checks were already reset above.
            selectedItems = new ArrayList<>();
            refreshLabels();
        }
    }

    private void hideEditTab() {
        if(slideOutAnimation == null) {
            return ;
        }

        // The view is hidden after a delay, not when the animation ends; the no-argument Handler
        // posts to the looper of the thread that creates it.
        if(editTab != null && editTab.getVisibility() != View.GONE) {
            editTab.startAnimation(slideOutAnimation);
            new Handler().postDelayed(() -> {
                hideEditTabView(); // アニメーション時間の半分で非表示にする
            }, slideOutAnimation.getDuration() / 2);
        }
    }

    private void hideEditTabView() {
        editTab.setVisibility(View.GONE);
    }

    /**
     * Static hook that persists the current list; the dialog and drag listeners call it after each
     * change.
     */
    static void notifyTemplateListChanged(CreateTemplateMessageActivity self) {
        self.saveTemplates();
    }

    /**
     * Runs when the delete-all dialog is confirmed: empties the list and the adapter, hides the
     * header, saves the empty list, then flips edit mode, which turns it off if it was on.
     */
    private void deleteAllTemplates(DialogInterface dialog, int which) {
        templates.clear();

        if(adapter != null) {
            adapter.removeAllRows();
            adapter.notifyDataSetChanged();
        }

        // The header shows only when at least one template exists; the same check follows every
        // change to the list.
        listViewHeader.setVisibility(templates.isEmpty() ? View.GONE : View.VISIBLE);

        refreshLabels();

        saveTemplates();

        toggleEditMode();
    }

    private void deleteSelectedTemplates(DialogInterface dialog, int which) {
        // 数値の大きい位置から削除する
        List<Integer> positions = new ArrayList<>();
        // Strings are parsed back to integers so the sort below is numeric; a null entry becomes
        // -1 and is skipped.
        for(String item : selectedItems) {
            positions.add(item == null ? -1 : Integer.parseInt(item));
        }
        Collections.sort(positions);

        // Removing from the highest index down keeps the lower indexes valid: with positions 1 and
        // 3 selected in [A,B,C,D], index 3 removes D first, then index 1 removes B, leaving [A,C].
        for(int i = positions.size() - 1; i >= 0; i--) {

            int itemPosition = positions.get(i);

            if(itemPosition >= 0) {
                this.templates.remove(itemPosition);
            }
        }

        if(adapter != null) {
            // The adapter gets the string positions before selectedItems is replaced below.
            adapter.removeIndices(selectedItems);
            adapter.notifyDataSetChanged();
        }

        listViewHeader.setVisibility(templates.isEmpty() ? View.GONE : View.VISIBLE);

        // Unlike delete-all, edit mode stays on; only the selection and the labels are reset.
        selectedItems = new ArrayList<>();
        refreshLabels();

        saveTemplates();
    }

    @Override
    protected int getTargetType() {

        return ScreenType.CREATE_TEMPLATE.getValue();
    }


    // イベントハンドラー

    public void onClickAddTemplate(View v) {
        // Setting the target to the current size marks the next save as an addition.
        selectedPosition = templates.size();

        new TextInputDialog(
                this,
                getString(R.string.activity_template_add_dialog_title),
                "",
                true,
                dialogListener
        ).show();
    }

    public void onClickBackBtn(View v) {
        finish();
    }

    public void onClickDelete(View v) {
        AlertDialog.Builder builder;
        // An empty selection means delete everything; both dialogs do nothing on cancel.
        if(selectedItems.isEmpty()) {
            builder = new OkCancelDialogBuilder(
                    this,
                    getString(R.string.activity_template_confirm_delete_all_title),
                    getString(R.string.activity_template_confirm_delete_body),
                    (dialog, which) -> deleteAllTemplates(dialog, which), // if ok
                    null // if cancel 何もしない
            );
        } else {
            builder = new OkCancelDialogBuilder(
                    this,
                    getString(R.string.activity_template_confirm_delete_title),
                    getString(R.string.activity_template_confirm_delete_body),
                    (dialog, which) -> deleteSelectedTemplates(dialog, which), // if ok
                    null // if cancel 何もしない
            );
        }
        builder.show();
    }

    public void onClickEdit(View v) {
        toggleEditMode();
    }

    public void onClickSelect(View v) {
        // With nothing checked, this selects every row by adding each index 0..n-1 as a string;
        // otherwise it clears the selection, so one button toggles between select-all and
        // deselect-all.
        if (selectedItems.isEmpty()) {

            for (int i = 0; i < templates.size(); i++) {
                selectedItems.add(i, i+"");
            }

            refreshLabels();

            if (adapter != null) {
                adapter.setAllChecked(true);
                adapter.notifyDataSetChanged();
            }

        } else {
            selectedItems = new ArrayList<>();
            refreshLabels();

            if (adapter != null) {
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // redirected is inherited from BaseActivity; when it is set, neither the layout nor the
        // data is set up.
        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_create_template_message);
        // Templates must be loaded before initViews, which builds the adapter over the list and
        // sets the header visibility from its size.
        loadTemplates();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves edit mode and consumes the key; only outside edit mode does it
            // reach the default handling.
            if(editMode) {
                toggleEditMode();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadTemplates() {

        // Same preferences file and key as saveTemplates; a missing key yields "[]".
        SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("PREFERENCES_KEY_TEMPLATE_MESSAGE", "[]");
        // An empty string or an empty array leaves the list unchanged; otherwise the JSON array
        // replaces the contents in order, with the TypeToken subclass supplying the list type.
        if (!json.equals("") && !json.equals("[]")) {
            List<String> list = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
            this.templates.clear();
            this.templates.addAll(list);
        }
    }

    private void saveTemplates() {

        SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // apply writes in the background without blocking; each save replaces the stored array
        // with the whole current list.
        prefs.edit().putString("PREFERENCES_KEY_TEMPLATE_MESSAGE", gson.toJson(this.templates))
                .apply();
    }

    public void initViews() {
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_y);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_y);
        editButton = findViewById(R.id.editBtn);
        doneButton = findViewById(R.id.doneBtn);
        listViewHeader = findViewById(R.id.listViewHeader);
        sortableListView = (SortableListView) findViewById(R.id.sortableListView);
        sortableListView.setDragListener(dragListener);

        editTab = findViewById(R.id.tabEdit);
        selectTextView = (TextView) findViewById(R.id.selectTv);
        deleteTextView = (TextView) findViewById(R.id.deleteTv);
        backButton = (ImageButton) findViewById(R.id.backBtn);

        // Starting hidden lets the first showEditTab pass its visibility check and animate in.
        editTab.setVisibility(View.GONE);
        // The adapter gets the list, the slide-out duration, and adapterListener for row events.
        adapter = new TemplateMessageAdapter(this, 0, templates, slideOutAnimation.getDuration(), adapterListener);
        sortableListView.setAdapter(adapter);

        listViewHeader.setVisibility(templates.isEmpty() ? View.GONE : View.VISIBLE);
    }

    TextInputDialog.InputListener dialogListener = new TextInputDialog.InputListener() {
        @Override
        public void onSaved(String str) {

            // An addition inserts at the top, then points selectedPosition at 0, so the edit
            // branch below also matches, writes the same text to index 0 and saves again. With 3
            // templates, onClickAddTemplate sets 3, the new text becomes index 0, and the list
            // holds 4 entries.
            if (selectedPosition == templates.size()) { // 追加

                templates.add(0, str);
                notifyTemplateListChanged(CreateTemplateMessageActivity.this);

                selectedPosition = 0;

                if (adapter != null) {
                    adapter.insertItemAt(0);
                    adapter.notifyDataSetChanged();
                }
            }

            // For a long-pressed row this replaces the text at that index; -1 skips both branches.
            if (selectedPosition >= 0 && selectedPosition < templates.size()) { // 編集

                templates.set(selectedPosition, str);
                notifyTemplateListChanged(CreateTemplateMessageActivity.this);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            listViewHeader.setVisibility(templates.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClosed() {
            // Marks that no template is targeted once the dialog closes.
            selectedPosition = -1;
        }
    };

    SortableListView.DragListener dragListener = new SortableListView.DragListener(){

        @Override
        public int onStartDrag(int position) {
            if(adapter != null) {
                adapter.setDragPosition(position);
            }

            return position;
        }

        @Override
        public boolean onStopDrag(int fromPosition, int toPosition) {
            // Clears the adapter's drag marker; the list was already reordered during the drag, so
            // nothing moves here.
            if(adapter != null) {
                adapter.resetDragPosition();
            }

            return true ;
        }

        @Override
        public int onDuringDrag(int fromPosition, int toPosition) {

            // A negative target means no valid row is under the drag, so the source position is
            // kept.
            if (toPosition < 0) {
                return fromPosition;
            }

            String sourceText = templates.get(fromPosition);

            // Moves the dragged text by shifting the rows between source and target one step
            // toward the source, then writing the text at the target. For [A,B,C,D] with from 1
            // and to 3, B is saved, index 1 takes C, index 2 takes D, then index 3 takes B, giving
            // [A,C,D,B].
            if (fromPosition < toPosition) {
                int i = fromPosition;
                while (i < toPosition) {
                    templates.set(i, templates.get(i + 1));
                    i++;
                }
            } else if (fromPosition > toPosition) {
                int i = fromPosition;
                while (i > toPosition) {
                    templates.set(i, templates.get(i - 1));
                    i--;
                }
            }

            templates.set(toPosition, sourceText);
            // Each step of a drag is saved at once, so one long drag writes preferences many
            // times.
            notifyTemplateListChanged(CreateTemplateMessageActivity.this);

            if (adapter != null) {
                adapter.moveItem(toPosition);
                adapter.notifyDataSetChanged();
            }

            return toPosition;
        }

    };
}
