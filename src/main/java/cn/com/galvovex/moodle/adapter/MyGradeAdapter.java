/*
 * Lists a user's overall grade for each course, one row per AllGrade entry with the course name
 * and grade. Each row's detail view opens GradeActivity for that row's course and user. Data comes
 * only from the list passed to the constructor; the one-argument constructor leaves it empty, so
 * no rows are shown.
 */
package cn.com.galvovex.moodle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvovex.moodle.GradeActivity;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.AllGrade;

import java.util.ArrayList;
import java.util.List;

public class MyGradeAdapter extends BaseAdapter {

    private Context context;
    private List<AllGrade> list = new ArrayList<AllGrade>();

    public MyGradeAdapter(Context context) {
        this.context = context;
    }

    public MyGradeAdapter(Context context, List<AllGrade> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder();
            // Inflated only for a new row; the holder keeps the three text views so recycled rows
            // skip the lookups.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.grade_sort_list, null);
            h.courseName = (TextView) convertView.findViewById(R.id.courseName);
            h.grade = (TextView) convertView.findViewById(R.id.grade);
            h.detail = (TextView) convertView.findViewById(R.id.mingxi);

            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        h.courseName.setText(list.get(position).getCourseName());
        // A null overall grade shows a dash after the label instead of the word that concatenating
        // null would produce.
        if (list.get(position).getAllGrade() == null) {
            h.grade.setText("\u6210\u7ee9 : -");
        } else {
            h.grade.setText("\u6210\u7ee9 : " + list.get(position).getAllGrade());
        }
        // A new listener is set on every bind and captures this call's final position, so a
        // recycled row opens the grade screen for the course it now shows.
        h.detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GradeActivity.class);
                intent.putExtra("courseId", list.get(position).getCourseId());
                // The user id is cast to int, so GradeActivity receives it as an int extra.
                intent.putExtra("userid", (int) list.get(position).getUserId());
                ((Activity) context).startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView courseName, grade, detail;
    }

}
