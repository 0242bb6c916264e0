/*
 * Submits search requests as Gearman "Search" jobs and turns the reply into a map. Parameters are
 * PHP-serialized into the job payload and the worker's reply is unserialized back. Each failure
 * path instead returns a map whose "result" entry holds a code. Servers must be added after
 * construction and before search, and close releases the client and the Gearman instance.
 */
package com.obdevel.search.service.book.core.gearman;

import com.obdevel.dev.util.serialize.PHPSerialize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gearman.Gearman;
import org.gearman.GearmanClient;
import org.gearman.GearmanJobEvent;
import org.gearman.GearmanJobReturn;
import org.gearman.GearmanServer;

public class GearmanSearchClient {

	private Gearman gearman;
	private GearmanClient client;
	private GearmanServer server;

	/**
	 * Demo that repeats one query 500 times.
	 */
	public static void main(String[] args) throws Exception {
		GearmanSearchClient client = new GearmanSearchClient();
		String gearmanServers = "192.168.1.210:46243;192.168.1.210:46244";
		client.addServers(gearmanServers);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("keywords", "书");
		parameters.put("currentPage", "1");
		parameters.put("paginationSize", "10");

		for (int i = 0; i < 500; i++) {
			Map<String,Object> resultSet = client.search(parameters);
			System.out.println(resultSet);
		}
		client.close();
	}

	public GearmanSearchClient() {
		this.gearman = Gearman.createGearman();
		this.client = gearman.createGearmanClient();
	}

	/**
	 * close shuts down only the server remembered from the latest addServer call.
	 */
	public void addServer(String host, int port) {
		server = gearman.createGearmanServer(host, port);
		client.addServer(server);
	}

	public void addServers(String gearmanServers) throws Exception {
		List<GearmanServer> servers = GearmanUtils.getGearmanServers(gearman, gearmanServers);
		if (servers.isEmpty()) {
			throw new Exception("Can not find gearman server");
		}
		for (GearmanServer server : servers) {
			client.addServer(server);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> search(Map<String, Object> parameters) throws Exception {
		String task = "Search";
		Map<String, Object> resultSet = new HashMap<String, Object>();
		String content = null;
		try {
			content = PHPSerialize.serialize(parameters);
		} catch (Exception e) {
			throw e; // 参数序列化异常
		}
		// A null payload returns code "7" without submitting a job, the same code used when the
		// reply cannot be unserialized.
		if (content == null) {
			resultSet.put("result", "7");
			return resultSet;
		}
		GearmanJobReturn jobReturn = client.submitJob(task, content.getBytes());
		// Polls until the job ends. After a success the loop still runs to EOF, so a later event
		// can add a code to the returned map. A null event, including one left by a swallowed poll
		// exception, sets "4" and stops.
		while (!jobReturn.isEOF()) {
			GearmanJobEvent event = null;
			try {
				event = jobReturn.poll();
			} catch (Exception e) {
				// ignore
			}
			if (event != null) {
				switch (event.getEventType()) {
				case GEARMAN_JOB_SUCCESS:
					String serialStr = new String(event.getData());
					try {
						resultSet = (Map<String, Object>) PHPSerialize.unserialize(serialStr);
					} catch (Exception e) {
						resultSet.put("result", "7"); // 结果反序列化异常
					}
					break;
				case GEARMAN_JOB_FAIL:
					resultSet.put("result", "6"); // 任务执行失败
					break;
				case GEARMAN_SUBMIT_FAIL:
					resultSet.put("result", "5"); // Gearman拒绝接收任务
					break;
				default:
					resultSet.put("result", "9"); // 未知错误
					break;
				}
			} else {
				resultSet.put("result", "4"); // 任务返回超时
				break;
			}
		}
		return resultSet;
	}

	public void close() {
		if (server != null) {
			server.shutdown();
		}
		client.shutdown();
		gearman.shutdown();
	}
}
