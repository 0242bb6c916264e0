/*
 * Parses a semicolon-separated host:port list into Gearman server objects, e.g. "hostA:5000;hostB"
 * gives two servers, the second on port 4730.
 */
package com.obdevel.search.service.book.core.gearman;

import com.obdevel.dev.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.gearman.Gearman;
import org.gearman.GearmanServer;

public class GearmanUtils {

	/**
	 * 解析"host:port;host:port"格式的服务器列表，未指定端口时使用4730
	 */
	public static List<GearmanServer> getGearmanServers(Gearman gearman, String gearmanServers) {
		List<GearmanServer> list = new ArrayList<GearmanServer>();
		// Null or empty input yields an empty list, which both callers treat as no server found
		// and throw.
		if (gearmanServers == null || "".equals(gearmanServers)) {
			return list;
		}
		String[] params = gearmanServers.split(";");
		for (String param : params) {
			String[] items = param.split(":");
			String host = items.length > 0 ? StringUtils.strVal(items[0]) : "";
			int port = items.length > 1 ? StringUtils.intVal(items[1]) : 4730;
			// Entries whose host string is empty are skipped rather than added.
			if (!"".equals(host)) {
				GearmanServer server = gearman.createGearmanServer(host, port);
				list.add(server);
			}
		}
		return list;
	}
}
