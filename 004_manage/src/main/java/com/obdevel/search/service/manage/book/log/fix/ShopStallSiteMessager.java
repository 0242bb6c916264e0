/*
 * Sends one fixed notice to the owner of every shop whose shopStatus is onSale or pause, first
 * from the shop database and then from the stall database, by POSTing a signed form to the
 * configured message service. The constructor opens four database connections from a UTF-8 config
 * file and throws if any of them cannot be made. sendMessageToShopAndBookstall points the shared
 * ownerDbo at the database it is walking before each loop. getUserIdByShopId reads ownerDbo to map
 * a shop id to its owner's user id, and the owner's nickname then comes from the auction
 * database's member table. Each shop gets its own HTTP request.
 */
package com.obdevel.search.service.manage.book.log.fix;

import com.obdevel.dev.sql.DBOperator;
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
import java.util.List;
import java.util.Map;

public class ShopStallSiteMessager {
	
	private String configFile;
	private DBOperator shopDbo;
	private DBOperator stallDbo;
	private DBOperator auctionDbo;
	private DBOperator messageDbo;
	// the database of the shops being messaged: shopDbo, then stallDbo for the book stalls
	private DBOperator ownerDbo;
	/**
	 * Endpoint read from MessageServiceUrl; a new connection to it is opened for every shop
	 * messaged.
	 */
	private String messageServiceUrl;
	
	/**
	 * Only the first argument is used, as the config path; with no arguments nothing happens, and
	 * a failed constructor is only printed, so no message is sent.
	 */
	public static void main(String [] args) throws NoSuchAlgorithmException, IOException{
		if( args.length > 0 ){
			String configFile = args[0];
			ShopStallSiteMessager messager = null;
			
			try {
				messager = new ShopStallSiteMessager(configFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if( messager != null ){
				messager.sendMessageToShopAndBookstall();
			}
		}
	}
	
	/**
	 * Throws when initialize returns false, so an instance that exists has its shop, stall,
	 * auction and message connections open.
	 */
	public ShopStallSiteMessager(String configFile) throws Exception{
		this.configFile = configFile;
		if( !initialize() ){
			throw new Exception("Initialize ShopStallSiteMessager error. ");
		}
	}
	
	/**
	 * Reads four host/database/username/password groups (Shop, Stall, Auction, MasterMessage) plus
	 * MessageServiceUrl; the first connection that cannot be made returns false at once, so the
	 * later groups are never tried.
	 */
	private boolean initialize(){
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		
		String host = reader.get("ShopHost");
		String database = reader.get("ShopDatabase");
		String username = reader.get("ShopUsername");
		String password = reader.get("ShopPassword");
		
		try {
			this.shopDbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Each connection is switched to the utf8 character set right after it opens, before any
		// query runs on it.
		this.shopDbo.executeQuery("set names 'utf8'");
		
		host = reader.get("StallHost");
		database = reader.get("StallDatabase");
		username = reader.get("StallUsername");
		password = reader.get("StallPassword");
		
		try {
			this.stallDbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		this.stallDbo.executeQuery("set names 'utf8'");
		
		host = reader.get("AuctionHost");
		database = reader.get("AuctionDatabase");
		username = reader.get("AuctionUsername");
		password = reader.get("AuctionPassword");
		
		try {
			this.auctionDbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		this.auctionDbo.executeQuery("set names 'utf8'");
		
		host = reader.get("MasterMessageHost");
		database = reader.get("MasterMessageDatabase");
		username = reader.get("MasterMessageUsername");
		password = reader.get("MasterMessagePassword");
		
		try {
			this.messageDbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		this.messageDbo.executeQuery("set names 'utf8'");
		this.messageServiceUrl = reader.get("MessageServiceUrl");
		
		reader = null;
		return true;
	}
	
	public void close(){
		if( this.auctionDbo != null ){
			this.auctionDbo.close();
		}
	}
	
	/*=======================================
	 * 给shop和bookstall下在售或暂停的店铺的店主发消息
	 *=======================================
	 */
	public void sendMessageToShopAndBookstall() throws NoSuchAlgorithmException, IOException{
		// shop
		String querySql = "SELECT shopId FROM shopInfo WHERE shopStatus='onSale' || shopStatus='pause' ";
		// getCol yields one shopId per matching row; ownerDbo is set before the loop because
		// sendMessageToShopkeeper finds each owner through it.
		List<Object> shopIdList = this.shopDbo.getCol(querySql);
		this.ownerDbo = this.shopDbo;
		for(Object shopId : shopIdList){
			System.out.println(shopId);
			sendMessageToShopkeeper(StringUtils.strVal(shopId));
		}
		// Separator on stdout between the shop pass and the stall pass.
		System.out.println("==================");
		// bookstall
		querySql = "SELECT shopId FROM shopInfo WHERE shopStatus='onSale' || shopStatus='pause' ";
		// The same table and status filter are read from the stall database, and ownerDbo is
		// switched so owner lookups hit the database these ids came from.
		shopIdList = this.stallDbo.getCol(querySql);
		this.ownerDbo = this.stallDbo;
		for(Object shopId : shopIdList){
			System.out.println(shopId);
			sendMessageToShopkeeper(StringUtils.strVal(shopId));
		}
	}
	/**
	 * 根据店铺id查找店铺所有者的信息，并发送信息
	 * @param shopId
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	public void sendMessageToShopkeeper(String shopId) throws IOException, NoSuchAlgorithmException{
		// 调用发送消息接口
		URL url = new URL(messageServiceUrl);
 
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
        // setDoOutput(true) is needed before getOutputStream can be used to write the POST body.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setReadTimeout(30000); // 30 seconds
        conn.setRequestMethod("POST");
        
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
        
        Map<String, Object> record = getMessageRecord(shopId);
        // sign
        String recordStr = "&msgContent=" + record.get("msgContent")
				+ "&receiver=" + record.get("receiver")
				+ "&receiverNickname=" + record.get("receiverNickname")
				+ "&sender=" + record.get("sender")
				+ "&senderNickname=" + record.get("senderNickname")
				+ "&sendTime=" + record.get("sendTime");
        
        // The signature is MD5 over the key bytes followed by recordStr, which begins with '&' and
        // holds the raw, not URL-encoded, values in a fixed field order; changing that order, the
        // separators or the encoding changes the digest.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String messageKey = "YOUR_MESSAGE_KEY";
        byte[] messageKeyByte = messageKey.getBytes("UTF-8");
        md5.update(messageKeyByte);
        byte[] recordByte = recordStr.getBytes("UTF-8");
        // digest(recordByte) adds the record after the key and finishes the hash, giving 16 bytes.
        byte[] md5Byte = md5.digest(recordByte);
        
        StringBuffer afterMD5SB = new StringBuffer();
        // Each byte is appended as a signed decimal number with no padding, not as hex: bytes 0x0A
        // and 0xAB become "10" and "-85", so the sign string varies in length.
        for( int i = 0; i < md5Byte.length; i++ ){
        	afterMD5SB.append(md5Byte[i]);
        }
        String afterMD5Str = afterMD5SB.toString();
		// The record's fields go in the body, form-encoded, with the digest as sign; reading the
		// response code makes the connection send the request.
		StringBuilder body = new StringBuilder();
		// Same six fields in the same order as recordStr; each pair ends with '&', so sign can be
		// appended last without a separator check.
		for (String key : new String[] {"msgContent", "receiver", "receiverNickname", "sender", "senderNickname", "sendTime"}) {
			body.append(key).append('=').append(URLEncoder.encode(StringUtils.strVal(record.get(key)), "UTF-8")).append('&');
		}
		// URL-encoding leaves only ASCII, and the sign holds only digits and '-', so the
		// platform-default charset of this writer does not change the bytes sent.
		out.write(body.append("sign=").append(afterMD5Str).toString());
        
        out.flush();
        out.close();
        conn.getResponseCode();
	}
	
	/**
	 * Builds the six fields that are both signed and sent: a fixed notice text, a fixed sender id
	 * and nickname, the owner's user id and nickname, and the current date from TimeUtils.
	 */
	private Map<String, Object> getMessageRecord(String shopId){
		
		// The receiver depends on ownerDbo, so the record is right only after the caller has
		// pointed ownerDbo at the database this shop id came from.
		String userId = getUserIdByShopId(shopId);
		StringBuffer content = new StringBuffer();
		content.append("接到上级管理部门的紧急通知，");
		content.append("要求立即暂停书店和书摊85年之后出版的所有港台版图书的销售并进行整顿。");
		content.append("如果您的书店有85年之后出版的港台书，请及时配合下架。");
		content.append("如果不能判断具体出版时间的也要现行下架。");
		content.append("具体其他相关事宜，网站会继续跟上级部门协调沟通之后另行公布。");
		content.append("为此，网站深表歉意，希望您能谅解！");
		
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("sender", "71551");
		record.put("senderNickname","图书审核员");
		record.put("receiver", userId);
		// The nickname is looked up with the user id just found; it is empty when there is no
		// auction connection.
		record.put("receiverNickname", getNickname(userId));
		record.put("msgContent", content.toString());
		record.put("sendTime", TimeUtils.getCurrentDate());
		
		return record;
	}
	
	/**
	 * Returns "" without a database; book stalls are looked up in the stall database. shopId is
	 * put into the SQL as an unquoted literal, so it must be a bare number.
	 */
	private String getUserIdByShopId(String shopId){
		if( this.ownerDbo == null ){
			return "";
		}
		
		String querySql = "SELECT userId FROM shopInfo WHERE shopId=" + shopId + " LIMIT 1";
		String userId = StringUtils.strVal(this.ownerDbo.getOne(querySql));
		
		return userId;
	}
	
	/**
	 * Reads the member's nickname from the auction database; userId goes into the SQL unquoted, so
	 * it must be a bare number, and "" is returned when there is no auction connection.
	 */
	private String getNickname(String userId){
		if( this.auctionDbo == null ){
			return "";
		}
		
		String querySql = "SELECT nickname FROM member where userId=" + userId + " LIMIT 1";
		
		String nickname = StringUtils.strVal( this.auctionDbo.getOne(querySql) );
		
		return nickname;
	}
}
