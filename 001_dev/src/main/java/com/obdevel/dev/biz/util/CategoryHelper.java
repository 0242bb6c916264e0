/*
 * Loads a category tree into static maps when the class is initialised, reading three
 * tab-separated resource files, and answers lookups on that tree. A category ID is up to 18
 * digits, read as six 3-digit segments. Its level is the position of its last non-zero segment,
 * and its parent is formed by zeroing that segment, so every walk up the tree is computed from the
 * ID text and then checked against categoryMap. Loading fills categoryMap with each line's fields,
 * the top-level list and name map with level-1 rows, parentCat2SubCatMap with every descendant
 * under each ancestor, and tplId2CatIdMap with categories grouped by resolved template.
 */
package com.obdevel.dev.biz.util;

import com.obdevel.dev.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the constructor is private, so callers use the class only through
 * static methods and the state loaded by the static block.
 */
public class CategoryHelper {
    
    /**
     * 类目帮助类
     */
    
    public static void main(String[] args) throws Exception {

        // A 17-digit ID, padded internally to 054 009 004 010 000 000, which is level 4.
        String catId = "54009004010000000";
        
        String name = CategoryHelper.getCategoryFullName(catId);
        
        System.out.println(name);
        
        
        String tplId = "0";
        List<String> catIdList = CategoryHelper.getCatIdListByTplId(tplId);
        System.out.println(catIdList);
        
        // Prints the category's own template, or, when that is "0", the value from
        // category_tpl.dat, or "1000" if neither applies.
        System.out.println(CategoryHelper.getTplIdByCatId("10004011000000000"));
        
    }
    
    
    /**
     * Column positions in each tab-split line of category.dat; the String[] stored in categoryMap
     * is indexed with these.
     */
    protected static class Cat {
        //类目ID
        public static final int ID = 0;
        //类目名
        public static final int NAME = 1;
        //层级（1-6）
        public static final int LEVEL = 2;
        //是否有子类目
        public static final int HAS_LEAF = 3;
        //指定模板ID
        public static final int TPL = 4;
    }

    
    /**
     * 私有构造方法
     * @throws Exception
     */
    private CategoryHelper() throws Exception {
    }
    
    
    /**
     * One encoding is used for all three data files.
     */
    private static String charSet = "UTF-8";
    //顶级类目ID
    private static List<String> topCatIdList = new ArrayList<String>();
    //顶级类目名称（key：类目ID，value：类目名称）
    private static Map<String, String> topCatNameMap = new Hashtable<String, String>();
    //父类目下的子类目ID
    private static Map<String, Set<String>> parentCat2SubCatMap = new Hashtable<String, Set<String>>();
    //所有类目信息
    private static Map<String, String[]> categoryMap = new Hashtable<String, String[]>();
    //模板下的类目列表
    private static Map<String, Set<String>> tplId2CatIdMap = new Hashtable<String, Set<String>>();
    //模板对应属性表字段
    private static Map<String, String> tplTableFieldsMap = new Hashtable<String, String>();
    //指定模板到类目的映射关系
    private static Map<String, String> category2TplIdMap = new Hashtable<String, String>();
    
    //类目数据文件
    private static final String CATEGORY_DATA_FILE = "category.dat";
    //模板字段对应属性表字段数据文件
    private static final String TPL_TABLE_FIELDS_DATA_FILE = "tpl_table_fields.dat";
    //模板到对应指定模板类目映射的数据文件
    private static final String CATEGORY_TPL_DATA_FILE = "category_tpl.dat";
    
    
    //类加载时执行的初始化代码
    static {
        
        //加载指定模板到类目映射配置到内存中（静态）；先于类目数据，模板"0"的类目才能按它归档
        try {
            loadCategoryTplData(CATEGORY_TPL_DATA_FILE);
        } catch (Exception e) {
            // Each loader has its own try block, so a missing or unreadable file is only printed
            // and the other files still load; the class then works with that file's maps left
            // empty.
            e.printStackTrace();
        }
        
        //加载类目配置到内存中（静态）
        try {
            loadCategoryData(CATEGORY_DATA_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        //加载模板属性表字段配置到内存中（静态）
        try {
            loadTplTableFieldsData(TPL_TABLE_FIELDS_DATA_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    //加载类目配置到内存中（静态）
    public static void loadCategoryData(String filename) throws Exception {
        
        //读取类目文件
        InputStream input = CategoryHelper.class.getResourceAsStream(filename);
        // getResourceAsStream with a bare file name resolves next to this class's package; a
        // missing resource yields null and the reader constructor throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, charSet));
        String line = null;
        while ((line = reader.readLine()) != null) {
            
            if (line == null || "".equals(line)) {
                continue;
            }
            String[] terms = line.split("\t");
            // String.split drops trailing empty fields, so a line whose template column is empty
            // has only four terms and is skipped here.
            if (terms.length < 5) {
                continue;
            }
            //类目ID
            String catId = terms[Cat.ID];
            // The row is stored before the parent walk below, and that walk only follows parents
            // already present in categoryMap. A parent row must therefore come earlier in the file
            // than its children, or those children are not recorded under it.
            categoryMap.put(catId, terms);

            //顶级类目
            String level = terms[Cat.LEVEL];
            if ("1".equals(level)) {
                // A duplicated level-1 row is added to this list twice, while the maps keep only
                // the last row.
                topCatIdList.add(catId);
                topCatNameMap.put(catId, terms[Cat.NAME]);
            }
            
            //追加当前类目作为当前类目的子类目ID列表中元素（其他作为子或下子类目时，当前类目作为父或上父类目）
            if (!"1".equals(level)) {
                appendSubCatToParentCat(catId);
            }
            
            //模板id映射类目ID
            String tplId = terms[Cat.TPL];
            appendCatIdToTplIdMap(tplId, catId);
        }
        reader.close();
        input.close();
    }
    
    //加载模板属性表字段配置到内存中（静态）
    public static void loadTplTableFieldsData(String filename) throws Exception {
        
        //读取模板属性表字段文件
        InputStream input = CategoryHelper.class.getResourceAsStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, charSet));
        String line = null;
        while ((line = reader.readLine()) != null) {
            
            if (line == null || "".equals(line)) {
                continue;
            }
            String[] terms = line.split("\t");
            if (terms.length < 2) {
                continue;
            }
            
            String tplId = terms[0];
            // Only the first two columns are read; a repeated template ID keeps the last line's
            // fields.
            tplTableFieldsMap.put(tplId, terms[1]);
        }
        reader.close();
        input.close();
    }
    
    //加载模板对应类目的数据
    public static void loadCategoryTplData(String filename) throws Exception {
        
        //读取类目模板映射文件
        InputStream input = CategoryHelper.class.getResourceAsStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, charSet));
        String line = null;
        while ((line = reader.readLine()) != null) {
            
            if (line == null || "".equals(line)) {
                continue;
            }
            String[] terms = line.split("\t");
            if (terms.length < 2) {
                continue;
            }
            
            String catId = terms[0];
            String tplId = terms[1];
            // A repeated category ID keeps the last mapping.
            category2TplIdMap.put(catId, tplId);
        }
        reader.close();
        input.close();
    }

    /**
     * 添加类目ID到它的父或上父类目的子或下子类目列表中
     * 例如：类目123的父类目为111，上父类目为110，则将类目123添加到类目111和类目110的子或下子类目列表中
     * @param subCatId
     */
    public static void appendSubCatToParentCat(String subCatId) {
        
        // The path lists the nearest parent first and goes up to the top level. Adding the ID to
        // every entry makes each ancestor's set hold all its descendants, not just its direct
        // children.
        List<String> parentIdPath = getAllParentCatIdPath(subCatId);
        
        for (String parentId : parentIdPath) {
            
            if (!parentCat2SubCatMap.containsKey(parentId)) {
                parentCat2SubCatMap.put(parentId, new HashSet<String>());
            }
            
            Set<String> subCatIdList = parentCat2SubCatMap.get(parentId);
            subCatIdList.add(subCatId);
        }
        
    }
    
    /**
     * Ensures a set exists for the ID and puts the ID itself in it, so getSubCatList for that ID
     * will then include the ID as well.
     */
    public static void appendSubCatId(String subCatId) {
        
        if (!parentCat2SubCatMap.containsKey(subCatId)) {
            parentCat2SubCatMap.put(subCatId, new HashSet<String>());
        }
        
        Set<String> subCatIdList = parentCat2SubCatMap.get(subCatId);
        subCatIdList.add(subCatId);
        
    }
    
    //添加类目ID到对应模板列表中
    public static void appendCatIdToTplIdMap(String tplId, String catId) {
        
        // Template "0" means the category has no template of its own. It is resolved through
        // category2TplIdMap, which must already be loaded, and falls back to "1000".
        if ("0".equals(tplId)) {
            tplId = category2TplIdMap.get(catId);
            if (tplId == null) {
                tplId = "1000";
            }
        }
        
        if (!tplId2CatIdMap.containsKey(tplId)) {
            tplId2CatIdMap.put(tplId, new HashSet<String>());
        }
        Set<String> catIdSet = tplId2CatIdMap.get(tplId);
        catIdSet.add(catId);
    }
    
    /********************************************************************************************/
    //拉开方法分界线
    /********************************************************************************************/
    
    /**
     * 获取模板对应属性表字段
     * @param tplId
     * @return
     */
    public static String getTplTableFields(String tplId) {
        // The raw value is null when the template ID has no line in the file; StringUtils.strVal
        // is applied before returning.
        String fields = StringUtils.strVal(tplTableFieldsMap.get(tplId));
        return fields;
    }
    
    /**
     * 获取模板ID列表
     * @return
     */
    public static List<String> getTplIdList() {
        Set<String> keySet = tplId2CatIdMap.keySet();
        String[] tplIdArr = new String[keySet.size()];
        keySet.toArray(tplIdArr);
        // This is a string sort, so "1000" comes before "2".
        Arrays.sort(tplIdArr);
        List<String> tplIdList = new ArrayList<String>();
        for (String tplId : tplIdArr) {
            tplIdList.add(tplId);
        }
        return tplIdList;
    }
    
    /**
     * 获取模板ID下的类目ID列表
     * @param tplId
     * @return
     */
    public static List<String> getCatIdListByTplId(String tplId) {
        List<String> catIdList = new ArrayList<String>();
        Set<String> catIdSet = tplId2CatIdMap.get(tplId);
        if (catIdSet != null && !catIdSet.isEmpty()) {
            // Returns a fresh list in hash-set order, which is empty for an unknown template.
            catIdList.addAll(catIdSet);
        }
        return catIdList;
    }
    
    /**
     * 根据指定的类目ID获取它的模板ID
     * @param catId
     * @return
     */
    public static String getTplIdByCatId(String catId) {
        String[] catInfo = categoryMap.get(catId);
        if (catInfo == null) {
            // An unknown category gives "0", while a known category whose template is "0" is
            // resolved to a mapped value or "1000", as during loading.
            return "0";
        }
        String tplId = catInfo[Cat.TPL];
        if (tplId == null) {
            tplId = "0";
        }
        
        if ("0".equals(tplId)) {
            tplId = category2TplIdMap.get(catId);
            if (tplId == null) {
                tplId = "1000";
            }
        }
        
        return tplId;
    }
    
    /**
     * 获取顶级类目ID列表
     * @return
     */
    public static List<String> getTopCatIdList() {
        
        // Returns the shared list itself, not a copy, so changes made by a caller are seen by
        // later calls.
        return topCatIdList;
    }
    
    public static String getTopCatIdBoundary(String catId) {
        String boundaryCatId = null;
        if (topCatNameMap.containsKey(catId)) {
            // Works only for IDs stored in topCatNameMap, and returns null for any other ID. For
            // "54000000000000000" it keeps "54", adds 1 and appends 15 zeros, giving
            // "55000000000000000", which as a number is above every ID under 54.
            String topCatStr = catId.substring(0, catId.length() - 15);
            boundaryCatId = (Integer.parseInt(topCatStr) + 1) + "000000000000000";
        }
        
        return boundaryCatId;
    }
    
    /**
     * 通过类目ID获取类目名称
     * @param catId
     * @return
     */
    public static String getCategoryName(String catId) {
        
            String[] catInfo = categoryMap.get(catId);
            if (catInfo == null) {
                // An unknown ID gives an empty name rather than null.
                return "";
            }
            String name = catInfo[Cat.NAME];
            if (name == null) {
                name = "";
            }
            
        return name;
    }
    
    /**
     * 通过类目ID获取类目全路径名称（默认使用带特殊字符的分隔符）
     * @param catId
     * @return
     */
    public static String getCategoryFullName(String catId) {
        return getCategoryFullName(catId, " → ");
    }
    
    /**
     * 通过类目ID获取类目全路径名称（自定义分隔符）
     * @param catId
     * @return
     */
    public static String getCategoryFullName(String catId, String separator) {
        String parentId = getParentCatId(catId);
        
        // An empty result means the ID is invalid or its direct parent is not loaded. A top-level
        // ID gets itself back as its parent, so it passes this check and yields just its own name.
        if ("".equals(parentId) || "000000000000000000".equals(parentId)) {
            return "";
        }
        //父类目ID列表
        List<String> catIdPath = new ArrayList<String>();
        catIdPath.add(catId);//包括当前类目
        String currentId = catId;
        // The walk stops at a top-level ID, whose parent equals itself, or at an ancestor that is
        // not loaded. In that second case the name starts below the missing level.
        while (!parentId.equals(currentId)) {
            catIdPath.add(parentId);
            currentId = parentId;
            parentId = getParentCatId(currentId);
            if ("".equals(parentId)) {
                break;
            }
        }
        //父类目名称列表
        List<String> fullNamePath = new ArrayList<String>();
        // IDs were collected from child to root, so they are read backwards to put the top-level
        // name first. For 54009004010000000 the order is 54…, 54009…, 54009004…, then the ID
        // itself.
        for (int i = catIdPath.size() - 1; i >= 0; i--) {
            String catName = getCategoryName(catIdPath.get(i));
            fullNamePath.add(catName);
        }
        String fullNameStr = StringUtils.join(separator, fullNamePath);
        return fullNameStr;
    }
    
    
    /**
     * 根据指定类目ID往上一直获取顶级类目ID
     * @param catId
     * @return
     */
    public static String getTopCatId(String catId) {
        String currentId = catId;
        String parentId = getParentCatId(catId);
        // When a parent is missing, currentId becomes "". getParentCatId("") pads to 18 zeros,
        // which is level 0, and returns "", so the loop ends and "" is returned.
        while (!parentId.equals(currentId)) {
            currentId = parentId;
            parentId = getParentCatId(currentId);
        }
        return currentId;
    }
    
    
    /**
     * 通过顶级类目ID获取所有子类目
     * @param topCatId
     * @return
     */
    public static List<String> getSubCatList(String topCatId) {
        if (parentCat2SubCatMap.containsKey(topCatId)) {
            Set<String> subCatSet = parentCat2SubCatMap.get(topCatId);
            return new ArrayList<String>(subCatSet);
        } else {
            return new ArrayList<String>();
        }
    }
    
    /**
     * 通过子类目ID获取它的所有父类目ID
     * @param subCatId
     * @return
     */
    public static List<String> getAllParentCatIdPath(String subCatId) {
        List<String> parentCatIdList = new ArrayList<String>();
        String parentId = getParentCatId(subCatId);
        // Unlike getCategoryFullName, the starting ID is not added, so a top-level ID gives an
        // empty list.
        if ("".equals(parentId) || "000000000000000000".equals(parentId)) {
            return parentCatIdList;
        }
        String currentId = subCatId;
        while (!parentId.equals(currentId)) {
            parentCatIdList.add(parentId);
            currentId = parentId;
            parentId = getParentCatId(currentId);
            if ("".equals(parentId)) {
                break;
            }
        }
        return parentCatIdList;
    }
    
    
    
    
    /**
     * 通过子类目ID获取它的父类目ID
     * 顶级类目返回自身，父类目不存在时返回空串
     * @param catId
     * @return
     */
    public static String getParentCatId(String catId) {

        //将非18位的类目ID进行补全进行计算（不修改传入的catId）
        String catIdStr = fillCatId(catId);
        
        int level = getCatIdLevel(catIdStr);
        
        //无效类目ID返回空串，顶级类目返回自身
        if (level == 0) {
            return "";
        }
        if (1 == level) {
            // A top-level ID is returned exactly as passed, without padding or trimming.
            return catId;
        }

        //取头字符串：level=6时，头取0~15；level=1时，获取头字符串为空
        String headStr = catIdStr.substring(0, (level - 1) * 3);
        //取尾字符串：level=2时，尾为15位字符"0"
        String tailStr = StringUtils.repeatStr("0", (6 - level) * 3 + 3);
        // Example at level 4 for 054009004010000000: the head is "054009004" and the tail is 9
        // zeros, giving "054009004000000000", which trims to "54009004000000000".
        String parentCatId = trimCatId(headStr + tailStr);//返回前去掉无用预留位
        
        if (!categoryMap.containsKey(parentCatId)) {
            return "";
        }
        
        return parentCatId;
    }
    
    /**
     * 获取类目ID的层级（1-6，全为0时返回0）
     * @param catId
     * @return
     */
    public static int getCatIdLevel(String catId) {
        //将非18位的类目ID进行补全进行计算（不修改传入的catId）
        String catIdStr = fillCatId(catId);
        
        //尾字符串起始位置，level=6,start=15;level=3,start=6
        int level = 0;
        
        // The loop scans segments from the last to the first and stops at the first non-zero one.
        // For 054009004010000000, segments 6 and 5 are "000" and segment 4 is "010", so the level
        // is 4. If every segment is zero, the loop runs out with level 0.
        for (level = 6; level >= 1; level--) {
            //尾字符串n开始位置 = 18 - (预留位) - (起始字符后面有值位)
            int startIndex = 18 - (6 - level) * 3 - 3;
            String tailStr = catIdStr.substring(startIndex, startIndex + 3);
            if (!"000".equals(tailStr)) {
                break;
            }
        }
        
        return level;
        
    }
    
    /**
     * 去掉类目ID前无用的0（为了便于匹配）
     * @param catId
     * @return
     */
    public static String trimCatId(String catId) {
        
        int length = catId.length();
        
        // "054009" becomes "54009"; a string made only of zeros is returned unchanged.
        for (int i = 0; i < length; i++) {
            String subStr = catId.substring(i, i + 1);
            if (!"0".equals(subStr)) {
                String trimStr = catId.substring(i, length);
                return trimStr;
            }
        }
        
        return catId;
    }
    
    /**
     * 将非18位的类目ID进行补全进行计算
     * @param catId
     * @return
     */
    public static String fillCatId(String catId) {
        
        String catIdStr;
        
        int length = catId.length();
        // "123" becomes 15 zeros followed by "123"; IDs longer than 18 characters keep their first
        // 18.
        if (length < 18) {
            catIdStr = StringUtils.repeatStr("0", 18 - length) + catId;
        } else if (length > 18) {
            catIdStr = catId.substring(0, 18);
        } else {
            catIdStr = catId;
        }
        
        return catIdStr;
    }

}
