/*
 * Wraps one JDBC connection to a MySQL database, either handed in or opened from stored host,
 * database and credentials, and runs SQL through it. The read helpers return one value, one
 * column, one row as a map or list, or all rows as maps. The write helpers build INSERT and UPDATE
 * statements from a map's keys and bind its values positionally in the same key order. No helper
 * but the constructor and getConnection throws: failures go into lastException and a default is
 * returned (null, an empty collection, 0 or false). Every helper first calls getConnection, which
 * reopens a missing or closed connection from the stored fields.
 */
package com.obdevel.dev.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBOperator
{
	private Connection connection;
	/**
	 * Holds the most recent failure from any helper; successful calls never clear it, so a value
	 * read later may come from an earlier call.
	 */
	private Exception lastException;
	
	/**
	 * Kept only by the four-argument constructor so that getConnection can reconnect; the other
	 * constructor and connect(Connection) leave these null.
	 */
	private String host;
	private String database;
	private String username;
	private String password;
	
	public DBOperator(Connection connection)
    {
        this.connection = connection;        
    }
    public DBOperator(String host, String database, String username, String password) throws SQLException
    {
    	this.host = host;
    	this.database = database;
    	this.username = username;
    	this.password = password;
    	// Connects right away, so a bad host or login fails the constructor with a SQLException.
    	this.connect(host, database, username, password);
    }
    private void connect(String host, String database, String username, String password) throws SQLException
    {    		
        StringBuffer url = new StringBuffer();       
        url.append("jdbc:mysql://"+host+"/"+database);
        // zeroDateTimeBehavior=convertToNull makes MySQL zero dates come back as null, and
        // tinyInt1isBit=false keeps TINYINT(1) columns as integers instead of booleans.
        url.append("?autoReconnect=true&useUnicode=true&zeroDateTimeBehavior=convertToNull&tinyInt1isBit=false");
        url.append("&user="+username);
        url.append("&password="+password);
        try
        {
            // Loading the driver class lets it register itself with DriverManager before
            // getConnection is asked for the URL.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            this.connection = DriverManager.getConnection(url.toString());
        }
        catch (Exception ex)
        {
        	// the password is masked so it does not leak through the exception message
        	throw new SQLException(ex.getMessage()+"\nConnection url["+url.toString().replace("&password="+password, "&password=***")+"]");
        }
        finally
        {
        	// Empties the buffer that held the credentials once the URL has been used.
        	url.setLength(0);
        	url = null;
        }
    }
    /**
     * Replaces the connection without closing the old one; the stored host and credentials stay as
     * they were.
     */
    public void connect(Connection connection)
    {
    	this.connection = connection;
    }
    /**
     * Closes only a connection that reports itself open; errors from isClosed or close are stored,
     * not thrown. The field is nulled in every case, so the next helper call reconnects through
     * getConnection.
     */
    public void close()
    {
        if (this.connection!=null)
        {
        	boolean isClosed = true;
        	try
        	{
        		isClosed = this.connection.isClosed();
        	}
        	catch (SQLException e)
        	{
				this.lastException = e;
			}
        	if (!isClosed)
        	{
        		try
        		{
        			this.connection.close();
        		}
        		catch (SQLException e)
                {
        			this.lastException = e;
                }
        	}
        }
        this.connection = null;
    }
    /**
     * A null connection and a failing isClosed check both count as closed.
     */
    public boolean isClose()
    {
    	if (this.connection==null)
    	{
    		return true;
    	}
    	try
    	{
	    	return this.connection.isClosed();
    	}
    	catch (SQLException e)
    	{
			this.lastException = e;
			return true;
		}
    }
    /**
     * Returns the stored failure and clears it, so each failure is reported once.
     */
    public Exception getLastException()
    {
    	Exception e = this.lastException;
    	this.lastException = null;
        return e;
    }
    /**
     * Returns the open connection as is; otherwise reconnects with the stored fields. A
     * SQLException from connect propagates to the caller, and the helpers record it.
     */
    public Connection getConnection() throws SQLException
    {
    	if (this.connection!=null && !this.connection.isClosed())
    	{
    		return this.connection;
    	}
    	for (int i=0; i<3; i++)
    	{
    		this.connect(this.host, this.database, this.username, this.password);
    		if (this.connection!=null)
    		{
    			break;
    		}
    	}
    	if (this.connection!=null)
		{
			return this.connection;
		}
    	throw new SQLException("Can not connect to database.");
    }
    
	/**
	 * Reads column 1 of the first row; returns null both when there are no rows and when the query
	 * fails.
	 */
	public Object getOne(String sql)
	{
		Object value = null;
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				value = rs.getObject(1);
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return value;
	}
	/**
	 * Collects column 1 of every row in result order; the list is empty on no rows or on failure.
	 */
	public List<Object> getCol(String sql)
	{
		List<Object> list = new ArrayList<Object>();
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				list.add(rs.getObject(1));
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return list;
	}
	/**
	 * Maps each column label (the alias if the query gives one) to its value in the first row
	 * only. Two columns with the same label keep just the later value, since HashMap.put
	 * overwrites.
	 */
	public Map<String, Object> getRow(String sql)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs.next())
			{
				int count = rsmd.getColumnCount();				
				for (int i=1; i<=count; i++)
				{
					map.put(rsmd.getColumnLabel(i), rs.getObject(i));
				}
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return map;
	}
	/**
	 * Like getRow but keeps values by column position: for a three-column result the list holds
	 * columns 1, 2 and 3 of the first row.
	 */
	public List<Object> getRowList(String sql)
	{
		List<Object> list = new ArrayList<Object>();
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs.next())
			{
				int count = rsmd.getColumnCount();
				for (int i=1; i<=count; i++)
				{
					list.add(rs.getObject(i));
				}
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return list;
	}
	/**
	 * Builds a fresh map per row so the rows stay independent in the returned list.
	 */
	public List<Map<String, Object>> getAll(String sql)
	{
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			Map<String, Object> map;
			while (rs.next())
			{
				map = new HashMap<String, Object>();
				for (int i=1; i<=rsmd.getColumnCount(); i++)
				{
					map.put(rsmd.getColumnLabel(i), rs.getObject(i));
				}
				all.add(map);
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return all;
	}
	/**
	 * Returns the affected-row count, or 0 on failure; a generated key can be read afterwards with
	 * getInsertId on the same connection.
	 */
	public int insert(String table, Map<String, Object> map)
	{
		int result = 0;
		try
		{
			String sql = DBOperator.getInsertSql(map, table);
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			{
				// Values are bound in keySet iteration order, the same order getInsertSql used for
				// the column list, so placeholder i receives the value of the i-th column named;
				// the map must not change between the two passes.
				Iterator<String> keys = map.keySet().iterator();
				int i = 1;
				while (keys.hasNext())
				{
					stmt.setObject(i, map.get(keys.next()));
					i++;
				}
			}
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return result;
	}
	/**
	 * The where text is appended to the statement as given; only the SET values are bound as
	 * parameters.
	 */
	public int update(Map<String, Object> map, String table, String where)
	{
		int result = 0;
		try
		{
			String sql = DBOperator.getUpdateSql(map, table, where);
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			{
				Iterator<String> keys = map.keySet().iterator();
				int i = 1;
				while (keys.hasNext())
				{
					stmt.setObject(i, map.get(keys.next()));
					i++;
				}
			}
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return result;
	}
	/**
	 * Both table and where are put into the statement text as given; nothing is bound.
	 */
	public int delete(String table, String where)
	{
		int result = 0;
		try
		{			
			String sql = "DELETE FROM "+table+" WHERE "+where;
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return result;
	}
	/**
	 * The list must be non-empty, since list.get(0) supplies the column list. Every later map is
	 * bound positionally against it, so each must have the same keys in the same iteration order.
	 */
	public int[] insertBatch(String table, List<Map<String, Object>> list, boolean useTrans)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
		}
		catch (SQLException e)
		{
			this.lastException = e;
			return null;
		}
        if (useTrans)
        {
	        try
	        {
	        	// Turning off auto-commit groups all batched inserts into one transaction ended by
	        	// the commit or rollback below.
	        	conn.setAutoCommit(false);
	        }
	        catch (SQLException e)
	        {
	        	this.lastException = e;
	        	return null;
	        }
        }
        try
        {
			String sql = DBOperator.getInsertSql(list.get(0), table);
			PreparedStatement stmt = conn.prepareStatement(sql);
			int length = list.size();
			Map<String, Object> map;
			Iterator<String> keys;
			int i;
			for (int j=0; j<length; j++)
			{
				map = list.get(j);
				keys = map.keySet().iterator();
				i = 1;
				while (keys.hasNext())
				{
					stmt.setObject(i, map.get(keys.next()));
					i++;
				}
				stmt.addBatch();
			}
			// Returns the per-statement update counts; null on any failure. With useTrans, the
			// batch commits only after every statement succeeded and rolls back otherwise, and the
			// connection goes back to auto-commit either way.
			int[] result = stmt.executeBatch();
			if (useTrans)
			{
				conn.commit();
			}
			stmt.close();
			return result;
        }
        catch (SQLException e)
        {
        	this.lastException = e;
        	if (useTrans)
        	{
	        	try
	        	{
	        		conn.rollback();
	    		}
	    		catch (SQLException ex)
	    		{
					this.lastException = e;
					return null;
				}
        	}
        	return null;
        }
        finally
        {
        	// Runs on success and failure alike, so a shared connection is not left in
        	// manual-commit mode for later helper calls.
        	if (useTrans)
        	{
        		try
        		{
        			conn.setAutoCommit(true);
        		}
        		catch (SQLException e)
        		{
        			this.lastException = e;
        		}
        	}
        }
	}
	/**
	 * Runs the SQL text directly without parameters and returns the update count, or 0 on failure.
	 */
	public int executeUpdate(String sql)
	{
		int result = 0;
		try
		{
			Connection conn = this.getConnection();
			Statement stmt = conn.createStatement();
			result = stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return result;
	}
	/**
	 * The statement is left open on purpose: closing a Statement closes its ResultSet, so the
	 * caller owns the returned set and should close it. Null is returned on failure.
	 */
	public ResultSet executeQuery(String sql)
	{
		ResultSet rs = null;
		try
		{
			Connection conn = this.getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return rs;
	}
	/**
	 * MySQL keeps LAST_INSERT_ID per connection, so this reports the key from the last insert made
	 * on this object's connection, not by other sessions.
	 */
	public Object getInsertId()
	{
		Object lastInsertId = null;
		try
		{
			String sql = "SELECT LAST_INSERT_ID()";
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				lastInsertId = rs.getObject(1);
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return lastInsertId;
	}

	
	/**
	 * Asks the driver metadata for tables matching the name in schema "APP"; any returned row
	 * counts as existing.
	 */
	public Boolean isExistsTable(String table)
	{
		boolean result = false;
		try
		{
			Connection conn = this.getConnection();
			DatabaseMetaData md = conn.getMetaData();		
			ResultSet rs = md.getTables(null, "APP", table, null);
			result = rs.next();
			rs.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		return result;
	}
	
	/**
	 * DESCRIBE returns one row per column, so a row means the table exists; for a missing table
	 * the query fails, the error is stored and false is returned.
	 */
	public Boolean isExistsTableEx(String table)
	{
		boolean result = false;
		
		try
		{
			Connection conn = this.getConnection();
			String sql = "DESCRIBE "+table;
			Statement stmt = conn.createStatement();			
			ResultSet rs = stmt.executeQuery(sql);
			result = rs.next();
			rs.close();
		}
		catch (Exception e)
		{
			this.lastException = e;
		}
		
		return result;
		
	}
	
	/**
	 * Returns null when the map or table is empty. For keys iterated as a then b on table t it
	 * yields "INSERT INTO t (a,b) VALUES (?,?)".
	 */
	private static String getInsertSql(Map<String, Object> map, String table)
    {
    	if (map==null || map.size()<=0 || table==null || table.equals(""))
    	{
    		return null;
    	}
    	StringBuffer fields = new StringBuffer();
    	StringBuffer values = new StringBuffer();
        Iterator<String> iterator = map.keySet().iterator();        
        int i = 0;
        int length = map.keySet().size();
        while (iterator.hasNext())
        {
            fields.append(iterator.next());					
            values.append("?");            
            // Adds a comma after every key but the last: with three keys, i is 0 and 1 for the
            // first two, both below length-1 = 2.
            if (i<length-1)
            {
                fields.append(",");
                values.append(",");
            }
            i++;
        }
        String sql = "INSERT INTO "+table+" ("+fields.toString()+") VALUES ("+values.toString()+")";
        fields.setLength(0);
        values.setLength(0);
        return sql;
    }
	/**
	 * Returns null unless map, table and where are all present. Keys a then b on table t with
	 * where "id=1" give "UPDATE t SET a=?,b=? WHERE id=1".
	 */
	private static String getUpdateSql(Map<String, Object> map, String table, String where)
    {
    	if (map==null || map.size()<=0 || table==null || table.equals("") || where==null || where.equals(""))
    	{
    		return null;
    	}
    	StringBuffer fields = new StringBuffer();    		
        Iterator<String> iterator = map.keySet().iterator();        
        int i = 0;
        int length = map.keySet().size();
        while (iterator.hasNext())
        {
			fields.append(iterator.next()+"=?");					
            if (i<length-1)
            {
                fields.append(",");
            }
            i++;
        }
        String sql = "UPDATE "+table+" SET "+fields.toString()+" WHERE "+where;
        fields.setLength(0);
        return sql;
    }
	
	
	/**
	 * Manual test driver: testNum picks one switch case to run against the configured server, here
	 * case 2, which prints the first row as a map.
	 */
	public static void main(String[] args) throws Exception
    {
        System.out.println("Hello, DatabaseOperator!");
        
        String host = "203.0.113.77:3306";
        DBOperator db = new DBOperator(host, "shopTest", "dbuser", "YOUR_PASSWORD");
        
        int testNum = 2;
        
        switch (testNum)
        {
        case 1:
        	String value = (String) db.getOne("select shopName from shopInfo where shopId=1;");
            System.out.println(value);
            break;
        case 2:
        	Map<String, Object> row = db.getRow("select * from book_3119 limit 1");
            System.out.println(row);
            break;
        case 3:
        	List<Object> list = db.getRowList("select * from shopInfo limit 1");
        	System.out.println(list);
        	break;
        case 4:
        	List<Object> list1 = db.getCol("select shopName from shopInfo limit 5");
        	System.out.println(list1);
        	break;
        case 6:
        	List<Map<String, Object>> all = db.getAll("select * from shopInfo limit 5");
        	Map<String, Object> map1;
            for (int i=0; i<all.size(); i++)
            {
                map1 = all.get(i);
                System.out.println(map1);
            }
            break;
        case 7:
        	int rows = db.executeUpdate("update saledBook set isBuildIndex=0 where bookId=47095455");
        	System.out.println(rows);
        	break;
        case 8:
        	// The returned ResultSet is read directly; its statement stays open as executeQuery
        	// leaves it.
        	ResultSet rs = db.executeQuery("select count(0) from saledBook where 1;");
        	rs.next();
        	System.out.println(rs.getObject(1));
        	break;
        case 9:
        	int rows9 = db.delete("saledBook", "bookId=53804736");
        	System.out.println(rows9);
        	break;
        case 10:
        	Map<String, Object> map10 = new HashMap<String, Object>();        	
            map10.put("bookName", "my book");
            map10.put("author", "author");
            map10.put("press", "press");
            map10.put("pageSize", "");
            map10.put("usedPaper", "");
            map10.put("edition", "");
            map10.put("isbn", "");
            map10.put("bookSn", "");
            map10.put("normalImg", "");
            map10.put("smallImg", "");
            map10.put("bigImg", "");
            map10.put("shopName", "my shop");            
            map10.put("pubDate", "2009-02-19 00:00:00");
            map10.put("printingTime", "2009-02-19 00:00:00");
            map10.put("repeatMd5", "");
            int rows10 = db.insert("book_3119", map10);
            System.out.println(rows10);
            // Printed right after the insert on the same connection, so it shows that row's
            // generated key.
            System.out.println(db.getInsertId());
            break;
        case 11:
        	boolean result11 = db.isExistsTable("saledBook");
        	System.out.println(result11);
        	break;
        case 12:
        	Map<String, Object> map12 = new HashMap<String, Object>();
        	map12.put("bookName", "my book update");
        	map12.put("author", "author123");
        	int rows12 = db.update(map12, "book_3119", "bookId IN (53820917,53820916)");
        	System.out.println(rows12);
        case 13:        	
        	boolean result13 = db.isExistsTableEx("shopInfo");
        	System.out.println(result13);
        	break;
        }
        
        
        db.close();
    }
}
