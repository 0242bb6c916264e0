package com.obdevel.search.service.web;

import com.obdevel.dev.rmi.ServiceInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.Naming;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 描述: 查询提示的 Web 服务
 *
 * @Package com.obdevel.search.service.web
 * @Title: QuerySuggestService
 */
public class QuerySuggestService extends HttpServlet {

	private static final long serialVersionUID = -5130584024637003681L;

	/**
	 * jsonp返回的字符编码
	 */
	private String charset = "UTF-8";

	public QuerySuggestService() {
	}

	/**
	 * 处理 http 请求的方法
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" })
	protected void service(HttpServletRequest request,
			HttpServletResponse response) {
		// 设置请求编码
		try {
			// Must run before the first getParameter call; once parameters have been read, the
			// servlet API ignores it.
			request.setCharacterEncoding(charset);
		} catch (UnsupportedEncodingException e) {
			System.out.println(e);
		}
		// 获取前端传过来的查询词
		String query = request.getParameter("query");
		// 传输编码转换
		try {
			// Turns the chars back into Latin-1 bytes and decodes those as UTF-8, when the container
			// decoded the raw bytes as ISO-8859-1; a query the container already decoded as UTF-8
			// holds characters Latin-1 cannot encode and is kept. If it fails, query keeps its old
			// value, which is null when the parameter is absent.
			if (java.nio.charset.Charset.forName("ISO_8859_1").newEncoder().canEncode(query)) {
				query = new String(query.getBytes("ISO_8859_1"), "UTF-8");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		// 获取 RMI 服务引用
		ServiceInterface server = null;
		try {
			server = (ServiceInterface) Naming
					.lookup("rmi://127.0.0.1:30003/QuerySuggestService");
		} catch (Exception e) {
			System.out.println(e);
		}
		// 调用 RMI 服务进行查询提示
		List<String> suggestList = null;
		// A failed lookup leaves server null, and the reply is then the empty array.
		if (server != null) {
			Map<String, Object> resultSet = null;
			// 设置参数
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("keyword", query);
			// 调用 RMI 服务的相关接口
			try {
				resultSet = server.work("QuerySuggest", parameters);
			} catch (Exception e) {
				System.out.println(e);
			}
			// 获取查询结果
			if (resultSet != null) {
				suggestList = (List<String>) resultSet.get("suggestList");
			}
		}
		/**
		 * 构造输出响应
		 */
		StringBuffer contents = new StringBuffer();
		// The body is a script assignment. For example, ["ab","c"] gives var sugWords =
		// ["ab","c"]; and a null or empty list gives var sugWords = [];.
		contents.append("var sugWords = [");
		if (suggestList != null && suggestList.size() > 0) {
			for (int i = 0; i < suggestList.size(); i++) {
				if (i > 0) {
					contents.append(",");
				}
				contents.append("\"").append(
						escapeJsString(String.valueOf(suggestList.get(i))))
						.append("\"");
			}
		}
		contents.append("];");
		/**
		 * 设置输出编码
		 */
		response.setCharacterEncoding(charset);
		/**
		 * 添加头部编码输出设置
		 */
		response.setContentType("text/html;charset=" + charset);
		/**
		 * 输出结果
		 */
		try {
			response.getWriter().print(contents.toString());
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/**
	 * 转义 JavaScript 字符串字面量中的特殊字符
	 */
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c < 0x20 || c == 0x2028
					|| c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
