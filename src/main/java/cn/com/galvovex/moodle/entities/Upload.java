/*
 * Wraps an upload response: a success flag plus a Urls payload.
 */
package cn.com.galvovex.moodle.entities;

public class Upload {

	private boolean result;
	/**
	 * May be null when the response carries no data.
	 */
	private Urls data;

	public boolean isResult() {
		return result;

	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public Urls getData() {
		return data;
	}

	public void setData(Urls data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "Upload [result=" + result + ", data=" + data + "]";
	}

}
