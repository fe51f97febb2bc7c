/*
 * Describes one row of the offline_file table as mapped by xUtils DbUtils: each annotated public
 * field is stored in the column named by the matching constant, and the course and chapter links
 * are kept as foreign-key columns. A selected flag with its own accessors sits beside the mapped
 * fields.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "offline_file")
public class OfflineFile {

	/**
	 * Column names are kept as constants so query code can refer to the same names the annotations
	 * below use.
	 */
	public static final String ID_FIELD_NAME = "_id";
	public static final String FILE_ID_FIELD_NAME = "file_id";
	public static final String FILE_HASH_FIELD_NAME = "file_hash";
	public static final String FILE_NAME_FIELD_NAME = "file_name";
	public static final String FILE_ICON_FIELD_NAME = "type_icon";
	public static final String LOCAL_PATH_FIELD_NAME = "local_path";
	public static final String FILE_LENGTH_FIELD_NAME = "file_length";
    public static final String DOWNLOAD_PATH_FIELD_NAME = "download_path";
    public static final String CREATE_TIME_FIELD_NAME = "create_time";
    public static final String UPDATE_TIME_FIELD_NAME = "update_time";
    public static final String IS_DELETE = "is_delete";
	
    @Id(column=ID_FIELD_NAME)
	public int id;
    
    @Column(column=FILE_ID_FIELD_NAME)
    public int fileId;
    
    @Column(column=FILE_HASH_FIELD_NAME)
    public String fileHash;
    
    @Column(column=FILE_NAME_FIELD_NAME)
    public String fileName;
    
    @Column(column=FILE_LENGTH_FIELD_NAME)
	public int fileLength;
    
    @Column(column=LOCAL_PATH_FIELD_NAME)
	public String localPath;

    @Column(column=DOWNLOAD_PATH_FIELD_NAME)
    public String downloadPath;

    @Column(column = FILE_ICON_FIELD_NAME)
	public String typeIconUrl;
    
    /**
     * Stored in this table's course_id column and matched against the course_id column of the
     * Course table.
     */
    @Foreign(column = "course_id", foreign = "course_id")
    public Course course;
    
    /**
     * Same scheme as course: the chapter_id column here points at chapter_id in the Chapter table.
     */
    @Foreign(column = "chapter_id", foreign = "chapter_id")
    public Chapter chapter;
    
    @Column(column = CREATE_TIME_FIELD_NAME)
    public int createTime;
    
    @Column(column = UPDATE_TIME_FIELD_NAME)
    public int updateTime;
    
    @Column(column = IS_DELETE)
    public int isDelete;
    
    /**
     * Selection state with no column constant or annotation of its own; it is read and written
     * only through the two accessors below.
     */
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
