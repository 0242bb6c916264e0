/*
 * call wraps the parameter map in a one-element argument list, serializes it, base64-encodes it
 * and URL-encodes it into a form body, then posts it and reads the whole reply. Each name="value";
 * pair of the reply is collected, and the error number decides whether the error text or the
 * unserialized result is returned. The request always sets phprpc_encode=true, so the reply values
 * are base64 and are decoded with unbase64; base64 and unbase64 are shared with PHPRPCServlet.
 */
package com.obdevel.dev.rpc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obdevel.dev.util.serialize.PHPSerialize;

/**
 * Calls a function of a PHPRPC service over HTTP: the function name and its PHP-serialized
 * argument list are posted, the PHP-serialized reply comes back. call gives the function's value
 * under "result", or the service's message under "error".
 */
public class SimpleRpcClient {

    private final URL url;

    public SimpleRpcClient(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public Map<String, Object> call(String function, Map<String, Object> params) throws Exception {
        List<Object> args = new ArrayList<Object>();
        // The remote function receives the whole map as its single argument.
        args.add(params);
        String body = "phprpc_func=" + URLEncoder.encode(function, "UTF-8") + "&phprpc_args="
                + URLEncoder.encode(base64(PHPSerialize.serialize(args)), "UTF-8") + "&phprpc_encode=true";
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream output = connection.getOutputStream();
        output.write(body.getBytes("UTF-8"));
        output.close();
        InputStream input = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read gives -1 at the end of the stream, and never 0 for a non-empty buffer, so the loop
        // ends only at the end.
        for (int n; (n = input.read(buffer)) > 0;) {
            reply.write(buffer, 0, n);
        }
        input.close();

        Map<String, String> lines = new HashMap<String, String>();
        // Values may hold no quote; base64 text never does, so the encoded replies always match.
        Matcher matcher = Pattern.compile("(phprpc_\\w+)=\"([^\"]*)\";").matcher(reply.toString("UTF-8"));
        while (matcher.find()) {
            lines.put(matcher.group(1), matcher.group(2));
        }
        Map<String, Object> resultSet = new HashMap<String, Object>();
        String errno = lines.get("phprpc_errno");
        // A missing error number still counts as success when a result is present.
        if (errno != null && !"0".equals(errno)) {
            resultSet.put("error", unbase64(lines.get("phprpc_errstr")));
        } else if (lines.containsKey("phprpc_result")) {
            resultSet.put("result", PHPSerialize.unserialize(unbase64(lines.get("phprpc_result"))));
        } else {
            // Reached when the reply has neither an error number nor a result, for example an
            // unrelated page.
            resultSet.put("error", "No result from " + url);
        }
        return resultSet;
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String unbase64(String text) {
        // A null text is decoded as "", so a missing error string gives an empty message.
        return new String(Base64.getDecoder().decode(text == null ? "" : text), StandardCharsets.UTF_8);
    }
}
