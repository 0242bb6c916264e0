package com.obdevel.stubs;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.net.SimpleUDPServer;

/**
 * STAND-IN for the outside book-page server (ServerHost/ServerPort of BookPageServerConfig). It
 * takes the PHP-serialized {method, itemInfoList} datagrams of BookPageServerUtils: the page of a
 * book is the file <page folder>/<shopId>/<itemId or bookId>.html, which deleteBookPage removes and
 * makeBookPage writes.
 *   java com.obdevel.stubs.BookPageServerStub <port> <page folder>
 */
public class BookPageServerStub implements SimpleUDPServer.Handler {

    private final File pageHome;

    public BookPageServerStub(File pageHome) {
        this.pageHome = pageHome;
    }

    public static void main(String[] args) throws Exception {
        SimpleUDPServer server = new SimpleUDPServer(args[0]);
        server.setHandler(new BookPageServerStub(new File(args[1])));
        System.out.println("Book-page server stand-in on UDP port " + args[0]);
        server.run();
    }

    public Object wrok(Object request) throws Exception {
        Map<?, ?> message = (Map<?, ?>) request;
        String method = String.valueOf(message.get("method"));
        for (Object item : (List<?>) message.get("itemInfoList")) {
            Map<?, ?> book = (Map<?, ?>) item;
            Object id = book.get("itemId") != null ? book.get("itemId") : book.get("bookId");
            File page = new File(new File(pageHome, String.valueOf(book.get("shopId"))), id + ".html");
            if ("deleteBookPage".equals(method)) {
                page.delete();
            } else if ("makeBookPage".equals(method)) {
                page.getParentFile().mkdirs();
                FileUtils.putContents(page.getPath(), String.valueOf(book.get("itemName")));
            }
        }
        return true;
    }
}
