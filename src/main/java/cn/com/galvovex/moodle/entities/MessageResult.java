/*
 * Represents one row of the message table. Rows are parsed from the server's message list or built
 * locally through the setters for messages and notices the user sent. The local _id is generated
 * on insert, while id keeps the server's number. Ordering looks only at the sender, so a sorted
 * list groups messages by useridfrom and ignores time.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 消息（core_message_get_messages的一项），也保存自己发出的消息和通知。表名message（有直接写的sql）。
 * _id是本地主键，id是服务器的消息id；foundertype: 0私信，1教学活动，2作业提醒，3班级事务。
 * 按发送人比较，TreeSet里同一发送人只留一条。
 */
@Table(name = "message")
public class MessageResult implements Comparable<MessageResult> {

	@Id(column = "_id")
	private int _id;//表主键

	@Column(column = "id")
	private int id;//服务器消息id
	@Column(column = "useridfrom")
	private int useridfrom;
	@Column(column = "useridto")
	private int useridto;
	@Column(column = "subject")
	private String subject;
	@Column(column = "smallmessage")
	private String smallmessage;
	/**
	 * Seconds; a locally built message needs System.currentTimeMillis() divided by 1000 to match
	 * server rows.
	 */
	@Column(column = "timecreated")
	private long timecreated;//秒
	@Column(column = "userfromfullname")
	private String userfromfullname;
	@Column(column = "usertofullname")
	private String usertofullname;
	@Column(column = "read")
	private int read;//1已读
	/**
	 * Written only through setFounderType. No getter exists, so reading it back needs a query on
	 * the foundertype column.
	 */
	@Column(column = "foundertype")
	private int foundertype;//消息类型

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUseridfrom() {
		return useridfrom;
	}

	public void setUseridfrom(int useridfrom) {
		this.useridfrom = useridfrom;
	}

	public int getUseridto() {
		return useridto;
	}

	public void setUseridto(int useridto) {
		this.useridto = useridto;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSmallmessage() {
		return smallmessage;
	}

	public void setSmallmessage(String smallmessage) {
		this.smallmessage = smallmessage;
	}

	public long getTimecreated() {
		return timecreated;
	}

	public void setTimecreated(long timecreated) {
		this.timecreated = timecreated;
	}

	public String getUserfromfullname() {
		return userfromfullname;
	}

	public void setUserfromfullname(String userfromfullname) {
		this.userfromfullname = userfromfullname;
	}

	public String getUsertofullname() {
		return usertofullname;
	}

	public void setUsertofullname(String usertofullname) {
		this.usertofullname = usertofullname;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public void setFounderType(int foundertype) {
		this.foundertype = foundertype;
	}

	@Override
	public int compareTo(MessageResult another) {
		// Two messages from user 5, created at 100 and at 200, compare as 0. TreeSet.add of the
		// later one returns false and the first one stays. Integer.compare avoids the overflow
		// that subtracting the ids could cause.
		return Integer.compare(useridfrom, another.useridfrom);
	}
}
