/*
 * Holds process-wide mutable state for the admin service in public static fields: status text,
 * start time, config paths, the config map, index providers per doc base, filter status and
 * keyword group data, and the ignore-book and boost helpers. The maps are plain HashMaps with no
 * locking, so concurrent writers must synchronise themselves. ignoreBookHelper and
 * bookBoostManager start null until assigned.
 */
package com.obdevel.search.service.manage.book.admin;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.search.service.manage.book.admin.util.BookBoostManager;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Global {

    public static String managerStatus = "none";

    public static String startedTime = "";

    public static String configFile;

    public static String exceptionLogFile;

    public static Map<String, Object> configBag = new HashMap<String, Object>();

    public static Map<String, IndexProvider> docBaseProviderBag = new HashMap<String, IndexProvider>();

    public static Map<String, String> filterStatusBag = new HashMap<String, String>();

    public static Map<String, String> distrustKeywordGroupInfo = new HashMap<String, String>();

    public static Map<String, List<Object>> distrustKeywordListBag = new HashMap<String, List<Object>>();

    public static IgnoreBookHelper ignoreBookHelper;

    public static BookBoostManager bookBoostManager;

}
