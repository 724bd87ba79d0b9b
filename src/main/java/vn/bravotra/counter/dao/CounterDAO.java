/*
 * Declares the lookup that hands out the next number of a named sequence.
 */
package vn.bravotra.counter.dao;

public interface CounterDAO {
	public final static String BEAN_NAME = "counterDAO";
	
	public long getNextSequence(String seqName);
}
