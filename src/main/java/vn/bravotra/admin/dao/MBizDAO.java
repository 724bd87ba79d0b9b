/*
 * Declares the saving and loading of the single business configuration record.
 */
package vn.bravotra.admin.dao;

import vn.bravotra.admin.model.MBizConfig;

public interface MBizDAO {
    public static final String BEAN_NAME = "mbizDAO";
    
    public boolean saveMBizConfig(MBizConfig mbiz);
    
    public MBizConfig getMBizConfig();
}
