/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package cn.com.galvovex.moodle.beans;

public class CourseInfo {
}
