/*
 * Groups a list of reply posts with one description, each reached through a getter and a setter.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.ReplyDescription;
import cn.com.galvovex.moodle.entities.ReplyPosts;

import java.util.List;

public class ReplyList {
    /**
     * Both fields are package-private, so code in the same package can also set them directly.
     */
    List<ReplyPosts> posts;
    ReplyDescription description;

    public List<ReplyPosts> getPosts() {
        return posts;
    }

    public void setPosts(List<ReplyPosts> posts) {
        this.posts = posts;
    }

    public ReplyDescription getDescription() {
        return description;
    }

    public void setDescription(ReplyDescription description) {
        this.description = description;
    }

}
