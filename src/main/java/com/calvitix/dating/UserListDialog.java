/*
 * Shows a dialog listing users fetched from ChatService under the "users" cursor, with paging,
 * pinging and a profile popup on tap. onStart calls getUsers, which resets the cursor and runs
 * find with the stored filter and sort. Results arrive one by one through next, and scrolling near
 * the end asks the service for more. Service callbacks are posted to the UI thread as AddUserTask
 * or PongUserTask, which update the adapter and refresh the list. Pinging marks users unponged,
 * and a pong reply marks the user again, turning the row green.
 */
package com.calvitix.dating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitix.chat.FindCallback;
import com.calvitix.chat.PongListener;
import com.calvitix.chat.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as click, dismiss, item and scroll target as well as the find and ping
 * callback.
 */
@SuppressLint("InflateParams")
public class UserListDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, FindCallback, PongListener, AdapterView.OnItemClickListener {
	private UsersAdapter usersAdapter;
	private final Activity activity;
	private final ChatService chatService;
	private ListView listView;
	private JSONObject filter;
	private JSONObject sort;
	private final MyAPP app;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer was added as not selectable, so clicks come from user rows, whose positions
		// follow the adapter's key order.
		final User user = usersAdapter.get(position);
		// The flag passed on is true when the tapped user equals the app's own user.
		new ProfileDialog(activity, user.getId(), user.equals(app.getMyUser()), app, chatService).show();
	}
	@Override
	public void pong(String userid) {
		// Adapter changes and list refreshes are posted to the UI thread with runOnUiThread.
		activity.runOnUiThread(new PongUserTask(userid));
	}

	@Override
	public void next(Object obj) {
		activity.runOnUiThread(new AddUserTask(obj));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ok:
				dismiss();
				break;
			case R.id.pingAll:
				pingAll();
				break;
		}
	}

	private void pingAll() {
		// Each user is reset to unponged and redrawn, then pinged with this dialog as listener, so
		// replies arrive through pong.
		for(User user: usersAdapter.getMap().values()){
			user.pong(false);
			usersAdapter.notifyDataSetChanged();
			final String userid = user.getId();
			chatService.ping(userid, this);
		}
	}

	@Override
	protected void onStop() {
		chatService.clearCursor("users");
		super.onStop();
	}

	public UserListDialog(Activity activity, MyAPP app, ChatService chatService, JSONObject filter, JSONObject sort) {
		super(activity);
		this.activity = activity;
		this.chatService = chatService;
		this.filter =filter;
		this.sort =sort;
		this.app =app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userlist);
		Window window = getWindow();
		if(window!=null)
			window.setBackgroundDrawableResource(R.color.translucent_black);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.pingAll).setOnClickListener(this);
		// The ping-all button is made visible for admins.
		if(app.isAdmin())
			findViewById(R.id.pingAll).setVisibility(View.VISIBLE);
		listView=findViewById(R.id.userlist);
		registerForContextMenu(listView);
		// The progress footer sits after the last user and cannot be selected.
		View footer = getLayoutInflater().inflate(R.layout.progress, null);
		listView.addFooterView(footer, null, false);
		listView.setOnItemClickListener(this);
		usersAdapter=new UsersAdapter(getContext());
		listView.setAdapter(usersAdapter);
		listView.setOnScrollListener(new EndlessScrollListener());
	}

	@Override
	protected void onStart() {
		// Runs on each start. The adapter from onCreate keeps its users, and users that arrive
		// again merge by id.
		getUsers();
	}
	private void getUsers(){
		chatService.clearCursor("users");
		// Missing filter or sort becomes an empty object.
		if(filter==null)filter=new JSONObject();
		if(sort==null)sort=new JSONObject();
		try{
			// put replaces any type key in the filter object passed to the constructor, so that
			// same object now carries type user.
			filter.put("type", "user");
			chatService.find(filter, sort, "users", this);
		} catch (JSONException ignored) {}
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v.getId()==R.id.userlist){
			menu.setHeaderTitle("My menu");
			menu.add(0, 0, 0, "ping");
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The position comes from the long-pressed list row; the user is reset to unponged and
		// pinged like in pingAll.
		User user = usersAdapter.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		user.pong(false);
		usersAdapter.notifyDataSetChanged();
		chatService.ping(user.getId(), this);
		return true;
	}

	@Override
	public void remove(String type) {

	}


	class UsersAdapter extends BaseAdapter {
		/**
		 * Ids in insertion order, parallel to map, giving index access; each id appears once.
		 */
		private ArrayList<String> keys = new ArrayList<>();

		public UsersAdapter(Context context){
			this.context=context;
			map=new LinkedHashMap<>();
			keys.addAll(map.keySet());
		}
		private Context context;
		private LinkedHashMap<String,User> map;
		/**
		 * ARGB: alpha 0x33 (about 20% opaque) over pure green.
		 */
		private int darkgreen = Color.parseColor("#3300FF00");

		public User get(int i){
			return map.get(keys.get(i));
		}
		public User get(String k){
			return map.get(k);
		}
		/**
		 * Returns the adapter's own map, not a copy.
		 */
		public HashMap<String, User> getMap(){
			return map;
		}

		public int getPosition(String id) {
			return keys.indexOf(id);
		}

		public void addUser(User user) {
			// put returns the previous value, so a repeated id replaces the User but keeps its
			// position: adding "a" twice leaves one row.
			if (map.put(user.getId(), user) == null)
				keys.add(user.getId());
		}
		public void removeUser(String id) {
			map.remove(id);
			// A String argument selects List.remove(Object), not remove(int).
			keys.remove(id);
		}

		@Override
		public int getCount() {
			return map.size();
		}

		@Override
		public Object getItem(int position) {
			return map.get(keys.get(position));
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}


		@Override
		@SuppressLint("SetTextI18n")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled, which is why every branch below sets a background, so no row
			// keeps an old colour.
			if (v == null) {
				LayoutInflater mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.user, null);
			}
			// Rows of ponged users are green. Otherwise version "142" gives dark grey, while "150"
			// or a non-numeric version gives transparent.
			User item = (User)getItem(position);
			if(item.ping()){
				v.setBackgroundColor(darkgreen);
			}else{
				// users on an app version older than 143 are greyed out
				try {
					if (Integer.valueOf(item.getVersion()) < 143) {
						v.setBackgroundColor(Color.DKGRAY);
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}catch (NumberFormatException e){
					v.setBackgroundColor(Color.TRANSPARENT);
				}

			}
			TextView name = v.findViewById(R.id.name);
			TextView stat = v.findViewById(R.id.stat);
			TextView nr= v.findViewById(R.id.nr);
			name.setText(item.getName());
			name.setTextColor(item.getColor());
			stat.setText(item.getRockets()+" "+getContext().getString(R.string.rockets));
			// Addition runs before string concatenation, so position 0 shows "1".
			nr.setText(position+1+"");
			return v;
		}


	}
class PongUserTask implements Runnable {
	private final String id;

	PongUserTask(String id) {
		this.id = id;
	}

	@Override
	public void run() {
		// An id not in the list is ignored.
		User user = usersAdapter.get(id);
		if (user != null) {
			user.pong(true);
			usersAdapter.notifyDataSetChanged();
		}

	}
}
	class AddUserTask implements Runnable {
		private final Object obj;

		AddUserTask(Object obj){
			this.obj=obj;
		}
		@Override
		public void run() {
			// Objects that are not Users are ignored.
			if (obj instanceof User) {
				User user=(User)obj;
				usersAdapter.addUser(user);
				usersAdapter.notifyDataSetChanged();

			}
		}
	}
	// Requests the next page of users when the list is scrolled near its end.
	class EndlessScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires within five rows of the end: first 10, visible 8, total 23 gives 23 <= 23. The
			// total includes the footer, and the check runs on every onScroll call.
			if (totalItemCount <= firstVisibleItem + visibleItemCount+5) {
				loadMore();
			}
		}

		private void loadMore(){
			chatService.next("users");
		}
	}
}
