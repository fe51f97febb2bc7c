/*
 * Maps one event to table calendar_result. _id has a getter and a setter, while id, name and both
 * times have getters only.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 日程（Calendar.events的一项）。_id是本地主键，id是服务器的事件id，timestart和timeduration是秒。
 */
@Table(name = "calendar_result")
public class CalendarResult {

	@Id(column = "_id")
	private int _id;//表主键

	@Column(column = "id")
	private int id;//事件id
	@Column(column = "name")
	private String name;//事件名
	@Column(column = "timestart")
	private long timestart;//开始时间
	/**
	 * Since both values are seconds, the end is timestart + timeduration, e.g. 1,700,000,000 +
	 * 3,600 = 1,700,003,600 for a one-hour event.
	 */
	@Column(column = "timeduration")
	private long timeduration;//持续时间

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getTimestart() {
		return timestart;
	}

	public long getTimeduration() {
		return timeduration;
	}
}
