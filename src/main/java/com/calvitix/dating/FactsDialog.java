/*
 * Shows a dialog listing facts (subject, predicat and user per row) fetched through ChatService
 * under the "facts" key. Each onStart runs getFacts, which resets the service cursor and the
 * shared facts list, then calls find with this dialog as the FindCallback. Each result reaching
 * next is posted to the UI thread as a FactAdder, which appends it to the list that FactsAdapter
 * reads. ScrollLoader asks the service for more results as scrolling nears the end. onStop clears
 * the cursor, and the OK button dismisses the dialog.
 */
package com.calvitix.dating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitix.chat.Fact;
import com.calvitix.chat.FindCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FactsDialog extends Dialog
  implements View.OnClickListener, DialogInterface.OnDismissListener, FindCallback
{
  private Activity activity;
  private ArrayList<Fact> facts = new ArrayList<>();
  private FactsAdapter fa;
  private ChatService chatService;
  private ListView lv;

  public void next(Object object)
  {
    // Posting keeps every change to the list and adapter on the UI thread, which ListView
    // requires.
    this.activity.runOnUiThread(new FactAdder(object));
  }

  public void onClick(View view)
  {
    dismiss();
  }

  public void onDismiss(DialogInterface dialogInterface)
  {
  }

  protected void onStop() {
    // Clears the same "facts" cursor key that find and next use before the dialog stops.
    this.chatService.clearCursor("facts");
    super.onStop();
  }

  public void remove(String value)
  {
  }

  public FactsDialog(Activity activity, ChatService chatService)
  {
    super(activity);
    this.activity = activity;
    this.chatService = chatService;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.userlist);
    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(R.color.translucent_black);
    }
    View okButton = findViewById(R.id.ok);
    okButton.setOnClickListener(this);
    this.lv = findViewById(R.id.userlist);
    View progressView = getLayoutInflater().inflate(R.layout.progress, null);
    // The footer is added before setAdapter, which older Android versions require. It also counts
    // in ScrollLoader's totalItemCount.
    this.lv.addFooterView(progressView);
    // The adapter shares this dialog's facts list instance, so additions by FactAdder and the
    // clear in getFacts reach it without copying.
    this.fa = new FactsAdapter(getContext(), this.facts);
    this.lv.setAdapter(this.fa);
    this.lv.setOnScrollListener(new ScrollLoader());
  }

  protected void onStart() {
    getFacts();
  }

  private void getFacts() {
    // The cursor and list are reset and the view refreshed before the new find, so rows from an
    // earlier run are not kept or shown.
    this.chatService.clearCursor("facts");
    this.facts.clear();
    this.fa.notifyDataSetChanged();
    // The query is an empty object, so find gets no filter fields, only a sort of "created": -1.
    JSONObject query = new JSONObject();
    JSONObject sort = new JSONObject();
    try {
      sort.accumulate("created", -1);
      // Results come back one at a time through next on this dialog.
      this.chatService.find(query, sort, "facts", this);
    }
    catch (JSONException e)
    {
    }
  }

  class FactAdder
    implements Runnable
  {
    private final Object value;

    public void run() {
      // Values that are not a Fact are dropped without changing the list.
      if ((this.value instanceof Fact)) {
        facts.add((Fact)this.value);
        fa.notifyDataSetChanged();
      }
    }

    FactAdder(Object value) {
      this.value = value;
    }
  }

  class ScrollLoader
    implements AbsListView.OnScrollListener
  {
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // request the next page once the list is within five rows of its end
      if (totalItemCount <= firstVisibleItem + visibleItemCount + 5)
        loadMore();
    }

    private void loadMore()
    {
      // Uses the same "facts" key as the find in getFacts.
      chatService.next("facts");
    }
  }

  class FactsAdapter extends BaseAdapter
  {
    private Context context;
    private ArrayList<Fact> facts;

    public FactsAdapter(Context context, ArrayList<Fact> facts)
    {
      this.context = context;
      this.facts = facts;
    }

    public int getCount()
    {
      return this.facts.size();
    }

    public Object getItem(int position)
    {
      return this.facts.get(position);
    }

    public long getItemId(int position)
    {
      return 0L;
    }

    public int getItemViewType(int position)
    {
      return super.getItemViewType(position);
    }

    /**
     * A recycled convertView is reused, and R.layout.fact is inflated only when none is given.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.fact, null);
      }
      Fact item = (Fact)getItem(position);
      TextView subjectView = convertView.findViewById(R.id.subject);
      TextView predicatView = convertView.findViewById(R.id.predicat);
      TextView userView = convertView.findViewById(R.id.user);
      subjectView.setText(item.getSubject());
      predicatView.setText(item.getPredicat());
      userView.setText(item.getUser());
      return convertView;
    }
  }
}
