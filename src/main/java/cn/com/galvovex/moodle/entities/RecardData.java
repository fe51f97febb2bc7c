/*
 * Serializable value holder for six fields: text, view count, blog, last access, reply count and
 * grade. Apart from numreplies, every field is a String, and the constructors and setters store
 * values without any checks.
 */
package cn.com.galvovex.moodle.entities;

import java.io.Serializable;

public class RecardData implements Serializable {
	private String text;
	private String numviews;
	private String blog;
	private String lastaccess;
	/**
	 * The only boxed Integer, so it may be null, and unboxing it into an int would then throw.
	 */
	private Integer numreplies;
	private String grade;
	
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getNumviews() {
		return numviews;
	}
	public void setNumviews(String numviews) {
		this.numviews = numviews;
	}
	public String getBlog() {
		return blog;
	}
	public void setBlog(String blog) {
		this.blog = blog;
	}
	public String getLastaccess() {
		return lastaccess;
	}
	public void setLastaccess(String lastaccess) {
		this.lastaccess = lastaccess;
	}
	public Integer getNumreplies() {
		return numreplies;
	}
	public void setNumreplies(Integer numreplies) {
		this.numreplies = numreplies;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	
	/**
	 * Assigns each argument to the field of the same name. Nulls are accepted for every field.
	 */
	public RecardData(String text, String numviews, String blog,
			String lastaccess, Integer numreplies, String grade) {
		super();
		this.text = text;
		this.numviews = numviews;
		this.blog = blog;
		this.lastaccess = lastaccess;
		this.numreplies = numreplies;
		this.grade = grade;
	}
	/**
	 * Leaves every field null until the setters fill it.
	 */
	public RecardData() {
		super();
	}
	@Override
	public String toString() {
		// Lists all six fields in declaration order, so a null field prints as "null".
		return "RecardData [text=" + text + ", numviews=" + numviews
				+ ", blog=" + blog + ", lastaccess=" + lastaccess
				+ ", numreplies=" + numreplies + ", grade=" + grade + "]";
	}
	
	
	
	
}
