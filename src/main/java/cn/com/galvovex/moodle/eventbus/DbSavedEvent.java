/*
 * Carries a saved model object and a tag; the no-argument constructor leaves both null.
 */
package cn.com.galvovex.moodle.eventbus;

public class DbSavedEvent {
	/**
	 * 修改的model
	 */
	public Object obj;
	/**
	 * 标识
	 */
	public String tag;

	public DbSavedEvent() {
	}

	public DbSavedEvent(Object obj, String tag) {
		this.tag = tag;
		this.obj = obj;
	}
}
