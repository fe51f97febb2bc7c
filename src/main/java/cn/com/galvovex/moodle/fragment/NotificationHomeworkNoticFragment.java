/*
 * Lists homework reminders (founder type 2) the same way: cached rows from the local xUtils
 * database first, the Moodle web service when the cache is empty or on pull-down. onStart attaches
 * the adapter, the refresh listener and the long-press delete handler, then loads the cache. The
 * server query, the delete request, the cache lookup and the local delete all pick the sender by
 * ROLE, moodleUserId when it is "3" and userId otherwise, so they address one sender's rows.
 * Server replies are upserted locally with founder type 2, which getDataFromDb filters on, and
 * delPosition and isShowing carry state from each request to its callback.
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

public class NotificationHomeworkNoticFragment extends Fragment {
    /**
     * Set in onCreateView, which has to run before onStart uses it.
     */
    private XCustomListView xl_list;
    private Gson gson = new Gson();
    /**
     * Shown rows. The adapter reads this field each time, so a new list assigned here appears
     * after the next notifyDataSetChanged.
     */
    private List<MessageResult> mData = new ArrayList<MessageResult>();

    /**
     * Guards the progress dialog so overlapping refreshes show it once and dismiss it once.
     */
    private boolean isShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_item_one_fragment, null);
        xl_list = (XCustomListView) view.findViewById(R.id.xl_list);
        return view;
    }

    private mAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        Log.i("NotificationItemOneFragment", "onStart");
        // The adapter is created before initData because getDataFromDb ends with
        // adapter.notifyDataSetChanged.
        adapter  =new mAdapter();
        xl_list.setAdapter(adapter);
        xl_list.setPullRefreshEnable(true);
        // Only pull-down refresh is offered; no further page is ever requested.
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
        // List positions here are one ahead of mData indexes, so position 1 deletes mData.get(0).
        xl_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog(getActivity()).builder().setMsg("注意").setMsg("确定删除该消息?").setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored for messageDelResult, which must index the same row when the
                        // reply arrives later; it relies on mData not being replaced in between.
                        delPosition = position;
                        // The message is identified to the server by its timecreated seconds, sent
                        // as a string.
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
        initData();
    }


    /**
     * Row position pending deletion, offset by one from mData like the long-press position.
     */
    private int delPosition;
    /**
     * Posts the delete only; the local row is removed in messageDelResult.onSuccess.
     */
    public void messageDelete(String time) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        if("3".equals(MoodleApplication.ROLE)){
            params.addBodyParameter("id",MoodleApplication.moodleUserId);
        }else{
            params.addBodyParameter("id",MoodleApplication.userId);
        }
        params.addBodyParameter("time", time);
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.CORE_MESSAGE_DEL);
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageDelResult);
    }
    RequestCallBack<String> messageDelResult  = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // Any successful HTTP reply removes the row from the database and then from mData; the
            // time is read before remove because it comes from that row.
            try{
                MoodleApplication.db.delete(MessageResult.class,WhereBuilder.b("useridfrom","=","3".equals(MoodleApplication.ROLE)?MoodleApplication.moodleUserId:MoodleApplication.userId).and("timecreated","=",mData.get(delPosition - 1).getTimecreated()));
                mData.remove(delPosition - 1);
                adapter.notifyDataSetChanged();
            }catch(DbException e){
                e.printStackTrace();
            }
        }

        // A network failure leaves the list and the cache unchanged, and the user is not told.
        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };
    private void initData(){
        getDataFromDb();
    }


    /**
     * Fetches up to 1000 homework reminders newest first in one request for the role-chosen
     * sender; messageInfoResult handles the reply.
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
        if("3".equals(MoodleApplication.ROLE)){
            params.addBodyParameter("useridfrom", MoodleApplication.moodleUserId);
        }else{
            params.addBodyParameter("useridfrom", MoodleApplication.userId);
        }
        params.addBodyParameter("useridto", "0");
        params.addBodyParameter("read", "0");
        params.addBodyParameter("newestfirst", "1");
        params.addBodyParameter("limitfrom", "0");
        params.addBodyParameter("limitnum", "1000");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());
        params.addBodyParameter("founder_type", "2");
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageInfoResult);
    }
    RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("bbb",responseInfo.result);
            try{
                MessageList messageList = gson.fromJson(responseInfo.result,MessageList.class);
                // An empty, message-less or unparsable reply keeps the current mData; the outer
                // catch swallows the error so the dialog and refresh state are still reset after
                // it.
                if(messageList!=null&&messageList.getMessages()!=null&&messageList.getMessages().size()>0){
                    mData = messageList.getMessages();
                    for(MessageResult m:messageList.getMessages()){
                        try{
                            // Looks up the cached copy by server id. A new message is saved
                            // unread, while a known one reuses the cached _id so saveOrUpdate
                            // rewrites that row rather than inserting a duplicate, with read taken
                            // from the parsed reply.
                            MessageResult mr = MoodleApplication.db.findFirst(Selector.from(MessageResult.class).where("id","=",m.getId()));
                            if(mr==null){
                                m.setFounderType(2);
                                m.setRead(0);
                                MoodleApplication.db.save(m);
                            }else{
                                m.set_id(mr.get_id());
                                m.setFounderType(2);
                                MoodleApplication.db.saveOrUpdate(m);
                            }
                        }catch(DbException e){
                            e.printStackTrace();
                        }
                    }
                }
            }catch(Exception e){

            }
            adapter.notifyDataSetChanged();
            if(isShowing){
                MyAlertMessage.dismissProgress();
                isShowing = false;
            }
            // Stops the refresh animation on every success path, whatever the reply held.
            xl_list.stop();
        }
        @Override
        public void onFailure(HttpException error, String msg) {
            try{
                // getActivity() is null after the fragment detaches; the try keeps a late failure
                // from crashing.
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
     * Reads cached homework reminders for the role-chosen sender, newest first (true means
     * descending). With none cached it starts a server fetch, whose callback redraws the list
     * again.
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
                    .where("useridfrom", "=", useridfrom).and("foundertype","=",2)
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
            // Same as mData.size(); zero gives an empty list.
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
            // Rows are inflated once and their child views cached in a ViewHolder tag for reuse.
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
                // Date needs.
                Date date = new Date(messageResult.getTimecreated()*1000l);
                holder.iv_type_img.setBackgroundResource(R.drawable.ic_hw);
                // The title is the small message; the body lists the reminded recipients under a
                // fixed label line.
                holder.tv_type_name.setText(messageResult.getSmallmessage());
                String str = messageResult.getUsertofullname();
                // Drops one trailing comma from the recipient list, so "A,B," becomes "A,B"; a
                // list without one is shown unchanged.
                if(str.endsWith(",")){
                str = str.substring(0,str.length()-1);}
                holder.tv_content.setText("提醒人员：\n"+str);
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
