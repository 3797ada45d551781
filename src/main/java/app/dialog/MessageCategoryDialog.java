/*
 * Lists message templates in a full-width, untitled dialog, reports a tap through
 * CategoryListener, then dismisses. Each row's kind is decided twice, by the same tests in getView
 * and onItemClick. A maxLength of 0 makes a header row, an id of -1000 a special row drawn in red,
 * and anything else a sentence row. The constructor wires the adapter, the row click handler and
 * the close button.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.model2.MessageTemplate;
import jp.garlero.R;

public class MessageCategoryDialog extends Dialog {
  private List<MessageTemplate> items;
  CategoryListener listener;

  public MessageCategoryDialog(Context ctx, List<MessageTemplate> items, CategoryListener listener) {
    super(ctx);
    this.items = items;
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_template_message_category);
    // Called after setContentView so the window spans the screen width while its height follows
    // the list.
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    ListView listView = findViewById(R.id.listView);
    listView.setAdapter(new CategoryAdapter(ctx, items));
    listView.setOnItemClickListener(new CategoryClickListener());
    ImageButton closeBtn = findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  private class CategoryAdapter extends ArrayAdapter<MessageTemplate> {
    private LayoutInflater inflater;

    public CategoryAdapter(Context context, List<MessageTemplate> category) {
      super(context, 0, category);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from the dialog's items, the same list handed to the adapter. It ignores
        // convertView and inflates a new row on every call.
        MessageTemplate r = items.get(position);
        View view = null;
      // Header rows use the message-row layout. Because this branch runs only when maxLength is 0,
      // the count field always reads "×0".
      if (r.maxLength == 0) {
        view = inflater.inflate(R.layout.dialog_template_message_row, null);
        TextView headerView = view.findViewById(R.id.sentence);
        TextView maxLengthView = view.findViewById(R.id.starNum);
        headerView.setText(r.name);
        maxLengthView.setText("×"+r.maxLength);
      } else {
          long _id = r.id;
        if(_id == -1000) {
         view = inflater.inflate(R.layout.dialog_template_message_category_row, null);
          TextView category  = view.findViewById(R.id.sentence);
          category.setText(r.name);
          // Same layout as the next branch; the only difference is the red text colour.
          category.setTextColor(ContextCompat.getColor(getContext(), R.color.app_red));
        } else {
         view = inflater.inflate(R.layout.dialog_template_message_category_row, null);
          TextView category  = view.findViewById(R.id.sentence);
          category.setText(r.name);
        }
      }
      return view;
    }
  }

  private class CategoryClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // Must stay in step with getView, so a row drawn as header, special or sentence routes to
      // the matching callback. The listener is called without a null check.
      MessageTemplate m = items.get(i);
      if (m.maxLength == 0) {
        listener.onHeaderClicked();
      } else {
          long _id = m.id;
        if (_id == -1000) {
          listener.onSpecialClicked();
        } else {
          listener.onSentenceClicked(m);
        }
      }
      // Runs after every callback, so whatever the listener opens appears while this dialog
      // closes.
      dismiss();
    }
  }

  public interface CategoryListener {
    public void onSentenceClicked(MessageTemplate category);
    public void onSpecialClicked();
    public void onHeaderClicked();
  }

}
