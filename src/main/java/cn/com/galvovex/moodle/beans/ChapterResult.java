/*
 * Mirrors a nested course outline in public fields with no logic: a list of items, each item with
 * modules, and each module with file-like contents.
 */
package cn.com.galvovex.moodle.beans;

import java.util.List;

public class ChapterResult {
    /**
     * Placing HEAD before a bare JSON array and END after it gives {"items":[...]}, an object
     * whose single key matches the items field below.
     */
    public static final String HEAD = "{\"items\":";
    public static final String END = "}";

    public List<ChapterItem> items;

    /**
     * ChapterItem, Module and Content are non-static inner classes, so by the language rules each
     * instance belongs to an instance of its enclosing class.
     */
    public class ChapterItem {
        public int id;
        public String name;
        public int visible;
        public String summary;
        public int summaryformat;
        public List<Module> modules;

        public class Module {
            public int id;
            public String url;
            public String name;
            public int instance;
            public String modplural;
            public String modname;
            public String modicon;
            public int indent;
            public int visible;

            public List<Content> contents;

            public class Content {
                public String type;
                public String filename;
                public String filepath;
                public int filesize;
                public String fileurl;
                public int timecreated;
                public int timemodified;
                public int sortorder;
                public int userid;
                public String author;
                public String license;
            }
        }
    }
}
