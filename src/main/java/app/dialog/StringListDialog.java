/*
 * Shows a list of strings in a full-width, untitled dialog and hands the tapped string to
 * StringPickListener before dismissing. A given title replaces the layout's title text; the close
 * button only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.garlero.R;

public class StringListDialog extends Dialog {
    public StringListDialog(Context context, List<String> items, StringPickListener listener) {
        // Passes a null title, leaving the layout's own title text unchanged.
        this(context, null, items, listener);
    }

    public StringListDialog(Context ctx, String title, List<String> items, StringPickListener listener) {
        super(ctx);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_template_board_message);

        Window window = getWindow(); //取得Dialog對象
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); //設定 dialog的大小

        if( title != null ) {
            TextView prefsTitle = findViewById(R.id.titleTv);
            prefsTitle.setText(title);
        }

        ListView listView   = findViewById(R.id.listView);
        ImageButton closeBtn = findViewById(R.id.closeBtn);

        // simple_list_item_1 draws each string as a single text row.
        ArrayAdapter adapter = new ArrayAdapter(ctx, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The string is taken from the caller's list by position. The listener runs before
                // dismiss and is called without a null check.
                String item = items.get(i);
                listener.onItemPicked(item);
                dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public interface StringPickListener {
        public void onItemPicked(String selectItemString);
    }
}
