/*
 * Checks the category, template and area lookups against fixed ids and names.
 */
package com.obdevel.dev.biz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CategoryHelperTest {

    @Test
    public void subCategoriesAndNamesComeFromCategoryDat() {
        // Every descendant is listed, not just direct children: the grandchild 1001001000000000 is
        // included. Sorting makes the check independent of the returned order.
        List<String> subs = CategoryHelper.getSubCatList("1000000000000000");
        Collections.sort(subs);
        assertEquals(Arrays.asList("1001000000000000", "1001001000000000", "1002000000000000"), subs);
        assertEquals("小说/中国小说/武侠小说", CategoryHelper.getCategoryFullName("1001001000000000", "/"));
        assertEquals("1000000000000000", CategoryHelper.getTopCatId("1001001000000000"));
        // A category with no children gives an empty list, not null.
        assertEquals(0, CategoryHelper.getSubCatList("1002000000000000").size());
    }

    @Test
    public void templateZeroCategoryIsFiledUnderItsMappedTemplate() {
        // Category 8001000000000000 is linked to template 1001 in both directions.
        assertEquals("1001", CategoryHelper.getTplIdByCatId("8001000000000000"));
        assertTrue(CategoryHelper.getCatIdListByTplId("1001").contains("8001000000000000"));
    }

    @Test
    public void areaIdsGiveProvinceAndCountyNames() {
        assertEquals("广东广州", ProvinceCounty.getProvinceCountyName("44010000"));
        // An empty area id gives an empty name rather than an error.
        assertEquals("", ProvinceCounty.getProvinceCountyName(""));
    }
}
