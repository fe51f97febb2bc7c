/*
 * Lists the current user's conversations, one row per other party, built from MessageResult rows
 * in the local database. onStart sets up the pull-to-refresh list, draws the cached rows through
 * getDbData, then asks the server for messages. The success callback merges them into the database
 * and calls getDbData again. getDbData clears the shared list, adds the newest received message
 * per sender and records those senders in intList. getToData, which it calls next, appends the
 * newest sent message for each recipient not already listed, so the two must run in that order.
 * Tapping a row marks messages read and opens SendMessageActivity for the other party.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.SendMessageActivity;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.MessageList;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;
import cn.com.galvovex.moodle.view.XCustomListView.IXListViewListener;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * 消息界面的消息列表fragment
 */
public class MessageListFragment extends Fragment implements
		OnItemClickListener {
	/**
	 * The adapter reads list directly, so each rebuild of list ends with notifyDataSetChanged.
	 */
	private MessageAdapter adapter;
	private XCustomListView mListView;
	private Gson gson = new Gson();
	private List<MessageResult> list = new ArrayList<MessageResult>();
	/**
	 * Sender ids found by getDbData. getToData checks recipients against them so one person does
	 * not get two rows.
	 */
	private List<Integer> intList = new ArrayList<Integer>();
	/**
	 * Scratch flag, reset for each recipient in getToData.
	 */
	private boolean isContain = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulltorefresh, null);
		mListView = (XCustomListView) view.findViewById(R.id.pulltorefresh);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		adapter = new MessageAdapter();
		mListView.setAdapter(adapter);
		// Cached rows are drawn first, so the list is filled before any network reply arrives.
		getDbData();
		getMessageInfo();
		setAllListener();
	}

	/**
	 * 获取数据库列表接口 去重
	 */
	public void dbList() {
		try {
			List<MessageResult> dbfind = MoodleApplication.db
					.findAll(Selector
							.from(MessageResult.class)
							.where("useridto", "=", MoodleApplication.userId)
							.orderBy("timecreated", true));
			if (dbfind != null && dbfind.size() > 0) {
				TreeSet<MessageResult> set = new TreeSet<MessageResult>();
				set.addAll(dbfind);
				list.clear();
				for (MessageResult mmr : set) {
					list.add(mmr);
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取数据库数据集
	 */
	public void getDbData() {
		// For ROLE "3" the current user's id is moodleUserId; for other roles it is userId.
		// getToData, onItemClick and getMessageInfo make the same choice. ROLE must be non-null
		// here, since equals is called on it directly.
		String useridto = null;
		if (MoodleApplication.ROLE.equals("3")) {
			useridto = MoodleApplication.moodleUserId;
		} else {
			useridto = MoodleApplication.userId;
		}
		try {
			// 把接收的信息去重
			List<DbModel> models = MoodleApplication.db
					.findDbModelAll(Selector
							.from(MessageResult.class)
							.where("useridto", "=", useridto)
							.and("foundertype", "=", 0)
							.groupBy("useridfrom")
							.select("useridfrom")
							.orderBy("timecreated", true));
			// list is emptied only here; getToData only appends to it.
			list.clear();
			if (models != null && models.size() > 0) {
				intList.clear();
				for (int i = 0; i < models.size(); i++) {
					// Example: if received rows come from senders 5 and 9, intList becomes [5, 9]
					// and list gets one message from 5 and one from 9.
					int id = models.get(i).getInt("useridfrom");
					intList.add(id);// 把去重的id放入集合中
					// This lookup filters on the sender alone, so the row taken is that sender's
					// newest message in the table, whoever it was sent to.
					MessageResult mResult = MoodleApplication.db
							.findFirst(Selector.from(MessageResult.class)
									.where("useridfrom", "=", id)
									.orderBy("timecreated", true));
					if (mResult != null) {
						list.add(mResult);
					}
				}

			}
			// Runs even when nothing was received, so conversations with only sent messages still
			// appear.
			getToData();
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	private void getToData() {
		String useridfrom;
		if (MoodleApplication.ROLE.equals("3")) {
			useridfrom = MoodleApplication.moodleUserId;
		} else {
			useridfrom = MoodleApplication.userId;
		}
		try {
			// 把发送的信息去重
			List<DbModel> models = MoodleApplication.db
					.findDbModelAll(Selector
							.from(MessageResult.class)
							.where("useridfrom", "=", useridfrom)
							.and("foundertype", "=", 0)
							.groupBy("useridto").select("useridto")
							.orderBy("timecreated", true));
			if (models != null && models.size() > 0) {
				for (int i = 0; i < models.size(); i++) {
					isContain = false;
					int useridto = models.get(i).getInt("useridto");
					// A recipient equal to userId is the user itself. Its model is removed and i
					// is decremented, so the model that shifts into index i is not skipped.
					// Removing at i = 2 sets i to 1, and the loop's i++ brings it back to 2.
					if (MoodleApplication.userId != null
							&& useridto == Integer
									.parseInt(MoodleApplication.userId)) {
						models.remove(i);
						i--;
					} else {
						Log.i("text", "intList=" + intList.toString());
						if (intList != null && intList.size() > 0) {
							for (int j = 0; j < intList.size(); j++) {
								// intList.get(j) is unboxed for the comparison with the int
								// useridto, so ids compare by value.
								if (intList.get(j) == useridto) {
									isContain = true;
								}
							}
							if (!isContain) {
								MessageResult mResult = MoodleApplication.db
										.findFirst(Selector
												.from(MessageResult.class)
												.where("useridto", "=", useridto)
												.orderBy("timecreated", true));
								if (mResult != null) {
									list.add(mResult);
								}

							}
						} else {
							// With no received senders recorded, every remaining recipient gets
							// its newest message added.
							MessageResult mResult = MoodleApplication.db
									.findFirst(Selector
											.from(MessageResult.class)
											.where("useridto", "=", useridto)
											.orderBy("timecreated", true));
							if (mResult != null) {
								list.add(mResult);
							}
						}
					}
				}

			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	public void setAllListener() {
		mListView.setOnItemClickListener(this);
		// Pulling re-requests the server. The list is rebuilt only when the request succeeds,
		// through messageInfoResult.
		mListView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				Toast.makeText(getActivity(), "正在刷新数据", Toast.LENGTH_SHORT)
						.show();
				getMessageInfo();

			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		String useridto = null;
		// The code treats position 0 as holding no data row, so taps map to list index position -
		// 1. Tapping position 3 opens list.get(2).
		if (position > 0) {
			MessageResult mrt = list.get(position - 1);
			try {
				if (MoodleApplication.ROLE.equals("3")) {
					useridto = MoodleApplication.moodleUserId;
				} else {
					useridto = MoodleApplication.userId;
				}
				// The update marks every unread row addressed to the current user as read, not
				// only the rows of the tapped conversation.
				String sql = "update message set read = 1  where read = 0 and useridto = "
						+ useridto;
				MoodleApplication.db.execNonQuery(sql);
			} catch (DbException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(getActivity(), SendMessageActivity.class);
			Bundle bundle = new Bundle();

			// If the current user received the tapped message, the partner is its sender;
			// otherwise the partner is its recipient. The partner's id and name go to
			// SendMessageActivity together with index 2.
			if (mrt != null && useridto != null
					&& useridto.equals(String.valueOf(mrt.getUseridto()))) {
				bundle.putInt("userid", mrt.getUseridfrom());
				bundle.putString("username", mrt.getUserfromfullname());
			} else {
				bundle.putInt("userid", mrt.getUseridto());
				bundle.putString("username", mrt.getUsertofullname());
			}
			bundle.putInt("index", 2);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Each position i shows list.get(i), and getItemId returns the position itself.
	 */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.messagelist_item, null);
			}

			TextView userfromfullname = ViewHolder.get(convertView,
					R.id.message_list_title);// 标题
			TextView timecreated = ViewHolder.get(convertView,
					R.id.message_list_time);// 显示时间
			TextView fullmessage = ViewHolder.get(convertView,
					R.id.message_list_content);// 消息内容
			ImageView image = ViewHolder.get(convertView,
					R.id.message_list_image);// 显示是否阅读

			MessageResult mmrt = list.get(position);
			userfromfullname.setText(mmrt.getUserfromfullname());
			fullmessage.setText(mmrt.getSmallmessage());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// timecreated is in seconds. Multiplying by 1000L gives milliseconds in long
			// arithmetic, so 90 becomes 90000.
			Date date = new Date(mmrt.getTimecreated() * 1000L);
			timecreated.setText(sdf.format(date));

			// The unread marker shows for any read value other than 1.
			if (mmrt.getRead() ==1) {//已读
				image.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("bbb", responseInfo.result);
			MessageList messageList = gson.fromJson(responseInfo.result,
					MessageList.class);
			if (messageList != null && messageList.getMessages() != null
					&& messageList.getMessages().size() > 0) {
				for (MessageResult m : messageList.getMessages()) {
					try {
						// Server messages are matched to local rows by server id. New ones are
						// stored unread. Existing ones take the local _id, so saveOrUpdate
						// overwrites that same row, and they keep the local read flag, so a
						// refresh does not undo reading done on the device.
						MessageResult mr = MoodleApplication.db
								.findFirst(Selector
										.from(MessageResult.class)
										.where("id", "=", m.getId()));
						if (mr == null) {
							m.setRead(0);
							// foundertype 0 is the value that getDbData and getToData filter on,
							// so every fetched message is eligible for the list.
							m.setFounderType(0);
							MoodleApplication.db.save(m);
						} else {
							m.set_id(mr.get_id());
							m.setRead(mr.getRead());
							m.setFounderType(0);
							MoodleApplication.db.saveOrUpdate(m);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
			// Rebuilds the list from the merged database, then stops the pull-to-refresh
			// indicator. This runs even when the reply held no messages.
			getDbData();
			mListView.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// Any exception from showing the toast is swallowed, so stop() still runs.
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
			mListView.stop();
		}

	};

	/**
	 * 获取所有消息
	 */
	public void getMessageInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		// Asks for both message types addressed to the current user, with useridfrom "0" and read
		// "0". The request is newest first, starting at offset 0, with at most 1000 entries.
		params.addBodyParameter("type", "both");
		if (MoodleApplication.ROLE.equals("3")) {
			params.addBodyParameter("useridto", MoodleApplication.moodleUserId);
		} else {
			params.addBodyParameter("useridto", MoodleApplication.userId);
		}

		params.addBodyParameter("useridfrom", "0");
		params.addBodyParameter("read", "0");
		params.addBodyParameter("newestfirst", "1");
		params.addBodyParameter("limitfrom", "0");
		params.addBodyParameter("limitnum", "1000");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());

		// POSTed to Constant.SITE_INFO_URL with the stored token and the function name from
		// WsfunctionUrlHelper. The reply is handled asynchronously by messageInfoResult.
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				messageInfoResult);

	}

}
