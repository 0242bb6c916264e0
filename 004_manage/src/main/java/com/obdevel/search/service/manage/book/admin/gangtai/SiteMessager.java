/*
 * Sends a fixed notice about book listing rules to the owner of a shop, through an HTTP message
 * interface. The constructor reads a main config file that points to a MySQL config file, then
 * opens three database connections and fails if any of them cannot be opened.
 * sendMessageToShopkeeper looks up the shop's user id in the shop database and that user's
 * nickname in the auction database. It then builds a record with a fixed sender and the current
 * time, signs it with MD5 and POSTs it as a form. close should be called when done to release the
 * auction connection.
 */
package com.obdevel.search.service.manage.book.admin.gangtai;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SiteMessager
{
	/**
	 * Path of the main config; read only by initialize.
	 */
	private String configFile;
	private String exceptionLogFile;
	
	private DBOperator shopDbo;
	private DBOperator auctionDbo;
	private DBOperator messageDbo;
	
	/**
	 * Construction fails with a plain Exception whenever initialize returns false, so a caller
	 * never receives an instance whose connections did not all open.
	 */
	public SiteMessager(String configFile)
		throws Exception
	{
		this.configFile = configFile;
		
		if (!this.initialize()) 
		{
			throw new Exception("Initialize BookAssessor error. ");
		}
	}
	
	/**
	 * Connections open in a fixed order: shop, auction, message. The first failure returns false
	 * at once, so the connections after it stay null.
	 */
	private boolean initialize()
	{
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		
		// Both keys come from the main config; once the reader is reopened below, every later get
		// reads the MySQL config instead.
		exceptionLogFile = reader.get("ExceptionLog");
		String mysqlDbConfigFile = reader.get("MySQLDBConfig");
		
		// read shop DB config
		reader.open(mysqlDbConfigFile);
		String host = reader.get("ShopHost");
		String database = reader.get("ShopDatabase");
		String username = reader.get("ShopUsername");
		String password = reader.get("ShopPassword");
		try
		{
			shopDbo = new DBOperator(host, database, username, password);
		}
		catch (Exception e)
		{
			Me.writeException(exceptionLogFile, e);
			return false;
		}
		
		// MySQL statement that makes this connection exchange text as UTF-8, which the Chinese
		// nickname lookups need.
		shopDbo.executeQuery("set names 'utf8'");
		
		// read auction DB config
		host = reader.get("AuctionHost");
		database = reader.get("AuctionDatabase");
		username = reader.get("AuctionUsername");
		password = reader.get("AuctionPassword");
		try
		{
			auctionDbo = new DBOperator(host, database, username, password);
		}
		catch (Exception e)
		{
			Me.writeException(exceptionLogFile, e);
			return false;
		}
		
		auctionDbo.executeQuery("set names 'utf8'");
		
		// read message DB config
		host = reader.get("MasterMessageHost");
		database = reader.get("MasterMessageDatabase");
		username = reader.get("MasterMessageUsername");
		password = reader.get("MasterMessagePassword");
		try
		{
			messageDbo = new DBOperator(host, database, username, password);
		}
		catch (Exception e)
		{
			Me.writeException(exceptionLogFile, e);
			return false;
		}
		
		messageDbo.executeQuery("set names 'utf8'");
		
		reader = null;
		
		return true;
	}
	
	/**
	 * Closes the auction connection when initialize got far enough to create it.
	 */
	public void close()
	{
		if (auctionDbo != null)
		{
			auctionDbo.close();
		}
	}
	
	/**
	 * Throws IOException on any connection or write failure, and NoSuchAlgorithmException if MD5
	 * is unavailable. The output stream is opened before the record is built, so both database
	 * lookups run while the connection is open.
	 */
	public void sendMessageToShopkeeper(String shopId)
		throws IOException, NoSuchAlgorithmException
	{
		String urlStr = "http://msg.example/interface/server_interface/send_message.php"; 
		URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setDoOutput(true);
        conn.setDoInput(true);
        // 30000 ms, so waiting for the response gives up after 30 seconds.
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
        
        Map<String, Object> record = this.getMessageRecord(shopId);
        
        StringBuilder recordStr;
        // The signing input lists the fields in a fixed order, each prefixed with "&", with raw
        // values that are not URL-encoded. For example it begins "&msgContent=...&receiver=42".
        recordStr = new StringBuilder("&msgContent=").append(record.get("msgContent"));
		recordStr.append("&receiver=").append(record.get("receiver"));
		recordStr.append("&receiverNickname=").append(record.get("receiverNickname"));
		recordStr.append("&sender=").append(record.get("sender"));
		recordStr.append("&senderNickname=").append(record.get("senderNickname"));
		recordStr.append("&sendTime=").append(record.get("sendTime"));
		
		// MD5 over the key followed by the record; each digest byte is written as a signed decimal
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String messageKey = "MESSAGE_KEY_PLACEHOLDER";
		byte[] messageKeyByte = messageKey.getBytes("UTF-8");
		// The key is fed in first; digest(recordByte) then adds the record and finishes the hash,
		// so the signature covers key plus record.
		md5.update(messageKeyByte);
		
		byte[] recordByte = recordStr.toString().getBytes("UTF-8");
		byte[] md5Byte = md5.digest(recordByte);
		StringBuffer afterMD5SB = new StringBuffer();
		
		// Appending a byte appends its signed int value, so digest bytes 0x0F and 0xA0 give
		// "15-96". As a result, the length of the sign varies.
		for (int i=0; i < md5Byte.length; i++)
		{
			afterMD5SB.append(md5Byte[i]);
		}
		
		String afterMD5Str = afterMD5SB.toString();
		
		// The record's fields go in the body, form-encoded, with the digest as sign; reading the
		// response code makes the connection send the request.
		StringBuilder body = new StringBuilder();
		for (String key : new String[] {"msgContent", "receiver", "receiverNickname", "sender", "senderNickname", "sendTime"}) {
			// Values are URL-encoded as UTF-8, so a space becomes "+". The sign is appended last
			// without encoding, since it holds only digits and "-".
			body.append(key).append('=').append(URLEncoder.encode(StringUtils.strVal(record.get(key)), "UTF-8")).append('&');
		}
		out.write(body.append("sign=").append(afterMD5Str).toString());
		out.flush();
		out.close();
		// The status code is not checked, so an error status from the server still returns
		// normally.
		conn.getResponseCode();
	}
	
	// sender = 71551 (图书审核员)
	// sendTime = current date-time
	private Map<String, Object> getMessageRecord(String shopId)
	{
		String userId = this.getUserIdByShopId(shopId);
		String content = getMessageContent2();
		
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("sender", "71551");
		record.put("senderNickname", "图书审核员");
		record.put("receiver", userId);
		record.put("receiverNickname", this.getNickname(userId));
		record.put("msgContent", content.toString());
		record.put("sendTime", TimeUtils.getCurrentDate());
		
		return record;
	}
	

	
	/**
	 * An earlier notice text: it says some books from non-mainland publishers were set to pending
	 * review, and asks owners to take down prohibited ones.
	 */
	private static String getMessageContent1()
	{
		StringBuffer content = new StringBuffer();
		
		content.append("店主好！网站暂时把贵店部分非大陆正规出版社出版的图书置为\"待审核\"的状态。");
		content.append("审核人员会尽快为您陆续审核通过，");
		content.append("但一些不好判断的、涉及违禁违规的（涉密、涉政、宗教、港台版）图书，");
		content.append("还请店主配合处理：全部下架或删除。");
		content.append("给您带来的不便，表示抱歉！");
		content.append("如有其它问题，也欢迎随时与我们联系！");
		
		return content.toString();
	}
	
	
	/**
	 * The notice that is sent. It covers the suspension of new Hong Kong and Taiwan books, review
	 * of books with nonstandard publisher data, rejected books and delisted books. Its paragraphs
	 * are separated by "<p />" tags.
	 */
	private static String getMessageContent2()
	{
		StringBuffer content = new StringBuffer();
		
		content.append("店主好，网站接到上级管理部门的紧急通知，要求不允许销售港台版新出图书，否则属违规销售，");
		content.append("要求立即暂停书店和书摊所有港台版新书的销售；如果您的书店有85年之后出版的港台书，请及时配合下架。");
		content.append("如果不能判断具体出版时间的也要先行下架，不可变相上传。");
		
		content.append("<p />");
		
		content.append("另，网站这次把一些出版社填写不规范（未填写出版社、非大陆正规出版社、或是大陆出版社但填写不规范）");
		content.append("的图书置为“未审核”状态。此类书，店主无需再次提交，也无需修改任何图书资料，");
		content.append("审核员会在十天内依次审核，届时通过的图书会自动上架、对外销售；");
		
		content.append("<p />");
		
		content.append("又，网站把全部已售的港台书、25年内出版的港台书、25年前出版的涉及敏感问题");
		content.append("（涉政、军事、经济、宗教、国家领导人）的港台书全部给予驳回处理，此类书籍，暂不可销售。");
		content.append("其他后续事宜，网站会继续跟上级部门协调沟通，并另行公布。");
		
		content.append("<p />");
		
		content.append("再，审核状态为“驳”的图书，网站建议店主全部下架，此类书籍，网站不好判断或网站不建议书友在示例书站销售。");
		content.append("（如果店主认为驳回的图书无问题--仅限于非港台书且为大陆正规出版社出版的图书，");
		content.append("可修改资料后再次上传，我们为您审核通过，如再次上传后仍被审核员驳回，店主不可再上传）。");
		
		content.append("<p />");
		
		content.append("此外，图书状态为“下”架状态的图书，网站没有对这部分图书做任何处理。");
		content.append("店主可自行选中下架图书，重新点击“上架”即可。");
		
		content.append("<p />");
		
		content.append("示例书站是一个图书信息平台，只有更多的图书信息，才能给示例书站带来更大的繁荣。");
		content.append("我们必须遵守我们国家的法律法规、积极配合国家部门的工作。");
		content.append("只有网站的安全、规范、和谐，各位书友才能拥有并使用这个平台，所以网站的行为，还请书友们理解！");
		content.append("网站的工作，还请店主们配合！");
		
		return content.toString();
	}
	
	/**
	 * Returns "" when the shop connection is missing or the id is not all digits. For example,
	 * "123" is queried, while "12a", "" or null return "" without touching the database.
	 */
	private String getUserIdByShopId(String shopId)
	{
		if (shopDbo == null)
		{
			return "";
		}
		
		// shopId goes straight into the SQL, so only plain numeric ids are accepted
		if (shopId == null || !shopId.matches("\\d+"))
		{
			return "";
		}
		
		String querySql = "SELECT userId FROM shopInfo WHERE shopId=" + shopId + " LIMIT 1";
		String userId = StringUtils.strVal(shopDbo.getOne(querySql));
		
		return userId;
	}
	
	/**
	 * Returns "" when the auction connection is missing; otherwise it returns the first member
	 * nickname for userId, converted by StringUtils.strVal.
	 */
	private String getNickname(String userId)
	{
		if (auctionDbo == null)
		{
			return "";
		}
		
		String querySql = "SELECT nickname FROM member where userId=" + userId + " LIMIT 1";
		String nickname = StringUtils.strVal(auctionDbo.getOne(querySql));
		
		return nickname;
	}
}
