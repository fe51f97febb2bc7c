/*
 * Pairs an image string with a list of Material resources, both in public fields.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.Material;

import java.util.List;

public class MaterialResult {
    public String image;
    public List<Material> resource;
}
