package vn.bravotra.monitoring.api;

/**
 * Generic KPI
 * 
 */
public interface KPI<T> {
    /**
     * Name of KPI
     * 
     * @return name
     */
    public abstract String getName();

    /**
     * Description of KPI
     * 
     * @return description
     */
    public abstract String getDescription();

    /**
     * Value
     * 
     * @return current value
     */
    public abstract T getValue();

    /**
     * Clear data
     */
    public abstract void clear();

    /**
     * Type of KPI
     *
     * @return the type
     */
    public abstract String getType();
}
