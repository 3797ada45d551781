/*
 * Second step of template picking: shows the sentences of one MessageTemplate and reports a
 * choice, a back request or a special entry through MessageListener. Rows with id -1000 are drawn
 * in red with the category-row layout and go to onSpecialClicked. All other rows show the sentence
 * with its "×" count and go to onSentenceClicked. Every path, including back and close, ends by
 * dismissing the dialog.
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
import app.model2.Sentence;
import jp.garlero.R;

public class MessageDialog extends Dialog {
  private List<Sentence> items;
  private MessageTemplate category;
  MessageListener listener;

  public MessageDialog(Context ctx, MessageTemplate category, MessageListener listener) {
    super(ctx);
    this.category = category;
    this.listener = listener;
    // The same list object as category.sentences, shared with the adapter below.
    this.items    = category.sentences;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_template_message);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    ListView listView = findViewById(R.id.listView);
    listView.setAdapter(new MessageAdapter(ctx, items));
    listView.setOnItemClickListener(new MessageClickListener());
    ImageButton closeBtn = findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    ImageButton backBtn = findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only this path tolerates a null listener; row taps call it directly.
        MessageListener current = MessageDialog.this.listener;
        if (current != null) {
          current.onBackClicked();
        }
        // Dismissal follows the callback whether or not a listener is set.
        dismiss();
      }
    });
  }

  private class MessageAdapter extends ArrayAdapter<Sentence> {
    private LayoutInflater inflater;

    public MessageAdapter(Context context, List<Sentence> messages) {
      super(context, 0, messages);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      Sentence r = items.get(position);
        long _id = r.id;
      // This -1000 test must match the one in onItemClick, since one decides the row style and the
      // other the callback.
      if (_id == -1000) {
        view = inflater.inflate(R.layout.dialog_template_message_category_row, null);
        TextView m = view.findViewById(R.id.sentence);
        m.setTextColor(ContextCompat.getColor(getContext(), R.color.app_red));
        m.setText(r.sentence);
      } else {
        view = inflater.inflate(R.layout.dialog_template_message_row, null);
        TextView m = (TextView) view.findViewById(R.id.sentence);
        m.setText(r.sentence);
        TextView maxLength = view.findViewById(R.id.starNum);
        // For example, a maxLength of 40 shows "×40". Visibility is set explicitly rather than
        // left to the layout.
        maxLength.setText("×"+r.maxLength);
        maxLength.setVisibility(View.VISIBLE);
      }
      return view;
    }
  }

  private class MessageClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      Sentence m = items.get(i);
        long _id = m.id;
      if (_id == -1000) {
        listener.onSpecialClicked();
      } else {
        listener.onSentenceClicked(m);
      }
      dismiss();
    }
  }

  public interface MessageListener {
    public void onSentenceClicked(Sentence message);
    public void onBackClicked();
    public void onSpecialClicked();
}

}
