/*
 * Implements BaseService by forwarding every call to one BaseDao held in a field, passing the
 * arguments in the same order and returning the DAO's result unchanged. It adds no checks, caching
 * or exception handling, so DataAccessException and SQLException from the DAO reach the caller as
 * thrown. setBaseDao must run before any other method, because every method reads the field.
 */
package vn.bravotra.dao.service.impl;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.springframework.dao.DataAccessException;

import vn.bravotra.common.Compare;
import vn.bravotra.dao.BaseDao;
import vn.bravotra.dao.service.BaseService;

public class BaseServiceImpl implements BaseService{
	
	/**
	 * Only shared state; it has no default and is assigned solely through the setter.
	 */
	private BaseDao baseDao;
	
	/**
	 * If this is never called, or called with null, every later method throws NullPointerException
	 * on the dereference.
	 */
	public void setBaseDao(BaseDao baseDao) {
		this.baseDao = baseDao;
	}

	/**
	 * Passes all eight arguments through; limit, offset and the orderBy/desc arrays are not
	 * checked here.
	 */
	public <T> List<T> getPojos(String colName, Compare compare, Object colValue,
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.getPojos(colName, compare, colValue, orderBy, desc, limit, offset, _class);
	}

	public <T> List<T> getPojosAnd(String colName[], Compare compare[], Object colValue[],
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.getPojosAnd(colName, compare, colValue, orderBy, desc, limit, offset, _class);
	}

	public <T> List<T> getPojosOr(String colName[], Compare compare[], Object colValue[],
			String orderBy[], boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.getPojosOr(colName, compare, colValue, orderBy, desc, limit, offset, _class);
	}

	public <T> T getPojo(String pojoColName, Object pojoColValue, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.getPojo(pojoColName, pojoColValue, _class);
	}

	/**
	 * A List argument resolves to this overload at compile time because Collection<T> is more
	 * specific than T; a List held in an Object variable goes to the single-object overload
	 * instead.
	 */
	public <T> int saveOrUpdate(Collection<T> pojos) throws DataAccessException, SQLException {
		return baseDao.saveOrUpdate(pojos);
	}

	/**
	 * Reached for single entities, or for any argument whose static type is not a Collection.
	 */
	public <T> int saveOrUpdate(T pojo) throws DataAccessException, SQLException {
		return baseDao.saveOrUpdate(pojo);
	}

	/**
	 * colValue here is the array the interface names object; it lands in the DAO's colValue
	 * position.
	 */
	public <T> int sumByColumns(String colName[], Compare colCompare[], Object colValue[], String sumCol, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.sumByColumns(colName, colCompare, colValue, sumCol, _class);
	}
	
	public <T> int countByColumns(String colName[], Compare colCompare[], Object colValue[], String countCol, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.countByColumns(colName, colCompare, colValue, countCol, _class);
	}
	
	/**
	 * Parameter order matches the interface even though the method sits later in this class;
	 * position in the class has no effect.
	 */
	public <T> List<T> getPojosIn(String colName, Object[] colValue, String orderBy[],
			boolean desc[], int limit, int offset, Class<T> _class) throws DataAccessException, SQLException {
		return baseDao.getPojosIn(colName, colValue, orderBy, desc, limit, offset, _class);
	}
	
	/**
	 * andOr is forwarded as a raw string, so its accepted values are whatever the DAO accepts.
	 */
	public int update(String tbName, String updateCol[], Object updateValue[], String whereCol[],
			Compare compare[], Object whereValue[], String andOr) throws DataAccessException, SQLException {
		return baseDao.update(tbName, updateCol, updateValue, whereCol, compare, whereValue, andOr);
	}
	
	/**
	 * Returns List<Object>, so unlike getPojos with a Class<T>, callers cast each element.
	 */
	public List<Object> getPojos(Criterion criterion, ProjectionList projectionList,
			String[] orderBy, boolean[] desc, int limit, int offset, Class _class) throws DataAccessException, SQLException {
		return baseDao.getPojos(criterion, projectionList, orderBy, desc, limit, offset, _class);
	}
	
	public <T1, T2> T2 getLimitByColumn(String method, String colName[], Compare colCompare[], Object colValue[], 
			String limitCol, Class<T1> _class1, Class<T2> _class2) throws DataAccessException, SQLException {
		return baseDao.getLimitByColumn(method, colName, colCompare, colValue, limitCol, _class1, _class2);
	}

	/**
	 * The SQL string goes to the DAO untouched; this layer builds no query of its own.
	 */
	public int count(String sql) throws DataAccessException, SQLException {
		return baseDao.count(sql);
	}

	public List<Object> getPojos(String sql) throws DataAccessException, SQLException {
		return baseDao.getPojos(sql);
	}
	
	/**
	 * The returned int comes straight from the DAO.
	 */
	public <T> int deleteAll(Collection<T> pojos) throws DataAccessException, SQLException {
		return baseDao.deleteAll(pojos);
	}
	
	public <T> int delete(T pojo) throws DataAccessException, SQLException {
		return baseDao.delete(pojo);
	}

}
