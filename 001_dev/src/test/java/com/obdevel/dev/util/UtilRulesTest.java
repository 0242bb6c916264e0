/*
 * Pins the util helpers with small fixed inputs: StringUtils conversions, ConfigReader write-back,
 * PHPSerialize round trips, ObjectGzipUtil, RecordBatchReader paging, a SimpleUDPServer request
 * over loopback and the Chinese converters.
 */
package com.obdevel.dev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.lang.RecordBatchReader;
import com.obdevel.dev.util.lang.WorkerInterface;
import com.obdevel.dev.util.net.SimpleUDPServer;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.dev.util.text.chinese.SimplifiedChineseConverter;
import com.obdevel.dev.util.text.chinese.TraditionalChineseConverter;
import com.obdevel.dev.util.zip.ObjectGzipUtil;

public class UtilRulesTest {

    @Test
    public void conversionsNeverThrow() {
        assertEquals("", StringUtils.strVal(null));
        assertEquals("12", StringUtils.strVal(12));
        // Whitespace is trimmed before parsing; junk and null give 0 instead of throwing.
        assertEquals(7, StringUtils.intVal(" 7 "));
        assertEquals(0, StringUtils.intVal("abc"));
        assertEquals(0, StringUtils.intVal(null));
        // A Number is used as it is, with no round trip through text.
        assertEquals(20000000L, StringUtils.longVal(new BigDecimal("20000000")));
        assertEquals(2.5d, StringUtils.doubleVal("2.5"), 0);
        // An empty string is not numeric and gives 0.
        assertEquals(0f, StringUtils.floatVal(""), 0);
        assertEquals("a,b", StringUtils.join(",", Arrays.asList("a", "b")));
        // Expected lower-case hex digest of the UTF-8 bytes of 123456.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", StringUtils.Md5Encode("123456"));
    }

    @Test
    public void configReaderWritesBackKeepingOtherLines() throws Exception {
        File file = File.createTempFile("config", ".conf");
        // A comment line and two key = value lines, with spaces around the equals sign.
        FileUtils.putContents(file.getPath(), "# books\nIndexHome = /tmp/index\nIndexDocsTotal = 1\n");
        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        reader.open(file.getPath());
        assertEquals("/tmp/index", reader.get("IndexHome"));
        assertNull(reader.get("Missing"));
        // set changes only the value; close writes the file back.
        reader.set("IndexDocsTotal", "42");
        reader.close();
        // The comment, the other key and the spacing around = survive the rewrite; only the
        // changed value differs.
        assertEquals(Arrays.asList("# books", "IndexHome = /tmp/index", "IndexDocsTotal = 42"),
                FileUtils.getLines(file.getPath()));
        // Reopening the same reader reads the rewritten file.
        reader.open(file.getPath());
        assertEquals("42", reader.get("IndexDocsTotal"));
        file.delete();
    }

    @Test
    public void phpSerializeRoundTripsNestedChineseValues() throws Exception {
        Map<String, Object> document = new LinkedHashMap<String, Object>();
        document.put("itemName", "红楼梦");
        document.put("price", 12.5d);
        List<Object> documents = new ArrayList<Object>();
        documents.add(document);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // An Integer status, a Double price, a nested list of maps and a Boolean cover the i, d, a
        // and b forms.
        result.put("status", 0);
        result.put("documents", documents);
        result.put("isHighlight", true);
        String text = PHPSerialize.serialize(result);
        // 9 is the UTF-8 byte count of the three characters.
        assertTrue(text.contains("s:9:\"红楼梦\";"));
        // Equality holds only because unserialize restores the same types: in-range ints as
        // Integer, the 0-keyed array as a List and string-keyed arrays as ordered maps.
        assertEquals(result, PHPSerialize.unserialize(text));
        assertEquals("N;", PHPSerialize.serialize(null));
    }

    @Test
    public void gzipRoundTripKeepsTheClass() {
        ConcurrentLinkedQueue<Map<String, Object>> queue = new ConcurrentLinkedQueue<Map<String, Object>>();
        // The element is compared with equals after the trip, so its contents, not its identity,
        // must survive.
        queue.add(new HashMap<String, Object>(Collections.singletonMap("itemId", (Object) "9")));
        Object back = ObjectGzipUtil.unzip(ObjectGzipUtil.zip(queue));
        // Java serialization restores the concrete class, not just some Collection.
        assertTrue(back instanceof ConcurrentLinkedQueue);
        assertEquals(queue.peek(), ((ConcurrentLinkedQueue<?>) back).peek());
        // Three bytes are not a GZIP stream, so unzip returns null rather than throwing.
        assertNull(ObjectGzipUtil.unzip(new byte[] {1, 2, 3}));
    }

    @Test
    public void recordBatchReaderPagesAndStopsOnAnEmptyPage() throws Exception {
        final List<String> pages = new ArrayList<String>();
        // The end lies far past the data, so only the empty page can stop the loop.
        RecordBatchReader reader = new RecordBatchReader(0, 90000000, 1000);
        reader.setWorker(new WorkerInterface() {
            @Override
            public Object work(Object... args) throws Exception {
                long offset = StringUtils.longVal(args[0]);
                pages.add(offset + "," + args[1]);
                // Pages at 0 and 1000 are full, the page at 2000 is half full and the page at 3000
                // is empty.
                return offset < 2000 ? 1000 : offset == 2000 ? 500 : 0;
            }
        });
        // 1000 + 1000 + 500 = 2500; the empty fourth page is still requested but adds nothing and
        // ends the loop.
        assertEquals(2500, reader.start());
        // Each call gets the current offset and the step as its page size.
        assertEquals(Arrays.asList("0,1000", "1000,1000", "2000,1000", "3000,1000"), pages);
    }

    @Test
    public void udpRequestReachesTheHandlerAndIsAnswered() throws Exception {
        final SimpleUDPServer server = new SimpleUDPServer("21061");
        server.setHandler(new SimpleUDPServer.Handler() {
            public Object wrok(Object request) {
                // The request arrives as a Map because its keys are strings, not 0..n-1.
                return ((Map<?, ?>) request).get("task") + " done";
            }
        });
        // run() blocks, so the server loop gets its own thread.
        new Thread(new Runnable() {
            public void run() {
                server.run();
            }
        }).start();
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("task", "FreshItemIndex");
        request.put("arguments", Collections.singletonMap("act", "UpdateItem"));
        DatagramSocket client = new DatagramSocket();
        // A five-second limit makes a lost datagram fail the test instead of hanging it.
        client.setSoTimeout(5000);
        byte[] data = PHPSerialize.serialize(request).getBytes("UTF-8");
        // The server socket was bound in its constructor, so a datagram sent before the thread
        // reaches receive() is queued, not lost.
        client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 21061));
        DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
        client.receive(answer);
        // The handler's String reply comes back serialized and is decoded the same way.
        assertEquals("FreshItemIndex done", PHPSerialize.unserialize(new String(answer.getData(), 0, answer.getLength(), "UTF-8")));
        client.close();
        // Closing the socket makes the blocked receive throw, which ends the server thread.
        server.close();
    }

    @Test
    public void chineseConvertersMapBothWays() {
        assertEquals("红楼梦", new TraditionalChineseConverter().toSimplifiedCharacter("紅樓夢"));
        // Text that is already simplified, including Latin letters, passes through unchanged.
        assertEquals("红楼梦 ISBN", new TraditionalChineseConverter().toSimplifiedCharacter("红楼梦 ISBN"));
        assertEquals("紅樓夢", new SimplifiedChineseConverter().toTraditionalCharacter("红楼梦"));
    }
}
