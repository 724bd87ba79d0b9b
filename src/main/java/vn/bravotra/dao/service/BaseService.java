/*
 * Declares the service-level contract for generic entity access, with the same method signatures
 * as BaseDao, so a caller can switch between the two without changing arguments. Every method
 * declares DataAccessException and SQLException. The interface also carries the bean name under
 * which the service is referred to.
 */
package vn.bravotra.dao.service;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.springframework.dao.DataAccessException;

import vn.bravotra.common.Compare;

public interface BaseService {
	/**
	 * Constant held on the interface so callers can refer to the service bean without repeating
	 * the string.
	 */
	public final static String BEAN_NAME = "baseService";
	
	public <T> List<T> getPojos(String colName, Compare compare, Object colValue,
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> List<T> getPojosAnd(String colName[], Compare compare[], Object colValue[], 
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> List<T> getPojosOr(String colName[], Compare compare[], Object colValue[], 
			String orderBy[],boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> List<T> getPojosIn(String colName, Object colValue[], String orderBy[], 
			boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException;
	
	/**
	 * Returns one object of the given class rather than a list.
	 */
	public <T> T getPojo(String pojoColName, Object pojoColValue, Class<T> _class) throws DataAccessException, SQLException;
	
	/**
	 * The Collection overload is chosen when the argument's static type is a Collection; otherwise
	 * the single-object form applies.
	 */
	public <T> int saveOrUpdate(Collection<T> pojos) throws DataAccessException, SQLException;
	
	public <T> int saveOrUpdate(T pojo) throws DataAccessException, SQLException;
	
	/**
	 * The value array is named object here, but the implementation passes it to the DAO's colValue
	 * position, so it plays the same role.
	 */
	public <T> int sumByColumns(String colName[], Compare colCompare[], Object object[], String sumCol, 
			Class<T> _class) throws DataAccessException, SQLException;
	
	public <T> int countByColumns(String colName[], Compare colCompare[], Object object[], String countCol, 
			Class<T> _class) throws DataAccessException, SQLException;
	
	/**
	 * The method string is passed on as given; the result type comes from the second Class
	 * argument.
	 */
	public <T1, T2> T2 getLimitByColumn(String method, String colName[], Compare colCompare[], Object colValue[], 
			String limitCol, Class<T1> _class1, Class<T2> _class2) throws DataAccessException, SQLException;
	
	public List<Object> getPojos(String sql) throws DataAccessException, SQLException;
	
	public int count(String sql) throws DataAccessException, SQLException;
	
	/**
	 * andOr is a plain string passed through with the update and where arrays.
	 */
	public int update(String tbName, String updateCol[], Object updateValue[], String whereCol[],
			Compare compare[], Object whereValue[], String andOr) throws DataAccessException, SQLException;
	
	/**
	 * Raw Class and List<Object> here, so unlike the generic lookups the elements are not typed
	 * for the caller.
	 */
	public List<Object> getPojos(Criterion criterion, ProjectionList projectionList,
			String[] orderBy, boolean[] desc, int limit, int offset, Class _class) throws DataAccessException, SQLException ;
	
	public <T> int deleteAll(Collection<T> pojos) throws DataAccessException, SQLException;
	
	public <T> int delete(T pojo) throws DataAccessException, SQLException;
}
