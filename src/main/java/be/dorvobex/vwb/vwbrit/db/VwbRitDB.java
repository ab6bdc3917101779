/*
 * Opens a SQLite database file over JDBC, builds missing tables from classpath SQL scripts, and
 * gives subclasses three helpers that prepare a statement, bind positional parameters and then
 * either collect rows or run an update. openDatabase must run first, because every helper uses the
 * connection it stores in dbConnection; closeDatabase releases it. Query results are maps from
 * column name to the column's string value, written into a map or list the caller supplies.
 * Failures are logged rather than thrown, so callers learn of them only through a false or zero
 * result.
 */
package be.dorvobex.vwb.vwbrit.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VwbRitDB {
    private static final Logger logger = LoggerFactory.getLogger(VwbRitDB.class);

    private String dbFileName = null;
    /**
     * Stays null until openDatabase connects; the helpers use it without a null check, so they
     * must not be called before a successful open.
     */
    protected Connection dbConnection = null;

    public VwbRitDB(String dbFileName) {
        this.dbFileName = dbFileName;
    }

    /**
     * Opens the file and, for each name in requiredTables not yet in the database, runs the
     * classpath script /vwbrit/db/<name>.sql. A missing script makes the result false; so do SQL
     * and I/O errors, which are also shown in a dialog.
     */
    public boolean openDatabase(String[] requiredTables) {

        // Cleared by a missing script, which still lets the remaining tables run, or by a caught
        // exception, which also ends the loop.
        boolean openOK = true;

        try {
            dbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFileName);
            logger.debug("connected to {} = {} {}.{}",
                    dbConnection.getMetaData().getURL(),
                    dbConnection.getMetaData().getDatabaseProductName(),
                    dbConnection.getMetaData().getDatabaseMajorVersion(),
                    dbConnection.getMetaData().getDatabaseMinorVersion()
                    );

            if (requiredTables != null) {

                // check if all required tables exist
                ArrayList<String> dbTables = new ArrayList<>();
                DatabaseMetaData md = dbConnection.getMetaData();
                // In JDBC name patterns "_" and "%" are wildcards, so this lists every table whose
                // name is "vwbrit" plus at least one more character; a required name without that
                // prefix is never found, and its script runs on every open.
                ResultSet rs = md.getTables(null, null, "vwbrit_%", null);
                while (rs.next()) {
                    dbTables.add(rs.getString("TABLE_NAME"));
                }
                rs.close();

                for (String tableName : requiredTables) {
                    if (!dbTables.contains(tableName)) {
                        // table does not exist yet, create it by executing associated create sql file
                        Statement statement = dbConnection.createStatement();
                        InputStream stream = getClass().getResourceAsStream("/vwbrit/db/" + tableName + ".sql");
                        if (stream == null) {
                            logger.error("db table '{}' metadata file not found so it can't be executed", tableName);
                            openOK = false;
                        } else {
                            StringBuilder buffer = new StringBuilder();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            // readLine strips the line break, so it is added back to keep lines
                            // apart once they are joined.
                            while (reader.ready()) {
                                buffer.append(reader.readLine());
                                buffer.append("\n");
                            }
                            reader.close();
                            String sqlCmds = buffer.toString();
                            // Splits the whole script on every semicolon, including any semicolon
                            // inside a literal or comment, and each piece becomes one batch entry.
                            StringTokenizer semiColonTokenizer = new StringTokenizer(sqlCmds, ";");
                            while (semiColonTokenizer.hasMoreTokens()) {
                                String nextToken = semiColonTokenizer.nextToken();
                                // Pieces of 10 characters or fewer are dropped; this removes the
                                // newline-only remainder after the last semicolon, but it would
                                // also drop a statement that short. For example, the token
                                // "\ncreate table t (a int)" is kept and is sent as "create table
                                // t (a int);".
                                if (nextToken.length() > 10) {
                                    statement.addBatch(nextToken.trim() + ";");
                                }
                            }
                            int[] result = statement.executeBatch();
                            logger.info("sql execute returned {}", result);
                        }
                        statement.close();
                    }
                }
            }
        }
        catch (SQLException e) {
            // Tables already created by earlier scripts are left in place; only the remaining ones
            // are skipped.
            openOK = false;
            logger.error("error opening database", e);
            JOptionPane.showMessageDialog(
                    null,
                    e.getMessage(),
                    "Error tijdens openen databank",
                    JOptionPane.ERROR_MESSAGE
            );
        } catch (IOException e) {
            openOK = false;
            logger.error("error executing table metadata", e);
            JOptionPane.showMessageDialog(
                    null,
                    e.getMessage(),
                    "Error tijdens openen databank",
                    JOptionPane.ERROR_MESSAGE
            );
        }

        return openOK;
    }

    public boolean openDatabase() {
        return openDatabase(null);
    }

    public void closeDatabase() {
        try {
            // dbConnection is still null here if openDatabase never ran or failed to connect.
            dbConnection.close();
        }
        catch (SQLException e) {
            logger.error("error closing database", e);
            JOptionPane.showMessageDialog(
                    null,
                    e.getMessage(),
                    "Error tijdens openen databank",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Appends one map per result row to rows without clearing it, and returns true only when at
     * least one row came back. An empty result and an SQL error both give false. Every value is
     * read with getString, so numbers arrive as text and SQL NULL arrives as a null value under
     * its column name.
     */
    protected boolean fetchAll(String sql, Object[] parameters, ArrayList<Map<String, Object>> rows) {
        try {
            logger.trace("fetching from {}", dbConnection.getMetaData().getURL());
        } catch (SQLException e) {
            logger.error("error getting db metadata", e);
        }
        boolean result = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            logger.debug("preparing {}", sql);
            stmt = dbConnection.prepareStatement(sql);
            if (parameters != null) {
                // JDBC indexes are 1-based: parameters[0] fills the first "?".
                for (int i = 0; i < parameters.length; i++) {
                    logger.debug("setting sql param {} to '{}'", i + 1, parameters[i]);
                    if (parameters[i] instanceof String) {
                        stmt.setString(i + 1, (String) parameters[i]);
                    } else if (parameters[i] instanceof Integer) {
                        stmt.setInt(i + 1, (Integer) parameters[i]);
                    } else {
                        // Only String and Integer are bound here; any other value is logged and
                        // its placeholder left unset.
                        logger.error("unrecognized data type {} to set sql parameter {}", parameters[i].getClass().getName(), i + 1);
                    }
                }
            }
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            // The if/do-while pair reads every row but sets result only when the first next()
            // finds one.
            if (rs.next()) {
                do {
                    HashMap<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                        // Keys are the driver's column names; if two columns share a name, the
                        // later one overwrites the earlier in the map.
                        row.put(rsMetaData.getColumnName(i), rs.getString(i));
                    }
                    rows.add(row);
                } while (rs.next());
                result = true;
            }
            rs.close();
        }
        catch (SQLException e) {
            // Follows the chain so that every driver error is logged, not just the first.
            for (SQLException next = e; next != null; next = next.getNextException()) {
                logger.error(next.getMessage());
                logger.error("Error Code: {}", next.getErrorCode());
                logger.error("SQL State: {}", next.getSQLState());
            }
            logger.error(e.getClass().getName(), e);
        }
        finally {
            closeStatement(stmt);
        }
        return result;
    }

    /**
     * Copies only the first result row into the caller's map, adding to or overwriting keys
     * already there, and returns true if a row was found. Unlike fetchAll it also binds Long
     * values.
     */
    protected boolean fetch(String sql, Object[] parameters, Map<String, Object> row) {
        try {
            logger.trace("fetching from {}", dbConnection.getMetaData().getURL());
        } catch (SQLException e) {
            logger.error("error getting db metadata", e);
        }
        boolean result = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            logger.debug("preparing {}", sql);
            stmt = dbConnection.prepareStatement(sql);
            if (parameters != null) {
                for (int i = 0; i < parameters.length; i++) {
                    logger.debug("setting sql param {} to '{}'", i + 1, parameters[i]);
                    if (parameters[i] instanceof String) {
                            stmt.setString(i + 1, (String) parameters[i]);
                    } else if (parameters[i] instanceof Integer) {
                            stmt.setInt(i + 1, (Integer) parameters[i]);
                    } else if (parameters[i] instanceof Long) {
                            stmt.setLong(i + 1, (Long) parameters[i]);
                    } else {
                        logger.error("unrecognized data type {} to set sql parameter {}", parameters[i].getClass().getName(), i + 1);
                    }
                }
            }
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            // Any further rows are ignored; a query matching several keeps whichever the database
            // returns first.
            if (rs.next()) {
                for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                    row.put(rsMetaData.getColumnName(i), rs.getString(i));
                }
                result = true;
            }
            rs.close();
        }
        catch (SQLException e) {
            // Written even though false is returned, so on failure the caller's map carries
            // "statusmsg" and "dberr" for display.
            row.put("statusmsg", "Databank fout!");
            row.put("dberr", e.getMessage());
            for (SQLException next = e; next != null; next = next.getNextException()) {
                logger.error(next.getMessage());
                logger.error("Error Code: {}", next.getErrorCode());
                logger.error("SQL State: {}", next.getSQLState());
            }
            logger.error(e.getClass().getName(), e);
        }
        finally {
            closeStatement(stmt);
        }
        return result;
    }

    /**
     * Returns the affected row count from executeUpdate; an SQL error is logged and gives 0, the
     * same as a statement that matched nothing. Binds String, Integer and Long values.
     */
    protected int dml(String sql, Object[] parameters) {
        int rowCount = 0;
        try {
            logger.trace("executing dml in {}", dbConnection.getMetaData().getURL());
        } catch (SQLException e) {
            logger.error("error getting db metadata", e);
        }
        PreparedStatement stmt = null;
        try {
            logger.debug("preparing {}", sql);

            stmt = dbConnection.prepareStatement(sql);
            if (parameters != null) {
                for (int i = 0; i < parameters.length; i++) {
                    logger.debug("setting sql param {}/{} to '{}'", i + 1, parameters.length, parameters[i]);
                    if (parameters[i] instanceof String){
                        stmt.setString(i + 1, (String) parameters[i]);
                    } else if (parameters[i] instanceof Integer){
                        stmt.setInt(i + 1, (Integer) parameters[i]);
                    } else if (parameters[i] instanceof Long){
                        stmt.setLong(i + 1, (Long) parameters[i]);
                    } else {
                        logger.error("unrecognized data type {} to set sql parameter {}", parameters[i].getClass().getName(), i + 1);
                    }
                }
            }

            rowCount = stmt.executeUpdate();
        }
        catch (SQLException e) {
            for (SQLException next = e; next != null; next = next.getNextException()) {
                logger.error(next.getMessage());
                logger.error("Error Code: {}", next.getErrorCode());
                logger.error("SQL State: {}", next.getSQLState());
            }
            logger.error(e.getClass().getName(), e);
        }
        finally {
            closeStatement(stmt);
        }
        return rowCount;
    }

    /**
     * Closing the statement also closes a result set that an error left open.
     */
    private void closeStatement(Statement stmt) {
        try {
            // stmt is still null when prepareStatement itself threw.
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (SQLException e) {
            logger.error("error closing statement", e);
        }
    }
}
