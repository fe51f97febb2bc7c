/*
 * Shows the user's classes in a pull-to-refresh list. When the view is created, a progress dialog
 * appears and cached MyClassBean rows are read from the local database. If there are none, the
 * class list is fetched from the server. A successful reply is saved to the database and copied
 * into mList, which the adapter holds by reference. Tapping a row opens ClassDetailActivity with
 * that class's id and name.
 */
package cn.com.galvovex.moodle.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvovex.moodle.ClassDetailActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.MyClassBean;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Both are set in onAttach and refer to the same host activity.
	 */
	protected Context mContext = null;
	protected Activity mActivity = null;
	private XCustomListView myClassListView;
	private Gson gson = new Gson();
	/**
	 * The adapter holds this same list object, so it is only cleared and refilled in place, never
	 * reassigned; otherwise notifyDataSetChanged would redraw stale data.
	 */
	private List<MyClassBean> mList = new ArrayList<MyClassBean>();
	private HttpUtils http;
	private ClassListViewAdapter myClassListViewAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_class_list, container,
				false);
		// The HTTP client must exist before queryData, which may call getMyClassData straight
		// away.
		http = HttpHelper.getInstence(getActivity());
		// The view must be set up first, because queryData notifies the adapter and the callback
		// calls stop() on the list view.
		ininView(view);
		setListener();
		queryData();
		return view;
	}

	private void ininView(View view) {
		myClassListView = (XCustomListView) view
				.findViewById(R.id.listView_my_class);
		/** 实例化Adapter */
		myClassListViewAdapter = new ClassListViewAdapter(getActivity(), mList);
		/** 为listView存入数据 */
		myClassListView.setAdapter(myClassListViewAdapter);
		// Pulling down runs onRefresh, which always goes to the network. Load-more stays off, and
		// onLoadMore is empty.
		myClassListView.setPullRefreshEnable(true);
		myClassListView.setPullLoadEnable(false);
		myClassListView.setOnItemClickListener(this);
	}


	private void setListener() {
		myClassListView
				.setXListViewListener(new XCustomListView.IXListViewListener() {
					@Override
					public void onRefresh() {
						getMyClassData();
					}

					@Override
					public void onLoadMore() {

					}
				});
	}

	// 查询自己的班级
	private void queryData() {
		// The dialog is closed either in the cache branch below or by classDataCallBack once the
		// request ends.
		MyAlertMessage.showProgressBar("正在获取班级信息。。。", getActivity());
		try {
			List<MyClassBean> dbList = MoodleApplication.db
					.findAll(MyClassBean.class);
			// Only a null or empty cache triggers the network request.
			if (dbList != null && dbList.size() > 0) {
				mList.clear();
				mList.addAll(dbList);
				myClassListViewAdapter.notifyDataSetChanged();
				MyAlertMessage.dismissProgress();
			} else {
				getMyClassData();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void getMyClassData() {
		// For example, with userId 7 the request goes to BASEURL + "course/index/7/" +
		// Constant.ID.
		http.send(HttpRequest.HttpMethod.GET, Constant.BASEURL
				+ "course/index/" + MoodleApplication.userId + "/" + Constant.ID,
				classDataCallBack);
	}

	RequestCallBack<String> classDataCallBack = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			myClassListView.stop();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			try {
				// The reply is expected as a JSON object with a boolean status and a message
				// holding the class array. optString gives that array's JSON text whether message
				// is sent as a string or as an array.
				JSONObject jsonObject = new JSONObject(arg0.result.toString());
				boolean status = jsonObject.optBoolean("status");
				String message = jsonObject.optString("message");
				// optBoolean returns false when status is missing, so such a reply leaves the list
				// untouched.
				if (status) {
					TypeToken<List<MyClassBean>> typeToken = new TypeToken<List<MyClassBean>>() {
					};
					List<MyClassBean> list = gson.fromJson(message,
							typeToken.getType());
					// Only a non-empty result is written. saveOrUpdateAll updates rows whose ids
					// already exist and inserts the rest.
					if (list != null && list.size() > 0) {
						try {
							MoodleApplication.db.saveOrUpdateAll(list);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					// A null or empty result still clears the screen, while the database keeps its
					// earlier rows.
					mList.clear();
					if (list != null) {
						mList.addAll(list);
					}
					myClassListViewAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after a parse failure as well, so the refresh header and the dialog are always
			// closed.
			myClassListView.stop();
			MyAlertMessage.dismissProgress();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent(getActivity(), ClassDetailActivity.class);
		// Positions from the list view are one ahead of mList indexes, so position 1 reads mList
		// index 0.
		intent.putExtra("classId", mList.get(arg2 - 1).getId());
		intent.putExtra("className", mList.get(arg2 - 1).getName());
		startActivity(intent);
	}

	class ClassListViewAdapter extends BaseAdapter {
		private Context context;// 运行上下文

		private List<MyClassBean> list;// 信息集合

		// 构造器
		public ClassListViewAdapter(Context context, List<MyClassBean> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			// Guards against a null list so the list view sees zero rows instead of throwing.
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are read by position in getView and from mList in onItemClick, so nothing calls
			// for the item here.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder myHolder;
			if (convertView == null) {
				// Inflated without a parent. The holder is stored in the view's tag so a recycled
				// row skips the findViewById lookups.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_fragment_myclass, null);
				myHolder = new ViewHolder();
				myHolder.className = (TextView) convertView
						.findViewById(R.id.textView_class_name);
				myHolder.peopleNumber = (TextView) convertView
						.findViewById(R.id.textView_people_number);
				convertView.setTag(myHolder);
			} else {
				myHolder = (ViewHolder) convertView.getTag();
			}
			// Falls back to a placeholder label when the class has no name.
			if (list.get(position).getName() != null) {
				myHolder.className.setText(list.get(position).getName());
			} else {
				myHolder.className.setText("班级名称");
			}

			// The member count is followed by the "人" unit, so a count of 30 shows as "30人".
			myHolder.peopleNumber.setText(String.valueOf(list.get(position)
					.getCount()) + "人");

			return convertView;
		}

		class ViewHolder {
			private TextView className;
			private TextView peopleNumber;
		}

	}

}
