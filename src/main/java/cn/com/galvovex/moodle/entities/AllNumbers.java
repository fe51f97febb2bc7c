/*
 * Wraps a list of MerNumber; getList and setList read and write the field userlist, whose name
 * differs from the accessors.
 */
package cn.com.galvovex.moodle.entities;

import java.util.List;

public class AllNumbers {
	private List<MerNumber> userlist;

	public List<MerNumber> getList() {
		return userlist;
	}

	public void setList(List<MerNumber> list) {
		this.userlist = list;
	}

	public AllNumbers(List<MerNumber> list) {
		super();
		this.userlist = list;
	}

	@Override
	public String toString() {
		return "AllNumbers [list=" + userlist + "]";
	}

}
