/*
 * Adds nothing to UserResult and inherits every field and method from it unchanged.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.UserResult;

public class MemberResult extends UserResult {

}
