/*
 * Exports two database tables to script files, each a JavaScript array literal assigned to a
 * variable: distrust keyword groups and believable presses. The constructor opens one MySQL
 * connection into m_connectDot4 and throws when it fails, so both update methods can rely on it.
 * Each update method runs its query, gathers rows, builds the text and overwrites the target file
 * as UTF-8 through file_put_contents. Every value passes through getString before going into the
 * quoted strings.
 */
package com.obdevel.search.service.manage.book;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class VerifyMenuUpdater {
	// 数据库连接对象。
	private Connection m_connectDot4 = null;
	
	/**
	 * 构造一个实例。
	 * @throws Exception 
	 */
	public VerifyMenuUpdater() throws Exception {
		// 所有连接数据库; without the database no list could be written
		if (!connectDatabase()) {
			throw new SQLException("Can not connect to database.");
		}
	}
	
	/**
	 * Rows are grouped by groupId in a TreeMap, so output is ordered by id as text ('10' before
	 * '9'); rows sharing a groupId keep the first row's name and level and join keywords with a
	 * bare 'OR', e.g. 'a' and 'b' become 'aORb'.
	 */
	public void updateDistrustKeywordsFile(String filename) throws Exception {
		TreeMap<String, String[]> m_KeyTable=new TreeMap<String, String[]>();
		String contents = "";
		String[] values = null;
		
		Statement stmt = null;
		ResultSet rs = null;
		String querySql = "SELECT groupId, groupName, keywords, groupLevel FROM distrustKeywords WHERE groupId IN (select groupId from keywordsGroup where groupLevel in ('0','1','2','3'))";
		// A failed statement or query throws, so the existing file is kept.
		try {
			stmt = m_connectDot4.createStatement();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		try {
			rs = stmt.executeQuery(querySql);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Rows are read in the finally block; when the query threw, rs is still null, so
			// reading is skipped and the exception propagates.
			if (rs != null) {
				while (rs.next()) {
					String groupId = getString(rs.getString("groupId"));
					String groupName = getString(rs.getString("groupName"));
					String keywords = getString(rs.getString("keywords"));
					String groupLevel = getString(rs.getString("groupLevel"));
					values = m_KeyTable.get(groupId);
					if (values == null) {
						m_KeyTable.put(groupId, new String[] { groupId, groupName, keywords, groupLevel });
					} else {
						String previous = values[2];
						values[2] = previous + "OR" + keywords;
						m_KeyTable.put(groupId, values);
					}
				}
			}
		}
		rs = null;
		stmt = null;
		
		contents = "var m_distrustKeywords = [\r\n";
		
		// count equals length only on the last entry, which alone gets no trailing comma; an empty
		// table yields just the opening and closing brackets.
		int length=m_KeyTable.size();
		int count = 0;
		Iterator<String> keys = m_KeyTable.keySet().iterator();
		while(keys.hasNext()){
			count ++;
			values = m_KeyTable.get(keys.next());
			if(count < length){
				contents += "{level:'" + values[3] + "',id:'" + values[0] + "',name:'" + values[1] + "',keywords:'" + values[2] + "'},\r\n";
			} else {
				contents += "{level:'" + values[3] + "',id:'" + values[0] + "',name:'" + values[1] + "',keywords:'" + values[2] + "'}\r\n";
			}
		}
		
		contents += "];";
		
		file_put_contents(filename, contents, "UTF-8");
	}

	/**
	 * Maps null to "" and trims everything else, so the output never contains "null". Backslashes,
	 * apostrophes and line breaks are escaped, as the values go into single-quoted script strings.
	 */
	private String getString(String str) {
		if (str == null) return "";
		return str.trim().replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Rows keep query order, ascending believableId, with no grouping, so a repeated id appears
	 * once per row.
	 */
	public void updateBelivePressFile(String filename) throws Exception {
		String contents = "";
		
		Statement stmt = null;
		ResultSet rs = null;
		String querySql = "SELECT believableId, believableName FROM believablePress ORDER BY believableId ASC ";
		// A failed statement or query throws, so the existing file is kept.
		try {
			stmt = m_connectDot4.createStatement();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			rs = stmt.executeQuery(querySql);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (rs != null) {
				while (rs.next()) {
					String believableId = getString(rs.getString("believableId"));
					String believableName = getString(rs.getString("believableName"));
					list.add(new String[] { believableId, believableName });
				}
			}
		}
		rs = null;
		stmt = null;
		
		contents = "var m_belivePress = [\r\n";
		
		int length=list.size();
		for (int i = 0; i < length; i++) {
			String[] values = list.get(i);
			// Only the last element, i = length - 1, is written without a trailing comma.
			if(i < length - 1){
				contents += "{id:'" + values[0] + "',name:'" + values[1] + "'},\r\n";
			} else {
				contents += "{id:'" + values[0] + "',name:'" + values[1] + "'}\r\n";
			}
		}

		contents += "];";
		
		file_put_contents(filename, contents, "UTF-8");
	}

	/**
	 * 建立所有数据库连接
	 * @throws Exception 
	 */
	private boolean connectDatabase() throws Exception {
		String dbUrlDot4 = "jdbc:mysql://192.168.1.4:3306/kongv2?autoReconnect=true&useUnicode=true&user=dbuser&password=CHANGE_ME";
		try {
			// Only SQLException becomes a false return; a missing driver class or failed
			// instantiation propagates out of the constructor instead.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			m_connectDot4 = DriverManager.getConnection(dbUrlDot4);
		} catch(SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Overwrites the whole file; any failure is printed and returned as false, and neither update
	 * method checks that result, so their callers see no error.
	 */
	private boolean file_put_contents(String filename, String contents, String charSet) throws Exception {
		try {
			OutputStream out = new FileOutputStream(filename);
			OutputStreamWriter writer = new OutputStreamWriter(out, charSet);
			PrintWriter pw = new PrintWriter(writer);
			pw.write(contents);
			pw.flush();
			// Closing the OutputStreamWriter also closes the underlying FileOutputStream.
			writer.close();
			pw = null;
			writer = null;
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Writes only the keyword list, to a fixed path; the press file is not produced here.
	 */
	public static void main(String[] args) throws Exception {
		VerifyMenuUpdater updater = new VerifyMenuUpdater();
		updater.updateDistrustKeywordsFile("D:\\1.js");
	}
	
}
