/*
 * Declares a generic data-access contract over entity classes: filtered and paged lookups,
 * single-row fetch, saves, deletes, sums, counts, raw SQL queries and table updates. Every method
 * declares both DataAccessException and SQLException, so callers handle both. Most query methods
 * take a Class argument that fixes the element type of the returned list.
 */
package vn.bravotra.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.springframework.dao.DataAccessException;

import vn.bravotra.common.Compare;

public interface BaseDao {
	/**
	 * Single-condition lookup; orderBy and desc are passed side by side, and limit and offset
	 * bound the returned slice.
	 */
	public <T> List<T> getPojos(String colName, Compare compare, Object colValue,
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	/**
	 * Takes arrays of column names, comparisons and values where the single-condition form takes
	 * one of each.
	 */
	public <T> List<T> getPojosAnd(String colName[], Compare compare[], Object colValue[], 
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> List<T> getPojosOr(String colName[], Compare compare[], Object colValue[], 
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> List<T> getPojosIn(String colName, Object colValue[], String orderBy[], 
			boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> T getPojo(String pojoColName, Object pojoColValue, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> int saveOrUpdate(Collection<T> pojos) throws DataAccessException, SQLException;
	
	public <T> int saveOrUpdate(T pojo) throws DataAccessException, SQLException;
	
	public <T> int sumByColumns(String colName[], Compare colCompare[], Object colValue[], 
			String sumCol, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> int countByColumns(String colName[], Compare colCompare[], Object colValue[], String countCol, 
			Class<T> _class) throws DataAccessException, SQLException;
	
	/**
	 * The result is typed by the second Class argument, not the first, so the returned value can
	 * differ in type from the entity being filtered.
	 */
	public <T1, T2> T2 getLimitByColumn(String method, String colName[], Compare colCompare[], Object colValue[], 
			String limitCol, Class<T1> _class1, Class<T2> _class2) throws DataAccessException, SQLException;
	
	/**
	 * Returns untyped elements for a SQL string, so the caller interprets each one.
	 */
	public List<Object> getPojos(String sql) throws DataAccessException, SQLException;
	
	public int count(String sql) throws DataAccessException, SQLException;
	
	public int update(String tbName, String updateCol[], Object updateValue[], String whereCol[],
			Compare compare[], Object whereValue[], String andOr) throws DataAccessException, SQLException;

	/**
	 * Unlike the typed lookups, this overload takes a raw Class and returns List<Object>, so
	 * callers must cast each element themselves.
	 */
	public List<Object> getPojos(Criterion criterion, ProjectionList projectionList,
			String[] orderBy, boolean[] desc, int limit, int offset, Class _class)  throws DataAccessException, SQLException;

	/**
	 * Both delete forms and both saveOrUpdate forms return an int rather than the affected
	 * objects.
	 */
	public <T> int deleteAll(Collection<T> pojos) throws DataAccessException, SQLException;
	
	public <T> int delete(T pojo) throws DataAccessException, SQLException;

}
