/*
 * Generic Hibernate data access. Most read methods run a callback through Spring's
 * HibernateTemplate. The callback builds a Criteria query on the given entity class from parallel
 * arrays of property names, Compare operators and values, then adds ordering, limit and offset and
 * lists the rows. The sum, count and min/max methods put a projection on the same kind of query
 * and return only the first row's value, while the two methods taking only an SQL string run
 * native SQL. Saves and deletes call the template and then flush, returning 1 on success and 0
 * when anything throws. The update method instead assembles an HQL bulk update string with
 * positional placeholders and binds the SET values before the WHERE values.
 */
package vn.bravotra.dao.hibernate;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

import vn.bravotra.common.Compare;
import vn.bravotra.dao.BaseDao;

/**
 * Every method gets its template through getHibernateTemplate(), so a SessionFactory or template
 * must be set on HibernateDaoSupport before any call. Each anonymous HibernateCallback receives
 * the Session that template provides, and the class keeps no other state.
 */
public class BaseDaoHibernate extends HibernateDaoSupport implements BaseDao
{
    /**
     * Adds nothing to the superclass; the session factory is supplied afterwards through
     * HibernateDaoSupport.
     */
    public BaseDaoHibernate()
    {
        super();
    }
    
    /**
     * Loads at most one entity of pojoClass whose identifier property matches id. uniqueResult()
     * returns null when no row matches and throws NonUniqueResultException when several do, which
     * reaches the caller through HibernateTemplate as a DataAccessException. Example: a null or
     * blank pojoIdName with id 7 filters on property "id" = 7.
     */
    public <T> T getPojo(final String pojoIdName, final Object id, final Class<T> pojoClass) throws DataAccessException, SQLException
    {
        @SuppressWarnings("unchecked")
        T pojo = getHibernateTemplate().execute(
            new HibernateCallback<T>()
            {
                public T doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(pojoClass);
                    // For a null id the query looks for rows where pojoIdName itself is null, and
                    // here the name is used exactly as given, without the fallback to "id".
                    if (id != null)
                    {
                        // A blank pojoIdName falls back to the property "id", so callers whose key
                        // property has that name may pass null or "" as the name.
                        c.add(Restrictions.eq(StringUtils.isNotBlank(pojoIdName) ? pojoIdName : "id", id));    
                    }
                    else
                    {
                        c.add(Restrictions.isNull(pojoIdName));
                    }
                    
                    // The Criteria was created on pojoClass, so any row it finds is an instance of
                    // T and the unchecked cast holds.
                    T r = (T) c.uniqueResult();
                    return r;
                }
            }
        );
        
        return pojo;
    }
    
    /**
     * Lists entities of pojoClass filtered by at most one condition, colName compared with
     * colValue by compare, then sorted and paged. A blank colName leaves the query unfiltered, so
     * every row up to limit is returned. A null compare with a non-blank colName makes the switch
     * throw NullPointerException. IN and NOT_IN need colValue to be an Object[]; any other type
     * fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getPojos(final String colName, final Compare compare, final Object colValue, 
                                final String[] orders, final boolean[] descs, 
                                final int limit, final int offset, final Class<T> pojoClass) 
        throws DataAccessException, SQLException
    {
        return getHibernateTemplate().execute(
            new HibernateCallback<List<T>>()
            {
                public List<T> doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(pojoClass);
                    if (StringUtils.isNotBlank(colName))
                        switch (compare)
                        {
                        case EQUAL:
                            c.add(Restrictions.eq(colName, colValue));
                            break;
                        case EQUAL_IGNORE_CASE:
                            c.add(Restrictions.eq(colName, colValue).ignoreCase());
                            break;
                        case NOT_EQUAL:
                            c.add(Restrictions.ne(colName, colValue));
                            break;
                        case GREATER:
                            c.add(Restrictions.gt(colName, colValue));
                            break;
                        case GREATER_EQUAL:
                            c.add(Restrictions.ge(colName, colValue));
                            break;
                        case LESS:
                            c.add(Restrictions.lt(colName, colValue));
                            break;
                        case LESS_EQUAL:
                            c.add(Restrictions.le(colName, colValue));
                            break;
                        case IN:
                            // The array's elements become the IN list, so new Object[]{1, 2, 3}
                            // yields an IN test over three bound parameters.
                            c.add(Restrictions.in(colName, (Object[])colValue));
                            break;
                        case NOT_IN:
                            c.add(Restrictions.not(Restrictions.in(colName, (Object[])colValue)));
                            break;
                        case LIKE:
                            // LIKE passes colValue unchanged, so any wildcard must already be in
                            // the value; for example "abc%" matches values starting with abc.
                            c.add(Restrictions.like(colName, colValue));
                            break;
                        case NOT_LIKE:
                            c.add(Restrictions.not(Restrictions.like(colName, colValue)));
                            break;
                        case IS_EMPTY:
                            // IS_EMPTY and IS_NOT_EMPTY test a mapped collection property for
                            // having no elements. They ignore colValue, and so do IS_NULL and
                            // IS_NOT_NULL below.
                            c.add(Restrictions.isEmpty(colName));
                            break;
                        case IS_NOT_EMPTY:
                            c.add(Restrictions.isNotEmpty(colName));
                            break;
                        case IS_NULL:
                            c.add(Restrictions.isNull(colName));
                            break;
                        case IS_NOT_NULL:
                            c.add(Restrictions.isNotNull(colName));
                            break;
                        // Any Compare value without a case adds no restriction, the same as a
                        // blank colName.
                        default:
                            break;
                        }
                    // Records aliases already created, so two orderings through the same
                    // association, such as "shop.name" and "shop.city", join it only once instead
                    // of registering the alias twice.
                    Set<String> aliases = new HashSet<String>();
                    // Ordering is applied only when both arrays are given and have the same
                    // length; otherwise it is skipped without error. Entries with an empty name
                    // are passed over while the rest still apply in array order, so the first
                    // non-empty entry is the primary sort key.
                    if ((orders != null) && (descs != null) && (orders.length == descs.length))
                        for (int i = 0; i < descs.length; i++)
                        {
                            if (StringUtils.isNotEmpty(orders[i]))
                            {
                                if (orders[i].contains("."))
                                {
                                    // The text before the first dot names the association and also
                                    // serves as its alias: for "shop.name" the alias is "shop" and
                                    // the order stays "shop.name". createAlias joins with an inner
                                    // join, so rows whose association is null drop out of the
                                    // result.
                                    String alias = orders[i].substring(0, orders[i].indexOf("."));
                                    if (aliases.add(alias))
                                        c.createAlias(alias, alias);
                                }
                                if (descs[i])
                                    c.addOrder(Order.desc(orders[i]));
                                else
                                    c.addOrder(Order.asc(orders[i]));
                            }    
                        }
                    // A limit or offset below 1 means no cap and a start at the first row.
                    // Example: limit 20 with offset 40 returns rows 41 to 60 of the sorted result,
                    // the third page of 20.
                    if (limit > 0)
                    {
                        c.setMaxResults(limit);
                    }
                    if (offset > 0)
                    {
                        c.setFirstResult(offset);
                    }
                    
                    // Without a projection, list() returns entities of pojoClass, so the unchecked
                    // cast to List<T> holds.
                    List<T> r = (List<T>) c.list();

                    return r;
                }
            }
        );    
    }
    
    /**
     * Like the single-condition getPojos, but with several conditions joined by OR. The three
     * condition arrays must be non-null and equal in length; otherwise no restriction is added and
     * all rows are returned. A condition with a blank name or a Compare without a case is skipped
     * without breaking the chain, while a null Compare on a non-blank name throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getPojosOr(final String[] colNames, final Compare[] compares, final Object[] colValues, 
                                  final String[] orders, final boolean[] descs, 
                                  final int limit, final int offset, final Class<T> pojoClass) 
        throws DataAccessException, SQLException
    {
        return getHibernateTemplate().execute(
            new HibernateCallback<List<T>>()
            {
                public List<T> doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(pojoClass);
                    
                    // Holds the OR chain built so far. It stays null until the first usable
                    // condition, which seeds the chain instead of being ORed with nothing. For
                    // conditions A, B and C the result nests as or(or(A, B), C).
                    Criterion cr = null;
                    
                    if (colNames != null && compares != null && colValues != null 
                        && colNames.length == compares.length && compares.length == colValues.length)
                    {   
                        for (int i = 0; i < colNames.length; i++)
                        {
                            String colName = colNames[i];
                            Object colValue = colValues[i];
                            Compare compare = compares[i];
                            
                            if (StringUtils.isNotBlank(colName))
                            {
                                switch(compare)
                                {
                                case EQUAL:
                                    if (cr == null)
                                        cr = Restrictions.eq(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.eq(colName, colValue));
                                    break;
                                case EQUAL_IGNORE_CASE:
                                    if (cr == null)
                                        cr = Restrictions.eq(colName, colValue).ignoreCase();
                                    else
                                        cr = Restrictions.or(cr, Restrictions.eq(colName, colValue).ignoreCase());
                                    break;
                                case NOT_EQUAL:
                                    if (cr == null)
                                        cr = Restrictions.ne(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.ne(colName, colValue));
                                    break;
                                case GREATER:
                                    if (cr == null)
                                        cr = Restrictions.gt(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.gt(colName, colValue));
                                    break;
                                case GREATER_EQUAL:
                                    if (cr == null)
                                        cr = Restrictions.ge(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.ge(colName, colValue));
                                    break;
                                case LESS:
                                    if (cr == null)
                                        cr = Restrictions.lt(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.lt(colName, colValue));
                                    break;
                                case LESS_EQUAL:
                                    if (cr == null)
                                        cr = Restrictions.le(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.le(colName, colValue));
                                    break;
                                // As in the single-condition method, colValues[i] must be an
                                // Object[] for IN and NOT_IN.
                                case IN:
                                    if (cr == null)
                                        cr = Restrictions.in(colName, (Object[])colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.in(colName, (Object[])colValue));
                                    break;
                                case NOT_IN:
                                    if (cr == null)
                                        cr = Restrictions.not(Restrictions.in(colName, (Object[])colValue));
                                    else
                                        cr = Restrictions.or(cr, Restrictions.not(Restrictions.in(colName, (Object[])colValue)));
                                    break;
                                case LIKE:
                                    if (cr == null)
                                        cr = Restrictions.like(colName, colValue);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.like(colName, colValue));
                                    break;
                                case NOT_LIKE:
                                    if (cr == null)
                                        cr = Restrictions.not(Restrictions.like(colName, colValue));
                                    else
                                        cr = Restrictions.or(cr, Restrictions.not(Restrictions.like(colName, colValue)));
                                    break;
                                case IS_EMPTY:
                                    if (cr == null)
                                        cr = Restrictions.isEmpty(colName);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.isEmpty(colName));
                                    break;
                                case IS_NOT_EMPTY:
                                    if (cr == null)
                                        cr = Restrictions.isNotEmpty(colName);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.isNotEmpty(colName));
                                    break;
                                case IS_NULL:
                                    if (cr == null)
                                        cr = Restrictions.isNull(colName);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.isNull(colName));
                                    break;
                                case IS_NOT_NULL:
                                    if (cr == null)
                                        cr = Restrictions.isNotNull(colName);
                                    else
                                        cr = Restrictions.or(cr, Restrictions.isNotNull(colName));
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    
                    // The whole OR chain is added as a single criterion. It is the only
                    // restriction on this query, and with no usable condition none is added.
                    if (cr != null)
                        c.add(cr);
                    
                    // Ordering, aliasing and paging follow the same rules as in the
                    // single-condition getPojos.
                    Set<String> aliases = new HashSet<String>();
                    if (orders != null && descs != null && orders.length == descs.length)
                    {
                        for (int i = 0; i < descs.length; i++)
                        {
                            if (StringUtils.isNotEmpty(orders[i]))
                            {
                                if (orders[i].contains("."))
                                {
                                    String alias = orders[i].substring(0, orders[i].indexOf("."));
                                    if (aliases.add(alias))
                                        c.createAlias(alias, alias);
                                }
                                if (descs[i])
                                    c.addOrder(Order.desc(orders[i]));
                                else
                                    c.addOrder(Order.asc(orders[i]));
                            }
                        }
                    }
                    
                    if (limit > 0)
                    {
                        c.setMaxResults(limit);
                    }
                    if (offset > 0)
                    {
                        c.setFirstResult(offset);
                    }
                    
                    List<T> r = (List<T>) c.list();
                    
                    return r;
                }
            }
        );    
    }

    /**
     * Takes the same inputs as getPojosOr, but adds each usable condition to the Criteria
     * separately. Hibernate joins separate restrictions with AND, so a row must meet all of them.
     * Example: names {"status", "price"}, compares {EQUAL, LESS}, values {1, 100} select status =
     * 1 and price < 100. Null or mismatched condition arrays leave the query unfiltered.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getPojosAnd(final String[] colNames, final Compare[] compares, final Object[] colValues,
                                      final String[] orders, final boolean[] descs, 
                                      final int limit, final int offset, final Class<T> pojoClass) 
        throws DataAccessException, SQLException
    {
        return getHibernateTemplate().execute(
            new HibernateCallback<List<T>>()
            {
                public List<T> doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(pojoClass);
                    
                    if (colNames != null && compares != null && colValues != null 
                        && colNames.length == compares.length && compares.length == colValues.length)
                    {   
                        for (int i = 0; i < colNames.length; i++)
                        {
                            String colName = colNames[i];
                            Object colValue = colValues[i];
                            Compare compare = compares[i];
                            
                            // A blank name skips only its own entry, so a caller can turn a
                            // condition off by blanking its name while keeping the three arrays
                            // aligned.
                            if (StringUtils.isNotBlank(colName))
                            {
                                switch(compare)
                                {
                                case EQUAL:
                                    c.add(Restrictions.eq(colName, colValue));
                                    break;
                                case EQUAL_IGNORE_CASE:
                                    c.add(Restrictions.eq(colName, colValue).ignoreCase());
                                    break;
                                case NOT_EQUAL:
                                    c.add(Restrictions.ne(colName, colValue));
                                    break;
                                case GREATER:
                                    c.add(Restrictions.gt(colName, colValue));
                                    break;
                                case GREATER_EQUAL:
                                    c.add(Restrictions.ge(colName, colValue));
                                    break;
                                case LESS:
                                    c.add(Restrictions.lt(colName, colValue));
                                    break;
                                case LESS_EQUAL:
                                    c.add(Restrictions.le(colName, colValue));
                                    break;
                                case IN:
                                    c.add(Restrictions.in(colName, (Object[])colValue));
                                    break;
                                case NOT_IN:
                                    c.add(Restrictions.not(Restrictions.in(colName, (Object[])colValue)));
                                    break;
                                case LIKE:
                                    c.add(Restrictions.like(colName, colValue));
                                    break;
                                case NOT_LIKE:
                                    c.add(Restrictions.not(Restrictions.like(colName, colValue)));
                                    break;
                                case IS_EMPTY:
                                    c.add(Restrictions.isEmpty(colName));
                                    break;
                                case IS_NOT_EMPTY:
                                    c.add(Restrictions.isNotEmpty(colName));
                                    break;
                                case IS_NULL:
                                    c.add(Restrictions.isNull(colName));
                                    break;
                                case IS_NOT_NULL:
                                    c.add(Restrictions.isNotNull(colName));
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    
                    // Sorting and paging match the other list methods: the arrays must be equal in
                    // length, each dotted name's association is joined once through an inner-join
                    // alias, and limit and offset are ignored below 1.
                    Set<String> aliases = new HashSet<String>();
                    if (orders != null && descs != null && orders.length == descs.length)
                    {
                        for (int i = 0; i < descs.length; i++)
                        {
                            if (StringUtils.isNotEmpty(orders[i]))
                            {
                                if (orders[i].contains("."))
                                {
                                    String alias = orders[i].substring(0, orders[i].indexOf("."));
                                    if (aliases.add(alias))
                                        c.createAlias(alias, alias);
                                }
                                if (descs[i])
                                    c.addOrder(Order.desc(orders[i]));
                                else
                                    c.addOrder(Order.asc(orders[i]));
                            }
                        }
                    }
                    
                    if (limit > 0)
                    {
                        c.setMaxResults(limit);
                    }
                    if (offset > 0)
                    {
                        c.setFirstResult(offset);
                    }
                    
                    List<T> r = (List<T>) c.list();
                    
                    return r;
                }
            }
        );
    }    
    
    /**
     * Saves or updates every entity in pojos and flushes at once, so constraint or mapping errors
     * surface here instead of at commit. Any exception is caught and reported as 0, and unlike the
     * single-entity version nothing is printed; 1 means the flush succeeded.
     */
    public <T> int saveOrUpdate(Collection<T> pojos) throws DataAccessException, SQLException
    {
        int result = 0;
       
        try
        {
            getHibernateTemplate().saveOrUpdateAll(pojos);
            // The flush writes every pending change in the session, not only these entities, so a
            // failure from earlier unflushed work also produces 0 here.
            getHibernateTemplate().flush();
            result = 1;
        }
        catch (Exception e)
        {
            result = 0;
        }
        
        return result;
    }
    
    /**
     * Saves or updates one entity, flushes, then reloads it from the database. Values the database
     * sets on insert or update, such as column defaults or generated values, are therefore copied
     * back into the caller's object. Returns 1 on success; on any exception the stack trace is
     * printed and 0 is returned.
     */
    public <T> int saveOrUpdate(T pojo) throws DataAccessException, SQLException
    {
        int result = 0;
       
        try
        {
        	getHibernateTemplate().saveOrUpdate(pojo);
        	getHibernateTemplate().flush();
        	// refresh has to follow flush: before the flush the row may not exist yet or may still
        	// hold the old values, and refresh would read those.
        	getHibernateTemplate().refresh(pojo);
            result = 1;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            result = 0;
        }
        
        return result;
    }

    /**
     * Returns the SUM of property colName over rows of clazz that meet every usable condition; the
     * conditions are joined by AND as in getPojosAnd. The aggregate arrives as a Number and is
     * narrowed with intValue(), so fractions are cut off and totals beyond the int range wrap. For
     * example, a sum of 12.75 returns 12.
     */
    @SuppressWarnings("unchecked")
    public <T> int sumByColumns(final String[] colNames, final Compare[] compares, final Object[] colValues, 
                                final String colName, final Class<T> clazz) throws DataAccessException, SQLException
    {
        int sum = getHibernateTemplate().execute(
            new HibernateCallback<Integer>()
            {
                public Integer doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(clazz);
                    
                    // With only the aggregate projected and no grouping, list() yields a single
                    // value rather than entities.
                    c.setProjection(Projections.projectionList().add(Projections.sum(colName)));
                    
                    if (colNames != null && compares != null && colValues != null 
                        && colNames.length == compares.length && compares.length == colValues.length)
                    {
                        for (int i = 0; i < colNames.length; i++)
                        {
                            String condColName = colNames[i];
                            Object colValue = colValues[i];
                            Compare compare = compares[i];
                            
                            if (StringUtils.isNotBlank(condColName))
                            {
                                switch(compare)
                                {
                                case EQUAL:
                                    c.add(Restrictions.eq(condColName, colValue));
                                    break;
                                case NOT_EQUAL:
                                    c.add(Restrictions.ne(condColName, colValue));
                                    break;
                                case GREATER:
                                    c.add(Restrictions.gt(condColName, colValue));
                                    break;
                                case GREATER_EQUAL:
                                    c.add(Restrictions.ge(condColName, colValue));
                                    break;
                                case LESS:
                                    c.add(Restrictions.lt(condColName, colValue));
                                    break;
                                case LESS_EQUAL:
                                    c.add(Restrictions.le(condColName, colValue));
                                    break;
                                case IN:
                                    c.add(Restrictions.in(condColName, (Object[])colValue));
                                    break;
                                case NOT_IN:
                                    c.add(Restrictions.not(Restrictions.in(condColName, (Object[])colValue)));
                                    break;
                                case LIKE:
                                    c.add(Restrictions.like(condColName, colValue));
                                    break;
                                case NOT_LIKE:
                                    c.add(Restrictions.not(Restrictions.like(condColName, colValue)));
                                    break;
                                case IS_EMPTY:
                                    c.add(Restrictions.isEmpty(condColName));
                                    break;
                                case IS_NOT_EMPTY:
                                    c.add(Restrictions.isNotEmpty(condColName));
                                    break;
                                case IS_NULL:
                                    c.add(Restrictions.isNull(condColName));
                                    break;
                                case IS_NOT_NULL:
                                    c.add(Restrictions.isNotNull(condColName));
                                    break;
                                case EQUAL_IGNORE_CASE:
                                    c.add(Restrictions.eq(condColName, colValue).ignoreCase());
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    
                    List<Number> objs = (List<Number>) c.list();
                    
                    // SQL SUM over no matching rows is null, so a null first value becomes 0, the
                    // same as an empty list.
                    if (objs != null && objs.size() > 0)
                        return (objs.get(0) != null) ? objs.get(0).intValue() : 0;
                    
                    return 0;
                }
            }
        );
        
        return sum;
    }
    
    /**
     * Counts rows of clazz that meet every usable condition, using COUNT on property colName, so
     * rows where that property is null are not counted. The conditions work as in sumByColumns:
     * joined by AND, with blank names skipped.
     */
    @SuppressWarnings("unchecked")
    public <T> int countByColumns(final String[] colNames, final Compare[] compares, final Object[] colValues, 
                                  final String colName, final Class<T> clazz) throws DataAccessException, SQLException
    {
        int count = getHibernateTemplate().execute(
            new HibernateCallback<Integer>()
            {
                public Integer doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(clazz);
                    
                    c.setProjection(Projections.projectionList().add(Projections.count(colName)));
                    
                    if (colNames != null && compares != null && colValues != null 
                        && colNames.length == compares.length && compares.length == colValues.length)
                    {
                        for (int i = 0; i < colNames.length; i++)
                        {
                            String condColName = colNames[i];
                            Object colValue = colValues[i];
                            Compare compare = compares[i];
                            
                            if (StringUtils.isNotBlank(condColName))
                            {
                                switch(compare)
                                {
                                case EQUAL:
                                    c.add(Restrictions.eq(condColName, colValue));
                                    break;
                                case NOT_EQUAL:
                                    c.add(Restrictions.ne(condColName, colValue));
                                    break;
                                case GREATER:
                                    c.add(Restrictions.gt(condColName, colValue));
                                    break;
                                case GREATER_EQUAL:
                                    c.add(Restrictions.ge(condColName, colValue));
                                    break;
                                case LESS:
                                    c.add(Restrictions.lt(condColName, colValue));
                                    break;
                                case LESS_EQUAL:
                                    c.add(Restrictions.le(condColName, colValue));
                                    break;
                                case IN:
                                    c.add(Restrictions.in(condColName, (Object[])colValue));
                                    break;
                                case NOT_IN:
                                    c.add(Restrictions.not(Restrictions.in(condColName, (Object[])colValue)));
                                    break;
                                case LIKE:
                                    c.add(Restrictions.like(condColName, colValue));
                                    break;
                                case NOT_LIKE:
                                    c.add(Restrictions.not(Restrictions.like(condColName, colValue)));
                                    break;
                                case IS_EMPTY:
                                    c.add(Restrictions.isEmpty(condColName));
                                    break;
                                case IS_NOT_EMPTY:
                                    c.add(Restrictions.isNotEmpty(condColName));
                                    break;
                                case IS_NULL:
                                    c.add(Restrictions.isNull(condColName));
                                    break;
                                case IS_NOT_NULL:
                                    c.add(Restrictions.isNotNull(condColName));
                                    break;
                                case EQUAL_IGNORE_CASE:
                                    c.add(Restrictions.eq(condColName, colValue).ignoreCase());
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    
                    // The single aggregate row holds a number (a Long in Hibernate 3.6). If the
                    // list is empty, the result is 0.
                    List<Number> objs = (List<Number>) c.list();
                    
                    // COUNT yields 0 rather than null when nothing matches, so no null check is
                    // made on the first value. A count above Integer.MAX_VALUE would wrap in
                    // intValue().
                    if (objs != null && objs.size() > 0)
                        return objs.get(0).intValue();
                    
                    return 0;
                }
            }
        );
        
        return count;
    }    

    /**
     * Lists rows of clazz whose colName is one of colValues, sorted and paged like the other list
     * methods. The IN restriction is added only when colName is non-empty and colValues has at
     * least one element; otherwise every row is listed. Unlike the other methods, a name made only
     * of spaces passes isNotEmpty and is used as given.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getPojosIn(final String colName, final Object[] colValues, final String[] orderBy, 
                                  final boolean[] desc, final int limit, 
                                  final int offset, final Class<T> clazz) 
        throws DataAccessException, SQLException
    {
        return getHibernateTemplate().execute(
            new HibernateCallback<List<T>>()
            {
                public List<T> doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(clazz);
                    
                    if (StringUtils.isNotEmpty(colName) && colValues != null && colValues.length > 0)
                    {
                        c.add(Restrictions.in(colName, colValues));
                    }
                    Set<String> aliases = new HashSet<String>();
                    if ((orderBy != null) && (desc != null) && (orderBy.length == desc.length))
                        for (int i = 0; i < desc.length; i++)
                        {
                            if (StringUtils.isNotEmpty(orderBy[i]))
                            {
                                if (orderBy[i].contains("."))
                                {
                                    String alias = orderBy[i].substring(0, orderBy[i].indexOf("."));
                                    if (aliases.add(alias))
                                        c.createAlias(alias, alias);
                                }
                                if (desc[i])
                                    c.addOrder(Order.desc(orderBy[i]));
                                else
                                    c.addOrder(Order.asc(orderBy[i]));
                            }    
                        }
                    if (limit > 0)
                    {
                        c.setMaxResults(limit);
                    }
                    if (offset > 0)
                    {
                        c.setFirstResult(offset);
                    }
                    
                    List<T> r = (List<T>) c.list();

                    return r;
                }
            }
        );
    }

    /**
     * Runs an HQL bulk update on entity name tbName, setting each colNames[i] to colValues[i] on
     * rows that match the WHERE conditions, and returns the number of rows changed. Names go into
     * the query text as given, while all values are bound to positional ? parameters. Example:
     * tbName "Item", colNames {"status"}, where {"id" EQUAL, "type" IN} with values {5, {1, 2}}
     * yields update Item set status = ? where id = ? and type in (?, ?), bound [statusValue, 5, 1,
     * 2].
     */
    public int update(final String tbName, final String[] colNames, final Object[] colValues,
                      final String[] whereColNames, final Compare[] whereCompares, 
                      final Object[] whereColValues, String andOr)
        throws DataAccessException, SQLException
    {
        int result = 0;
        String upd = "";
        String where = "";
        
        try
        {
            
            upd = new StringBuilder().append("update ").append(tbName).append(" set ").toString();
            
            // With null or empty whereColNames no WHERE text is built at all. whereCompares is
            // read at the same indexes, so it must be at least as long; a shorter array throws
            // inside the try and the method returns 0.
            if (whereColNames != null && whereColNames.length > 0)
            {
                // Any connector other than and/or, compared without regard to case and including
                // null, becomes "and". An accepted value keeps its given case, so "OR" stays "OR".
                if (!"and".equalsIgnoreCase(andOr) && !"or".equalsIgnoreCase(andOr))
                    andOr = "and";
                
                where = "where ";
                // Each condition appends its clause and, except at the last index, the connector.
                // A skipped condition appends nothing, so the connector after the previous clause
                // joins it to the next one: names {a, "", c} with EQUAL give where a = ? and c =
                // ?.
                for (int i = 0; i < whereColNames.length; i++)
                {
                    String colName = whereColNames[i];
                    Compare compare = whereCompares[i];
                    
                    if (StringUtils.isNotBlank(colName))
                    {
                        switch (compare)
                        {
                        case EQUAL:
                            where = new StringBuilder().append(where).append(colName).append(" = ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case NOT_EQUAL:
                            where = new StringBuilder().append(where).append(colName).append(" <> ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case GREATER:
                            where = new StringBuilder().append(where).append(colName).append(" > ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case GREATER_EQUAL:
                            where = new StringBuilder().append(where).append(colName).append(" >= ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case LESS:
                            where = new StringBuilder().append(where).append(colName).append(" < ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case LESS_EQUAL:
                            where = new StringBuilder().append(where).append(colName).append(" <= ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        // IN writes one placeholder per array element through inPlaceholders, and
                        // the binding step below matches this by spreading the same array.
                        case IN:
                            where = new StringBuilder().append(where).append(colName).append(" in (").append(inPlaceholders(whereColValues, i)).append(")").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case NOT_IN:
                            where = new StringBuilder().append(where).append(colName).append(" not in (").append(inPlaceholders(whereColValues, i)).append(")").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case LIKE:
                            where = new StringBuilder().append(where).append(colName).append(" like ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        case NOT_LIKE:
                            where = new StringBuilder().append(where).append(colName).append(" not like ?").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        // Case-insensitive equality lowers both the column and the bound value
                        // inside the query itself.
                        case EQUAL_IGNORE_CASE:
                            where = new StringBuilder().append(where).append("lower(").append(colName).append(") = lower(?)").append((i < whereColNames.length - 1) ? new StringBuilder().append(" ").append(andOr).append(" ").toString() : "").toString();
                            break;
                        // IS_NULL, IS_NOT_NULL, IS_EMPTY and IS_NOT_EMPTY have no case here, so
                        // they add no clause; the binding step skips their values to keep
                        // positions aligned. A null compare makes the switch throw, and the method
                        // returns 0.
                        default:
                            break;
                        }
                    }
                }
                
            }
                
            // A skipped last condition leaves a trailing connector, which is removed here. A WHERE
            // with no usable condition but with values is not run.
            where = StringUtils.removeEnd(where, new StringBuilder().append(" ").append(andOr).append(" ").toString());
            if ("where ".equals(where) && whereColValues != null && whereColValues.length > 0)
                return 0;
            
            // The SET part needs at least one column and exactly one value per column; otherwise
            // nothing runs and 0 is returned.
            if (colNames == null || colNames.length <= 0 || colValues == null || colValues.length != colNames.length)    
                return 0;
            
            // Joins the SET columns as col = ? separated by commas; for example {"status", "note"}
            // gives set status = ?, note = ?.
            for (int i = 0; i < colNames.length; i++)
            {
                upd = new StringBuilder().append(upd).append(colNames[i]).append(" = ?").append((i < colNames.length - 1) ? ", " : "").toString();    
            }
                
            // The WHERE is used only when it was built and there are values to bind. If
            // whereColValues is null or empty, the else branch sends the SET part alone with no
            // WHERE, so the update covers every row of tbName.
            if(StringUtils.isNotBlank(where) && whereColValues != null && whereColValues.length > 0)
            {
                // Parameters are bound by position: the SET values come first, then the WHERE
                // values, in the same order as their placeholders. For example, set {status} with
                // where {id} binds [statusValue, idValue].
                // An IN or NOT_IN array value is spread over its placeholders, one element each.
                List<Object> joinList = new ArrayList<Object>(Arrays.asList(colValues));
                // Walks the values by index and looks up the matching name and compare where one
                // exists. Values past the end of whereColNames are bound as they are.
                for (int i = 0; i < whereColValues.length; i++)
                {
                    // A condition skipped above (blank name, or a compare with no case) has no
                    // placeholder, so its value is not bound either.
                    if (i < whereColNames.length && (StringUtils.isBlank(whereColNames[i]) || whereCompares[i] == Compare.IS_EMPTY
                            || whereCompares[i] == Compare.IS_NOT_EMPTY || whereCompares[i] == Compare.IS_NULL || whereCompares[i] == Compare.IS_NOT_NULL))
                        continue;
                    // An IN or NOT_IN value that is an Object[] is spread element by element. A
                    // non-array value is bound once, which matches the single ? that
                    // inPlaceholders writes for it.
                    if (i < whereColNames.length && (whereCompares[i] == Compare.IN || whereCompares[i] == Compare.NOT_IN) && whereColValues[i] instanceof Object[])
                        joinList.addAll(Arrays.asList((Object[]) whereColValues[i]));
                    else
                        joinList.add(whereColValues[i]);
                }
                Object[] joinValues = joinList.toArray();
                
                // Prints the full HQL text to standard output before running it; the bound values
                // are not printed.
                System.out.println(new StringBuilder().append(upd).append(" ").append(where).toString());
                // bulkUpdate executes in the database at once and returns the affected row count.
                // Entities already loaded in the session do not see the new values.
                result = getHibernateTemplate().bulkUpdate(new StringBuilder().append(upd).append(" ").append(where).toString(), joinValues);
            }
            else
            {
                System.out.println(upd);
                // Without a WHERE, only the SET values are bound, in column order.
                result = getHibernateTemplate().bulkUpdate(upd, colValues);    
            }
            
                
        }
        catch (Exception e)
        {
            // Every failure ends here, from a short whereCompares array to an HQL syntax error,
            // and the 0 returned cannot be told apart from an update that matched no rows.
            result = 0;
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Returns the placeholder list for an IN condition: one ? per element when values[i] is an
     * Object[], otherwise a single ?. Example: {7, 8, 9} gives "?, ?, ?". An empty array gives an
     * empty string, so the clause reads in ().
     */
    private static String inPlaceholders(Object[] values, int i)
    {
        int n = (values != null && i < values.length && values[i] instanceof Object[]) ? ((Object[]) values[i]).length : 1;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++)
            sb.append((k > 0) ? ", ?" : "?");
        return sb.toString();
    }

    /**
     * Runs a Criteria query on clazz with a criterion and projection list built by the caller,
     * then sorts and pages like the other list methods. Without a projection the list holds
     * entities. With one, Hibernate returns a single value per row for a single projection and an
     * Object[] per row for several. A null criterion leaves the query unfiltered.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getPojos(final Criterion criterion, final ProjectionList projectionList, 
                                final String[] orderBy, final boolean[] desc, final int limit, 
                                final int offset, final Class clazz) throws DataAccessException, SQLException
    {
        return getHibernateTemplate().execute(
                new HibernateCallback<List<Object>>()
                {
                    public List<Object> doInHibernate(Session sess) throws HibernateException, SQLException
                    {
                        Criteria c = sess.createCriteria(clazz);
                        
                        if (criterion != null)
                        {
                            c.add(criterion);
                        }
                        
                        if (projectionList != null)
                        {
                            c.setProjection(projectionList);
                        }
                        
                        Set<String> aliases = new HashSet<String>();
                        if (orderBy != null && desc != null && orderBy.length == desc.length)
                        {
                            for (int i = 0; i < desc.length; i++)
                            {
                                if (StringUtils.isNotEmpty(orderBy[i]))
                                {
                                    if (orderBy[i].contains("."))
                                    {
                                        String alias = orderBy[i].substring(0, orderBy[i].indexOf("."));
                                        if (aliases.add(alias))
                                            c.createAlias(alias, alias);
                                    }
                                    if (desc[i])
                                        c.addOrder(Order.desc(orderBy[i]));
                                    else
                                        c.addOrder(Order.asc(orderBy[i]));
                                }
                            }
                        }
                        
                        if (limit > 0)
                        {
                            c.setMaxResults(limit);
                        }
                        if (offset > 0)
                        {
                            c.setFirstResult(offset);
                        }
                        
                        List<Object> r = (List<Object>) c.list();
                        return r;
                    }
                }
            );
    }

    /**
     * Returns the MIN or MAX of property colName over rows of clazz1 that meet every usable
     * condition, joined by AND as in sumByColumns. Only the exact lower-case string "min" selects
     * MIN; anything else, including null or "MIN", selects MAX. The value is returned unconverted,
     * and clazz2 only fixes T2 for the compiler, so a mismatched type fails where the caller uses
     * the result.
     */
    @SuppressWarnings("unchecked")
    public <T1, T2> T2 getLimitByColumn(final String limitMethod, final String[] colNames, final Compare[] compares,
                                        final Object[] colValues, final String colName, final Class<T1> clazz1, 
                                        final Class<T2> clazz2) throws DataAccessException, SQLException
    {
        T2 limit = getHibernateTemplate().execute(
            new HibernateCallback<T2>()
            {
                public T2 doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    Criteria c = sess.createCriteria(clazz1);
                    
                    c.setProjection(Projections.projectionList().add("min".equals(limitMethod) ? Projections.min(colName) : Projections.max(colName)));
                    
                    if (colNames != null && compares != null && colValues != null 
                            && colNames.length == compares.length && compares.length == colValues.length)
                    {
                        for (int i = 0; i < colNames.length; i++)
                        {
                            String condColName = colNames[i];
                            Object colValue = colValues[i];
                            Compare compare = compares[i];
                            
                            if (StringUtils.isNotBlank(condColName))
                            {
                                switch(compare)
                                {
                                case EQUAL:
                                    c.add(Restrictions.eq(condColName, colValue));
                                    break;
                                case NOT_EQUAL:
                                    c.add(Restrictions.ne(condColName, colValue));
                                    break;
                                case GREATER:
                                    c.add(Restrictions.gt(condColName, colValue));
                                    break;
                                case GREATER_EQUAL:
                                    c.add(Restrictions.ge(condColName, colValue));
                                    break;
                                case LESS:
                                    c.add(Restrictions.lt(condColName, colValue));
                                    break;
                                case LESS_EQUAL:
                                    c.add(Restrictions.le(condColName, colValue));
                                    break;
                                case IN:
                                    c.add(Restrictions.in(condColName, (Object[])colValue));
                                    break;
                                case NOT_IN:
                                    c.add(Restrictions.not(Restrictions.in(condColName, (Object[])colValue)));
                                    break;
                                case LIKE:
                                    c.add(Restrictions.like(condColName, colValue));
                                    break;
                                case NOT_LIKE:
                                    c.add(Restrictions.not(Restrictions.like(condColName, colValue)));
                                    break;
                                case IS_EMPTY:
                                    c.add(Restrictions.isEmpty(condColName));
                                    break;
                                case IS_NOT_EMPTY:
                                    c.add(Restrictions.isNotEmpty(condColName));
                                    break;
                                case IS_NULL:
                                    c.add(Restrictions.isNull(condColName));
                                    break;
                                case IS_NOT_NULL:
                                    c.add(Restrictions.isNotNull(condColName));
                                    break;
                                case EQUAL_IGNORE_CASE:
                                    c.add(Restrictions.eq(condColName, colValue).ignoreCase());
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    
                    List<T2> objs = (List<T2>) c.list();
                    
                    // With no matching rows, SQL MIN and MAX yield null, so the caller gets null
                    // in that case as well as for an empty list.
                    if (objs != null && objs.size() > 0)
                        return objs.get(0);
                    
                    return null;
                }
            }
        );
                
        return limit;
    }

    /**
     * Runs a native SQL query and reads the first column of its first row as a BigInteger, then
     * narrows it with intValue(). A different numeric type, a multi-column row returned as
     * Object[], an empty result or an SQL error is caught, printed and turned into 0. Example: a
     * count(*) query returns its row count when the JDBC driver reports that count as a
     * BigInteger.
     */
    @SuppressWarnings("unchecked")
    public int count(final String sql) throws DataAccessException, SQLException
    {
        int count = getHibernateTemplate().execute(
            new HibernateCallback<Integer>()
            {
                public Integer doInHibernate(Session sess) throws HibernateException, SQLException
                {
                    SQLQuery sqlQuery = sess.createSQLQuery(sql);
                    try
                    {
                        int r = ((BigInteger) sqlQuery.list().get(0)).intValue();
                        return r;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        );
        
        return count;
    }

    /**
     * Runs native SQL and returns its rows unmapped: one value per row when a single column is
     * selected, an Object[] per row for several columns. Unlike count, errors are not caught here;
     * HibernateTemplate translates them into DataAccessException for the caller.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getPojos(final String sql) throws DataAccessException, SQLException
    {
        List<Object> objs = getHibernateTemplate().execute(
                new HibernateCallback<List<Object>>()
                {
                    public List<Object> doInHibernate(Session sess) throws HibernateException, SQLException
                    {
                        SQLQuery sqlQuery = sess.createSQLQuery(sql);
                        return sqlQuery.list();
                    }
                }
            );
        
        return objs;
    }

    /**
     * Deletes every entity in pojos and flushes so the DELETE statements run now. Returns 1 on
     * success; otherwise it prints the exception and returns 0. As with saveOrUpdate, the flush
     * also writes any other pending changes in the session.
     */
    public <T> int deleteAll(Collection<T> pojos) throws DataAccessException,
            SQLException
    {
        try
        {
            getHibernateTemplate().deleteAll(pojos);
            getHibernateTemplate().flush();
            return 1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Single-entity form of deleteAll, with the same immediate flush, the same printed stack trace
     * on failure and the same 1 or 0 result.
     */
    public <T> int delete(T pojo) throws DataAccessException,
            SQLException
    {
        try
        {
            getHibernateTemplate().delete(pojo);
            getHibernateTemplate().flush();
            return 1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }
}
