package com.obdevel.stubs;

import java.io.File;
import java.util.Map;

import com.obdevel.dev.util.serialize.PHPSerialize;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the outside item-page cache that the verify server tells (ShopUrl of its
 * BookPageServerConfig) which pages to drop. The cached page of an item is the file
 * <cache folder>/<userId>/<itemId>.html; a POST act=delete with data = PHP-serialized
 * {itemId: userId} removes those files.
 *   java com.obdevel.stubs.ItemPageCacheStub <port> <cache folder>
 * and is then reached at http://127.0.0.1:<port>/item_page_cache.php
 */
public class ItemPageCacheStub implements HttpHandler {

    private final File cacheHome;

    public ItemPageCacheStub(File cacheHome) {
        this.cacheHome = cacheHome;
    }

    public static void main(String[] args) throws Exception {
        UserServiceStub.serve(args[0], new ItemPageCacheStub(new File(args[1])), "Item-page cache stand-in at /item_page_cache.php");
    }

    public void handle(HttpExchange exchange) {
        try {
            Map<String, String> form = UserServiceStub.form(exchange.getRequestBody());
            int status = 400;
            if ("delete".equals(form.get("act"))) {
                Object pages = PHPSerialize.unserialize(form.get("data"));
                if (pages instanceof Map) {
                    for (Map.Entry<?, ?> page : ((Map<?, ?>) pages).entrySet()) {
                        new File(new File(cacheHome, String.valueOf(page.getValue())), page.getKey() + ".html").delete();
                    }
                }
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
