/*
 * Answers PHPRPC calls over HTTP: handle reads the form body with form, Base64-decodes and
 * unserializes phprpc_args, and passes its first element to call. call runs the function named by
 * phprpc_func as a prepared query on memberDbo. The result is PHP-serialized and Base64-encoded
 * into phprpc_result with phprpc_errno 0. Any failure in those steps gives phprpc_errno 1 with the
 * Base64 text of the exception, still under HTTP status 200. call is synchronized, so the queries
 * on memberDbo run one at a time.
 */
package com.obdevel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the outside user service (a PHPRPC endpoint). It answers getUserInfo and
 * getUnLoginUsers from the Member DB table member (userId, nickname, lastLoginTime):
 *   java com.obdevel.stubs.UserServiceStub <port> <mysql db config>
 * and is then reached at http://127.0.0.1:<port>/user_services.php
 */
public class UserServiceStub implements HttpHandler {

    private final DBOperator memberDbo;

    public UserServiceStub(String mysqlDbConfig) throws Exception {
        ConfigReader reader = new ConfigReader();
        reader.open(mysqlDbConfig);
        memberDbo = new DBOperator(reader.get("MemberHost"), reader.get("MemberDatabase"),
                reader.get("MemberUsername"), reader.get("MemberPassword"));
    }

    public static void main(String[] args) throws Exception {
        serve(args[0], new UserServiceStub(args[1]), "User service stand-in at /user_services.php");
    }

    /** Serves the handler on 127.0.0.1 at the port, for every path. */
    static void serve(String port, HttpHandler handler, String label) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        server.createContext("/", handler);
        server.start();
        System.out.println(label + ", port " + port);
    }

    public void handle(HttpExchange exchange) {
        StringBuilder reply = new StringBuilder();
        try {
            Map<String, String> form = form(exchange.getRequestBody());
            List<?> args = (List<?>) PHPSerialize.unserialize(new String(Base64.getDecoder().decode(form.get("phprpc_args")), "UTF-8"));
            Object result = call(form.get("phprpc_func"), (Map<?, ?>) args.get(0));
            reply.append("phprpc_result=\"").append(base64(PHPSerialize.serialize(result))).append("\";\r\n");
            reply.append("phprpc_errno=\"0\";\r\n");
        } catch (Exception e) {
            reply.append("phprpc_errno=\"1\";\r\nphprpc_errstr=\"").append(base64(String.valueOf(e))).append("\";\r\n");
        }
        try {
            byte[] body = reply.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream output = exchange.getResponseBody();
            output.write(body);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getUserInfo {searchType=userId, searchValue} gives {result: user row};
     * getUnLoginUsers {userIdStr, beginTime} gives {result: [{userId}]} for the listed users whose
     * last login is before beginTime.
     */
    private synchronized Map<String, Object> call(String function, Map<?, ?> params) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if ("getUserInfo".equalsIgnoreCase(function)) {
            List<Map<String, Object>> rows = query("SELECT userId, nickname FROM member WHERE userId = ?",
                    String.valueOf(params.get("searchValue")));
            answer.put("result", rows.isEmpty() ? null : rows.get(0));
        } else if ("getUnLoginUsers".equalsIgnoreCase(function)) {
            String[] userIds = String.valueOf(params.get("userIdStr")).split(",");
            StringBuilder sql = new StringBuilder("SELECT userId FROM member WHERE lastLoginTime < ? AND userId IN (?");
            for (int i = 1; i < userIds.length; i++) {
                sql.append(",?");
            }
            List<String> values = new ArrayList<String>();
            values.add(String.valueOf(params.get("beginTime")));
            for (String userId : userIds) {
                values.add(userId.trim());
            }
            answer.put("result", query(sql.append(")").toString(), values.toArray(new String[values.size()])));
        } else {
            throw new Exception("Unknown function " + function);
        }
        return answer;
    }

    private List<Map<String, Object>> query(String sql, String... values) throws Exception {
        PreparedStatement stmt = memberDbo.getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            stmt.setString(i + 1, values[i]);
        }
        ResultSet rs = stmt.executeQuery();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
            }
            rows.add(row);
        }
        rs.close();
        stmt.close();
        return rows;
    }

    /** The fields of a form-encoded request body. */
    static Map<String, String> form(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0) {
                form.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
