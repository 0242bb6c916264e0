package com.obdevel.stubs;

import java.util.Map;

import com.obdevel.dev.util.io.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the outside site-message service that the SiteMessager classes post to
 * (MessageServiceUrl). Each message received is recorded as one line of the message file:
 * sendTime, sender, receiver, receiverNickname and msgContent, tab-separated.
 *   java com.obdevel.stubs.SiteMessageServiceStub <port> <message file>
 * and is then reached at http://127.0.0.1:<port>/send_message.php
 */
public class SiteMessageServiceStub implements HttpHandler {

    private final String messageFile;

    public SiteMessageServiceStub(String messageFile) {
        this.messageFile = messageFile;
    }

    public static void main(String[] args) throws Exception {
        UserServiceStub.serve(args[0], new SiteMessageServiceStub(args[1]), "Site-message service stand-in at /send_message.php");
    }

    public void handle(HttpExchange exchange) {
        try {
            Map<String, String> form = UserServiceStub.form(exchange.getRequestBody());
            int status = 400;
            if (form.containsKey("receiver") && form.containsKey("msgContent")) {
                FileUtils.appendContent(messageFile, form.get("sendTime") + "\t" + form.get("sender") + "\t" + form.get("receiver")
                        + "\t" + form.get("receiverNickname") + "\t" + form.get("msgContent").replace('\n', ' '), true);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
