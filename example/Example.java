/*
 * Runs a short session through TConnection: each statement is prepared with makeQuery, given
 * parameters with insertIntoQuery and run with sendQuery. The last SELECT's column names and
 * ResultSet are then read before the connection is closed.
 */
import java.sql.Date;
import java.sql.ResultSet;

import tconnection.TConnection;

// Connects to the local MariaDB (see README), makes a table, inserts two rows and reads them back.
public class Example
{
    public static void main(String[] args) throws Exception
    {
        TConnection t = new TConnection("MySQL", "localhost", "tconn", "tuser", "tpass");
        // A failed constructor sets the error flag and puts the reason in getConnError, so nothing
        // else is tried.
        if(t.getError())
        {
            System.out.println("No connection: " + t.getConnError());
            return;
        }
        t.makeQuery("DROP TABLE IF EXISTS pets");
        t.sendQuery();
        t.makeQuery("CREATE TABLE pets (id INT PRIMARY KEY, name VARCHAR(20), born DATE)");
        t.sendQuery();
        String[] names = {"Rex", "Tom"};
        for(int i = 0; i < names.length; i++)
        {
            t.makeQuery("INSERT INTO pets VALUES (?, ?, ?)");
            t.insertIntoQuery(1, i + 1);
            t.insertIntoQuery(2, names[i]);
            // Builds 2020-01-15 for Rex and 2020-02-15 for Tom; the one-digit month holds only
            // while there are at most nine names.
            t.insertIntoQuery(3, Date.valueOf("2020-0" + (i + 1) + "-15"));
            t.sendQuery();
        }
        t.makeQuery("SELECT * FROM pets ORDER BY id");
        System.out.println("rows: " + t.sendQuery());
        for(int c = 1; c <= t.getColumnCount(); c++)
            System.out.print(t.getColumnName(c) + "\t");
        System.out.println();
        ResultSet rs = t.getResultSet();
        while(rs.next())
            System.out.println(rs.getInt(1) + "\t" + rs.getString(2) + "\t" + rs.getDate(3));
        if(!t.getSqlError().isEmpty())
            System.out.println("SQL error: " + t.getSqlError());
        t.closeDbConnection();
    }
}
