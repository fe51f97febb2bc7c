/*
 * Shows a course's materials in a grid, using rows cached in the local database for the intent's
 * course id and downloading from the server only when none are cached. Each downloaded material
 * not yet stored for the course is saved with its server id moved to materialId, and then the full
 * downloaded list is shown.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.adapter.MaterialAdapter;
import cn.com.galvovex.moodle.beans.MaterialResult;
import cn.com.galvovex.moodle.entities.Material;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class CourseListActivity extends Activity implements View.OnClickListener{
	private GridView gv;
	/**
	 * One static Gson instance is shared by every instance of this activity.
	 */
	private static Gson gson = new Gson();
	private List<Material> materialList;
	private int courseId;
	private RelativeLayout mater_return;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_list);
		// 初始化界面
		initView();
	}
  
	private void initView() {
		gv = (GridView) findViewById(R.id.gv);
		mater_return = (RelativeLayout) findViewById(R.id.material_return);
		 // A missing extra gives course id 0.
		 courseId= this.getIntent().getIntExtra("courseId", 0);
		
		try {
			List<Material> mater = MoodleApplication.db.findAll(Selector.from(Material.class)
					.where("courseid", "=", courseId));
			System.out.println(mater+"mater");
			// A single cached row is enough to skip the download.
			if (mater!=null&&mater.size()>=1) {
				MaterialAdapter adapter = new MaterialAdapter(CourseListActivity.this, mater);
				gv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}else{//去网络下载数据
				getNumberList();
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		mater_return.setOnClickListener(this);
	}
	
	private void getNumberList() {
		HttpUtils http = new HttpUtils();
		// E.g. course id 7 requests BASEURL + "course/resource/7".
		String NumberCourse_URL = cn.com.galvovex.moodle.utils.Constant.BASEURL+"course/resource/"+courseId;
		http.send(HttpRequest.HttpMethod.GET, NumberCourse_URL, courseNumberResult);
	}

	// xUtils 回调
	RequestCallBack<String> courseNumberResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			System.out.println(responseInfo.result + "responseInfo.result");

			try {
				// Any failure here, including a null result or null resource list, is caught and
				// printed, and the grid is left unchanged.
				MaterialResult data = gson.fromJson(responseInfo.result, MaterialResult.class);
				materialList = data.resource;
				// 把materialList 保存到数据库
				System.out.println(materialList+"list1");
				for (Material m : materialList) {
					 // Matches on course id and server id, so repeated downloads do not store the
					 // same material twice.
					 List<Material> mater = MoodleApplication.db.findAll(Selector.from(Material.class)
								.where("courseid", "=", courseId).and("materialid", "=", m.getId()));
					 System.out.println(mater+"mater");
					if (mater==null||mater.size()<1) {
						m.setMaterialId(m.getId());
						// The server id is kept in materialId and the id field is cleared before
						// save, so the local key is separate from the server id.
						m.setId(null);
						m.setCourseId(courseId);
						MoodleApplication.db.save(m);
					}
				 
					
				}
				Log.d("aaa", "aaaa");
						// The adapter gets every downloaded item, including those already stored,
						// in server order.
						MaterialAdapter adapter = new MaterialAdapter(CourseListActivity.this, materialList);
						gv.setAdapter(adapter);
						adapter.notifyDataSetChanged();
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {


		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.material_return:
			finish();

			break;

		default:
			break;
		}
	}
	
}
