/*
 * Sends a shopkeeper a site message that lists the books that were rejected. The constructor reads
 * the config file for the exception log, the user-service and message-service addresses, and the
 * shop database. sendRejectMessageToShopkeeper looks up the shop's user id in that database and
 * the user's nickname by an RPC call. It then builds an HTML message from the escaped book names,
 * signs the fields with MD5 and posts them to the message service. close releases the database
 * handle after the last send.
 */
package com.obdevel.search.service.manage.book.log.util;

import com.obdevel.dev.rpc.SimpleRpcClient;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteMessager
{
	private String configFile;
	private String exceptionLogFile;
	/**
	 * Stays null when the database could not be opened; getUserIdByShopId and close both check for
	 * that.
	 */
	private DBOperator shopDbo;
	private String userServiceUrl;
	private String messageServiceUrl;

	public SiteMessager(String configFile) throws Exception
	{
		this.configFile = configFile;

		if (!initialize())
		{
			throw new Exception("Initialize BookAssessor error. ");
		}
	}

	private boolean initialize()
	{
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);

		exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		userServiceUrl = StringUtils.strVal(reader.get("UserServiceUrl"));
		messageServiceUrl = StringUtils.strVal(reader.get("MessageServiceUrl"));
		// 需要加载的数据库配置文件
		String mysqlDbConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig"));

		try
		{
			// A failed open does not stop construction: the trace is printed, shopDbo stays null
			// and every later user lookup gives an empty id.
			shopDbo = DbUtils.getShopDbo(mysqlDbConfigFile);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		reader = null;
		return true;
	}

	public void close() 
	{
		if (shopDbo != null)
		{
			shopDbo.close();
		}
	}

	public void sendRejectMessageToShopkeeper(String shopId, List<String> itemNameList) throws IOException, NoSuchAlgorithmException 
	{
		// 获取待发送数据
		Map<String, Object> record = getMessageRecord(shopId, itemNameList);
		// This string is used only for the signature. Its values are raw, not URL-encoded, and it
		// begins with '&', e.g. '&msgContent=...&receiver=42&...&sendTime=...'.
		String recordStr = "&msgContent=" + record.get("msgContent")
			+ "&receiver=" + record.get("receiver")
			+ "&receiverNickname=" + record.get("receiverNickname")
			+ "&sender=" + record.get("sender")
			+ "&senderNickname=" + record.get("senderNickname")
			+ "&sendTime=" + record.get("sendTime");
	
		// MD5 签名
		String messageKey = "MESSAGE_KEY_PLACEHOLDER";
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The key is fed first and the record string in digest, so the signed bytes are the key
		// followed by the record string; changing the field order in recordStr changes the sign.
		md5.update(messageKey.getBytes("UTF-8"));

		byte[] md5Bytes = md5.digest(recordStr.getBytes("UTF-8"));

		// 发送
		URL url = new URL(messageServiceUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// Only the read timeout is set; connecting uses the platform default.
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
		// The record's fields go in the body, form-encoded, with the digest as sign; reading the
		// response code makes the connection send the request.
		StringBuilder body = new StringBuilder();
		for (String key : new String[] {"msgContent", "receiver", "receiverNickname", "sender", "senderNickname", "sendTime"}) {
			body.append(key).append('=').append(URLEncoder.encode(StringUtils.strVal(record.get(key)), "UTF-8")).append('&');
		}
		// %032x writes the unsigned digest as 32 lowercase hex digits and keeps leading zeros,
		// e.g. a digest whose first byte is 0x0a starts with '0a'.
		out.write(body.append("sign=").append(String.format("%032x", new java.math.BigInteger(1, md5Bytes))).toString());
		out.flush();
		out.close();
		conn.getResponseCode();
	}

	/**
	 * Builds the six message fields for one shop. A null item list is passed to join as null.
	 * Otherwise each name is HTML-escaped so it cannot change the message markup, and the names
	 * are joined with <br />, e.g. [A&B, C] gives 'A&amp;B<br />C'.
	 */
	private Map<String, Object> getMessageRecord(String shopId, List<String> itemNameList) 
	{
		String userId = getUserIdByShopId(shopId);
		List<String> escapedNameList = itemNameList;

		if (itemNameList != null)
		{
			escapedNameList = new ArrayList<String>(itemNameList.size());

			for (String itemName : itemNameList)
			{
				escapedNameList.add(escapeHtml(itemName));
			}
		}

		String itemListHtml = StringUtils.join("<br />", escapedNameList);

		StringBuffer content = new StringBuffer();
		content.append("〔提醒：图书被驳回〕 店主好，网站作为一个旧书网站，为更好的为大家服务。"); 
		content.append("无ISBN、无图片、填写不规规范的部分图书，审核员也为大家暂时通过了。"); 
		content.append("现在随着国家各种政策的出台，对个人网上销售图书的规范性与安全性也越来越高。");
		content.append("对网站信息审核的要求也越来越高，但本站数据量大，审核速度慢。");
		content.append("为保证审核的进度，对于一些涉及可疑关键字、不好判断、填写不规范的图书，审核人员会批量给予驳回处理，");
		content.append("<a href=\"http://help.example/?act=list&catId=8020000\" target=\"_blank\">请各位店主对照规则</a>，"); 
		content.append("或完整图书信息、或补上版权页书影、或修改相关信息后图书会自动变为“未”审核状态，");
		content.append("图书审核员会重新为您审核通过的。网站的工作还请各位店主理解。图书审核员也一直在努力！！！");
		content.append("<p>以下是被驳回的图书：<br />"); 
		content.append(itemListHtml);

		Map<String, Object> record = new HashMap<String, Object>();
		record.put("sender", "71551");
		record.put("senderNickname", "图书审核员");
		// If the shop lookup gave an empty id, the receiver is empty and the nickname lookup runs
		// with that empty id.
		record.put("receiver", userId);
		record.put("receiverNickname", getNickname(userId));
		record.put("msgContent", content.toString());
		record.put("sendTime", TimeUtils.getCurrentDate());

		return record;
	}

	/**
	 * Escapes the five HTML-special characters, e.g. "A&B<1>" becomes "A&amp;B&lt;1&gt;". A null
	 * input gives null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder(text.length());

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the userId of the first shopInfo row for the shop, or an empty string when there is
	 * no database handle or the id is not all digits.
	 */
	private String getUserIdByShopId(String shopId)
	{
		if (shopDbo == null)
		{
			return "";
		}

		// 只接受数字店铺编号，防止 SQL 注入
		if (shopId == null || !shopId.matches("\\d+"))
		{
			return "";
		}
		
		// The id is concatenated into the SQL as it stands, e.g. '123' gives '... WHERE shopId=123
		// LIMIT 1'; '12a' or null never reaches this line.
		String querySql = "SELECT userId FROM shopInfo WHERE shopId=" + shopId + " LIMIT 1";

		String userId = StringUtils.strVal(shopDbo.getOne(querySql));
		return userId;
	}

	/**
	 * Asks the user service for the user's info by id and returns the nickname. A failure to build
	 * the client or to make the call is written to the exception log, and a missing result falls
	 * back to '会员<id>', e.g. id 42 gives '会员<42>'.
	 */
	private String getNickname(String userId) 
	{
		SimpleRpcClient client = null;

		try
		{
			client = new SimpleRpcClient(userServiceUrl);
		}
		catch (MalformedURLException e) 
		{
			Me.writeException(exceptionLogFile, e);
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("searchType", "userId");
		params.put("searchValue", userId);
		params.put("site", "search");

		Map<String, Object> resultSet = null;
		
		try
		{
			resultSet = client.call("getUserInfo", params);
		}
		catch (Exception e)
		{
			Me.writeException(exceptionLogFile, e);
		}

		if (resultSet == null || resultSet.get("result") == null)
		{
			return "会员<" + userId + '>';
		}
		else
		{
			// The nickname sits two levels down, at result.result.nickname.
			Map<String, Object> result = (Map) resultSet.get("result");
			Map<String, Object> userInfo = (Map) result.get("result");
			String nickname = StringUtils.strVal(userInfo.get("nickname"));

			return nickname;
		}
	}

}
