/*
 * Shows courses as rows with an image, the full name and a count of learners. getView uses the
 * stored image URL when there is one; otherwise it calls getCourseImageUrl, which requests the URL
 * from the server. That method shows the image from the returned URL and writes the URL back to
 * the matching Course row in MoodleApplication.db, so later binds can take the direct path. With
 * the one-argument constructor the course list stays null and getCount returns zero.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.utils.BitmapHelp;
import cn.com.galvovex.moodle.utils.Constant;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportTeacherAdapter extends BaseAdapter {

	Context context;
	List<String> list;


    private BitmapDisplayConfig config;
    private DisplayImageOptions options;

    private List<Course> courselList;// 课程数据
    private BitmapUtils bitmapUtils;

    public SupportTeacherAdapter(Context context) {
        this.context = context;
    }

    public SupportTeacherAdapter(Context context, List<Course> courselList) {
        this.context = context;
        this.courselList = courselList;
        if (bitmapUtils == null) {
            bitmapUtils = BitmapHelp
                    .getBitmapUtils(context.getApplicationContext());
        }
        // Limits decoded bitmaps to the screen size and uses RGB_565.
        config = new BitmapDisplayConfig();
        config.setBitmapConfig(Bitmap.Config.RGB_565);
        config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(context));
        // Shared by both display paths: the direct URL in getView and the URL fetched in
        // getCourseImageUrl.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return courselList != null ? courselList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return courselList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.sort_item_support_teacher2, null);
            h.img = (ImageView) convertView
                    .findViewById(R.id.support_item_img);
            h.courseName = (TextView) convertView
                    .findViewById(R.id.support_item_courseName);
            h.student = (TextView) convertView
                    .findViewById(R.id.support_item_student);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        if(courselList!=null&&courselList.size()>0){
            h.img.setImageResource(R.drawable.cbkj);
            h.courseName.setText(courselList.get(position).getFullName());
            // The count from getNum is concatenated between two fixed text fragments.
            h.student.setText("\u5df2\u6709" + courselList.get(position).getNum() + "\u4eba\u5728\u5b66\u4e60");
        }
        h.student.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

            }
        });

        // The URL and id are read again on every bind, because a recycled row may still show
        // another course's image.
        String imageUrl = courselList.get(position).getImageurl();
        final Integer courseId = courselList.get(position).getCourseId();
        // A null or empty URL starts a network request; otherwise ImageLoader shows the image with
        // the shared options.
        if(TextUtils.isEmpty( imageUrl )){
            getCourseImageUrl( courseId.toString() , h.img );
        }else{
            ImageLoader.getInstance().displayImage( imageUrl , h.img,options);
        }

        return convertView;
    }

    /**
     * 获取课程图片的链接
     * @param id
     */
    private void getCourseImageUrl( final String id , final ImageView imageView ){
        HttpUtils http = new HttpUtils();
        // For course id 12 this is BASEURL + "/course/image/12/" + Constant.ID.
        String baseUrl = Constant.BASEURL+"/course/image/"+id+"/"+Constant.ID;
        // The request is asynchronous, so the callback runs after getView has returned, and it
        // writes into the ImageView that was passed in.
        http.send( HttpRequest.HttpMethod.GET, baseUrl, new RequestCallBack<String>() {
            @Override
            public void onSuccess( ResponseInfo<String> responseInfo ) {
                try {
                    JSONObject jsonObject = new JSONObject( responseInfo.result );
                    // The response is read as a JSON object keyed by the course id itself; a
                    // missing key throws JSONException, which is caught below and only printed.
                    final String url = jsonObject.getString( id );
                    try {
                        // Only values starting with http are shown and saved; any other value
                        // leaves the row with the drawable set in getView.
                        if( url.startsWith( "http" )){
                            //如果获取到的是正确的link
                            ImageLoader.getInstance().displayImage( url , imageView ,options);
                            // Finds the Course row by course_id and stores the URL there, so later
                            // binds read a non-empty image URL and skip the request.
                            Course course = MoodleApplication.db.findFirst( Selector.from( Course.class ).where( "course_id", "=", id ) );
                            course.setImageurl( url );
                            MoodleApplication.db.update( course );
                        }
                    } catch( DbException e ) {
                        e.printStackTrace();
                    }
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure( HttpException error, String msg ) {
                // Failures are only logged, and the row keeps its placeholder image.
                Log.i("imageurl-error", error.toString() +"---"+ msg );
            }
        } );
    }

    class ViewHolder {

		TextView courseName, student;
		ImageView img;
	}

}
