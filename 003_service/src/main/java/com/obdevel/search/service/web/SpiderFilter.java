/*
 * Rejects requests whose User-Agent matches a case-insensitive regular expression from the
 * SpiderList init parameter, answering 404 and logging the agent. Other requests continue down the
 * filter chain. init must run first to set the pattern.
 */
package com.obdevel.search.service.web;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 描述: 搜索爬虫过滤器
 * </p>
 * 
 * @Package com.obdevel.search.service.web
 * @Title: SpiderFilter.java
 */
public class SpiderFilter implements Filter {

    /**
     * 根据读配置文件获取属性: RegExp
     */
    protected String spiderList = "";

    public void init(FilterConfig filterConfig) throws ServletException {
        spiderList = filterConfig.getInitParameter("SpiderList");
        System.out.println("SpiderList: " + spiderList);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String agent = req.getHeader("User-Agent");
        // getSession() creates a session when none exists, here only to reach the context log.
        if (isSpider(spiderList, agent)) {
            // 网站日志可以看到这个信息
            req.getSession().getServletContext().log("Refused " + agent);
            // Spider Not allow
            HttpServletResponse hsp = (HttpServletResponse) response;
            hsp.sendError(HttpServletResponse.SC_NOT_FOUND, "Spiders are not welcome");
        } else {
            // 交给过滤链中的其他 Filter 处理
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }

    /**
     * <p>
     * 判别搜索爬虫
     * </p>
     * 
     * @param spiderRegExp
     * @param agent
     * @return boolean
     */
    private static boolean isSpider(String spiderRegExp, String agent) {
        // A null or empty pattern, or a missing User-Agent header, lets the request through.
        if (spiderRegExp == null || agent == null || "".equals(spiderRegExp)) {
            return false;
        }
        // The pattern is compiled on every request, and find() matches anywhere in the agent, so
        // the pattern bot|spider rejects MyBot/1.0.
        Pattern pattern = Pattern.compile(spiderRegExp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(agent);
        // 只要找到一次就返回 true
        return matcher.find();
    }
}
