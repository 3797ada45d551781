/*
 * Lists template strings as ArrayAdapter rows, each with a checkbox, a move handle and a divider,
 * and keeps a checkedStates list whose indexes must match the rows. The adapter changes only those
 * flags, so whoever adds, moves or removes the strings must also call insertItemAt, moveItem or
 * removeIndices to keep both lists in step. Row taps, handle long-presses and touches, and
 * checkbox clicks go to the RowActionListener. setEditMode shows or hides the checkbox and handle
 * on the next getView, and setDragPosition makes the dragged row invisible.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.garlero.R;

public class TemplateMessageAdapter extends ArrayAdapter<String>
{
    /**
     * Callbacks the host implements; each position is the one captured when the row was last
     * bound.
     */
    public interface RowActionListener
    {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onItemTouch(MotionEvent motionEvent);
        void onItemChecked(int position, boolean isChecked);
    }

    /**
     * ListViewRowごとのViewを保持
     */
    private static class RowHolder
    {
        // 行のView
        View root;

        // チェックボックス
        CheckBox checkBox;

        // タイトル
        TextView title;

        // 移動ハンドル
        ImageView moveIcon;

        // 境界線
        View divider;


        /**
         * コンストラクタ
         */
        RowHolder(View pRowView)
        {
            super();

            // 行のViewを保持
            root = pRowView;

            // チェックボックスを保持
            checkBox = pRowView.findViewById(R.id.checkBox);

            // タイトルTextViewを保持
            title = pRowView.findViewById(R.id.templateTv);

            // 移動アイコン
            moveIcon = pRowView.findViewById(R.id.moveRowIv);

            // 境界線Viewを保持
            divider = pRowView.findViewById(R.id.border);
        }
    }

    // LayoutInflater
    private LayoutInflater inflater;

    /**
     * Every row starts unchecked: one false flag per initial string.
     */
    public TemplateMessageAdapter(Context context, int textViewResourceId, ArrayList<String> objects, long pAnimDuration, RowActionListener listener)
    {
        super(context, textViewResourceId, objects);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.animDuration = pAnimDuration;

        //チェック状態の初期化
        for (int i = 0; i < objects.size(); i++)
            checkedStates.add(false);
    }

    /**
     * One flag per row; index i holds the checkbox state of row i.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();

    private boolean editMode = false;

    /**
     * Half of this value, in milliseconds, delays hiding the checkbox and handle when edit mode is
     * turned off; 300 gives 150 ms.
     */
    private long animDuration = 0;

    private RowActionListener listener;


    /**
     * The row being dragged, or -1 when none; that row is drawn invisible.
     */
    private int dragPosition = -1;

    private void onRowClick(int position, View view)
    {
        if (listener != null)
            listener.onItemLongClick(position);
    }
    /**
     * Returns true to mark the long press as handled.
     */
    private boolean onRowLongClick(int position, View view)
    {
        if (listener != null)
            listener.onItemClick(position);
        return true;
    }

    /**
     * Returns false so the touch is not consumed and the handle's own long-click detection still
     * receives the events.
     */
    private boolean onRowTouch(View v, MotionEvent motionEvent)
    {
        if (listener != null)
            listener.onItemTouch(motionEvent);
        return false;
    }

    /**
     * The stored state is updated only for an in-range position, but the listener is told in
     * either case.
     */
    private void onCheckChanged(int position, View view)
    {
        if (position >= 0 && position < checkedStates.size())
            checkedStates.set(position, ((CheckBox)view).isChecked());

        if (listener != null)
            listener.onItemChecked(position, ((CheckBox)view).isChecked());
    }

    private static void hideCheckBox(RowHolder holder)
    {
        holder.checkBox.setVisibility(View.GONE);
    }

    private static void hideMoveIcon(RowHolder holder)
    {
        holder.moveIcon.setVisibility(View.GONE);
    }

    /**
     * Moves the dragged row's flag from dragPosition to toPosition and shifts the flags in between
     * by one, like removing it and inserting it again. Example: flags [a, b, c, d] with
     * dragPosition 1 and toPosition 3 become [a, c, d, b]. dragPosition must be a valid index. The
     * strings are not moved here, and dragPosition then follows the row.
     */
    public void moveItem(int toPosition)
    {
        boolean checked = checkedStates.get(dragPosition);
        int fromPosition = dragPosition;
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
                checkedStates.set(i, checkedStates.get(i + 1));
        }
        else if (fromPosition > toPosition)
        {
            for (int i = fromPosition; i > toPosition; i--)
                checkedStates.set(i, checkedStates.get(i - 1));
        }

        checkedStates.set(toPosition, checked);

        dragPosition = toPosition;
    }

    /*
     * 行が表示されるときに呼び出される
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
        if (convertView == null)
        {
            // listRowレイアウトからViewを作成
            convertView = inflater.inflate(R.layout.activity_create_template_message_row, null);
        }

        // ユーザデータを取得
        RowHolder h = new RowHolder(convertView);
        // A new holder is built on every call, and all listeners are set again because they
        // capture this call's position.
        final String item = getItem(position);

        //////////////////////////////////////////////////////////////////////////
        //タイトルの設定
        //////////////////////////////////////////////////////////////////////////
        h.title.setText(item);

        //////////////////////////////////////////////////////////////////////////
        //通知の設定
        //////////////////////////////////////////////////////////////////////////
        h.root.setOnClickListener(view -> onRowClick(position, view));
        h.moveIcon.setOnLongClickListener(view -> onRowLongClick(position, view));
        h.moveIcon.setOnTouchListener((v, motionEvent) -> onRowTouch(v, motionEvent));

        //////////////////////////////////////////////////////////////////////////
        //チェックボックスの設定
        //////////////////////////////////////////////////////////////////////////
        if (position >= 0 && position < checkedStates.size())
            h.checkBox.setChecked(checkedStates.get(position) == null ? false : checkedStates.get(position));

        // A click listener, not a change listener, so setChecked during binding reports nothing.
        // Next, in edit mode or when already hidden, the checkbox and handle visibility is set
        // directly; leaving edit mode while they are shown delays the hide by animDuration / 2 on
        // a Handler of this thread.
        h.checkBox.setOnClickListener(view -> onCheckChanged(position, view));

        //////////////////////////////////////////////////////////////////////////
        //チェックボックスの表示非表示
        //////////////////////////////////////////////////////////////////////////
        if (editMode || h.checkBox.getVisibility() == View.GONE)
            h.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        else
            new Handler().postDelayed(() -> hideCheckBox(h), animDuration / 2);

        //////////////////////////////////////////////////////////////////////////
        //移動ハンドルの表示非表示
        //////////////////////////////////////////////////////////////////////////
        if (editMode || h.moveIcon.getVisibility() == View.GONE)
            h.moveIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        else
            new Handler().postDelayed(() -> hideMoveIcon(h), animDuration / 2);

        //////////////////////////////////////////////////////////////////////////
        //ドラッグ中の行は非表示にする
        //////////////////////////////////////////////////////////////////////////
        convertView.setVisibility(position == dragPosition ? View.INVISIBLE : View.VISIBLE);

        //////////////////////////////////////////////////////////////////////////
        //境界線は最後の行では不要なので非表示にする
        //////////////////////////////////////////////////////////////////////////
        h.divider.setVisibility(position < (getCount() - 1) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Adds an unchecked flag at position; the caller inserts the matching string.
     */
    public void insertItemAt(int position)
    {
        checkedStates.add(position, false);
    }

    /**
     * Updates the flags only; rows show the change once they are drawn again, for example after
     * notifyDataSetChanged.
     */
    public void setAllChecked(boolean isChecked)
    {
        if (isChecked)
        {
            for (int i = 0; i < checkedStates.size(); i++)
                checkedStates.set(i, true);
        }
        else
        {
            for (int i = 0; i < checkedStates.size(); i++)
                checkedStates.set(i, false);
        }
    }

    /**
     * Takes effect on the next getView for each row.
     */
    public void setEditMode(boolean pEditMode)
    {
        editMode = pEditMode;
    }

    /**
     * Builds the indexes 0 to n-1 as strings and passes them to removeIndices, which empties
     * checkedStates.
     */
    public void removeAllRows()
    {
        ArrayList<String> indices = new ArrayList<>();
        for (int i = 0; i < checkedStates.size(); i++)
            indices.add(i, "" + i);

        removeIndices(indices);
    }

    /**
     * Indexes are strings parsed with Integer.parseInt; null entries and out-of-range values are
     * skipped, and a non-numeric entry throws NumberFormatException. Walking from the end keeps
     * earlier removals from shifting later ones when the indexes are ascending: removing [1, 3]
     * from 5 flags drops index 3, then index 1.
     */
    public void removeIndices(ArrayList<String> pIndices)
    {
        for (int i = pIndices.size() - 1; i >= 0; i--)
        {
            int index = pIndices.get(i) == null ? -1 : Integer.parseInt(pIndices.get(i));
            if (index >= 0 && index < checkedStates.size())
                checkedStates.remove(index);
        }
    }

    public void setDragPosition(int pPosition)
    {
        dragPosition = pPosition;
    }

    /**
     * -1 matches no position, so every row becomes visible on its next bind.
     */
    public void resetDragPosition()
    {
        dragPosition = -1;
    }
}
