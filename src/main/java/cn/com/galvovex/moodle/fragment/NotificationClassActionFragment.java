/*
 * Shows class notices (founder type 3) in a pull-to-refresh list, reading first from the local
 * xUtils database and falling back to the Moodle web service when the cache is empty or the user
 * pulls down. onStart builds the adapter and refresh listener, then loads the cache.
 * getDataFromSer posts a message query whose callback replaces mData and upserts each message
 * locally with founder type 3, the same tag getDataFromDb filters on. A long press asks for
 * confirmation and posts a delete keyed by the message's creation time; its callback removes the
 * row from the database and from mData. The callbacks share mData, delPosition and the isShowing
 * progress flag.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationClassActionFragment extends Fragment {
    /**
     * Set in onCreateView; onStart and both callbacks use it, so they need the view to have been
     * created first.
     */
    private XCustomListView xl_list;
    private Gson gson = new Gson();
    /**
     * Rows currently shown. The adapter reads this field on every call, so a list assigned here
     * from the cache or a server reply appears after the next notifyDataSetChanged.
     */
    private List<MessageResult> mData = new ArrayList<MessageResult>();

    /**
     * True while the shared progress dialog is up. getDataFromSer shows it only when false and
     * both callbacks dismiss it only when true, so overlapping refreshes show and dismiss it once.
     */
    private boolean isShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_item_one_fragment, null);
        xl_list = (XCustomListView) view.findViewById(R.id.xl_list);
        // List positions passed here are one ahead of mData indexes, hence position - 1: the first
        // message arrives as position 1 and maps to mData.get(0).
        xl_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog(getActivity()).builder().setMsg("注意").setMsg("确定删除该消息?").setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembered for messageDelResult, which runs later and must find the same
                        // row; it relies on mData not being replaced, for example by a refresh,
                        // before the reply arrives.
                        delPosition = position;
                        // The server identifies the message by its timecreated seconds sent as a
                        // string, not by its id.
                        messageDelete(mData.get(position - 1).getTimecreated()+"");
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
                return false;
            }
        });
        return view;
    }

    /**
     * List position of the row being deleted, offset by one from mData like the long-press
     * position.
     */
    private int delPosition;
    /**
     * Posts the delete request only; the row stays on screen until messageDelResult sees a reply
     * without an error, so a rejected call changes nothing locally.
     */
    public void messageDelete(String time) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("id",MoodleApplication.moodleUserId);
        params.addBodyParameter("time", time);
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.CORE_MESSAGE_DEL);
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageDelResult);
    }
    RequestCallBack<String> messageDelResult = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // An error object (e.g. an expired token) means the server kept the message, so the
            // row and the cache stay.
            if (responseInfo.result.contains("errorcode")) {
                return;
            }
            try{
                // Deletes by sender and creation time, matching how the request identified the
                // message; this runs before mData.remove because the time is read from the row
                // being removed.
                MoodleApplication.db.delete(MessageResult.class,WhereBuilder.b("useridfrom","=",MoodleApplication.moodleUserId).and("timecreated","=",mData.get(delPosition - 1).getTimecreated()));
                mData.remove(delPosition - 1);
                adapter.notifyDataSetChanged();

            }catch(DbException e){
                e.printStackTrace();
            }
        }

        // A network failure leaves both the list and the cache as they were, and the user gets no
        // message.
        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };
    private mAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        Log.i("NotificationItemOneFragment", "onStart");
        // A new adapter and listener are attached on every start; the adapter must exist before
        // initData, because getDataFromDb ends with adapter.notifyDataSetChanged.
        adapter  =new mAdapter();
        xl_list.setAdapter(adapter);
        xl_list.setPullRefreshEnable(true);
        // Only pull-down refresh is offered, so no page past the first server reply is ever
        // requested.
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
        initData();
    }
    private void initData(){
        getDataFromDb();
    }

    /**
     * Fetches up to 1000 messages (limitfrom 0, limitnum 1000) newest first in a single request;
     * messageInfoResult handles the reply.
     */
    public void getDataFromSer() {
        if (!isShowing) {
            MyAlertMessage.showProgressBar("loading..", getActivity());
            isShowing = true;
        }
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("type", "both");
        params.addBodyParameter("useridfrom", MoodleApplication.moodleUserId);
        params.addBodyParameter("useridto", "0");
        params.addBodyParameter("read", "0");
        params.addBodyParameter("newestfirst", "1");
        params.addBodyParameter("limitfrom", "0");
        params.addBodyParameter("limitnum", "1000");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());
        params.addBodyParameter("founder_type", "3");//3班级通知

        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageInfoResult);
    }

    RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("bbb",responseInfo.result);
            try{
                MessageList messageList = gson.fromJson(responseInfo.result,MessageList.class);
                // A reply that is empty, has no messages or fails to parse leaves mData as it was;
                // the outer catch swallows parse errors so the dialog and refresh state are still
                // reset below.
                if(messageList!=null&&messageList.getMessages()!=null&&messageList.getMessages().size()>0){
                    mData = messageList.getMessages();
                    for(MessageResult m:messageList.getMessages()){
                        try{
                            // Matches the cached copy by server id. A new message is saved unread;
                            // a known one takes the cached _id so saveOrUpdate overwrites that row
                            // instead of adding a duplicate, keeping the read value from the
                            // parsed reply.
                            MessageResult mr = MoodleApplication.db.findFirst(Selector.from(MessageResult.class).where("id","=",m.getId()));
                            if(mr==null){
                                m.setRead(0);
                                m.setFounderType(3);
                                MoodleApplication.db.save(m);
                            }else{
                                m.set_id(mr.get_id());
                                m.setFounderType(3);
                                MoodleApplication.db.saveOrUpdate(m);
                            }
                        }catch(DbException e){
                            e.printStackTrace();
                        }
                    }
                }
            }catch(Exception e){
            }
            if(isShowing){
                MyAlertMessage.dismissProgress();
                isShowing = false;
            }

            adapter.notifyDataSetChanged();
            // Ends the pull-to-refresh animation whether or not any data was received.
            xl_list.stop();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // getActivity() returns null once the fragment is detached, and the try keeps a late
            // failure from crashing; the text shown is the library's error message.
            try{
                Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
            }catch(Exception e){

            }
            if(isShowing){
                MyAlertMessage.dismissProgress();
                isShowing = false;
            }

            xl_list.stop();
        }
    };

    /**
     * Loads cached class notices newest first (orderBy with true is descending), matching the
     * sender column to moodleUserId when ROLE is "3" and to userId otherwise. An empty cache
     * starts one server fetch, whose callback redraws the list again.
     */
    public void getDataFromDb(){
        String useridfrom = "";
        if (MoodleApplication.ROLE.equals("3")) {
            useridfrom = MoodleApplication.moodleUserId;
        } else {
            useridfrom = MoodleApplication.userId;
        }
        try {
            mData = MoodleApplication.db.findAll(Selector.from(MessageResult.class)
                    .where("useridfrom", "=", useridfrom).and("foundertype","=",3)
                    .orderBy("timecreated", true));
            if(mData.size()==0){
                getDataFromSer();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the outer mData field; each item id is just its position.
     */
    class mAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Same as mData.size(); a size of zero shows an empty list.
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
            // Views are inflated once and their children cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.notification_item, null);
                holder = new ViewHolder();
                holder.iv_type_img = (ImageView) convertView.findViewById(R.id.iv_type_img);
                holder.tv_type_name = (TextView) convertView.findViewById(R.id.tv_type_name);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_from_teacher = (TextView) convertView.findViewById(R.id.tv_from_teacher);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageResult  messageResult = mData.get(position);
            if(messageResult != null){
                SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm");
                // timecreated holds seconds; multiplying by 1000 as a long gives the milliseconds
                // Date expects, and the pattern formats them in the device's time zone.
                Date date = new Date(messageResult.getTimecreated()*1000l);
                holder.iv_type_img.setBackgroundResource(R.drawable.ic_class);

                // Matches the literal two-character marker "#*" that separates a message's title
                // from its body.
                String regex = "\\#\\*";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(messageResult.getSmallmessage());
                // Without the marker, the subject is the title and the whole small message is the
                // body.
                holder.tv_type_name.setText(messageResult.getSubject());
                holder.tv_content.setText(messageResult.getSmallmessage());
                // Each match repeats the same split, so the result is that of one split: "a#*b#*c"
                // gives title "a" and body "b", and "c" is not shown.
                while(m.find()) {
                    // The limit -1 keeps an empty body: "Exam#*" gives "Exam" and "".
                    String[] strs = messageResult.getSmallmessage().split(regex, -1);
                    holder.tv_type_name.setText(strs[0]);
                    holder.tv_content.setText(strs[1]);
                }
                holder.tv_from_teacher.setText(messageResult.getUserfromfullname());
                holder.tv_date.setText(sdf.format(date));
            }

            return convertView;
        }
    }


    private class ViewHolder {
        private ImageView iv_type_img;
        private TextView tv_type_name;
        private TextView tv_content;
        private TextView tv_from_teacher;
        private TextView tv_date;
    }
}
