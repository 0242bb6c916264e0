/*
 * Round-trips through DBOperator against a live database: a single-row insert, update and fetch,
 * then a transactional batch insert followed by a plain insert that a second connection checks.
 */
package com.obdevel.dev.sql;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs against the MariaDB that scripts/services.sh starts.
 */
public class DBOperatorTest {

    @Test
    public void insertUpdateAndQueryRoundTrip() throws Exception {
        DBOperator dbo = new DBOperator("127.0.0.1", "book_shop", "booksearch", "booksearch");
        // A temporary table exists only for this connection and disappears when it closes, so no
        // drop is needed.
        dbo.executeUpdate("CREATE TEMPORARY TABLE dbo_test (id INT PRIMARY KEY, name VARCHAR(32))");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", 1);
        row.put("name", "红楼梦");
        // insert and update each return the number of rows affected, here one.
        assertEquals(1, dbo.insert("dbo_test", row));
        Map<String, Object> change = new LinkedHashMap<String, Object>();
        change.put("name", "西游记");
        assertEquals(1, dbo.update(change, "dbo_test", "id=1"));
        // getOne gives the selected column's value, here the updated name.
        assertEquals("西游记", dbo.getOne("SELECT name FROM dbo_test WHERE id=1"));
        assertEquals(1, dbo.getAll("SELECT * FROM dbo_test").size());
        dbo.close();
    }

    @Test
    public void writesAfterATransactionalBatchAreCommitted() throws Exception {
        DBOperator dbo = new DBOperator("127.0.0.1", "book_shop", "booksearch", "booksearch");
        // Dropped first so that a table left by an earlier failed run does not make the create
        // fail.
        dbo.executeUpdate("DROP TABLE IF EXISTS dbo_batch_test");
        // A real InnoDB table, not a temporary one, because a second connection must see it and
        // the engine supports transactions.
        dbo.executeUpdate("CREATE TABLE dbo_batch_test (id INT PRIMARY KEY) ENGINE=InnoDB");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(Collections.<String, Object>singletonMap("id", 1));
        rows.add(Collections.<String, Object>singletonMap("id", 2));
        // One count comes back per row in the batch.
        assertEquals(2, dbo.insertBatch("dbo_batch_test", rows, true).length);
        // This plain insert runs after the transactional batch on the same connection.
        assertEquals(1, dbo.insert("dbo_batch_test", Collections.<String, Object>singletonMap("id", 3)));
        DBOperator other = new DBOperator("127.0.0.1", "book_shop", "booksearch", "booksearch");
        // A separate connection sees only committed rows, so a count of 3 shows both the batch and
        // the later insert were committed. String.valueOf keeps the check independent of the
        // numeric type COUNT(*) returns.
        assertEquals("3", String.valueOf(other.getOne("SELECT COUNT(*) FROM dbo_batch_test")));
        other.executeUpdate("DROP TABLE dbo_batch_test");
        other.close();
        dbo.close();
    }
}
