/*
 * Runs SQL over one JDBC connection and copies the results into RowSets capped at maxRows rows.
 * query and update return their results directly, while execute stores the result in lastResult
 * and the count for getUpdateCount. SQLExceptions are wrapped in HgException, and the finally
 * blocks ignore errors from close.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.SysMgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Performs queries
 */
public class SqlExecutor {

	private Connection connection;
	public RowSet lastResult;
	/**
	 * The default cap. When the class loads it is replaced by the "hub.maxRows" property if that
	 * property is set.
	 */
	public static int maxRows = 2000;
	/**
	 * Holds -1 until execute has run.
	 */
	private int updateCount = -1;

	static {
		loadMaxRows();
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	/**
	 * Sets the connection.
	 */
	public SqlExecutor(Connection connection) {
		this.connection = connection;
	}
	

	public RowSet query(String sql) throws HgException {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, 
					ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(sql);
			RowSet rowSet = toRowSet( rs);
			rs.close();
			st.close();
			return rowSet;
		} catch (SQLException ex) {
			throw new HgException(ex);
		} finally {
			// Closing a second time after the normal path is harmless. If createStatement failed,
			// st is null and the exception that follows is swallowed here.
			try {
				if (rs != null)
					rs.close();
				st.close();
			} catch (Exception ignored) { }
		}
	}
	

	/**
	 * Update command.
	 */
	public int update(String sql) throws HgException {
		Statement st = null;
		try {
			st = connection.createStatement();
			int n = st.executeUpdate(sql);
			st.close();
			return n;
		} catch (SQLException ex) {
			throw new HgException(ex);
		} finally {
			try {
				st.close();
			} catch (Exception ignored) { }
		}
	}
	
	/**
	 * Executes an SQL statement. Puts the ResultSet in
	 * <code>lastResult</code> and the update count in <code>updateCount</code>.
	 */
	public boolean execute(String sql) throws HgException {
		Statement st = null;
		try {
			st = connection.createStatement();
			boolean res = st.execute(sql);
			// Only the first result is read. Per JDBC, getUpdateCount then gives -1 when that
			// result is a result set.
			if (st.getResultSet() != null)
				this.lastResult = toRowSet(st.getResultSet());
			else
				this.lastResult = null;
			this.updateCount = st.getUpdateCount();
			st.close();
			return res;
		} catch (SQLException ex) {
			throw new HgException(ex);
		} finally {
			try {
				st.close();
			} catch (Exception ignored) { }
		}
	}
	
	private RowSet toRowSet(ResultSet rs) throws HgException{
		List fields = new ArrayList();
		RowSet rowSet = new RowSet(fields);
		try{
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Field field = new Field();
				// The label reflects column aliases, so "SELECT a AS b" gives a field named "b".
				field.name = md.getColumnLabel(i);
				field.type = md.getColumnType(i);
				fields.add(field);
			}			
			// Stops once maxRows rows are held, so a 5000-row result under the default cap keeps
			// its first 2000 rows.
			while(rs.next() && rowSet.size() < maxRows){
				Row row = rowSet.add(); 
				for (int i=1; i<=fields.size(); i++)
					row.set(i-1, rs.getObject(i));				
			}
		}catch(Exception ex){
			throw new HgException(ex);
		}
		return rowSet;
	}

	/**
	 * Returns update count.
	 */
	public int getUpdateCount() {
		return updateCount;
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ignored) {}
		}
	}
	

	public boolean isAutoCommit() {
		if (connection != null) {
			try {
				return connection.getAutoCommit();
			} catch (SQLException ignored) { }
		}
		// Also returns false when there is no connection or when the driver call fails.
		return false;
	}

	/**
	 * Loads max rows from properties.
	 */
	public static void loadMaxRows() {
		maxRows = IndexUtil.toInt(SysMgr.getProperty("hub.maxRows", String.valueOf(maxRows)));
	}
}
