/*
 * service reads the encode flag and the function name, then either lists the names from
 * published() or decodes and unserializes the arguments and lets call invoke the matching method
 * reflectively. Each reply value is written by line, which base64-encodes it with the helpers
 * shared with SimpleRpcClient or escapes it for a quoted string. Any failure along the way ends in
 * an error number and message, not in an HTTP error.
 */
package com.obdevel.dev.rpc;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.obdevel.dev.util.serialize.PHPSerialize;

/**
 * Publishes the public static methods of the subclass to PHPRPC clients, unencrypted: the request
 * names the function (phprpc_func) and carries its PHP-serialized argument array (phprpc_args,
 * base64 unless phprpc_encode=false); the reply gives the PHP-serialized result as
 * phprpc_result, or phprpc_errno and phprpc_errstr. A request without a function lists them.
 */
public class PHPRPCServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // This must run before the first getParameter, because the request encoding can no longer
        // be changed once parameters have been read.
        request.setCharacterEncoding("UTF-8");
        // Only the text "false", in any case, turns encoding off; a missing parameter means
        // base64.
        boolean encode = !"false".equalsIgnoreCase(request.getParameter("phprpc_encode"));
        String function = request.getParameter("phprpc_func");
        StringBuilder reply = new StringBuilder();
        try {
            if (function == null) {
                List<String> names = new ArrayList<String>();
                for (Method method : published()) {
                    names.add(method.getName());
                }
                reply.append(line("phprpc_functions", PHPSerialize.serialize(names), encode));
            } else {
                String args = request.getParameter("phprpc_args");
                // Without arguments the function is called with none; decoded text that does not
                // unserialize to a list fails the cast and gives the error reply.
                List<?> arguments = args == null ? new ArrayList<Object>() : (List<?>) PHPSerialize.unserialize(decode(args, encode));
                reply.append(line("phprpc_result", PHPSerialize.serialize(call(function, arguments)), encode));
                // The error number is never encoded, so a client can read it as a plain digit.
                reply.append(line("phprpc_errno", "0", false));
            }
        } catch (Exception e) {
            reply.append(line("phprpc_errno", "1", false));
            // A failure inside the invoked method arrives wrapped in an InvocationTargetException,
            // so its cause carries the method's own exception.
            reply.append(line("phprpc_errstr", String.valueOf(e.getCause() != null ? e.getCause() : e), encode));
        }
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(reply);
    }

    private List<Method> published() {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : getClass().getMethods()) {
            // getMethods gives the public methods of this class and its superclasses, so inherited
            // public statics are published as well.
            if (Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * Runs the published method of that name (any case) that takes as many arguments.
     */
    private Object call(String function, List<?> arguments) throws Exception {
        for (Method method : published()) {
            // When overloads share a name and an argument count, the first one in getMethods order
            // wins, and that order is not specified.
            if (method.getName().equalsIgnoreCase(function) && method.getParameterTypes().length == arguments.size()) {
                // The target is null because only static methods are published; the list elements
                // are passed as they are, so a type that does not fit a parameter throws and gives
                // the error reply.
                return method.invoke(null, arguments.toArray());
            }
        }
        throw new Exception("Can't find this function " + function + "().");
    }

    private static String line(String name, String value, boolean encode) {
        // Backslashes are doubled before quotes are escaped, so an escaped quote is not doubled
        // again: a"b becomes a\"b.
        String text = encode ? SimpleRpcClient.base64(value) : value.replace("\\", "\\\\").replace("\"", "\\\"");
        return name + "=\"" + text + "\";\r\n";
    }

    private static String decode(String value, boolean encode) {
        return encode ? SimpleRpcClient.unbase64(value) : value;
    }
}
