/*
 * Holds one site entry for table moodle_login: a display name, a URL, a version and the istotal
 * flag. _id, marked by a bare @Id, is the table key, while id is an ordinary column of its own. So
 * get_id and getId read different fields and may return different values.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "moodle_login")
public class Moodle {
    @Id
    private int _id;//表主键

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Column(column = "version")
    private String version;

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

    public String getMoodlename() {
        return moodlename;
    }

    public void setMoodlename(String moodlename) {
        this.moodlename = moodlename;
    }

    public String getMoodleurl() {
        return moodleurl;
    }

    public void setMoodleurl(String moodleurl) {
        this.moodleurl = moodleurl;
    }

    public int getIstotal() {
        return istotal;
    }

    public void setIstotal(int istotal) {
        this.istotal = istotal;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Column(column = "id")
    private int id;//model的id
    @Column(column = "moodlename")
    private String moodlename;//显示名称
    @Column(column = "moodleurl")
    private String moodleurl;//链接
    @Column(column = "istotal")
    private int istotal;//国际版还是中文版(istotal==1,香港版，istotal==0大陆版)
    private String error;//错误信息
}
