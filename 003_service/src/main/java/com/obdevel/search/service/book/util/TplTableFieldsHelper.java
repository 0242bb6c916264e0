/*
 * Builds a data file that maps each template id to the comma-joined column names of its
 * "tpl<id>_1" table, read with DESCRIBE over a shop database connection, and writes every line in
 * one UTF-8 write at the end.
 */
package com.obdevel.search.service.book.util;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板字段映射表 生成器
 */
public class TplTableFieldsHelper {
	
	/**
	 * 将每个模板表的字段列表写入 tpl_table_fields.dat
	 * 
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		
		String dataFile = "D:/svn/search/src/trunk/kongse5/conf/tpl_table_fields.dat";
		String mysqlDBConfig = "D:/svn/search/src/trunk/kongse5/conf/mysql_db_config.conf";
		
		DBOperator dbo = DbUtils.getShopDbo(mysqlDBConfig);
		
		StringBuilder contentsBuffer = new StringBuilder();
		
		List<String> tplIdList = CategoryHelper.getTplIdList();
		for(String tplId : tplIdList) {
			// Template id "0" gets no line and no query.
			if("0".equals(tplId)) {
				continue;
			}
			// For example, id "12" gives table "tpl12_1".
			String tableName = "tpl" + tplId + "_1";
			System.out.println(tableName);
			
			String querySql = "describe " + tableName;
			ResultSet rs = dbo.executeQuery(querySql);
			List<String> fieldList = new ArrayList<String>();
			while(rs.next()) {
				// The first DESCRIBE column holds the column name.
				String fieldName = rs.getObject(1).toString();
				fieldList.add(fieldName);
			}
			String fields = StringUtils.join(",", fieldList);
			
			// Each line is the id, a tab, then the fields, e.g. "12\tid,name".
			String lineStr = tplId + "\t" + fields + FileUtils.lineSeparator();
			contentsBuffer.append(lineStr);
		}
		
		// Nothing is written until every table is described, so a failing query leaves the file
		// untouched.
		FileUtils.putContents(dataFile, contentsBuffer.toString(), "UTF-8");
	}

}
