/*
 * Shows the current user's sent messages in a pull-to-refresh list, reading first from the local
 * database and going to the Moodle web service when the database holds none or the user pulls to
 * refresh. The fetch callback parses the JSON with Gson, replaces mData and inserts or updates
 * each message in the database with founder type 1. A long press opens a confirm dialog that posts
 * a delete request keyed by the message's creation time. On success the delete callback removes
 * the matching database rows and the list entry. The fragment fields mData, delPosition and
 * isShowing are shared between the list listeners and the asynchronous callbacks.
 */
package cn.com.galvovex.moodle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.beans.MessageList;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.AlertDialog;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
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

public class NotificationItemOneFragment extends Fragment {
	private XCustomListView xl_list;
	private mAdapter adapter;
	private Gson gson = new Gson();
	private List<MessageResult> mData = new ArrayList<MessageResult>();
	/**
	 * Set while the progress dialog is up, so repeated fetches do not stack dialogs and each
	 * callback dismisses it once.
	 */
	private boolean isShowing = false;
	/**
	 * List position of the last confirmed delete, read later by messageDelResult when the server
	 * answers.
	 */
	private int delPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_item_one_fragment,
				null);
		xl_list = (XCustomListView) view.findViewById(R.id.xl_list);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("NotificationItemOneFragment", "onStart");
		// A new adapter and listeners are attached on every start, and initData reloads mData from
		// the database each time the fragment becomes visible.
		adapter = new mAdapter();
		xl_list.setAdapter(adapter);
		xl_list.setPullRefreshEnable(true);
		xl_list.setPullLoadEnable(false);
		xl_list.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getDataFromSer();
			}

			@Override
			public void onLoadMore() {

			}
		});
		xl_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog(getActivity()).builder().setMsg("\u6ce8\u610f")
						.setMsg("\u786e\u5b9a\u5220\u9664\u8be5\u6d88\u606f?")
						.setPositiveButton("\u786e\u5b9a", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The list counts one row before the first data item, so position
								// 1 maps to mData index 0; the same minus-one offset is applied
								// again in the delete callback.
								delPosition = position;
								MessageResult result = mData.get(position - 1);
								messageDelete(mData.get(position - 1)
										.getTimecreated() + "");
							}
						}).setNegativeButton("\u53d6\u6d88", new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		initData();
	}

	public void messageDelete(String time) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// The delete request names the message only by the user id and its creation time in
		// seconds, sent as a string.
		params.addBodyParameter("id", MoodleApplication.userId);
		params.addBodyParameter("time", time);
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.CORE_MESSAGE_DEL);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				messageDelResult);
	}

	private void initData() {
		getDataFromDb();
	}

	public void getDataFromSer() {
		if (!isShowing) {
			// The dialog is only opened when none is showing; the flag is cleared in both fetch
			// callbacks.
			MyAlertMessage.showProgressBar("loading..", getActivity());
			isShowing = true;
		}

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("type", "both");
		params.addBodyParameter("useridfrom", MoodleApplication.userId);
		params.addBodyParameter("useridto", "0");
		params.addBodyParameter("read", "0");
		params.addBodyParameter("newestfirst", "1");
		params.addBodyParameter("limitfrom", "0");
		// Newest-first with a limit of 1000, so only the 1000 most recent messages are fetched in
		// one request.
		params.addBodyParameter("limitnum", "1000");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());
		params.addBodyParameter("founder_type", 1 + "");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				messageInfoResult);
	}

	public void getDataFromDb() {
		try {
			mData = MoodleApplication.db.findAll(Selector
					.from(MessageResult.class)
					.where("useridfrom", "=", MoodleApplication.userId)
					.and("foundertype", "=", 1)
					.orderBy("timecreated", true));
			// An empty local result triggers a server fetch, but the adapter is still notified
			// below with the empty list while that request runs.
			if (mData.size() == 0) {
				getDataFromSer();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();

	}

	class mAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Both branches yield the list size, so an empty list gives a count of 0.
			return mData.size() > 0 ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.notification_item,
						null);
				holder = new ViewHolder();
				holder.iv_type_img = (ImageView) convertView
						.findViewById(R.id.iv_type_img);
				holder.tv_type_name = (TextView) convertView
						.findViewById(R.id.tv_type_name);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_from_teacher = (TextView) convertView
						.findViewById(R.id.tv_from_teacher);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Indexed directly by position here, unlike the long-press handler, because the
			// adapter only sees data rows.
			MessageResult messageResult = mData.get(position);
			if (messageResult != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				// timecreated is in seconds
				Date date = new Date(messageResult.getTimecreated() * 1000L);
				holder.iv_type_img
						.setBackgroundResource(R.drawable.ic_teach_action);
				holder.tv_type_name.setText(messageResult.getSubject());
				holder.tv_content.setText(messageResult.getSmallmessage());
				holder.tv_from_teacher.setText(messageResult
						.getUserfromfullname());
				holder.tv_date.setText(sdf.format(date));
			}
			return convertView;
		}
	}

	private class ViewHolder {
		private ImageView iv_type_img;
		// 消息主题
		private TextView tv_type_name;
		// 消息的内容
		private TextView tv_content;
		// 消息的发送者
		private TextView tv_from_teacher;
		// 消息创建时间
		private TextView tv_date;
	}

	RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("bbb", responseInfo.result);
			try {
				MessageList messageList = gson.fromJson(responseInfo.result,
						MessageList.class);
				if (messageList != null && messageList.getMessages() != null
						&& messageList.getMessages().size() > 0) {
					// mData is replaced only when the response holds at least one message; an
					// empty or unparsable response keeps the previous list.
					mData = messageList.getMessages();
					for (MessageResult m : messageList.getMessages()) {
						try {
							// Looks up the stored row by the server's message id to decide between
							// insert and update.
							MessageResult mr = MoodleApplication.db
									.findFirst(Selector
											.from(MessageResult.class)
											.where("id", "=", m.getId()));
							if (mr == null) {

								m.setRead(0);
								m.setFounderType(1);
								MoodleApplication.db.save(m);
							} else {
								// Copying the stored row's local _id makes saveOrUpdate overwrite
								// that row instead of adding a duplicate.
								m.set_id(mr.get_id());
								m.setFounderType(1);
								MoodleApplication.db.saveOrUpdate(m);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
			}
			// Runs whether or not parsing succeeded, because exceptions from parsing are caught
			// above.
			adapter.notifyDataSetChanged();
			if (isShowing) {
				MyAlertMessage.dismissProgress();
				isShowing = false;
			}
			// Ends the pull-to-refresh state of the list once the request has finished.
			xl_list.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			try {
				// The toast shows the failure message from the HTTP library; any exception it
				// throws is caught so the dismiss and stop steps below still run.
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
			if (isShowing) {
				MyAlertMessage.dismissProgress();
				isShowing = false;
			}
			xl_list.stop();
		}
	};
	RequestCallBack<String> messageDelResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				// Rows are matched by user and creation time rather than by message id, so every
				// stored row with that timecreated is removed. The entry is read from mData here
				// before it is removed on the next line.
				MoodleApplication.db.delete(MessageResult.class,
						WhereBuilder.b("useridfrom", "=",
								MoodleApplication.userId).and("timecreated",
								"=", mData.get(delPosition - 1).getTimecreated()));
				// Uses the same minus-one offset as the long-press handler, so with delPosition 3
				// the entry at index 2 is removed.
				mData.remove(delPosition - 1);
				adapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		// A failed delete changes nothing, so the message stays in both the list and the database.
		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
}
