package cn.com.galvovex.moodle.entities;

/**
 * Upload.data的类型，没有用到任何成员。
 */
public class Urls {

}
