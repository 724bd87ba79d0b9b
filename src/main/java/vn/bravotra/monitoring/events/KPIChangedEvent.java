/*
 * Carries one change to a named KPI as its value before and after. Its fields are set once in the
 * constructor, and the values are typed Object, so readers must cast them.
 */
package vn.bravotra.monitoring.events;

public class KPIChangedEvent {
    private final String kpiName;
    private final Object oldValue;
    private final Object newValue;

    public KPIChangedEvent(String kpiName, Object oldValue, Object newValue) {
        super();
        this.kpiName = kpiName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getKpiName() {
        return kpiName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
