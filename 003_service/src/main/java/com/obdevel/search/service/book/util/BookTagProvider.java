package com.obdevel.search.service.book.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Looks up tag names by tag id, either from Redis keys or from the tag table.
 */
public class BookTagProvider {

	private JedisPool pool;

	private String exceptionLogFile;

	public BookTagProvider(String redisConfigFile) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(redisConfigFile);
		String redisHost = reader.get("RedisHost");
		int redisPort = StringUtils.intVal(reader.get("RedisPort"));
		
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		pool = new JedisPool(poolConfig, redisHost, redisPort);
	}

	public void setExceptionLogFile(String filename) {
		this.exceptionLogFile = filename;
	}

	/**
	 * A blank or null id skips the Redis call and returns "".
	 */
	public String getBookTag(String tagId) {
		Jedis jedis = pool.getResource();
		// close hands the connection back to the pool even when a call throws, as broken when
		// the connection failed.
		try {
			if (!jedis.isConnected()) {
				jedis.connect();
			}
			
			tagId = StringUtils.strVal(tagId).trim();
			String tagStr = "";
			if (!"".equals(tagId)) {
				tagStr = StringUtils.strVal(jedis.get(tagId));
			}
			
			return tagStr;
		} finally {
			jedis.close();
		}
	}
	
	public String getBookTags(String tagIds) {
		Jedis jedis = pool.getResource();
		
		tagIds = StringUtils.strVal(tagIds).trim();
		// Blank entries are dropped, so " 3, ,7" asks Redis for keys 3 and 7 only.
		String[] tagIdArray = tagIds.split(",");
		List<String> tagList = new ArrayList<String>();
		for (String tagId : tagIdArray) {
			tagId = StringUtils.strVal(tagId).trim();
			if ("".equals(tagId)) {
				continue;
			}
			tagList.add(tagId);
		}
		// The connection goes back to the pool before this early exit, because there is nothing to
		// fetch.
		if (tagList.isEmpty()) {
			pool.returnResource(jedis);
			return "";
		}
		String[] ids = new String[tagList.size()];
		tagList.toArray(ids);
		List<String> tagNameList = null;
		try {
			// Names come back in request order. If the connect or the call throws, the error is
			// logged and "" is returned.
			if (!jedis.isConnected()) {
				jedis.connect();
			}
			tagNameList = jedis.mget(ids);
		} catch (Exception e) {
			e.printStackTrace();
			Me.writeException(exceptionLogFile, e);
		}
		String tagStr = "";
		if (tagNameList != null) {
			// Ids with no name in Redis are left out, as getBookTags(DBOperator, ...) leaves them.
			tagNameList.removeAll(java.util.Collections.singleton(null));
			tagStr = StringUtils.join(",", tagNameList);
		}
		
		// Back to the pool, as broken when mget failed on a lost connection.
		jedis.close();
		
		return tagStr;
	}
	
	public static String getBookTags(DBOperator tagDbo, String tagIdList) {
		if (tagDbo == null) {
			return "";
		}
		
		tagIdList = StringUtils.strVal(tagIdList).trim();
		String[] tagIdArray = tagIdList.split(",");
		List<String> tagList = new ArrayList<String>();
		for (String tagId : tagIdArray) {
			tagId = StringUtils.strVal(tagId).trim();
			// only numeric ids are put into the query
			if (!tagId.matches("\\d+")) {
				continue;
			}
			String querySql = "SELECT name FROM tag WHERE tagId=" + tagId;
			String tag = StringUtils.strVal(tagDbo.getOne(querySql));
			// Ids with no name are left out, so the result can hold fewer names than ids given.
			if ("".equals(tag)) {
				continue;
			}
			tagList.add(tag);
		}
		return StringUtils.join(",", tagList);
	}
	
}
