/*
 * Wraps one JDBC connection to a MySQL, Oracle or SQL Server database and runs one prepared
 * statement at a time on it. The constructors check the vendor, pick or take a port and connect
 * straight away; a failure is kept in error and connError, not thrown. Callers then go through
 * makeQuery to prepare and classify the SQL, the insertIntoQuery overloads to bind parameters, and
 * sendQuery to execute, which fills the shared rs, metaData, rowCount and columnCount. Query-side
 * methods return 0 on success and -1 on failure, leaving the driver message in sqlError, and
 * closeDbConnection releases everything at the end.
 */
package tconnection;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;

public class TConnection
{
    private String vendor;      //DB Vendor
    private String database;    //DB name
    private String name;        //DB username
    private String password;    //DB pass
    private String port;        //DB port
    private String server;      //DB server
    /**
     * Set only while constructing or connecting, either for a rejected vendor or with the driver's
     * message when connecting fails.
     */
    private String connError;   //DB connection error
    /**
     * Only ever assigned in catch blocks and never cleared, so it keeps the most recent failure
     * even after later calls succeed.
     */
    private String sqlError;    //Used for error messages
    /**
     * Set only during construction; the query, binding and transaction methods report through
     * return values and sqlError instead.
     */
    private boolean error;      //True if error
    /**
     * Written by makeQuery and read by sendQuery, so makeQuery must run first for the right
     * execute method to be chosen.
     */
    private boolean select;     //True if SELECT/SHOW/DESC (is rs table)
    
    private Connection conn;
    private ResultSet rs;
    private PreparedStatement pstmt;
    private ResultSetMetaData metaData;
    /**
     * After sendQuery this is the number of rows returned for a result-set query, the update count
     * otherwise, or -1 if execution failed.
     */
    private int rowCount;
    private int columnCount;

    //************************
    //*** Constructors
    //************************         
    public TConnection(String vendor, String server, String database, String name, String password)
    {
        this.vendor = vendor;           //DB vendor
        this.server = server;           //DB Address
        this.database = database;       //DB name
        this.name = name;               //DB username
        this.password = password;       //DB pass
        
        error = false;                  //default no error
        conn = null;                    //default no connection
        
        //Check vendor and set default port if needed, only MySQL, Oracle, MsSQLServer supported
        this.defaultPort();
    }

    private void defaultPort()
    {
        // compareToIgnoreCase returning 0 is a case-insensitive match, so "mysql" or "MYSQL"
        // select the same default port.
        if(vendor.compareToIgnoreCase("MySQL") == 0)
            port = "3306";
        else if(vendor.compareToIgnoreCase("Oracle") == 0)
            port = "1521";
        else if(vendor.compareToIgnoreCase("MsSQLServer")==0)
            port = "1433";
        else
        {
            // Unknown vendors get port "0" and error set, so the check below skips the connection
            // attempt and conn stays null.
            port = "0";
            connError = "Only Oracle, MySQL or MsSQLServer allowed..!";
            error = true;
        }
        if(!error) //Only if everything ok try to make connection
        {
            // makeConnection returns true on failure, so its result can go straight into error.
            error = makeConnection();
        }
    }
    /**
     * The given port is used as-is in the URL, and the vendor check mirrors defaultPort without
     * choosing a port.
     */
    public TConnection(String vendor, String server, String port, String database, String name, String password)
    {
        this.vendor = vendor;               //DB vendor
        this.server = server;               //DB Address
        this.database = database;           //DB name
        this.name = name;                   //DB username
        this.password = password;           //DB pass
        this.port = port;                   //DB port
        
        error = false;                      //default no error
        conn = null;                        //default no connection
        
        //Check vendor, only MySQL, Oracle, MsSQLServer supported
        if(!(vendor.compareToIgnoreCase("MySQL") == 0 || vendor.compareToIgnoreCase("Oracle") == 0 
                || vendor.compareToIgnoreCase("MsSQLServer")==0))
        {
           connError = "Only Oracle, MySQL or MsSQLServer allowed ..!";
           error = true;
        }
        
        if(!error) //Only if everything ok try to make connection
        {
            error = makeConnection();
        }
    }

    //************************
    //** Create Connection
    //************************
    private boolean makeConnection()
    {
        // Reset first so that a failed attempt leaves conn null rather than a value from before.
        conn = null;
        // User and password travel as driver properties instead of being built into the URL
        // string.
        Properties props = new Properties();    //User conn properties
        props.put("user", name);
        props.put("password", password);
        String url;                             //URL string to be used
        try
        {
            if(vendor.compareToIgnoreCase("MySQL") == 0)
            {
                url = "jdbc:mysql://" + server + ":" + port + "/" + database;
                // Loads the driver class by name; if its jar is not on the classpath the
                // ClassNotFoundException is caught below and reported as a connection error.
                Class.forName("com.mysql.jdbc.Driver");
                conn = DriverManager.getConnection(url, props);
            }
            else if(vendor.compareToIgnoreCase("Oracle") == 0)
            {
                // For Oracle the database value follows a colon, so "db", "1521", "orcl" gives
                // "jdbc:oracle:thin:@db:1521:orcl".
                url = "jdbc:oracle:thin:@" + server + ":" + port + ":" + database;
                Class.forName("oracle.jdbc.driver.OracleDriver");
                conn = DriverManager.getConnection(url, props);
            }
            else if(vendor.compareToIgnoreCase("MsSQLServer") == 0)
            {
                url = "jdbc:sqlserver://" + server + ":" + port + ";databaseName=" + database;
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                conn = DriverManager.getConnection(url, props);
            }
            // False means no error; this is also returned if no vendor branch matched, which the
            // constructors prevent by checking the vendor first.
            return false;
        }
        catch(SQLException | ClassNotFoundException se)
        {
            connError = se.getMessage();
            conn = null;
            return true;
        }
    }

    //*****************************
    //***** Query functions ******
    //***************************** 
    public int makeQuery(String query)
    {
        // Any whitespace ends the leading keyword, and leading whitespace is skipped. For example,
        // " select\n* from t" gives "select", which counts as a result-set query.
        String words = query.trim().replaceAll("\\s", " ");  //whitespace as spaces
        // indexOf returns -1 when the trimmed query is a single word such as "SHOW", handled by
        // the branch below.
        int index = words.indexOf(' ', 0);  //find the first space
        String sub;
        if(index == -1) //no spaces, use the whole query
        {
            sub = words;
        }
        else    //cut out first part i.e. SELECT vs INSERT etc.
        {
            sub = words.substring(0, index);
        }
        
        //Check if query returns resultset or update count
        if(sub.compareToIgnoreCase("SELECT") == 0
        || sub.compareToIgnoreCase("SHOW") == 0
        || sub.compareToIgnoreCase("DESC") == 0)
        {
            select = true;
        }
        else
            select = false;
        
        try
        {
            // Scrollable, so that sendQuery can count the rows with last() and beforeFirst().
            pstmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Needs a live connection: if the constructor failed, conn is null and
            // prepareStatement throws a NullPointerException, which this catch does not handle, so
            // callers should check getError first.
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    
    /**
     * Runs the statement prepared by makeQuery with the parameters bound since then, and returns
     * rowCount, or -1 on failure.
     */
    public int sendQuery()
    {
        // Reset so that the counts from an earlier query never survive a failed or update-only
        // run.
        rowCount = 0;
        columnCount = 0;
        
        try
        {
            if(select)  //For SELECT/DESC/SHOW
            {
                rs = pstmt.executeQuery();
                metaData = rs.getMetaData();
                columnCount = metaData.getColumnCount();
                // On an empty result last() finds no row and getRow() gives 0, so rowCount is 0.
                rs.last(); //go to last row
                rowCount = rs.getRow();
                // Only a result with more than one row is rewound before the first row; with
                // exactly one row the cursor stays on that row.
                if(rowCount > 1)
                    rs.beforeFirst();
            }
            else    //For UPDATE/INSERT/DELETE
                rowCount = pstmt.executeUpdate();
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            rowCount = -1;
        }
        return rowCount;
    }

    /**
     * Reads the cursor that sendQuery left: 0 rows gives neither before-first nor a row number, so
     * true; one row sits on row 1 and many rows sit before the first, both giving false.
     */
    public boolean isResultsetEmpty()
    {
        try {
            return !rs.isBeforeFirst() && rs.getRow() == 0;
        }
        catch (SQLException se) {
            // Any driver failure while reading the cursor is treated as an empty result.
            return true;
        }
    }
    
    /**
     * Parameter numbers are 1-based, as in JDBC, so the first "?" in the query is number 1.
     */
    public int insertIntoQuery(int number, String value)
    {
        try
        {
            pstmt.setString(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    /**
     * Binds consecutive parameters from number on: number 2 with "a", "b", "c" sets parameters 2,
     * 3 and 4; a call with one String picks the single-value overload above instead.
     */
    public int insertIntoQuery(int number, String... value)
    {
        int teller = 0;
        try
        {
            for(String d : value)
            {
                pstmt.setString(teller + number, d);
                teller++;
            }
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, int value)
    {
        try
        {
            pstmt.setInt(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
        public int insertIntoQuery(int number, Date value)
    {
        try
        {
            pstmt.setDate(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, Blob value)
    {
        try
        {
            pstmt.setBlob(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, BigDecimal value)
    {
        try
        {
            pstmt.setBigDecimal(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    /**
     * The value is unboxed for setBoolean, so a null Boolean throws a NullPointerException that is
     * not caught here.
     */
    public int insertIntoQuery(int number, Boolean value)
    {
        try
        {
            pstmt.setBoolean(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, byte value)
    {
        try
        {
            pstmt.setByte(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, byte[] value)
    {
        try
        {
            pstmt.setBytes(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, double value)
    {
        try
        {
            pstmt.setDouble(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, float value)
    {
        try
        {
            pstmt.setFloat(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, long value)
    {
        try
        {
            pstmt.setLong(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, Time value)
    {
        try
        {
            pstmt.setTime(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, Timestamp value)
    {
        try
        {
            pstmt.setTimestamp(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    public int insertIntoQuery(int number, short value)
    {
        try
        {
            pstmt.setShort(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    //Pass any other object, cast to Object to pick this overload
    public int insertIntoQuery(int number, Object value)
    {
        try
        {
            // setObject lets the driver choose the SQL type from the Java class of value.
            pstmt.setObject(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }
    public int insertIntoQuery(int number, Clob value)
    {
        try
        {
            pstmt.setClob(number, value);
            return 0;
        }
        catch(SQLException se)
        {
            sqlError = se.getMessage();
            return -1;
        }
    }            
    
    //******************************
    //******* Close Method ********
    //******************************
    public int closeDbConnection()  //Method should be called when done with connection etc.
    {
        try
        {
            // Metadata has no close method, so dropping the reference is all that is done with it.
            if(metaData != null)
                metaData = null;
            if(rs != null)
                rs.close();
            if(pstmt != null)
                pstmt.close();
            if(conn != null)
                conn.close();
            return 0;
        }
        catch(SQLException e)
        {
            sqlError = e.getMessage();
            return -1;
        }
    }
    
    //******************************
    //******* Get Methods *********
    //******************************

    public String getVendor()
    {
        return vendor;
    }

    public String getDatabase()
    {
        return database;
    }

    public String getUserName()
    {
        return name;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPort()
    {
        return port;
    }

    public String getServer()
    {
        return server;
    }

    public String getConnError()
    {
        return connError;
    }

    public boolean getError()
    {
        return error;
    }
    
    public ResultSet getResultSet()
    {
        return rs;
    }

    public String getSqlError()
    {
        // Returns an empty string until an operation has failed, so callers need no null check.
        return (sqlError == null)?"":sqlError;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Column numbers are 1-based and come from the metadata of the last result-set query; with no
     * metadata or on a driver error the result is an empty string.
     */
    public String getTableName(int index)
    {
        String tableName = "";
        if(metaData != null)
        {
            try
            {
                tableName = metaData.getTableName(index);
            }    
            catch(SQLException se)
            {
               sqlError = se.getMessage(); 
            }
        }
        return tableName;
    }
    /**
     * Gives the driver's type name for the column, with the same 1-based index and empty-string
     * fallback as getTableName.
     */
    public String getTypeOfColumn(int index)
    {
        String typeName = "";
        if(metaData != null)
        {
            try
            {
                typeName = metaData.getColumnTypeName(index);
            }    
            catch(SQLException se)
            {
               sqlError = se.getMessage(); 
            }
        }
        return typeName;
    }
    /**
     * Uses the same 1-based index and empty-string fallback as the other column lookups.
     */
    public String getColumnName(int index)
    {
        String columnName = "";
        if(metaData != null)
        {
            try
            {
                columnName = metaData.getColumnName(index);
            }
            catch(SQLException se)
            {
               sqlError = se.getMessage(); 
            }
        }
        return columnName;
    }
    public int getColumnCount()
    {
        return columnCount;
    }
    
    /**
     * Turning auto-commit off makes later statements part of one transaction that ends with commit
     * or rollback.
     */
    public int setAutoCommit(boolean auto)
    {
        int ret = 0;
        try 
        {
	    conn.setAutoCommit(auto);
	} 
        catch (SQLException ex) 
        {
            sqlError = ex.getMessage();
            ret = -1;
	}
        return ret;
    }
    
    /**
     * Makes permanent every change since auto-commit was turned off or since the last commit or
     * rollback.
     */
    public int commit()
    {
        int ret = 0;
        try 
        {
	    conn.commit();
	} 
        catch (SQLException ex) 
        {
            sqlError = ex.getMessage();
            ret = -1;
	}
        return ret;
    }
    
    /**
     * Undoes every uncommitted change since the last commit, on the same connection that commit
     * uses.
     */
    public int rollback()
    {
        int ret = 0;
        try 
        {
	    conn.rollback();
	} 
        catch (SQLException ex) 
        {
            sqlError = ex.getMessage();
            ret = -1;
	}
        return ret;
    }

    @Override
    public String toString() 
    {
        // An empty string means no statement has been prepared yet.
        return (pstmt == null)?"":pstmt.toString();
    }
}
