/*
 * Integration tests for TConnection against a live MariaDB. Before each test the pets table is
 * recreated with two rows, and after each test the connection is closed. The run helper checks
 * that makeQuery accepted the SQL and then returns what sendQuery gives. The tests treat that
 * value as the row count for queries, the affected count for updates, and -1 on failure, with the
 * message in getSqlError. Other tests cover vendor and port selection, binding with each overload,
 * result metadata, transactions and closing.
 */
package tconnection;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs against the local MariaDB that .ci/mariadb starts (database tconn, user tuser / tpass).
class TConnectionTest
{
    /**
     * A fresh connection for each test, opened in pets and closed in close. Tests that build their
     * own TConnection close it themselves or expect it to have failed.
     */
    private TConnection t;

    @BeforeEach
    void pets()
    {
        t = new TConnection("MySQL", "localhost", "tconn", "tuser", "tpass");
        // The message argument puts the connection error into the failure report, so a database
        // that is down fails here with its reason.
        assertFalse(t.getError(), t.getConnError());
        // Dropping first gives every test the same two rows, whatever an earlier test deleted or
        // inserted.
        run("DROP TABLE IF EXISTS pets");
        run("CREATE TABLE pets (id INT PRIMARY KEY, name VARCHAR(20), born DATE)");
        run("INSERT INTO pets VALUES (1, 'Rex', '2020-01-15'), (2, 'Tom', '2021-02-20')");
    }

    @AfterEach
    void close()
    {
        t.closeDbConnection();
    }

    private int run(String sql)
    {
        // A non-zero makeQuery result fails the test at once with the SQL error, so callers only
        // ever see sendQuery's value.
        assertEquals(0, t.makeQuery(sql), t.getSqlError());
        return t.sendQuery();
    }

    @Test
    void defaultPortConnectsAndOtherVendorsAreRefused()
    {
        // Without a port argument MySQL gets 3306. The vendor name is matched regardless of case,
        // as "mysql" here and "MYSQL" below show.
        assertEquals("3306", t.getPort());
        TConnection bad = new TConnection("mysql", "localhost", "tconn", "tuser", "wrong");
        assertTrue(bad.getError());
        assertTrue(bad.getConnError().contains("Access denied"), bad.getConnError());
        TConnection other = new TConnection("Postgres", "localhost", "tconn", "tuser", "tpass");
        assertTrue(other.getError());
        // An unknown vendor is refused with this exact message, whichever constructor is used.
        assertEquals("Only Oracle, MySQL or MsSQLServer allowed..!", other.getConnError());
    }

    @Test
    void explicitPortConnectsAndOtherVendorsAreRefused()
    {
        TConnection c = new TConnection("MYSQL", "localhost", "3306", "tconn", "tuser", "tpass");
        assertFalse(c.getError(), c.getConnError());
        assertEquals(0, c.closeDbConnection());
        TConnection other = new TConnection("DB2", "localhost", "3306", "tconn", "tuser", "tpass");
        assertTrue(other.getError());
        assertTrue(other.getConnError().startsWith("Only Oracle, MySQL or MsSQLServer allowed"));
    }

    @Test
    void oracleReachesItsDriver()
    {
        // No Oracle server is expected, so the connection fails. An ORA- message naming 1521 shows
        // the default port went into the URL, and the six-argument form puts 1599 there instead.
        TConnection o = new TConnection("Oracle", "localhost", "XE", "u", "p");
        assertTrue(o.getError());
        assertEquals("1521", o.getPort());
        assertTrue(o.getConnError().contains("ORA-") && o.getConnError().contains("1521"), o.getConnError());
        o = new TConnection("oracle", "localhost", "1599", "XE", "u", "p");
        assertTrue(o.getError() && o.getConnError().contains("1599"), o.getConnError());
    }

    @Test
    void msSqlServerReachesItsDriver()
    {
        // As with Oracle, the connection fails, but the driver's message names port 1433 by
        // default and 1599 when the port is given.
        TConnection m = new TConnection("MsSQLServer", "localhost", "db", "u", "p");
        assertTrue(m.getError());
        assertEquals("1433", m.getPort());
        assertTrue(m.getConnError().contains("TCP/IP connection to the host localhost, port 1433"), m.getConnError());
        m = new TConnection("mssqlserver", "localhost", "1599", "db", "u", "p");
        assertTrue(m.getError() && m.getConnError().contains("port 1599"), m.getConnError());
    }

    @Test
    void updateBindsEveryType() throws Exception
    {
        run("DROP TABLE IF EXISTS allt");
        run("CREATE TABLE allt (s1 VARCHAR(9), s2 VARCHAR(9), s3 VARCHAR(9), i INT, l BIGINT, sh SMALLINT,"
                + " b TINYINT, bs VARBINARY(9), d DOUBLE, f FLOAT, bd DECIMAL(9,2), bo BOOLEAN, dt DATE,"
                + " tm TIME, ts TIMESTAMP, bl BLOB, cl TEXT, o VARCHAR(9))");
        // Eighteen placeholders are filled by seventeen calls, because the two-string overload
        // binds positions 2 and 3. The later check that s3 reads "c" confirms this.
        assertEquals(0, t.makeQuery("INSERT INTO allt VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"));
        int[] rc = {
            t.insertIntoQuery(1, "a"), t.insertIntoQuery(2, "b", "c"), t.insertIntoQuery(4, 7),
            t.insertIntoQuery(5, 8L), t.insertIntoQuery(6, (short) 9), t.insertIntoQuery(7, (byte) 10),
            t.insertIntoQuery(8, new byte[] {1, 2}), t.insertIntoQuery(9, 1.5), t.insertIntoQuery(10, 2.5f),
            t.insertIntoQuery(11, new BigDecimal("3.25")), t.insertIntoQuery(12, Boolean.TRUE),
            t.insertIntoQuery(13, Date.valueOf("2020-01-15")), t.insertIntoQuery(14, Time.valueOf("10:11:12")),
            t.insertIntoQuery(15, Timestamp.valueOf("2020-01-15 10:11:12")),
            t.insertIntoQuery(16, new SerialBlob(new byte[] {3})),
            t.insertIntoQuery(17, new SerialClob("clob".toCharArray())), t.insertIntoQuery(18, (Object) "obj")};
        // Every bind must return 0; new int[17] is seventeen zeros.
        assertArrayEquals(new int[17], rc, t.getSqlError());
        assertEquals(1, t.sendQuery(), t.getSqlError());
        // Only a sample is read back: s3 for the two-string overload, 3.25 kept by DECIMAL(9,2),
        // and the Clob and Object binds read as text.
        assertEquals(1, run("SELECT s3, l, bd, cl, o FROM allt"));
        ResultSet rs = t.getResultSet();
        assertEquals("c", rs.getString(1));
        assertEquals(8L, rs.getLong(2));
        assertEquals(new BigDecimal("3.25"), rs.getBigDecimal(3));
        assertEquals("clob", rs.getString(4));
        assertEquals("obj", rs.getString(5));
    }

    @Test
    void resultSetQueriesCountRowsAndDescribeColumns() throws Exception
    {
        assertEquals(0, t.makeQuery("SELECT * FROM pets WHERE id > ? ORDER BY id"));
        // Binding 0 makes the filter match both rows, so sendQuery returns 2. Unlike the one-row
        // case below, the cursor starts before the first row, hence next() before each read.
        t.insertIntoQuery(1, 0);
        assertEquals(2, t.sendQuery(), t.getSqlError());
        assertFalse(t.isResultsetEmpty());
        ResultSet rs = t.getResultSet();
        assertTrue(rs.next());
        assertEquals("Rex", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("Tom", rs.getString(2));
        assertFalse(rs.next());
        // The metadata getters describe the last query: three pets columns, with the type name as
        // the driver reports it.
        assertEquals(2, t.getRowCount());
        assertEquals(3, t.getColumnCount());
        assertEquals("name", t.getColumnName(2));
        assertEquals("DATE", t.getTypeOfColumn(3));
        assertEquals("pets", t.getTableName(1));

        assertEquals(1, run("select name from pets where id = 2"));
        assertFalse(t.isResultsetEmpty());
        assertEquals("Tom", t.getResultSet().getString(1)); // one row: the cursor is on it

        // A query that matches nothing returns 0 and makes isResultsetEmpty true. DESC also counts
        // its rows, three for the three columns.
        assertEquals(0, run("SELECT * FROM pets WHERE id > 5"));
        assertTrue(t.isResultsetEmpty());
        assertEquals(3, run("DESC pets"));
        assertTrue(run("SHOW TABLES") >= 1);
    }

    @Test
    void errorsReturnMinusOneWithTheMessage()
    {
        assertEquals("", t.getSqlError());
        // A failing SELECT returns -1 and leaves the column count at 0. getSqlError, empty on a
        // fresh connection, then carries the server message naming the bad column.
        assertEquals(-1, run("SELECT nope FROM pets"));
        assertTrue(t.getSqlError().contains("nope"), t.getSqlError());
        assertEquals(0, t.getColumnCount());
        // Id 1 already exists from setup, so the primary key rejects this insert.
        assertEquals(-1, run("INSERT INTO pets VALUES (1, 'Dup', NULL)"));
        assertTrue(t.getSqlError().contains("Duplicate"), t.getSqlError());
        assertEquals(0, t.makeQuery("SELECT * FROM pets WHERE id = ?"));
        // With only one placeholder, the two-string overload has no position 2 to bind, so it
        // returns -1.
        assertEquals(-1, t.insertIntoQuery(1, "1", "2"));
    }

    @Test
    void rollbackUndoesAndCommitKeeps()
    {
        // With autocommit off, rollback undoes the delete and the count is 2 again. After commit,
        // a rollback still returns 0 but the row stays deleted. Once the connection is closed,
        // commit returns -1 and sets a message.
        assertEquals(0, t.setAutoCommit(false));
        assertEquals(1, run("DELETE FROM pets WHERE id = 1"));
        assertEquals(0, t.rollback());
        assertEquals(2, run("SELECT * FROM pets"));
        assertEquals(1, run("DELETE FROM pets WHERE id = 1"));
        assertEquals(0, t.commit());
        assertEquals(0, t.rollback());
        assertEquals(1, run("SELECT * FROM pets"));
        assertEquals(0, t.closeDbConnection());
        assertEquals(-1, t.commit());
        assertFalse(t.getSqlError().isEmpty());
    }

    @Test
    void closeClosesResultSetStatementAndConnection() throws Exception
    {
        assertEquals(2, run("SELECT * FROM pets"));
        ResultSet rs = t.getResultSet();
        // Closing the connection also closes the ResultSet handed out earlier, and makeQuery
        // returns -1 afterwards.
        assertEquals(0, t.closeDbConnection());
        assertTrue(rs.isClosed());
        assertEquals(-1, t.makeQuery("SELECT 1"));
    }

    @Test
    void describesItself()
    {
        TConnection c = new TConnection("MySQL", "localhost", "3306", "tconn", "tuser", "tpass");
        // The getters return the constructor values as given, password included.
        assertEquals("MySQL localhost 3306 tconn tuser tpass", String.join(" ", c.getVendor(), c.getServer(),
                c.getPort(), c.getDatabase(), c.getUserName(), c.getPassword()));
        c.makeQuery("SELECT * FROM pets WHERE id = ?");
        c.insertIntoQuery(1, 2);
        // toString is expected to show the prepared SQL with the bound 2 in place of the
        // placeholder.
        assertTrue(c.toString().contains("SELECT * FROM pets WHERE id = 2"), c.toString());
        c.closeDbConnection();
    }
}
