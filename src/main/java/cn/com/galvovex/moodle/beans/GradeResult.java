/*
 * Holds a grade report in public fields: a list of per-course Data entries plus a list of warnings
 * of unspecified type.
 */
package cn.com.galvovex.moodle.beans;

import java.util.List;

public class GradeResult {

    public List<Data> data;
    public List<?> warnings;

    /**
     * Data carries one course's final grade and its table rows. Finalgrade and Tabledata declare
     * the same seven String fields, so numeric-looking values such as percentage and range arrive
     * as text.
     */
    public static class Data {
        public int courseid;
        public String cousename;
        public String progress;
        public Finalgrade finalgrade;
        public int maxdepth;
        public List<Tabledata> tabledata;
        public int userid;
        public String userfullname;

        public static class Finalgrade {
            public String grade;
            public String percentage;
            public String feedback;
            public String range;
            public String grademin;
            public String grademax;
            public String modname;
        }

        public static class Tabledata {
            public String grade;
            public String percentage;
            public String feedback;
            public String range;
            public String grademin;
            public String grademax;
            public String modname;
        }
    }

}
